/*
 * Formats amounts and points for the dialogs and describes the device for carrier billing.
 */
package com.jalbenex.payment.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.math.BigDecimal;
import java.util.Locale;

public final class AmountFormatter {

	/** An amount in minor units (cents): 1050 is "10.50". */
	public static String formatAmount(long amount) {
		// The scale of 2 divides by 100 exactly and keeps both decimals; negatives keep their
		// sign, so -5 gives "-0.05".
		return BigDecimal.valueOf(amount, 2).toPlainString();
	}

	public static String formatPoints(long points) {
		// Locale.US fixes comma grouping whatever the device locale, so 1234567 gives "1,234,567".
		return String.format(Locale.US, "%,d", points);
	}

	/** The handset and its network operator, which carrier billing sends. */
	public static String getDeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkOperator gives the operator's MCC and MNC digits, or an empty string when none
		// is registered.
		return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
				+ "; operator " + tm.getNetworkOperator();
	}
}
