/*
 * A PIN payment request: the common fields plus the PIN and a client transaction ID, with empty
 * values left out.
 */
package com.jalbenex.payment.model;

import android.os.Bundle;

import org.json.JSONObject;

public final class PinRequest extends BasePayData {

	public PinRequest(BasePayData base, Bundle bundle, JSONObject config) {
		super(base, bundle, config);
	}

	public void setPinInput(String pin, String clientTransactionId) {
		put("pin", pin);
		put("clientTransactionId", clientTransactionId);
	}
}
