/*
 * Column-name arrays for queries on the tables that DatabaseHelper creates; each array lists its
 * table's columns in CREATE TABLE order and has to be kept in step with that statement by hand.
 */
package com.jalriro.dashboard.provider;

/**
 * Columns of the tables that DatabaseHelper creates.
 */
public final class Tables {
	private Tables() {
		// No instances
	}

	/**
	 * Matches simple_value.
	 */
	public static final class Value {
		public static final String[] ALL_COLUMNS = { "_id", "value_id", "value", "state" };
	}

	public static final class CurrentPerHour {
		public static final String[] ALL_COLUMNS = { "_id", "value" };
	}

	public static final class ChartCellsVoltage {
		public static final String[] ALL_COLUMNS = { "_id", "cell_number", "value" };
	}

	/**
	 * Matches chart_temperature, whose cell column is temp_cell_number.
	 */
	public static final class Temperature {
		public static final String[] ALL_COLUMNS = { "_id", "temp_cell_number", "value" };
	}

	public static final class ChartCurrentPerHour {
		public static final String[] ALL_COLUMNS = { "_id", "value", "timelong" };
	}
}
