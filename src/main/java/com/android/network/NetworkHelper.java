/*
 * Holds the timeout and User-Agent that HttpTask reads; userAgent stays null until init runs.
 */
package com.android.network;

import android.content.Context;
import android.os.Build;

/**
 * Process-wide settings of the SDK's HTTP layer, set once by MOLPayment.
 */
public final class NetworkHelper {

	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	static final int TIMEOUT = 30000;
	static String userAgent;

	public static void init(Context context) {
		userAgent = context.getPackageName() + " (Android " + Build.VERSION.RELEASE + ")";
	}
}
