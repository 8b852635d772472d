/*
 * Fills the database through ProtocolParser and then queries the content provider behind
 * Dashboard.Values and Dashboard.GroupedValues through the ContentResolver. It covers every value,
 * one value by an appended id, grouped cells with projection, selection and sort order, and the
 * MIME types returned by getType.
 */
package com.jalriro.dashboard.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jalriro.dashboard.Dashboard;
import com.jalriro.dashboard.protocol.ProtocolParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardProviderTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void servesValuesByIdAndGroupedValuesInGroupOrder() {
		SQLiteDatabase database = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ProtocolParser parser = new ProtocolParser();
		parser.initialize(RuntimeEnvironment.getApplication(), database);
		// S+0100 becomes "10.0 A" at id 1. Z330,340,350 becomes "Sum 10.20 V" at id 0, plus three
		// grouped cells.
		parser.parseLine("S+0100;Z330,340,350;");

		Cursor values = mResolver.query(Dashboard.Values.CONTENT_URI, new String[] { "_id", "value" }, null, null, null);
		boolean current = false;
		// Every row is scanned, so the test does not rely on the order of the rows.
		while (values.moveToNext()) {
			current |= values.getInt(0) == 1 && values.getString(1).equals("10.0 A");
		}
		assertTrue(current);
		values.close();

		Cursor sum = mResolver.query(Uri.withAppendedPath(Dashboard.Values.CONTENT_URI, "0"), null, null, null, null);
		assertEquals(1, sum.getCount());
		sum.moveToFirst();
		assertEquals("Sum 10.20 V", sum.getString(sum.getColumnIndex(Dashboard.Values.VALUE)));
		sum.close();
		// An id with no value gives an empty cursor, and moveToFirst returns false.
		Cursor none = mResolver.query(Uri.withAppendedPath(Dashboard.Values.CONTENT_URI, "99"), null, null, null, null);
		assertFalse(none.moveToFirst());
		none.close();

		// Sorted by ORDER descending, Cell 003 comes first. Its ORDER is 2, so the orders start at
		// 0, and its group has order 1 and id 1.
		Cursor cells = mResolver.query(Dashboard.GroupedValues.CONTENT_URI, null, null, null, Dashboard.GroupedValues.ORDER + " DESC");
		cells.moveToFirst();
		assertEquals("Cell 003", cells.getString(cells.getColumnIndex(Dashboard.GroupedValues.NAME)));
		assertEquals(2, cells.getInt(cells.getColumnIndex(Dashboard.GroupedValues.ORDER)));
		assertEquals(1, cells.getInt(cells.getColumnIndex(Dashboard.GroupedValues.GROUP_ORDER)));
		assertEquals(1, cells.getLong(cells.getColumnIndex(Dashboard.GroupedValues.GROUP_ID)));
		cells.close();
		// The sort columns work whether or not they are projected
		String[] nameAndValue = { Dashboard.GroupedValues.NAME, Dashboard.GroupedValues.VALUE };
		// With no sort order given, the cells come back in ascending order.
		cells = mResolver.query(Dashboard.GroupedValues.CONTENT_URI, nameAndValue, null, null, null);
		StringBuilder names = new StringBuilder();
		while (cells.moveToNext()) {
			names.append(cells.getString(0)).append(';');
		}
		assertEquals("Cell 001;Cell 002;Cell 003;", names.toString());
		cells.close();
		// Filtering on GROUP_ORDER works even though that column is not in the projection.
		cells = mResolver.query(Dashboard.GroupedValues.CONTENT_URI, nameAndValue, Dashboard.GroupedValues.GROUP_ORDER + " = ?",
				new String[] { "1" }, Dashboard.GroupedValues.ORDER + " DESC");
		cells.moveToFirst();
		assertEquals("Cell 003", cells.getString(0));
		cells.close();
		database.close();
	}

	@Test
	public void givesTheContractsTypes() {
		assertEquals(Dashboard.Values.CONTENT_TYPE, mResolver.getType(Dashboard.Values.CONTENT_URI));
		// A URI with an appended id gets the single-item type, while the bare URI gets the
		// directory type.
		assertEquals(Dashboard.Values.CONTENT_ITEM_TYPE, mResolver.getType(Uri.withAppendedPath(Dashboard.Values.CONTENT_URI, "4")));
		assertEquals(Dashboard.GroupedValues.CONTENT_TYPE, mResolver.getType(Dashboard.GroupedValues.CONTENT_URI));
	}
}
