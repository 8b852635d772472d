/*
 * Plots current readings over time from chart_current_per_hour as a time chart that is filled
 * incrementally. initialize first sets the axis limits from the oldest of the newest stored rows,
 * because the renderer setup reads them. Each update then appends only rows newer than the last
 * one seen and widens the limits. It also trims the series to its newest 1440 points and slides
 * the visible X range so that it ends at the latest time.
 */
package com.jalriro.dashboard.charts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;

import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.CursorHelper;
import com.jalriro.dashboard.provider.Tables;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;

public class CurrentPerHourChart extends Chart {
	private XYSeries mSeries;
	private XYSeriesRenderer mSeriesRenderer;
	/**
	 * Timestamp of the last row added; the query in update selects only rows strictly later than
	 * it.
	 */
	private long mLastKnownTime;

	private float mValue;
	/**
	 * Shared between setup and updates: it gives the initial axis ranges and, as it widens, the
	 * pan limits.
	 */
	private ChartLimits mChartLimits;

	@Override
	protected GraphicalView createCharView(Context context) {
		return ChartFactory.getTimeChartView(context, mDataset, mRenderer, null);
	}

	@Override
	public void initialize(Context context, LinearLayout layout, SQLiteDatabase db) {
		// Must come before super.initialize, whose initRenderer call reads mChartLimits.
		initChartLimits(context, db);

		super.initialize(context, layout, db);

		//no rows read yet: the first update reads from the oldest of the last 24*60 stored values
		mLastKnownTime = (long) mChartLimits.getXMin() - 1;
	}

	
	@Override
	protected void initDataset() {
		super.initDataset();
		mSeries = new XYSeries("");
		mDataset.addSeries(mSeries);
	}

	@Override
	protected void initRenderer() {
		super.initRenderer();
		mSeriesRenderer = new XYSeriesRenderer();
		mSeriesRenderer.setColor(Color.GREEN);
		
		mRenderer.setZoomEnabled(false, false);
		mRenderer.addSeriesRenderer(mSeriesRenderer);

		mRenderer.setXAxisMax(mChartLimits.getXMax());
		mRenderer.setXAxisMin(mChartLimits.getXMin());

		mRenderer.setYAxisMax(mChartLimits.getYMax());
		mRenderer.setYAxisMin(mChartLimits.getYMin());
	}
	
	/**
	 * Initializes the limits: Y from 0 to 105, X over 24 hours starting at the oldest
	 * of the last 24*60 stored values, or at the current time if there are none.
	 */
	private void initChartLimits(Context context, SQLiteDatabase db) {
		mChartLimits = new ChartLimits();

		mChartLimits.setYMin(0);
		mChartLimits.setYMax(105);


		//1 hour = 60 * 60 * 1000 milliseconds = 3600000 msec
		//24 hour = 1 day = 24*3600*1000=86400000
		//select * from chart_current_per_hour order by chart_current_per_hour.timelong DESC limit('1440')
		long currentTime = System.currentTimeMillis();

		Cursor c = db.query("chart_current_per_hour",
				Tables.ChartCurrentPerHour.ALL_COLUMNS, null,
				null, null, null, "timelong" + " DESC",
				String.valueOf(Const.Charts.CurrentPerHour.VALUES_LIMIT));


		long lastTimeSource = currentTime;

		// Rows are sorted newest first and capped, so the last row is the oldest one kept; an
		// empty table leaves the current time as the start.
		if (c.moveToLast()) {
			lastTimeSource = CursorHelper.getLong(c, "timelong");
		}
		c.close();

		mChartLimits.setXMin(lastTimeSource);
		mChartLimits.setXMax(lastTimeSource + Const.Charts.CurrentPerHour.CHART_X_WIDTH);

	}

