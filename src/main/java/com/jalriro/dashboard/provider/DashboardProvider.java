/*
 * Answers read-only queries on the dashboard database. A UriMatcher turns each content URI into
 * one of three codes, and query configures an SQLiteQueryBuilder for that code: the values table
 * through a projection map, one value by adding an id filter, or grouped values from a join of
 * grouped_value and values_group wrapped as a subquery. Every returned cursor is registered for
 * change notifications on the URI it was asked for. insert, delete and update all throw, so data
 * reaches the tables by other paths.
 */
package com.jalriro.dashboard.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.jalriro.dashboard.Dashboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Read-only provider of the values that the parser writes, with the contract of Dashboard.
 */
public class DashboardProvider extends ContentProvider {
	private static final int VALUES = 1;
	private static final int VALUE_ID = 2;
	private static final int GROUPED_VALUES = 3;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Projection maps from client column names to SQL terms; for values the client's _id is the
	 * table's value_id, so a row is addressed by its value id, not by its AUTOINCREMENT key.
	 */
	private static final Map<String, String> sValuesProjection = new HashMap<String, String>();
	private static final Map<String, String> sGroupedValuesProjection = new HashMap<String, String>();

	static {
		sUriMatcher.addURI(Dashboard.AUTHORITY, Dashboard.Values.PATH, VALUES);
		sUriMatcher.addURI(Dashboard.AUTHORITY, Dashboard.Values.PATH + "/#", VALUE_ID);
		sUriMatcher.addURI(Dashboard.AUTHORITY, Dashboard.GroupedValues.PATH, GROUPED_VALUES);

		sValuesProjection.put(Dashboard.Values._ID, "value_id AS " + Dashboard.Values._ID);
		sValuesProjection.put(Dashboard.Values.VALUE, Dashboard.Values.VALUE);

		// Every entry is already an "expr AS name" term; query joins all of them into the
		// subquery's select list, so the outer query sees plain column names and needs no
		// projection map.
		sGroupedValuesProjection.put(Dashboard.GroupedValues._ID, "g._id AS " + Dashboard.GroupedValues._ID);
		sGroupedValuesProjection.put(Dashboard.GroupedValues.GROUP_ID, "g.group_id AS " + Dashboard.GroupedValues.GROUP_ID);
		sGroupedValuesProjection.put(Dashboard.GroupedValues.GROUP_NAME, "vg.name AS " + Dashboard.GroupedValues.GROUP_NAME);
		sGroupedValuesProjection.put(Dashboard.GroupedValues.GROUP_ORDER, "vg._order AS " + Dashboard.GroupedValues.GROUP_ORDER);
		sGroupedValuesProjection.put(Dashboard.GroupedValues.NAME, "g.name AS " + Dashboard.GroupedValues.NAME);
		sGroupedValuesProjection.put(Dashboard.GroupedValues.VALUE, "g.value AS " + Dashboard.GroupedValues.VALUE);
		sGroupedValuesProjection.put(Dashboard.GroupedValues.ORDER, "g._order AS " + Dashboard.GroupedValues.ORDER);
	}

	private DatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case VALUES:
			builder.setTables("simple_value");
			builder.setProjectionMap(sValuesProjection);
			break;
		case VALUE_ID:
			builder.setTables("simple_value");
			builder.setProjectionMap(sValuesProjection);
			// concatenateWhere ANDs the id clause onto any caller selection and
			// appendSelectionArgs puts the id last, matching the ? that comes last: the values
			// path plus /5 with selection "state = ?" and args {"1"} becomes "(state = ?) AND
			// (value_id = ?)" with {"1", "5"}.
			selection = DatabaseUtils.concatenateWhere(selection, "value_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
			break;
		case GROUPED_VALUES:
			builder.setTables("(SELECT " + TextUtils.join(", ", sGroupedValuesProjection.values())
					+ " FROM grouped_value g JOIN values_group vg ON g.group_id = vg.id)");
			// Only grouped values get a default order; the values URIs pass the caller's sortOrder
			// through, even when it is null.
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = Dashboard.GroupedValues.DEFAULT_SORT_ORDER;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// No grouping or having clause is ever used; the caller's projection, selection and order
		// go straight to the builder.
		Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
				sortOrder);
		// A notifyChange on this URI then reaches observers of the cursor, so open lists can
		// re-query when the parser writes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case VALUES:
			return Dashboard.Values.CONTENT_TYPE;
		case VALUE_ID:
			return Dashboard.Values.CONTENT_ITEM_TYPE;
		case GROUPED_VALUES:
			return Dashboard.GroupedValues.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only: " + uri);
	}
}
