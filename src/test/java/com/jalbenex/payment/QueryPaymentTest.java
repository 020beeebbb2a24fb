/*
 * Tests paymentQuery. query builds a bundle with the PIN channel and a reference ID, clears result
 * and waits for the listener. The status test first makes a PIN payment and reads its reply, then
 * marks the server paid, so the query must report the current status and not the one at payment
 * time.
 */
package com.jalbenex.payment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.junit.Test;

public class QueryPaymentTest extends PaymentTestBase {

	private Bundle query(String referenceId) throws Exception {
		Bundle q = new Bundle();
		q.putInt(MOLConst.B_Key_ChannelId, MOLConst.Channel_Pin);
		q.putString(MOLConst.B_Key_ReferenceId, referenceId);
		// Cleared because the listener may still hold the payment's result, which would end
		// awaitResult at once.
		result = null;
		molPayment.paymentQuery(activity, q, listener, true);
		return awaitResult();
	}

	@Test
	public void queryGivesThePaymentsStatus() throws Exception {
		Bundle bundle = payBundle(MOLConst.Channel_Pin);
		molPayment.pay(activity, bundle, listener);
		Dialog pin = nextDialog();
		type(pin, "123456789");
		click(pin, BUTTON_POSITIVE);
		// Waiting for the reply dialog ensures the server has recorded the payment before it is
		// queried; the dialog is left open.
		nextDialog();
		server.setPaid(true);

		Bundle r = query(bundle.getString(MOLConst.B_Key_ReferenceId));
		assertEquals(MOLConst.Action_Query, resultSource);
		assertEquals(MOLConst.Result_Success, r.getString(MOLConst.B_Key_Result));
		assertEquals(1000, r.getLong(MOLConst.B_Key_Amount));
		assertEquals("customer-1", r.getString(MOLConst.B_Key_CustomerId));
	}

	@Test
	public void queryErrorsReachTheListener() throws Exception {
		assertEquals(MOLConst.Result_PaymentNotFound_Invalid,
				query("unknown").getString(MOLConst.B_Key_Result));

		// The same unknown reference is queried again without a network, so this result must come
		// from the network check and not from the server.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(MOLConst.Result_NetWork_Fail, query("unknown").getString(MOLConst.B_Key_Result));
	}

	@Test
	public void queryWithoutReferenceIdThrows() {
		// The missing reference ID makes paymentQuery throw, so awaitResult never runs.
		assertEquals("The referenceId is required.", assertThrows(Exception.class,
				() -> query(null)).getMessage());
	}
}
