/*
 * Drives carrier-billing payments through the SDK as a user would. sendSms starts the payment,
 * confirms the first dialog and returns the SMS captured by Robolectric's SmsManager shadow.
 * smsSent then fires that SMS's sent intent with a chosen result code, and pollUntilMessage
 * advances the main looper's clock until a dialog with a visible positive button appears. The
 * tests cover the paid path, the incomplete path when the server never reports payment, the resend
 * dialog after a failed send, and the refusal when there is no SIM.
 */
package com.jalbenex.payment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import java.time.Duration;

public class CarrierBillingPaymentTest extends PaymentTestBase {

	/** Pays on the payment dialog and returns the SMS that the SDK sent. */
	private TextSmsParams sendSms() throws Exception {
		molPayment.carrierBilling(activity, payBundle(MOLConst.Channel_Easy2Pay), listener);
		click(nextDialog(), BUTTON_POSITIVE);
		nextDialog(); // the loading dialog while the telco confirms
		return lastSms();
	}

	/**
	 * Reads the most recent SMS recorded for the default SmsManager; the resend test relies on a
	 * retry recording a new message here.
	 */
	private static TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private void smsSent(TextSmsParams sms, int resultCode) throws Exception {
		// Fires the sent PendingIntent the SDK attached to the SMS, with resultCode as the send
		// outcome, and then idles the main looper so the intent is delivered to its receiver.
		sms.getSentIntent().send(activity, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the confirmation polls run, one at a time, until a message shows. */
	private Dialog pollUntilMessage() throws Exception {
		for (int i = 0; i < 15; i++) {
			// Each round moves the looper clock on by 30 seconds so a delayed poll becomes due,
			// giving at most 15 × 30 s = 450 s of simulated time; the inner loop then waits up to
			// 200 × 20 ms = 4 s of real time while a ProgressDialog is still showing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			for (int j = 0; j < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& ShadowDialog.getLatestDialog().isShowing(); j++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Dialog d = ShadowDialog.getLatestDialog();
			// button1 is the positive button, and only a message dialog shows it, which tells it
			// apart from the loading dialog.
			if (d.isShowing() && d.findViewById(android.R.id.button1).getVisibility() == View.VISIBLE) {
				return d;
			}
		}
		throw new AssertionError("no message");
	}

	@Test
	public void paidCarrierBillingSendsTheSmsAndReportsSuccess() throws Exception {
		server.setPaid(true);
		TextSmsParams sms = sendSms();
		// The destination must be "3" followed by exactly four digits.
		assertTrue(sms.getDestinationAddress().matches("3\\d{4}"));
		smsSent(sms, Activity.RESULT_OK);
		Dialog done = pollUntilMessage();
		// The SMS text is split on spaces and its second word taken as the order ID; for example,
		// a text "PAY X 1000" gives "X", so the message must end with "(OrderID: X)".
		assertTrue(message(done).endsWith("(OrderID: " + sms.getText().split(" ")[1] + ")"));
		click(done, BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_Success, awaitResult().getString(MOLConst.B_Key_Result));
	}

	@Test
	public void unpaidPollsUntilTheBudgetIsSpent() throws Exception {
		// The server is left unpaid, so polling goes on until its budget is spent and the result
		// must be Result_InComplete.
		smsSent(sendSms(), Activity.RESULT_OK);
		click(pollUntilMessage(), BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_InComplete, awaitResult().getString(MOLConst.B_Key_Result));
	}

	@Test
	public void failedSmsOpensTheResendDialogAndNoSimThrows() throws Exception {
		TextSmsParams sms = sendSms();
		smsSent(sms, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		// A failed send code must open a resend dialog instead of reporting a result.
		Dialog resend = nextDialog();
		assertEquals("SMS Messages Fail to Send，Please Retry.", message(resend));
		click(resend, BUTTON_POSITIVE);
		// Confirming the resend must send a fresh SMS, so the last recorded message is a different
		// object.
		assertNotSame(sms, lastSms());

		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// Cleared so that assertNull below proves the refused pay call reported nothing to the
		// listener.
		result = null;
		assertEquals("No SIM Card available. User not allowed to proceed.", assertThrows(Exception.class,
				() -> molPayment.pay(activity, payBundle(MOLConst.Channel_Easy2Pay), listener)).getMessage());
		assertNull(result);
	}
}
