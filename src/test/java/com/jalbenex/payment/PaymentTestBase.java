/*
 * Shared harness for the SDK tests. setUp starts the payment server on port 8765 and a live
 * Activity, and the listener field captures each callback into resultSource and result.
 * nextDialog, awaitResult and click all idle the main looper, because the SDK's HTTP replies and
 * dialog callbacks are delivered there. lastDialog lets nextDialog skip a dialog it has already
 * returned, so each step gets the dialog the previous action opened.
 */
package com.jalbenex.payment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import paymentserver.PaymentServer;

/**
 * Plays the app and the user: an Activity starts the SDK against the stand-in server, whose
 * address the shipped config gives; the dialogs are typed into and their buttons pressed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentTestBase {

	/**
	 * These must match what the server is started with in setUp; PinPaymentTest changes the secret
	 * to provoke a signature refusal.
	 */
	protected static final String APP_CODE = "app-1";
	protected static final String SECRET = "secret-1";

	protected PaymentServer server;
	protected Activity activity;
	protected MOLPayment molPayment;
	protected Bundle result;
	protected int resultSource;
	/**
	 * Keeps only the latest callback. Tests reset result to null before a step they want to wait
	 * for, because awaitResult stops at the first non-null value.
	 */
	protected final PaymentListener listener = (source, response) -> {
		resultSource = source;
		result = response;
	};
	/**
	 * The dialog nextDialog returned last, so a dialog that is still showing is not handed out
	 * twice.
	 */
	private Dialog lastDialog;

	@Before
	public void setUp() throws Exception {
		// Port 8765 must be free; tearDown stops the server after each test so the next setUp can
		// bind the port again.
		server = PaymentServer.start(8765, APP_CODE, SECRET);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MOLPayment.setTestMode(true);
		molPayment = new MOLPayment(activity, APP_CODE, SECRET);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	protected static Bundle payBundle(int channelId) {
		Bundle b = new Bundle();
		// nanoTime gives each payment its own reference ID, so several payments in one test never
		// share one.
		b.putString(MOLConst.B_Key_ReferenceId, "ref-" + System.nanoTime());
		b.putString(MOLConst.B_Key_CustomerId, "customer-1");
		b.putString(MOLConst.B_Key_CurrencyCode, "MYR");
		// The amount is in minor units: 1000 with MYR is shown as MYR 10.00 in the results.
		b.putLong(MOLConst.B_Key_Amount, 1000);
		b.putString(MOLConst.B_Key_Description, "100 gems");
		b.putInt(MOLConst.B_Key_ChannelId, channelId);
		return b;
	}

	/** Runs the main looper, letting HttpTask's thread answer, until a new dialog shows. */
	protected Dialog nextDialog() throws InterruptedException {
		// Waits up to 300 × 20 ms = 6 s of real time. ProgressDialogs are skipped, so a loading
		// spinner is never returned as a step to answer.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != lastDialog && d.isShowing() && !(d instanceof ProgressDialog)) {
				return lastDialog = d;
			}
			Thread.sleep(20);
		}
		// fail throws, so the return below is never reached.
		fail("no dialog showed");
		return null;
	}

	/** Runs the main looper until the listener has the result. */
	protected Bundle awaitResult() throws InterruptedException {
		// Stops as soon as result is non-null, so a result left from an earlier step ends the wait
		// at once; with no callback it returns null after about 6 s.
		for (int i = 0; i < 300 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return result;
	}

	protected static String message(Dialog d) {
		// Reads the standard message TextView; a dialog without one throws a NullPointerException
		// here.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	protected static void click(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the texts into the dialog's fields, in order. */
	protected static void type(Dialog d, String... texts) {
		List<EditText> fields = new ArrayList<>();
		// Fields are collected depth-first from the decor view, in layout order; more texts than
		// fields throws IndexOutOfBoundsException.
		collect(d.getWindow().getDecorView(), fields);
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
	}

	private static void collect(View v, List<EditText> fields) {
		if (v instanceof EditText) {
			fields.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), fields);
			}
		}
	}
}
