/*
 * Stand-in for AChartEngine's XYSeries (org.achartengine.model): a titled list of x, y points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}


	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public synchronized void clear() {
		mPoints.clear();
	}

	public synchronized void remove(int index) {
		mPoints.remove(index);
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}

	/**
	 * The largest x, or -Double.MAX_VALUE for an empty series.
	 */
	public synchronized double getMaxX() {
		double max = -Double.MAX_VALUE;
		for (double[] point : mPoints) {
			max = Math.max(max, point[0]);
		}
		return max;
	}
}
