/*
 * The reply to a wallet login; WalletRequest and WalletDialog read its fields and its balance.
 */
package com.jalbenex.payment.model;

public final class LoginResponse extends BasePayData {

	public LoginResponse(String body) {
		super(body);
	}
}
