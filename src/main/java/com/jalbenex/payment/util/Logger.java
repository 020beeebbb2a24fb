/*
 * Sends a debug message to Android's log under the given tag.
 */
package com.jalbenex.payment.util;

import android.util.Log;

public final class Logger {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
