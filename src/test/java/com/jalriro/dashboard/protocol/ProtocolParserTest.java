/*
 * Drives ProtocolParser with protocol lines and checks the results through Host.value(index), the
 * database tables and the content provider. start sets current_per_hour.mode and then creates and
 * initializes a parser on the test database. Lines are semicolon-separated elements led by a
 * letter. The checks show the scales: E is charge in tenths of Ah, S is current in tenths of an
 * amp, Z is cell voltages in hundredths of a volt, and T is a list of temperatures.
 */
package com.jalriro.dashboard.protocol;

import static com.jalriro.dashboard.Host.value;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.Dashboard;
import com.jalriro.dashboard.Host;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.provider.DatabaseHelper;
import com.jalriro.dashboard.services.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolParserTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private SQLiteDatabase mDatabase;
	private ProtocolParser mParser;

	@Before
	public void setUp() {
		mDatabase = new DatabaseHelper(mContext).getWritableDatabase();
	}

	@After
	public void tearDown() {
		mDatabase.close();
	}

	private void start(String currentPerHourMode) {
		Host.setProperty("current_per_hour.mode", currentPerHourMode);
		mParser = new ProtocolParser();
		mParser.initialize(mContext, mDatabase);
	}

	private long count(String table) {
		return DatabaseUtils.queryNumEntries(mDatabase, table);
	}

	@Test
	public void parsesEachElementAndCalculatesEnergyPowerAndRange() {
		// km per Ah is set before the parser starts, so the range uses 2.
		App.getSettings().setKmPerAh(2);
		start("old");
		// Traced: S+0125 is 12.5 A, E-0500 is -50.0 Ah, and Z330,250,400 is cells of 3.30, 2.50
		// and 4.00 V.
		mParser.parseLine("E-0500;S+0125;T25,20,30,1,4,21,22;Z330,250,400;");

		// 2.50 V is below the danger voltage: shown as -.-- and left out of the sum
		assertEquals("Sum 7.30 V", value(0));
		// Sum is 3.30 + 4.00 = 7.30 V. The minimum is cell 2, and the maximum is cell 3 at 4.00 V.
		assertEquals("Min  2 : -.-- V", value(2));
		assertEquals("Max  3 : 4.00 V", value(3));
		assertEquals("12.5 A", value(1));
		assertEquals("Charging", value(5));
		assertEquals("0", value(14));
		// T25,20,30,1,4,21,22 is read as average 25, minimum 20 at sensor 1, maximum 30 at sensor
		// 4, followed by the readings 21 and 22.
		assertEquals("Average  25 \u2103 :  21 \u2103  22 \u2103", value(22));
		assertEquals("Min  1 : 20 \u2103", value(20));
		assertEquals("Max  4 : 30 \u2103", value(21));
		assertEquals("-50.0 Ah", value(12));
		// 50 Ah used of the default capacity of 100 gives 50 %.
		assertEquals(" 50 %", value(11));
		assertEquals("50", value(15));
		// -50 Ah × 7.30 V = -365 Wh, shown as -0.4 kWh. 12.5 A × 7.30 V = 91.25 W, shown as 91.3
		// W.
		assertEquals("-0.4 kWh", value(4));
		assertEquals("91.3 W", value(23));
		// 50 Ah left at 2 km per Ah
		assertEquals("100 km", value(19));
		assertEquals("100 km", value(10));
		assertEquals("1", value(13));
		assertEquals(3, count("chart_cells_voltage"));
		// This is the calculated values line that the logger writes ahead of each raw line.
		assertEquals("R-0500;K+0100;M+0100;", mParser.getCalculatedValuesLine());

		// The three cells come back from the provider as one group, with the first cell at 3.30 V.
		Cursor cells = mContext.getContentResolver().query(Dashboard.GroupedValues.CONTENT_URI, null, null, null, null);
		cells.moveToFirst();
		assertEquals("Cell voltages", cells.getString(cells.getColumnIndex("group_name")));
		assertEquals("Cell 001", cells.getString(cells.getColumnIndex("name")));
		assertEquals("3.30 V", cells.getString(cells.getColumnIndex("value")));
		assertEquals(3, cells.getCount());
		cells.close();

		// Only the elements of the line are parsed again; the power follows the new current
		mParser.parseLine("S-2000;");
		assertEquals("-200.0 A", value(1));
		assertEquals("Discharging", value(5));
		assertEquals("1", value(14));
		// -200 A × 7.30 V = -1460 W, which is shown in kW as -1.5. The sum is unchanged because
		// this line has no Z element.
		assertEquals("-1.5 kW", value(23));
		assertEquals("Sum 7.30 V", value(0));
	}

	@Test
	public void showsPlaceholdersWhileNotActiveAndSkipsABadElement() {
		start("old");
		// A closed connection sets every shown value to a placeholder until data arrives.
		mParser.OnConnectionStateChanged(AlarmService.ConnectionState.Closed);
		assertEquals("Sum -.-- V", value(0));
		assertEquals("-- %", value(11));
		assertEquals("- kWh", value(4));
		assertEquals("-- km", value(19));
		assertEquals("3", value(14));
		// The unknown X and the unparsable Sabc are skipped, and the current keeps its
		// placeholder. T1,2 is too short, so the average shows dashes. Z330 is still parsed, which
		// gives Sum 3.30 V.
		mParser.parseLine("X12;Sabc;T1,2;Z330;");
		assertEquals("-.- A", value(1));
		assertEquals("Sum 3.30 V", value(0));
		assertEquals("Average --- -- \u2103", value(22));
		// Here the average -23 is shown as "--", and the minimum index -1 leaves out the sensor
		// number.
		mParser.parseLine("T-23,5,6,-1,2;");
		assertEquals("Average -- \u2103", value(22));
		assertEquals("Min    5 \u2103", value(20));
	}

	@Test
	public void oldModeTakesTheAhDeltaAtMaxVoltage() {
		// With a max voltage of 8, Z400,400 sums to 8.00 V. The next E-0100 (-10 Ah) is therefore
		// stored as the delta, and the display shows 0.0 Ah and 100 %.
		App.getSettings().setMaxVoltage(8);
		start("old");
		mParser.parseLine("Z400,400;");
		mParser.parseLine("E-0100;");
		assertEquals(-10f, App.getSettings().getAhDelta(), 0.001f);
		assertEquals("0.0 Ah", value(12));
		assertEquals(" 100 %", value(11));
		mParser.parseLine("Z330,330;");
		// Below the max, -15 Ah less the stored -10 gives -5.0 Ah and 95 %, and the delta stays at
		// -10.
		mParser.parseLine("E-0150;");
		assertEquals("-5.0 Ah", value(12));
		assertEquals(" 95 %", value(11));
		assertEquals(-10f, App.getSettings().getAhDelta(), 0.001f);
	}

	@Test
	public void newModeKeepsTheRemainingAhAndOneChartRowAMinute() {
		// New mode counts down from the 100 Ah capacity: E-0100 leaves 90 and E-0200 leaves 80.
		// Both lines fall in the same minute, so only one chart row is written.
		start("new");
		mParser.parseLine("E-0100;");
		assertEquals("90.0 Ah", value(12));
		assertEquals(" 90 %", value(11));
		mParser.parseLine("E-0200;");
		assertEquals("80.0 Ah", value(12));
		assertEquals(1, count("chart_current_per_hour"));
		// a zero reading starts again from the stored remaining charge
		mParser.parseLine("E0;");
		mParser.parseLine("E-0100;");
		assertEquals("70.0 Ah", value(12));
		// After E0, E-0100 is taken from the stored 80, which gives 70. The current_per_hour table
		// holds the same 70.
		assertEquals(70f, currentPerHour(), 0.001f);

		// The reset sets the stored remaining charge back to 100.
		CurrentPerHourProtocolValue.resetRemainingValue(mContext);
		assertEquals(100f, currentPerHour(), 0.001f);
	}

	/**
	 * Reads the value column of the first row in current_per_hour.
	 */
	private float currentPerHour() {
		Cursor cursor = mDatabase.rawQuery("SELECT value FROM current_per_hour", null);
		cursor.moveToFirst();
		float value = cursor.getFloat(0);
		cursor.close();
		return value;
	}
}
