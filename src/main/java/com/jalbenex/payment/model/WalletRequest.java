/*
 * Besides the spend's fields, keeps the login reply's balance so the amount can be compared before
 * paying.
 */
package com.jalbenex.payment.model;

/**
 * The spend, built from the verified login reply: its payment fields and its access token.
 */
public final class WalletRequest extends BasePayData {

	private final BasePayData balance;

	public WalletRequest(LoginResponse login) {
		super(login, login.toBundle(), null);
		put("accessToken", login.get("accessToken"));
		balance = login.getBalance();
	}

	public boolean hasEnoughBalance() {
		// Both amounts are in minor units; a missing balance reads as 0, so only a zero amount
		// passes.
		return balance.getAmount() >= getAmount();
	}
}
