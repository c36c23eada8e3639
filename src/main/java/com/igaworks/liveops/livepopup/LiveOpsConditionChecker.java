package com.igaworks.liveops.livepopup;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;

/**
 * Compares a user's targeting value with a campaign's condition value: numbers by value, strings
 * by compareTo. An unknown operator or values that cannot be compared give false.
 */
public class LiveOpsConditionChecker {

	public static boolean isMatch(Context context, String op, Object userValue, Object rhs) {
		try {
			int cmp;
			if (userValue instanceof Number && rhs instanceof Number) {
				// Comparing through BigDecimal makes 3 and 3.0 equal and keeps large longs exact.
				// NaN or infinity cannot be parsed, so the result is false.
				cmp = new BigDecimal(userValue.toString()).compareTo(new BigDecimal(rhs.toString()));
			} else if (userValue instanceof String && rhs instanceof String) {
				// Comparison is by UTF-16 code units, so "10" is less than "9".
				cmp = ((String) userValue).compareTo((String) rhs);
			} else {
				return false;
			}
			// Only these five operators can match. Any other op gives false, and so does a null
			// op, whose exception is caught.
			if (op.equals("not_equal")) return cmp != 0;
			if (op.equals("greater_or_equal")) return cmp >= 0;
			if (op.equals("less_or_equal")) return cmp <= 0;
			if (op.equals("greater")) return cmp > 0;
			if (op.equals("less")) return cmp < 0;
		} catch (Exception e) {
			Log.e("LiveOps", "LiveOpsConditionChecker error: " + e.getMessage());
		}
		return false;
	}
}
