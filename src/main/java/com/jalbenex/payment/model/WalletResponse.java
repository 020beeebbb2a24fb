/*
 * Wraps a response body string, passing it straight to BasePayData's constructor, and adds nothing
 * of its own.
 */
package com.jalbenex.payment.model;

public final class WalletResponse extends BasePayData {

	public WalletResponse(String body) {
		super(body);
	}
}
