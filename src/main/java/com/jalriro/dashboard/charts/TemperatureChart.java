/*
 * Shows per-sensor temperatures from chart_temperature as a stacked bar chart that is rebuilt on
 * every update. Each row gives one nonzero bar. Readings below zero go, as their absolute value,
 * to the series at INDEX_RED, which is drawn in blue, and all other readings go to the green
 * series. The yellow series receives only zeros.
 */
package com.jalriro.dashboard.charts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.provider.Tables;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class TemperatureChart extends Chart{

	protected SimpleSeriesRenderer[] mSeriesRendererArray;
	protected XYSeries[] mSeriesArray;


	private static final int INDEX_GREEN = 2;
	private static final int INDEX_YELLOW = 1;
	private static final int INDEX_RED = 0;

	private static final int SERIES_COUNT = 3;


	/**
	 * mDataset.addSeries то red
	 * mDataset.addSeries то yellow
	 * mDataset.addSeries то green
	 * mSeriesRendererArray[0,1,2] = red,yellow,green
	 */
	private void addSeries(int index, int color, String title)
	{
		Log.d("BMS", "Add Series");
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(color);

		mSeriesRendererArray[index] = r;

		mRenderer.addSeriesRenderer(r);

		XYSeries series = new XYSeries(title);
		mSeriesArray[index] = series;

		mDataset.addSeries(series);
		Log.d("BMS", "Add Series Done");
	}

	@Override
	protected GraphicalView createCharView(Context context) {
		Log.d("BMS", "createCharView");
		return ChartFactory.getBarChartView(context, mDataset, mRenderer, BarChart.Type.STACKED);
	}

	@Override
	public void initialize(Context context, LinearLayout ll, SQLiteDatabase db) {
		super.initialize(context, ll, db);

		// Must follow super.initialize, which creates the mRenderer and mDataset that addSeries
		// writes into.
		initSeries();
		mRenderer.setChartTitle(context.getString(R.string.temp_group_name));
	}

	@Override
	protected void initRenderer() {
		super.initRenderer();
		// The scale runs from 0 to 50 for both bands, since negative readings are drawn upward by
		// their magnitude.
		mRenderer.setYAxisMax(50);
		mRenderer.setYAxisMin(0);
		mRenderer.setXAxisMin(0);
		mRenderer.setBarSpacing(1);
		mRenderer.setZoomEnabled(false,  false);
		mRenderer.setPanEnabled(false,  false);
	}

	/**
	 * mSeriesArray = XYSeries array[3] mSeriesRendererArray = SimpleSeriesRenderer array[3]
	 */
	private void initSeries()
	{
		mSeriesArray = new XYSeries[SERIES_COUNT];
		mSeriesRendererArray = new SimpleSeriesRenderer[SERIES_COUNT];

		// This series is drawn in blue; its title is not displayed because the base renderer turns
		// the legend off.
		addSeries(INDEX_RED, Color.BLUE, "red");

		addSeries(INDEX_YELLOW, Color.YELLOW, "yellow");

		addSeries(INDEX_GREEN, Color.GREEN, "green");
	}

	/**
	 * todo: необходимо проверить возможно ли делать обновление или всегда надо пересоздавать
	 */
	@Override
	public void update(SQLiteDatabase db) {
		Log.d("BMS", "update TemperatureChart");
		for(XYSeries s: mSeriesArray)
		{
			s.clear();
		}

		Cursor c = db.query("chart_temperature", Tables.Temperature.ALL_COLUMNS,
				null,
				null, null, null, null);

		float[] values = new float[SERIES_COUNT];

		int cellNumberIndex = c.getColumnIndex("temp_cell_number");
		int valueIndex = c.getColumnIndex("value");

		while (c.moveToNext()) {
			int number = c.getInt(cellNumberIndex);
			float value = c.getFloat(valueIndex);

			for (int i = 0; i < SERIES_COUNT; i++) {
				values[i] = 0;
			}

			// For example, -4.5 puts 4.5 in series 0 and zero in the others, while 21 puts 21 in
			// series 2; a reading of exactly zero counts as green.
			if (value < 0) {
				values[INDEX_RED] = Math.abs(value);//red
			} else {
				values[INDEX_GREEN] = value;//green
			}

			for (int i = 0; i < SERIES_COUNT; i++) {
				mSeriesArray[i].add(number, values[i]);
			}
		}

		c.close();

		//from 0 to N-1
		mRenderer.setXAxisMax(mSeriesArray[2].getMaxX() + 1);

		Log.d("BMS", "update TemperatureChart Done");
	}

}
