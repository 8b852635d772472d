/*
 * Static logging helpers; each Class overload calls the matching String-tag overload with the
 * class's simple name, so LogHelper.e(SystemHelper.class, e) logs under the tag SystemHelper.
 */
package com.jalriro.dashboard.helpers;

import android.util.Log;

/**
 * Logging over android.util.Log; a class given as the tag is logged under its simple name.
 */
public class LogHelper {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(Class<?> cls, String message) {
		d(cls.getSimpleName(), message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, Throwable throwable) {
		// String.valueOf turns a null exception message into the text "null", and the throwable is
		// passed along so its stack trace is logged too.
		Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
	}

	public static void e(Class<?> cls, String message) {
		e(cls.getSimpleName(), message);
	}

	public static void e(Class<?> cls, Throwable throwable) {
		e(cls.getSimpleName(), throwable);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
