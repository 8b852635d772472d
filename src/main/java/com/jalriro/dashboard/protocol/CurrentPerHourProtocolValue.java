/*
 * Tracks remaining battery charge in ampere-hours from the energy element ('E') and derives a
 * percentage and display strings from it. The remaining and stored values are static, so
 * resetRemainingValue and every instance share them. initializeDatabaseValues must run before
 * parse, because it sets mDatabase and loads the stored baseline from the current_per_hour table.
 * Each parse adds the incoming value to that stored baseline. updateDatabaseValues then writes the
 * display rows, a chart point at most once a minute, and the new remaining value back to the
 * table.
 */
package com.jalriro.dashboard.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.CursorHelper;
import com.jalriro.dashboard.provider.DatabaseHelper;
import com.jalriro.dashboard.provider.Tables;

import java.util.Locale;

public class CurrentPerHourProtocolValue extends ProtocolValue {
	
	private float mPercent;
	private String mPercentFormatted;
	private String mPercentImageLevelFormatted;
	private String mRemainingFormatted;
	/**
	 * Starts at 0, so the first updateChartValue always inserts a point.
	 */
	private long mNextCharValueInsert = 0;
	
	private static float sBatteryCapacity; // in A*h
	private static float sRemainingValue; // in A*h
	private static float sRemainingStoredValue; // in A*h
	
	private SQLiteDatabase mDatabase;
	
	protected static synchronized float getBatteryCapacity() {
		return sBatteryCapacity;
	}

	/**
	 * Sets both the live and the baseline remaining value to full capacity and saves it through a
	 * fresh database connection, independent of any instance's mDatabase.
	 */
	public static synchronized void resetRemainingValue(Context context) {
		sRemainingValue = getBatteryCapacity();
		sRemainingStoredValue = sRemainingValue;

		SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
		updateRemainingValueAtDatabase(database);
		database.close();
	}

	public static synchronized void setBatteryCapacity(float batteryCapacity) {
		CurrentPerHourProtocolValue.sBatteryCapacity = batteryCapacity;
	}

	/**
	 * Updates every row of the table, and a negative remaining value is stored as 0.
	 */
	private static void updateRemainingValueAtDatabase(SQLiteDatabase database) {
		ContentValues values = new ContentValues();
		values.put("value", Math.max(sRemainingValue, 0));
		database.update("current_per_hour", values, null, null);
	}

	public CurrentPerHourProtocolValue(Context context) {
		CurrentPerHourProtocolValue.setBatteryCapacity(App.getSettings().getBatteryCapacity());
		mNextCharValueInsert = 0;
		reset();
	}
	
	@Override
	public boolean checkIdentifier(char identifier) {
		return Const.Protocol.IDENTIFIER_ENEGRY == identifier;
	}

	private String getCurrentPerHourFormattedValue() {
		return mRemainingFormatted;
	}

	private String getImageLevelFormattedValue() {
		return mPercentImageLevelFormatted;
	}

	private String getPercentFormattedValue() {
		return mPercentFormatted;
	}

	/**
	 * The value is scaled by 10 and truncated, then signed and zero-padded to five characters:
	 * 67.5 Ah gives R+0675, and -3.2 Ah gives R-0032.
	 */
	public String getRawRemainingCurrentPerHour() {
		return String.format(Locale.US, 
				"%c%+05d", 
				Const.Protocol.IDENTIFIER_CURRENT_PER_HOUR, 
				(int)(sRemainingValue*10));
	}
	
	public float getRemainingCurrentPerHour() {
		return sRemainingValue;
	}
	
	@Override
	public void initializeDatabaseValues(SQLiteDatabase database) {
		initializeMainActivityValue(database, getCurrentPerHourFormattedValue(), Const.ValuesIds.CURRENT_PER_HOUR);
		initializeMainActivityValue(database, getImageLevelFormattedValue(), Const.ValuesIds.BATTERY_IMAGE);
		initializeMainActivityValue(database, getPercentFormattedValue(), Const.ValuesIds.BATTERY_PERCENT);
		// mDatabase is kept because a zero value in parse reloads the baseline through it.
		mDatabase = database;
		initializeRemainingValue();
	}

