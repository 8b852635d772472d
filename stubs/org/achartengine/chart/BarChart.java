/*
 * Stand-in for AChartEngine's BarChart (org.achartengine.chart): only its Type, which
 * ChartFactory.getBarChartView takes.
 */
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		DEFAULT, STACKED
	}
}
