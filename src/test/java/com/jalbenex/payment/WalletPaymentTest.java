/*
 * Tests the wallet flow. login opens a wallet payment, types an email and a password into the
 * login dialog's two fields in order, and returns the dialog that follows, which shows the
 * balance. The tests check the balance shown before a paid payment and the balance left after it,
 * a balance too small for the amount, cancelling, and a zero amount.
 */
package com.jalbenex.payment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;

import org.junit.Test;

public class WalletPaymentTest extends PaymentTestBase {

	/** Logs in and returns the wallet dialog. */
	private Dialog login() throws Exception {
		molPayment.walletPay(activity, payBundle(MOLConst.Channel_Wallet), listener);
		Dialog login = nextDialog();
		type(login, "user@example.com", "password");
		click(login, BUTTON_POSITIVE);
		return nextDialog();
	}

	@Test
	public void paidWalletPaymentReportsTheRemainingBalance() throws Exception {
		// 5000 minor units must be shown as 5,000 points and MYR 50.00; paying 1000 leaves 4,000,
		// shown as MYR 40.00.
		server.setBalance(5000);
		server.setPaid(true);
		Dialog wallet = login();
		assertTrue(message(wallet).contains("Balance: 5,000 MOLPoints (MYR 50.00)"));
		click(wallet, BUTTON_POSITIVE);
		click(nextDialog(), BUTTON_POSITIVE);
		Bundle r = awaitResult();
		assertEquals(MOLConst.Result_Success, r.getString(MOLConst.B_Key_Result));
		assertTrue(r.getString(MOLConst.B_Key_Result_Info).endsWith(
				"Remaining balance is 4,000 MOLPoints/MYR 40.00."));
		assertEquals(1000, r.getLong(MOLConst.B_Key_Amount));
	}

	@Test
	public void walletBranches() throws Exception {
		// 500 is less than the 1000 the bundle asks for, so confirming must show the
		// insufficient-funds message.
		server.setBalance(500);
		click(login(), BUTTON_POSITIVE);
		assertEquals("Unable to pay due to insufficient funds.", message(nextDialog()));

		// The earlier dialog stays unanswered. A second login starts a new payment, and its
		// negative button leads to a cancel confirmation.
		click(login(), BUTTON_NEGATIVE);
		click(nextDialog(), BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_User_CancelPayment, result.getString(MOLConst.B_Key_Result));

		Bundle free = payBundle(MOLConst.Channel_Wallet);
		// A zero amount must be thrown from pay before any dialog appears.
		free.putLong(MOLConst.B_Key_Amount, 0);
		assertEquals("Invalid amount.", assertThrows(Exception.class,
				() -> molPayment.pay(activity, free, listener)).getMessage());
	}
}
