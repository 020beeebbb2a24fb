/*
 * Tests the PIN flow and the argument checks of pay. payWithPin starts a payment, types a PIN into
 * the first dialog and confirms it, then confirms the reply dialog and waits for the listener.
 * Each other test changes one thing: a wrong secret key, cancelling from the PIN dialog, no active
 * network, or bundles that pay must reject, either by throwing or by reporting to the listener.
 */
package com.jalbenex.payment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;

public class PinPaymentTest extends PaymentTestBase {

	private Bundle payWithPin(Bundle bundle) throws Exception {
		molPayment.pay(activity, bundle, listener);
		Dialog pin = nextDialog();
		// The single text goes into the dialog's first EditText.
		type(pin, "123456789");
		click(pin, BUTTON_POSITIVE);
		Dialog reply = nextDialog();
		click(reply, BUTTON_POSITIVE);
		return awaitResult();
	}

	@Test
	public void paidPinPaymentReportsSuccessAndFields() throws Exception {
		server.setPaid(true);
		Bundle bundle = payBundle(MOLConst.Channel_Pin);
		Bundle r = payWithPin(bundle);
		// Action_Pay marks a callback from a payment, while QueryPaymentTest expects Action_Query
		// from a query.
		assertEquals(MOLConst.Action_Pay, resultSource);
		assertEquals(MOLConst.Result_Success, r.getString(MOLConst.B_Key_Result));
		// The amount of 1000 minor units must appear, with its currency, as MYR 10.00.
		assertTrue(r.getString(MOLConst.B_Key_Result_Info).contains("MYR 10.00"));
		assertEquals(1000, r.getLong(MOLConst.B_Key_Amount));
		assertEquals(bundle.getString(MOLConst.B_Key_ReferenceId), r.getString(MOLConst.B_Key_ReferenceId));
		// The payment ID must come from the server's reply, whose IDs start with P.
		assertTrue(r.getString(MOLConst.B_Key_PaymentId).startsWith("P"));
	}

	@Test
	public void unpaidPinPaymentReportsIncomplete() throws Exception {
		assertEquals(MOLConst.Result_InComplete, payWithPin(payBundle(MOLConst.Channel_Pin))
				.getString(MOLConst.B_Key_Result));
	}

	@Test
	public void wrongSecretKeyIsRefusedByTheServer() throws Exception {
		// Replaces the instance built in setUp. The server still holds SECRET, so the request's
		// signature does not match and the server refuses it.
		molPayment = new MOLPayment(activity, APP_CODE, "wrong-secret");
		molPayment.pay(activity, payBundle(MOLConst.Channel_Pin), listener);
		Dialog pin = nextDialog();
		type(pin, "123456789");
		click(pin, BUTTON_POSITIVE);
		Dialog reply = nextDialog();
		// The server's refusal message must be shown to the user word for word.
		assertEquals("Invalid signature.", message(reply));
		click(reply, BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_Signature_Invalid, awaitResult().getString(MOLConst.B_Key_Result));
	}

	@Test
	public void cancelAskedForConfirmationReportsUserCancel() throws Exception {
		molPayment.pinPay(activity, payBundle(MOLConst.Channel_Pin), listener);
		// Negative on the PIN dialog opens a confirmation instead of reporting at once; the
		// listener is called only after that is confirmed.
		click(nextDialog(), BUTTON_NEGATIVE);
		Dialog confirm = nextDialog();
		assertNull(result);
		click(confirm, BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_User_CancelPayment, result.getString(MOLConst.B_Key_Result));
	}

	@Test
	public void noNetworkOpensTheRetryDialog() throws Exception {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		molPayment.pay(activity, payBundle(MOLConst.Channel_Pin), listener);
		Dialog pin = nextDialog();
		type(pin, "123456789");
		click(pin, BUTTON_POSITIVE);
		Dialog retry = nextDialog();
		assertTrue(message(retry).startsWith("No internet connection"));
		assertNull(result);
	}

	@Test
	public void checksOfPayThrowAndValidateReports() {
		assertEquals("The paymentListener is null.", assertThrows(Exception.class,
				() -> molPayment.pay(activity, payBundle(4), null)).getMessage());
		Bundle longRef = payBundle(4);
		longRef.putString(MOLConst.B_Key_ReferenceId, "r".repeat(51));
		assertEquals("Invalid  Reference Id.", assertThrows(Exception.class,
				() -> molPayment.pay(activity, longRef, listener)).getMessage());
		Bundle noCustomer = payBundle(4);
		noCustomer.remove(MOLConst.B_Key_CustomerId);
		assertEquals("The customerId is required!", assertThrows(Exception.class,
				() -> molPayment.pay(activity, noCustomer, listener)).getMessage());
		Bundle badCurrency = payBundle(4);
		badCurrency.putString(MOLConst.B_Key_CurrencyCode, "MY");
		assertEquals("Invalid CurrencyCode", assertThrows(Exception.class,
				() -> molPayment.pay(activity, badCurrency, listener)).getMessage());

		// An empty application code is reported, not thrown. The listener gets
		// Result_ApplicationCode_Invalid during the call, since result is read here without
		// awaiting.
		new MOLPayment(activity, "", SECRET).pay(activity, payBundle(4), listener);
		assertEquals(MOLConst.Result_ApplicationCode_Invalid, result.getString(MOLConst.B_Key_Result));
	}
}
