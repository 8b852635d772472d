/*
 * Puts protocol lines or raw rows into the database, starts ChartsActivity, and reads its charts'
 * XYSeries by reflection: charts.get(0) holds the cell voltages and charts.get(1) the charge. The
 * charts fill after startup, so each check polls with Host.turnUntil until the last point reaches
 * the expected value. Every test assigns mController, which tearDown uses to pause, stop and
 * destroy the activity.
 */
package com.jalriro.dashboard.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.activities.ChartsActivity;
import com.jalriro.dashboard.protocol.ProtocolParser;
import com.jalriro.dashboard.provider.DatabaseHelper;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityTest {
	private ActivityController<ChartsActivity> mController;

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
	}

	/**
	 * The mode property is set before parser.initialize, and the line is parsed and the database
	 * closed before the activity is built. That order lets the charts load the data when they
	 * start.
	 */
	private List<Chart> start(String currentPerHourMode, String line) throws Exception {
		Host.setProperty("current_per_hour.mode", currentPerHourMode);
		SQLiteDatabase database = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ProtocolParser parser = new ProtocolParser();
		parser.initialize(RuntimeEnvironment.getApplication(), database);
		parser.parseLine(line);
		database.close();
		mController = Robolectric.buildActivity(ChartsActivity.class).setup();
		return ReflectionHelpers.getField(mController.get(), "mCharts");
	}

	/**
	 * This is true once the series has at least one point and its last y is within 0.001 of the
	 * target. Otherwise the result is whatever Host.turnUntil returns after polling.
	 */
	private static boolean turnUntilLast(final XYSeries series, final double y) throws Exception {
		return Host.turnUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return series.getItemCount() > 0 && Math.abs(series.getY(series.getItemCount() - 1) - y) < 0.001;
			}
		});
	}

	@Test
	public void showsCellVoltagesColouredByDangerAndWarningAndTheConsumedAh() throws Exception {
		// Z250,265,330 gives cells of 2.50, 2.65 and 3.30 V, and E-0500 leads the charge chart to
		// end at 50.
		List<Chart> charts = start("old", "E-0500;Z250,265,330;");
		// There is one series per colour, at index 0 red, 1 yellow and 2 green. Each series has a
		// point for every cell, with y at 0 where the colour does not apply.
		XYSeries[] cells = ((CellVoltageChart) charts.get(0)).mSeriesArray;
		assertTrue(turnUntilLast(cells[2], 3.3));
		// red, yellow, green: each cell stands in the series of its colour only
		float[][] expected = { { 2.5f, 0, 0 }, { 0, 2.65f, 0 }, { 0, 0, 3.3f } };
		for (int cell = 0; cell < 3; cell++) {
			for (int colour = 0; colour < 3; colour++) {
				// x is the 1-based cell number, so cell index 2 sits at x = 3.
				assertEquals(cell + 1, cells[colour].getX(cell), 0);
				assertEquals(expected[cell][colour], cells[colour].getY(cell), 0.001);
			}
		}
		XYSeries charge = ReflectionHelpers.getField(charts.get(1), "mSeries");
		assertTrue(turnUntilLast(charge, 50));
	}

	private static void insertMinute(SQLiteDatabase database, int minute) {
		ContentValues values = new ContentValues();
		// value is minute % 100, so minute 1499 stores 99 and minute 1500 stores 0. timelong is
		// the minute in milliseconds.
		values.put("value", minute % 100);
		values.put("timelong", minute * 60000L);
		database.insert("chart_current_per_hour", null, values);
	}

	@Test
	public void theChargeChartKeepsTheNewest24HoursOfMinutes() throws Exception {
		SQLiteDatabase database = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// 1500 minutes is 60 more than the 1440 minutes in 24 hours.
		for (int minute = 0; minute < 1500; minute++) {
			insertMinute(database, minute);
		}
		mController = Robolectric.buildActivity(ChartsActivity.class).setup();
		List<Chart> charts = ReflectionHelpers.getField(mController.get(), "mCharts");
		XYSeries charge = ReflectionHelpers.getField(charts.get(1), "mSeries");
		assertTrue(turnUntilLast(charge, 99));
		// Of 1500 rows, the newest 1440 are kept: minutes 60 to 1499. So the first x is 60 ×
		// 60000.
		assertEquals(60 * 60000, charge.getX(0), 0);

		// This row is added while the activity runs. The chart picks it up, drops minute 60, and
		// stays at 1440 points starting at minute 61.
		insertMinute(database, 1500);
		assertTrue(turnUntilLast(charge, 0));
		assertEquals(1440, charge.getItemCount());
		assertEquals(61 * 60000, charge.getX(0), 0);
		database.close();
	}

	@Test
	public void showsThePercentInNewMode() throws Exception {
		// In new mode E-0200 leaves 80 of the default 100 Ah, so the chart ends at 80 and not at
		// the consumed amount.
		List<Chart> charts = start("new", "E-0200;");
		XYSeries charge = ReflectionHelpers.getField(charts.get(1), "mSeries");
		assertTrue(turnUntilLast(charge, 80));
	}
}
