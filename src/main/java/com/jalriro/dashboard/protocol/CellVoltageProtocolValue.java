/*
 * Parses the cell-voltage element ('Z') into per-cell volts, the minimum and maximum cell with
 * their numbers, and a sum, and turns them into display strings. The thresholds and labels are
 * static, so every instance shares the settings and resources loaded by the most recent
 * constructor or setter. After parse, updateDatabaseValues writes the sum, min and max rows, the
 * per-cell list and a per-cell chart table. updateAlarams maps the last minimum onto an alarm
 * state, and isMaxVoltage reports whether the last parsed sum reached the configured maximum.
 */
package com.jalriro.dashboard.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.services.AlarmService;

import java.util.ArrayList;
import java.util.List;

public class CellVoltageProtocolValue extends ProtocolValue {

	/**
	 * Used only as the initial capacity of the per-cell lists; more cells still fit because the
	 * lists grow.
	 */
	private static final int MAX_POSSIBLE_CELLS_COUNT = 220;

	private static String sMax;
	private static String sMin;
	private static String sSum;
	private static float sMaxVoltage;
	public static float sWarningVoltage;
	public static float sDangerVoltage;
	/**
	 * Zero means no division; any other value divides the summed voltage, for example a sum of
	 * 80.0 V with divider 2 reads 40.0 V.
	 */
	public static byte sVoltageDivider = 0;
	private static boolean sIsMaxVoltage = false;

	private static String sValueNameFormat;
	private final static String DEFAULT_VALUE = "-.--";
	private String mMinStringValue;
	private String mMaxStringValue;
	private String mSumStringValue;
	
	private float mSumValue;
	private float mMinValue;
	private List<String> mValuesString = new ArrayList<String>(MAX_POSSIBLE_CELLS_COUNT);
	private List<Float> mValues = new ArrayList<Float>(MAX_POSSIBLE_CELLS_COUNT);

	private static String sGroupName;
	
	/**
	 * Writes the shared static thresholds and labels from settings and resources. Each new
	 * instance therefore replaces what earlier instances see.
	 */
	public CellVoltageProtocolValue(Context context) {
		setMaxVoltage(App.getSettings().getMaxVoltage());
		setWarningVoltage(App.getSettings().getWarningVoltage());
		setDangerVoltage(App.getSettings().getDangerVoltage());
		setVoltageDivider(App.getSettings().getVoltageDivider());
		CellVoltageProtocolValue.sMin = context.getString(R.string.cell_voltage_min);
		CellVoltageProtocolValue.sMax = context.getString(R.string.cell_voltage_max);
		CellVoltageProtocolValue.sSum = context.getString(R.string.cell_voltage_sum);
		
		CellVoltageProtocolValue.sGroupName = context.getString(R.string.cell_voltage_group_name);
		// Appends a three-digit zero-padded cell number, so cell 7 is shown as 007.
		CellVoltageProtocolValue.sValueNameFormat = context.getString(R.string.cell_voltage_value_name) + " %03d";
	}

	@Override
	public boolean checkIdentifier(char identifier) {
		return Const.Protocol.IDENTIFIER_CELL_VOLTAGE == identifier;
	}

	/**
	 * Values below the danger voltage are shown as the "-.--" placeholder instead of a number, for
	 * example 2.80 with a danger level of 3.00.
	 */
	private String formatCellValue(float cellValue) {
		StringBuilder builder = new StringBuilder();
		builder.append(cellValue < sDangerVoltage ? DEFAULT_VALUE : String.format("%.2f", cellValue));
		builder.append(" ").append(Const.Unit.VOLTAGE);
		return builder.toString();
	}
	
	public float getSumValue() {
		Log.d("DIV", "VOLTAGE DIVIDER: "+String.valueOf(CellVoltageProtocolValue.sVoltageDivider));
		return CellVoltageProtocolValue.sVoltageDivider!=0 ? mSumValue / CellVoltageProtocolValue.sVoltageDivider : mSumValue;
	}
	
	@Override
	public void initializeDatabaseValues(SQLiteDatabase database) {
		initializeMainActivityValue(database, mSumStringValue, Const.ValuesIds.CELL_VOLTAGE_SUM);
		initializeMainActivityValue(database, mMinStringValue, Const.ValuesIds.CELL_VOLTAGE_MIN);
		initializeMainActivityValue(database, mMaxStringValue, Const.ValuesIds.CELL_VOLTAGE_MAX);
		
		// The chart table is emptied here so that no cell rows from an earlier session remain
		// until the first update rewrites them.
		initializeListActivityValue(database, Const.ListActivityGroups.Ids.CELL_VOLTAGES, sGroupName, Const.ListActivityGroups.Ordres.CELL_VOLTAGES);

		// init chart
		database.delete("chart_cells_voltage", null, null);
	}
	
	public static synchronized void setMaxVoltage(float maxVoltage) {
		CellVoltageProtocolValue.sMaxVoltage = maxVoltage;
	}
	
	public static synchronized void setWarningVoltage(float warningVoltage) {
		CellVoltageProtocolValue.sWarningVoltage = warningVoltage;
	}
	
