/*
 * A carrier-billing request: the common request fields plus a device description, with an emulator
 * check built from Build properties.
 */
package com.jalbenex.payment.model;

import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

public final class CarrierBillingRequest extends BasePayData {

	public CarrierBillingRequest(BasePayData base, Bundle bundle, JSONObject config) {
		super(base, bundle, config);
	}

	public void setDeviceInfo(String deviceInfo) {
		put("deviceInfo", deviceInfo);
	}

	/** An emulator sends no SMS. */
	public boolean isEmulator() {
		// A match on any one of the three build values counts as an emulator.
		return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.startsWith("sdk")
				|| Build.MODEL.contains("Emulator");
	}
}
