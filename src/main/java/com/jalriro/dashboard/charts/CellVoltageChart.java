/*
 * Draws per-cell voltages as a stacked bar chart with three colored series, and rebuilds it in
 * full from the chart_cells_voltage table on each update. The base class builds the dataset,
 * renderer and view first, and then initialize adds the red, yellow and green series. Each update
 * clears those series and gives every cell one nonzero bar in the series that its voltage band
 * selects, so each cell shows as a single bar in a single color.
 */
package com.jalriro.dashboard.charts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.widget.LinearLayout;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.protocol.CellVoltageProtocolValue;
import com.jalriro.dashboard.provider.Tables;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class CellVoltageChart extends Chart{

	/**
	 * Both arrays are indexed by INDEX_RED, INDEX_YELLOW and INDEX_GREEN, and they stay null until
	 * initSeries runs, so update must not be called before initialize.
	 */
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

		// The renderer and the series are added to mRenderer and mDataset in the same call, so
		// their positions stay paired: the renderer at position k colors the dataset series at
		// position k.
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
	public void initialize(Context context, LinearLayout layout, SQLiteDatabase db) {
		super.initialize(context, layout, db);
		mRenderer.setChartTitle(context.getString(R.string.cell_voltage_group_name));
		// Runs after super.initialize because mRenderer and mDataset are created there; calling it
		// earlier would hit null fields.
		initSeries();

	}

	@Override
	protected void initRenderer() {
		super.initRenderer();
		mRenderer.setYAxisMax(5);
		mRenderer.setYAxisMin(0);
		mRenderer.setXAxisMin(0);
		mRenderer.setBarSpacing(1);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(false,  false);
	}

	/**
	 * mSeriesArray = XYSeries array[3] mSeriesRendererArray = SimpleSeriesRenderer array[3]
	 */
	private void initSeries()
	{
		mSeriesArray = new XYSeries[SERIES_COUNT];
		mSeriesRendererArray = new SimpleSeriesRenderer[SERIES_COUNT];

		addSeries(INDEX_RED, Color.RED, "red");
		addSeries(INDEX_YELLOW, Color.YELLOW, "yellow");
		addSeries(INDEX_GREEN, Color.GREEN, "green");
	}

	/**
	 * todo: необходимо проверить возможно ли делать обновление или всегда надо пересоздавать
	 */
	@Override
	public void update(SQLiteDatabase db) {
		Log.d("BMS", "update CellVoltageChart");

		for(XYSeries s: mSeriesArray)
		{
			s.clear();
		}
		//"select * from chart_cells_voltage"
		Cursor c = db.query("chart_cells_voltage", Tables.ChartCellsVoltage.ALL_COLUMNS,
				null,
				null, null, null, null);

		int cellNumberIndex = c.getColumnIndex("cell_number");
		int valueIndex = c.getColumnIndex("value");

		float[] values = new float[SERIES_COUNT];
		while (c.moveToNext()) {
			int number = c.getInt(cellNumberIndex);
			float value = c.getFloat(valueIndex);

			// Reset for each row so that a cell never keeps the band value of the previous cell.
			for (int i = 0; i < SERIES_COUNT; i++) {
				values[i] = 0;
			}

			// All three series get a point at every cell number, two of them zero, so the height
			// of each stacked bar equals the voltage and only its band's color shows.
			if (value < CellVoltageProtocolValue.sDangerVoltage) {
				values[INDEX_RED] = value;//red
			} else if (value < CellVoltageProtocolValue.sWarningVoltage) {
				values[INDEX_YELLOW] = value;//yellow
			} else {
				values[INDEX_GREEN] = value;//green
			}

			for (int i = 0; i < SERIES_COUNT; i++) {
				mSeriesArray[i].add(number, values[i]);
			}
		}
		c.close();

		//from 0 to N-1
		mRenderer.setXAxisMax(mSeriesArray[0].getMaxX() + 1);

		Log.d("BMS", "update CellVoltageChart Done");
	}

}
