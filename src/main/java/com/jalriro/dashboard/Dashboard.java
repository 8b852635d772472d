/*
 * Declares the public contract for a content provider: one authority string shared by two tables,
 * each nested class giving its column names, URI path, content URI and MIME types. Values exposes
 * a single value column, while GroupedValues adds naming, grouping and ordering columns and a
 * default sort.
 */
package com.jalriro.dashboard;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Dashboard {
	/**
	 * Content authority used by both content URIs below; a provider must be registered under this
	 * same authority for those URIs to resolve to it.
	 */
	public static final String AUTHORITY = "com.jalriro.dashboardprovider";

	private Dashboard() {
		// No instances
	}

	public static final class Values implements BaseColumns {
		public static final String VALUE = "value";

		public static final String PATH = "values";

		public static final Uri CONTENT_URI = new Uri.Builder() //
				.scheme(ContentResolver.SCHEME_CONTENT) //
				.authority(AUTHORITY) //
				.appendPath(PATH) //
				.build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalriro.value";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.jalriro.value";

		private Values() {
			// No instances
		}
	}

	public static final class GroupedValues implements BaseColumns {
		public static final String NAME = "name";
		public static final String VALUE = "value";

		public static final String GROUP_ID = "group_id";
		public static final String GROUP_NAME = "group_name";
		public static final String GROUP_ORDER = "group_order";
		public static final String ORDER = "value_order";

		/**
		 * Evaluates to "group_order ASC,value_order ASC", so rows sort by group first and then by
		 * position within the group.
		 */
		public static final String DEFAULT_SORT_ORDER = GROUP_ORDER + " ASC," + ORDER + " ASC";

		public static final String PATH = "grouped_values";

		public static final Uri CONTENT_URI = new Uri.Builder() //
				.scheme(ContentResolver.SCHEME_CONTENT) //
				.authority(AUTHORITY) //
				.appendPath(PATH) //
				.build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jalriro.grouped_value";

		private GroupedValues() {
			// No instances
		}
	}
}
