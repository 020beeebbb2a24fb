/*
 * The constructor builds the request and calls onPay, so creating the object starts the payment.
 * send signs the request and records in payStatus which reply is awaited, and onCallback verifies
 * the signature of every 200 reply before using it. onOk and onCancel move between the retry,
 * cancel-confirmation and page states, and onOk on an ending message reports payResult to the
 * listener. Replies arrive through HttpTask's main-looper post and buttons through dialog
 * handlers, so all of this state changes on the main thread.
 */
package com.jalbenex.payment.process;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.network.HttpResult;
import com.android.network.HttpTask;
import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.QueryRequest;
import com.jalbenex.payment.model.QueryResponse;
import com.jalbenex.payment.util.AmountFormatter;
import com.jalbenex.payment.util.PaymentSigner;

/**
 * Web payment: a signed POST to payments, whose signed reply names the payment page. The page
 * shows in a WebView dialog until it sends the WebView to RETURN_URL; then the payment's status
 * is queried. payStatus 3 awaits the page address, 19 the status.
 */
public final class GeneralPayTask extends BasePayment {

	private static final String PAY_PATH = "payments";
	private static final String RETURN_URL = "molsdk://return";
	private static final String NO_NETWORK = "No internet connection. Please open your internet connection and try again.";
	private static final String UNAVAILABLE = "Payment service is currently unavailable. Please try again later.";

	private final QueryRequest request;
	private QueryResponse payResponse;
	private Dialog pageDialog;

	public GeneralPayTask(Context context, BasePayData basePay, Bundle bundle, PaymentListenerProxy listenerProxy) {
		super(context, listenerProxy);
		// The payment request carries the query's fields and the address the page returns to.
		request = new QueryRequest(basePay, bundle);
		// Added after construction, so it is signed with the other fields but, not being in
		// BUNDLE_KEYS, never reaches the listener.
		request.getParams().put("returnUrl", RETURN_URL);
		// The bundle is filled before any request, so even an early failure or cancel reports the
		// payment's fields.
		request.writeTo(payResult.getBundle());
		payType = MOLConst.Action_Pay;
		// 0 when the bundle holds no channelId.
		paySource = bundle.getInt(MOLConst.B_Key_ChannelId, 0);
		onPay();
	}

	@Override
	public void onPay() {
		super.onPay();
		// Without a network nothing is sent; status 4 offers Retry, which calls onPay again.
		if (QueryRequest.isNetworkAvailable(mContext)) {
			send(getBaseUrl() + PAY_PATH, request, 3);
		} else {
			showRetryDialog(4, NO_NETWORK);
		}
	}

	private void send(String uri, BasePayData data, int status) {
		try {
			// Every current field is signed; a missing secret key or an encoding error lands in
			// the catch and is reported as an unsupported device.
			String signed = PaymentSigner.sign(data.getParams(), data.getSignKeys(), BasePayData.getSecretKey());
			// Only the payment at status 3 is POSTed as a form; the status query at 19 appends the
			// signed string to the address and is sent as a GET.
			boolean post = status == 3;
			new HttpTask(mContext, post ? uri : uri + signed, this, null, post ? signed : null)
					.executeWithProgress("Processing, please wait...");
			// The reply comes through a post to the main looper, so when send runs on the main
			// thread this assignment happens before onCallback reads it.
			payStatus = status;
		} catch (Exception e) {
			payResult.setResult(MOLConst.Result_UnSupport, "The device unSupport." + e.getMessage());
			showMessageDialog(7, UNAVAILABLE);
		}
	}

	@Override
	public void onOk() {
		super.onOk();
		// 1, 7 and 9 end the flow with the current result; at 4 Retry sends again; at 5 or 16 Yes
		// ends as a user cancel.
		switch (payStatus) {
		case 1:
		case 7:
		case 9:
			paymentListener.onBack(payType, payResult.getBundle());
			return;
		case 4:
			onPay();
			return;
		case 5:
		case 16:
			payResult.setResult(MOLConst.Result_User_CancelPayment, "User cancel the payment.");
			paymentListener.onBack(payType, payResult.getBundle());
			return;
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		// Cancel on the retry dialog (4) or back on the page (13) asks for confirmation; cancelling
		// that confirmation returns to the earlier screen.
		switch (payStatus) {
		case 4:
			showCancelDialog(5);
			return;
		case 5:
			showRetryDialog(4, NO_NETWORK);
			return;
		case 13:
			showCancelDialog(16);
			return;
		case 16:
			showPage();
			return;
		}
	}

	@Override
	public boolean onCallback(HttpResult response) {
		// A non-200 reply has already become a result and a message in the base class.
		if (super.onCallback(response)) {
			return true;
		}
		QueryResponse reply = new QueryResponse(response.body);
		// Checked before any field of the reply is used; a reply without a signature fails too.
		if (!PaymentSigner.verify(reply.getParams(), BasePayData.getSecretKey(), reply.getSignature())) {
			payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
			showMessageDialog(7, UNAVAILABLE);
		} else if (payStatus == 3) {
			payResponse = reply;
			openPage(reply.getParams().get("paymentUrl"));
		} else if (isQuerySuccess(reply.getStatusCode())) {
			// formatAmount renders minor units, so an amount of 250 shows as "2.50".
			String msg = "Congratulations! You have successfully paid " + reply.getCurrencyCode() + " "
					+ AmountFormatter.formatAmount(reply.getAmount()) + ".";
			payResult.setResult(MOLConst.Result_Success, msg);
			// The reply's fields overwrite the request's in the bundle, so the listener gets the
			// server's values.
			reply.writeTo(payResult.getBundle());
			showMessageDialog(1, msg);
		}
		return true;
	}

	private void openPage(String url) {
		// isNetworkUrl accepts only http and https addresses and rejects null, so a reply without
		// paymentUrl stops here as well.
		if (!URLUtil.isNetworkUrl(url)) {
			payResult.setResult(MOLConst.Result_PaymentURL_Invalid, "Invalid payment URL.");
			showMessageDialog(7, UNAVAILABLE);
			return;
		}
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String target) {
				// Other addresses load inside the WebView; only the return address closes the page
				// and starts the query.
				if (!target.startsWith(RETURN_URL)) {
					return false;
				}
				// dismiss, unlike cancel, does not fire the cancel listener, so closing the page
				// here asks for no confirmation.
				pageDialog.dismiss();
				// The query copies the payment reply's referenceId and, through toBundle, its
				// fields; QUERY_PATH comes from QueryPayment.
				send(getBaseUrl() + QueryPayment.QUERY_PATH,
						new QueryRequest(payResponse, payResponse.toBundle()), 19);
				return true;
			}
		});
		webView.loadUrl(url);
		pageDialog = new Dialog(mContext);
		pageDialog.setContentView(webView);
		// Back on the page cancels the dialog and reaches onCancel at status 13, which asks for
		// confirmation.
		pageDialog.setOnCancelListener(dialog -> onCancel());
		showPage();
	}

	private void showPage() {
		pageDialog.show();
		// Status 13 marks the page as showing; No on the confirmation at 16 shows the same dialog
		// and WebView again.
		payStatus = 13;
	}
}
