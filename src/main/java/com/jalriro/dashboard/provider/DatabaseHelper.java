/*
 * Opens dashboard.db at schema version 1 and, the first time the file is created, runs each CREATE
 * TABLE statement in array order. onUpgrade does nothing, so a change to CREATE_TABLES only
 * reaches databases created after it unless the version and onUpgrade change with it.
 */
package com.jalriro.dashboard.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The dashboard's database: the values that the parser writes and the screens read.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "dashboard.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * DashboardProvider reads simple_value and grouped_value; it joins grouped_value.group_id to
	 * values_group.id and serves simple_value rows by value_id rather than _id.
	 */
	private static final String[] CREATE_TABLES = {
			"CREATE TABLE simple_value (_id INTEGER PRIMARY KEY AUTOINCREMENT, value_id INTEGER, value TEXT, state INTEGER)",
			"CREATE TABLE values_group (id INTEGER PRIMARY KEY, name TEXT, _order INTEGER)",
			"CREATE TABLE grouped_value (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, name TEXT, value TEXT, _order INTEGER, state INTEGER)",
			"CREATE TABLE current_per_hour (_id INTEGER PRIMARY KEY AUTOINCREMENT, value REAL)",
			"CREATE TABLE chart_current_per_hour (_id INTEGER PRIMARY KEY AUTOINCREMENT, value REAL, timelong INTEGER)",
			"CREATE TABLE chart_cells_voltage (_id INTEGER PRIMARY KEY AUTOINCREMENT, cell_number INTEGER, value REAL)",
			"CREATE TABLE chart_temperature (_id INTEGER PRIMARY KEY AUTOINCREMENT, temp_cell_number INTEGER, value REAL)" };

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs inside the transaction SQLiteOpenHelper opens for onCreate, so a failing statement
		// leaves no half-built schema behind.
		for (String sql : CREATE_TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version exists so far
	}
}
