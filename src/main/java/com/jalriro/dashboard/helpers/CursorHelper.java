package com.jalriro.dashboard.helpers;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by its name.
 */
public class CursorHelper {
	/**
	 * Each getter throws IllegalArgumentException when the cursor has no column of that name,
	 * rather than reading index -1.
	 */
	public static float getFloat(Cursor cursor, String columnName) {
		return cursor.getFloat(cursor.getColumnIndexOrThrow(columnName));
	}

	public static long getLong(Cursor cursor, String columnName) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
	}

	public static String getString(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}
}
