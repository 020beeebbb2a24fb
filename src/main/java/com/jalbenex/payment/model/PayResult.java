/*
 * Collects the outcome handed to PaymentListener: setResult writes the code and text, and an error
 * body stored by setErrorBody can later be turned into both by parseErrorBody.
 */
package com.jalbenex.payment.model;

import android.os.Bundle;

import com.jalbenex.payment.MOLConst;

import org.json.JSONObject;

/**
 * The bundle that a payment hands the listener: its result code and text, and the fields that
 * the requests and replies write to it.
 */
public final class PayResult {

	private final Bundle bundle = new Bundle();
	/**
	 * Held until parseErrorBody runs; BasePayment.onCallback always sets and parses it together.
	 */
	private String errorBody;

	public Bundle getBundle() {
		return bundle;
	}

	public void setResult(String code, String info) {
		bundle.putString(MOLConst.B_Key_Result, code);
		bundle.putString(MOLConst.B_Key_Result_Info, info);
	}

	public void setErrorBody(String body) {
		errorBody = body;
	}

	/** The error reply's code and message become the result. */
	public void parseErrorBody() {
		try {
			JSONObject error = new JSONObject(errorBody);
			setResult(error.getString("code"), error.getString("message"));
		} catch (Exception e) {
			// A body that is not JSON, or that lacks code or message, is passed on whole as the
			// text under Result_NetWork_Fail.
			setResult(MOLConst.Result_NetWork_Fail, errorBody);
		}
	}
}
