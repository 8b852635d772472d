/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine.model): the series of one
 * chart, in the order added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public List<XYSeries> getSeries() {
		return mSeries;
	}
}
