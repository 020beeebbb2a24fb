/*
 * The reply to a PIN payment, parsed from its JSON body with the signature set aside.
 */
package com.jalbenex.payment.model;

public final class PinResponse extends BasePayData {

	public PinResponse(String body) {
		super(body);
	}
}
