/*
 * A state machine shared by every payment flow: subclasses fill payResult, send requests with
 * themselves as the HttpCallback, and react to dialog buttons by overriding the empty hooks. Every
 * network reply first passes through onCallback here, which turns each non-200 status into a
 * result code and a message dialog. Test mode and the customer ID are static, so they apply to
 * every payment created afterwards in the process.
 */
package com.jalbenex.payment.process;

import android.content.Context;

import com.android.network.HttpCallback;
import com.android.network.HttpResult;
import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.model.PayResult;
import com.jalbenex.payment.ui.DialogType;
import com.jalbenex.payment.ui.LoadingDialog;
import com.jalbenex.payment.util.JsonUtil;

/**
 * Base of every payment. payStatus tells the subclass which dialog is showing, or which reply is
 * awaited; the dialogs call back onInputFinish, onPay, onOk and onCancel. A query (payType 2)
 * shows no dialog: what would be shown goes straight to the listener.
 */
public abstract class BasePayment implements HttpCallback {

	/**
	 * Chooses testUrl over liveUrl from the config for every payment.
	 */
	private static boolean testMode;
	/**
	 * Read by each request constructor, so it must be set before a request is built.
	 */
	private static String customerId;

	protected Context mContext;
	protected PaymentListenerProxy paymentListener;
	protected PayResult payResult = new PayResult();
	protected int payType;
	protected int paySource;
	/**
	 * Set by showDialog, and by subclasses before a reply arrives; the overridden onOk, onCancel
	 * and onCallback branch on it.
	 */
	protected int payStatus;

	public BasePayment(Context context, PaymentListenerProxy listenerProxy) {
		mContext = context;
		paymentListener = listenerProxy;
	}

	public static void setTestMode(boolean testMode) {
		BasePayment.testMode = testMode;
	}

	public static void setCustomerId(String id) {
		customerId = id;
	}

	public static String getCustomerId() {
		return customerId;
	}

	protected String getBaseUrl() {
		// The config is read from assets on first use, so JsonUtil.init must already have run; a
		// missing key gives an empty string.
		return JsonUtil.loadConfig().optString(testMode ? "testUrl" : "liveUrl");
	}

	public void onInputFinish(String id, String secret) {
	}

	public void onOk() {
	}

	public void onCancel() {
	}

	public void onPay() {
	}

	public void launchPay() {
	}

	protected void showMessageDialog(int status, String msg) {
		showDialog(status, DialogType.MESSAGE, msg);
	}

	protected void showRetryDialog(int status, String msg) {
		showDialog(status, DialogType.RETRY, msg);
	}

	protected void showCancelDialog(int status) {
		showDialog(status, DialogType.CANCEL, "Are you sure you want to cancel this payment?");
	}

	private void showDialog(int status, DialogType type, String msg) {
		// payStatus is set even for a query, so the state matches the dialog that would have
		// shown.
		payStatus = status;
		// A query reports the current result at once instead of showing a dialog, so it ends at
		// its first message, retry or cancel point.
		if (payType == MOLConst.Action_Query) {
			paymentListener.onBack(payType, payResult.getBundle());
			return;
		}
		LoadingDialog dialog = new LoadingDialog(mContext, this, type);
		dialog.setMessage(msg);
		dialog.show();
	}

	/**
	 * False on 200. Otherwise the error becomes the result and its message shows; a reply that
	 * refuses what the user typed shows as status 10, whose OK asks again.
	 */
	@Override
	public boolean onCallback(HttpResult response) {
		// Only 400, 401 and 404 are parsed as error bodies; 408 is HttpTask's timeout code, and -1
		// or any other code passes on the failure text.
		switch (response.statusCode) {
		case 200:
			return false;
		case 400:
		case 401:
		case 404:
			payResult.setErrorBody(response.message);
			payResult.parseErrorBody();
			break;
		case 408:
			payResult.setResult(MOLConst.Result_TimeOut, "Network timeout.");
			break;
		default:
			payResult.setResult(MOLConst.Result_NetWork_Fail, response.message);
			break;
		}
		String code = payResult.getBundle().getString(MOLConst.B_Key_Result);
		// Anything other than a refused PIN or login shows status 7, the ending message whose OK
		// reports to the listener, as GeneralPayTask's onOk shows.
		boolean refused = MOLConst.Result_Pin_Invalid.equals(code)
				|| MOLConst.Result_UserUnauthenticated_Invalid.equals(code);
		showMessageDialog(refused ? 10 : 7,
				payResult.getBundle().getString(MOLConst.B_Key_Result_Info));
		// True tells the subclass the reply has been handled and its body must not be parsed.
		return true;
	}

	public boolean isPaymentSuccess(String code) {
		// Payments and queries share the same status codes; a subclass can override this method
		// alone.
		return isQuerySuccess(code);
	}

	/** True on "00"; otherwise the status becomes the result and its message shows. */
	public boolean isQuerySuccess(String code) {
		// code must not be null; a missing field reaches here as the text "null" from
		// getStatusCode and falls through to the generic failure.
		if (code.equals("00")) {
			return true;
		} else if (code.equals("01")) {
			payResult.setResult(MOLConst.Result_InComplete,
					"Payment has not complete or in middle of processing");
		} else if (code.equals("02")) {
			payResult.setResult(MOLConst.Result_Payment_Expired, "Payment has been failed as expired.");
		} else {
			payResult.setResult(MOLConst.Result_Proceed_Fail, "Payment for the given transaction failed.  ");
		}
		showMessageDialog(7, payResult.getBundle().getString(MOLConst.B_Key_Result_Info));
		return false;
	}
}