	public static synchronized void setDangerVoltage(float dangerVoltage) {
		CellVoltageProtocolValue.sDangerVoltage = dangerVoltage;
	}
	
	public static synchronized void setVoltageDivider(byte voltageDivider) {
		CellVoltageProtocolValue.sVoltageDivider = voltageDivider;
	}

	public static synchronized boolean isMaxVoltage() {
		return sIsMaxVoltage;
	}

	/**
	 * Every call replaces the previous cell lists rather than appending to them. Cell numbers
	 * reported for min and max are 1-based, so an empty input leaves both at 0.
	 */
	@Override
	public void parse(String rawData) throws ProtocolException {
		float[] partsValues = parseFloats(rawData);
		
		// sum and detect min and max values
		mMinValue = Float.MAX_VALUE;
		float maxValue = Float.MIN_VALUE;
		mSumValue = 0;
		int minCell = 0;
		int maxCell = 0;
		int currentCell = 0;
		mValuesString.clear();
		mValues.clear();
		for (float value : partsValues) {
			currentCell++;
			// hack for first values ...
			if(value < 100) value = 330;
			value = value / 100; //Division to receive a correct value from the formation
			mValuesString.add(formatCellValue(value));
			mValues.add(value);
			
			// The comparisons use >= and <=, so when several cells share the extreme value, the
			// last of them is reported.
			if (mMinValue >= value) {
				mMinValue = value;
				minCell = currentCell; // 1-based
			}
			if (maxValue <= value) {
				maxValue = value;
				maxCell = currentCell; // 1-based 
			}
			
			Log.d("DIV", "DANGER VOLTAGE" + String.valueOf(sDangerVoltage));
			
			// Cells below the danger voltage are left out of the sum, matching the placeholder
			// they get in the display.
			if (!(value < sDangerVoltage)) mSumValue += value;
		}

		toStringValues(mMinValue, minCell, maxCell, maxValue);

		// A maximum of 0 disables the flag. Otherwise the divided sum is compared, so with a
		// maximum of 40.0 and divider 2, a raw sum of 80.0 sets the flag.
		if(sMaxVoltage == 0) {
			sIsMaxVoltage = false;
		} else if(getSumValue() >= sMaxVoltage) {
			sIsMaxVoltage = true;
		} else {
			sIsMaxVoltage = false;
		}

	}

	@Override
	public void reset() {
		mMinStringValue = sMin + " --- " + DEFAULT_VALUE + " " + Const.Unit.VOLTAGE;
		mMaxStringValue = sMax + " --- " + DEFAULT_VALUE + " " + Const.Unit.VOLTAGE;
		mSumStringValue = sSum + " " + DEFAULT_VALUE + " " + Const.Unit.VOLTAGE;
		mSumValue = 0;
		mValuesString.clear();
		for (int i = 0; i < mValues.size(); i++) {
			mValuesString.add(formatCellValue(0));
		}
	}

	private void toStringValues(float minValue, int minCell, int maxCell, float maxValue) {
		mSumStringValue = String.format("%s %s", sSum, formatCellValue(getSumValue()));
		mMinStringValue = String.format("%s  %d : %s", sMin, minCell, formatCellValue(minValue));
		mMaxStringValue = String.format("%s  %d : %s", sMax, maxCell, formatCellValue(maxValue));
	}
	
	/**
	 * Compares the minimum from the last parse with thresholds read fresh from settings rather
	 * than the static copies. Before any parse, mMinValue is 0.
	 */
	public void updateAlarams(AlarmService alarms) {
		if (mMinValue < App.getSettings().getDangerVoltage()) {
			alarms.setCellVoltagetState(AlarmService.CellVoltageState.Danger);
		} else if (mMinValue < App.getSettings().getWarningVoltage()) {
			alarms.setCellVoltagetState(AlarmService.CellVoltageState.Warning);
		} else {
			alarms.setCellVoltagetState(AlarmService.CellVoltageState.Normal);
		}
	}
	
	/**
	 * Rewrites the whole table, one row per cell numbered from 1, so it always mirrors the last
	 * parse.
	 */
	private void updateChartValues(SQLiteDatabase database) {
		database.delete("chart_cells_voltage", null, null);
		ContentValues values = new ContentValues();
		int cellNumber = 0;
		for (Float value : mValues) {
			cellNumber++;
			values.clear();
			values.put("cell_number", cellNumber);
			values.put("value", value);
			database.insert("chart_cells_voltage", null, values);
		}
	}
	
	@Override
	public void updateDatabaseValues(SQLiteDatabase database) {
		updateMainActivityValue(database, mSumStringValue, Const.ValuesIds.CELL_VOLTAGE_SUM);
		updateMainActivityValue(database, mMinStringValue, Const.ValuesIds.CELL_VOLTAGE_MIN);
		updateMainActivityValue(database, mMaxStringValue, Const.ValuesIds.CELL_VOLTAGE_MAX);
		
		updateListActivityValue(database, mValuesString, sValueNameFormat, Const.ListActivityGroups.Ids.CELL_VOLTAGES);
		
		// update chart
		updateChartValues(database);
	}
}