	/**
	 * Reads the first row if there is one. Otherwise it seeds the table with full capacity,
	 * floored at 0. In both cases the baseline is then set equal to the loaded value.
	 */
	private void initializeRemainingValue() {
		Cursor cursor = mDatabase.query("current_per_hour", Tables.CurrentPerHour.ALL_COLUMNS, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			sRemainingValue = CursorHelper.getFloat(cursor, "value");
		} else {
			sRemainingValue = getBatteryCapacity();
			
			ContentValues values = new ContentValues();
			values.put("value", Math.max(sRemainingValue, 0));
			mDatabase.insert("current_per_hour", null, values);
		}
		cursor.close();
		sRemainingStoredValue = sRemainingValue;
	}
	
	private void updateChartValue(SQLiteDatabase database) {
		long currentTime = System.currentTimeMillis();
		if (this.mNextCharValueInsert < currentTime) {
			mNextCharValueInsert = currentTime + Const.Charts.CurrentPerHour.SAVE_INTERVAL;
			
			ContentValues values = new ContentValues();
			values.put("value", mPercent);
		    values.put("timelong", currentTime);
			
			long insertedId = database.insert("chart_current_per_hour", null, values);
			// Deletes rows whose rowid is more than VALUES_LIMIT (1440) behind the new one:
			// inserting rowid 2000 removes rowids up to 560, keeping 561 to 2000. A failed insert
			// returns -1 and deletes nothing.
			database.delete("chart_current_per_hour", ("rowid <=" + (insertedId - Const.Charts.CurrentPerHour.VALUES_LIMIT)), null);
		}
	}
	
	@Override
	synchronized public void parse(String rawData) throws ProtocolException {
		// The base parse fills mRawData, which is read just below.
		super.parse(rawData);
		
		// in A*h
		float currentPerHour = parseFloat(mRawData) / 10;
		
		// zero value: reload the stored remaining capacity
		if (currentPerHour == 0) {
			initializeRemainingValue();
		}
		
		// количество оставшейся ёмкости
		sRemainingValue = sRemainingStoredValue + currentPerHour;
		
		// текущий уровень заряда батареи в процентах
		mPercent = sRemainingValue * 100 / getBatteryCapacity();
		
		// Clamping keeps the image level and the percent text between 0 and 100. For example,
		// capacity 100 Ah, baseline 80 and raw -125 give 67.5, which shows as " 68 %".
		if (mPercent > 100) {
			mPercent = 100;
		} else if (mPercent < 0) {
			mPercent = 0;
		}
		
		mPercentFormatted = String.format(" %.0f %s", mPercent, Const.Unit.PERCENT);
		mRemainingFormatted = String.format("%.1f %s", sRemainingValue, Const.Unit.AMPERE_HOUR);
		
		mPercentImageLevelFormatted = String.format("%.0f", mPercent);
	}
	
	@Override
	public void reset() {
		mPercentFormatted = "-- " + Const.Unit.PERCENT;
		mPercentImageLevelFormatted = "0";
		mRemainingFormatted = "-.- " + Const.Unit.AMPERE_HOUR;
	}

	@Override
	public void updateDatabaseValues(SQLiteDatabase database) {
		updateMainActivityValue(database, getCurrentPerHourFormattedValue(), Const.ValuesIds.CURRENT_PER_HOUR);
		updateMainActivityValue(database, getImageLevelFormattedValue(), Const.ValuesIds.BATTERY_IMAGE);
		updateMainActivityValue(database, getPercentFormattedValue(), Const.ValuesIds.BATTERY_PERCENT);
		updateChartValue(database);
		updateRemainingValueAtDatabase(database);
	}
}
