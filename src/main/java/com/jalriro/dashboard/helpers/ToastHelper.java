/*
 * Shows toast messages in one call: show defaults to Toast.LENGTH_LONG, and every public variant
 * goes through one private overload that builds and displays the toast.
 */
package com.jalriro.dashboard.helpers;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	public static void show(Context context, String message) {
		ToastHelper.showLong(context, message);
	}

	public static void showShort(Context context, String message) {
		ToastHelper.show(context, message, Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, String message) {
		ToastHelper.show(context, message, Toast.LENGTH_LONG);
	}

	private static void show(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}
}