	@Override
	public void update(SQLiteDatabase db) {
		Log.d("BMS", "update CurrentPerHourChart");

		// Incremental read: only rows later than the last one added.
		String selection = "timelong" + ">" + mLastKnownTime;
		// Ascending order leaves mLastKnownTime at the newest timestamp, so the next call resumes
		// after it, and keeps the series sorted by time.
		Cursor c = db.query(
				"chart_current_per_hour",
				Tables.ChartCurrentPerHour.ALL_COLUMNS,
				selection,
				null, null, null, "timelong" + " ASC");


		int timeIndex = c.getColumnIndex("timelong");
		int valueIndex = c.getColumnIndex("value");

		/**
		 * At most one value per minute over 24 hours is kept in the series
		 */
		final int MAX_VALUE_IN_DAY = 60 * 24;

		Log.d("BMS", "update CurrentPerHourChart while");
		while (c.moveToNext()) {

			mLastKnownTime = c.getLong(timeIndex);
			mValue = c.getFloat(valueIndex);

			// The X limits widen as needed; the Y range starts at 0..105 and grows only when a
			// reading falls outside it.
			mChartLimits.setXMaxIfGreater(mLastKnownTime);
			mChartLimits.setXMinIfLess(mLastKnownTime);

			mChartLimits.setYMaxIfGreater(mValue);
			mChartLimits.setYMinIfLess(mValue);

			mSeries.add(mLastKnownTime, mValue);
		}
		Log.d("BMS", "update CurrentPerHourChart while done");

		// Past 1440 points the oldest ones go, so the series keeps the newest rows.
		while (mSeries.getItemCount() > MAX_VALUE_IN_DAY) {
			// Index 0 is the oldest point because rows always arrive in increasing time order. For
			// example, 1500 points lead to 60 removals.
			mSeries.remove(0);
		}

		Log.d("BMS", "update CurrentPerHourChart while remove done");

		mRenderer.setPanLimits(mChartLimits.getLimits());

		//last 24hour
		mRenderer.setXAxisMin(mChartLimits.getXMax() - Const.Charts.CurrentPerHour.CHART_X_WIDTH);
		// The visible window always ends at the newest time: for an XMax of T it spans from T
		// minus CHART_X_WIDTH to T, while older limits remain reachable by panning.
		mRenderer.setXAxisMax(mChartLimits.getXMax());

		c.close();

		Log.d("BMS", "update CurrentPerHourChart done");
	}
	
	/**
	 * Holds the limits in one array ordered x min, x max, y min, y max, which is the order
	 * setPanLimits takes; getLimits returns that array itself.
	 */
	private static class ChartLimits {
		private double[] mLimits;

		private final static int X_MIN = 0;
		private final static int X_MAX = 1;

		private final static int Y_MIN = 2;
		private final static int Y_MAX = 3;

		public ChartLimits() {
			mLimits = new double[4];
			// x min/max, y min/max,
			for (int i = 0; i < 4; i++) {
				mLimits[i] = 0.0d;
			}
		}

		public double[] getLimits() {
			return mLimits;
		}

		public double getXMax() {
			return mLimits[X_MAX];
		}
		public double getXMin() {
			return mLimits[X_MIN];
		}
		public double getYMax() {
			return mLimits[Y_MAX];
		}
		public double getYMin() {
			return mLimits[Y_MIN];
		}

		public void setXMax(double xMax) {
			mLimits[X_MAX] = xMax;
		}
		/**
		 * The IfGreater and IfLess setters only widen a range and never shrink it.
		 */
		public void setXMaxIfGreater(double value) {
			if (value > getXMax()) {
				setXMax(value);
			}
		}

		public void setXMin(double xMin) {
			mLimits[X_MIN] = xMin;
		}
		public void setXMinIfLess(double value) {
			if (value < getXMin()) {
				setXMin(value);
			}
		}

		public void setYMax(double yMax) {
			mLimits[Y_MAX] = yMax;
		}
		public void setYMaxIfGreater(double value) {
			if (value > getYMax()) {
				setYMax(value);
			}
		}

		public void setYMin(double yMin) {
			mLimits[Y_MIN] = yMin;
		}
		public void setYMinIfLess(double value) {
			if (value < getYMin()) {
				setYMin(value);
			}
		}
	}
}
