package com.jalriro.dashboard.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit that would leave more than the given number of digits after the decimal point;
 * with 0 digits the point itself is refused.
 */
public class DecimalDigitsInputFilter implements InputFilter {
	private final int mDigits;

	public DecimalDigitsInputFilter(int digits) {
		mDigits = digits;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Checks the text as it would read after the edit, so pastes and edits in the middle count
		// too.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		int point = result.indexOf('.');
		if (point < 0) {
			return null;
		}
		if (mDigits == 0 || result.length() - point - 1 > mDigits) {
			// Returning "" drops the edit and null keeps it; with 2 digits, "1.23" passes and
			// "1.234" is refused.
			return "";
		}
		return null;
	}
}
