/*
 * Shows the login reply's amount beside the wallet balance, and Pay calls the payment's onPay.
 */
package com.jalbenex.payment.ui;

import android.content.Context;

import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.LoginResponse;
import com.jalbenex.payment.process.BasePayment;
import com.jalbenex.payment.util.AmountFormatter;

/** Shows the amount to pay and the wallet's balance; Pay spends. */
public final class WalletDialog extends LoadingDialog {

	public WalletDialog(Context context, BasePayment payment, LoginResponse login, String description) {
		super(context, payment, "Pay", "Cancel", payment::onPay);
		BasePayData balance = login.getBalance();
		setTitle("MOLPoints Wallet");
		// Amounts are in minor units and points are whole numbers: amount 1050, points 12000 and a
		// balance amount of 12000 show as 10.50, 12,000 and 120.00.
		setMessage((description == null ? "" : description + "\n")
				+ "Amount: " + login.getCurrencyCode() + " " + AmountFormatter.formatAmount(login.getAmount())
				+ "\nBalance: " + AmountFormatter.formatPoints(balance.getPoints()) + " MOLPoints ("
				+ balance.getCurrencyCode() + " " + AmountFormatter.formatAmount(balance.getAmount()) + ")");
	}
}
