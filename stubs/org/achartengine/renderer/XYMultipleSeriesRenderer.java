/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer): how
 * GraphicalView draws a chart. An axis range left unset (NaN) follows the data. Zoom and pan are
 * kept but not acted on: the view does not take touches.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;
	/**
	 * Only stored: this stub's view draws no axis titles, whereas AChartEngine sizes its axis
	 * titles with it.
	 */
	private float mAxisTitleTextSize = 12;
	private float mLabelsTextSize = 10;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };
	private int mMarginsColor;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor;
	/**
	 * Only stored: nothing reads it, whereas AChartEngine draws a legend while it is on.
	 */
	private boolean mShowLegend = true;
	private double mBarSpacing;
	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private boolean mZoomEnabled = true;
	private boolean mPanEnabled = true;
	private double[] mPanLimits;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public List<SimpleSeriesRenderer> getSeriesRenderers() {
		return mRenderers;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitle(String chartTitle) {
		mChartTitle = chartTitle;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}


	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	/**
	 * Top, left, bottom, right, in pixels.
	 */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}


	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	/**
	 * The gap between bars as a share of a bar's width.
	 */
	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}


	/**
	 * Folds both axes into one flag, whereas AChartEngine keeps a separate zoom flag for each
	 * axis.
	 */
	public void setZoomEnabled(boolean x, boolean y) {
		mZoomEnabled = x || y;
	}


	public void setPanEnabled(boolean x, boolean y) {
		mPanEnabled = x || y;
	}


	public void setPanLimits(double[] panLimits) {
		mPanLimits = panLimits;
	}
}
