/*
 * A wallet login request: the common request fields plus the e-mail and password, each left out by
 * put when empty.
 */
package com.jalbenex.payment.model;

import android.os.Bundle;

import org.json.JSONObject;

public final class LoginRequest extends BasePayData {

	public LoginRequest(BasePayData base, Bundle bundle, JSONObject config) {
		super(base, bundle, config);
	}

	public void setLoginInput(String email, String password) {
		put("email", email);
		put("password", password);
	}
}
