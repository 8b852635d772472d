/*
 * Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer): a series renderer of a
 * line chart.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
