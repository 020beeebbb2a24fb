/*
 * Runs a PIN payment: the constructor opens the PIN dialog, the entered PIN and transaction id are
 * signed and POSTed, and the signed response decides between a success dialog and an error dialog.
 * User choices come back through onOk and onCancel, which branch on payStatus values set by the
 * dialog helpers and by each step. The final result travels to the listener in payResult's bundle.
 */
package com.jalbenex.payment.process;

import android.content.Context;
import android.os.Bundle;

import com.android.network.HttpTask;
import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.PinRequest;
import com.jalbenex.payment.model.PinResponse;
import com.jalbenex.payment.ui.PinDialog;
import com.jalbenex.payment.util.AmountFormatter;
import com.jalbenex.payment.util.JsonUtil;
import com.jalbenex.payment.util.PaymentSigner;

public final class PinPayment extends BasePayment {

	private PinRequest pinRequest;
	private PinResponse pinResponse;

	private static final String PIN_PATH = "payments/pin";

	private static void log(String msg) {
		com.jalbenex.payment.util.Logger.log("====pinpayment====", msg);
	}

	public PinPayment(Context context, BasePayData basePay, Bundle bundle, PaymentListenerProxy listenerProxy) {
		super(context, listenerProxy);
		pinRequest = new PinRequest(basePay, bundle, JsonUtil.loadConfig());
		// Request fields go into the result bundle at once so every reported outcome includes
		// them.
		pinRequest.writeTo(payResult.getBundle());

		payType = MOLConst.Action_Pay;
		paySource = MOLConst.Channel_Pin;
		showPinDialog(context);
	}

	@Override
	public void onInputFinish(String clientTransactionID,
			String pin) {
		super.onInputFinish(clientTransactionID, pin);
		pinRequest.setPinInput(pin, clientTransactionID);
		onPay();
	}

	@Override
	public void onOk() {
		super.onOk();
		// 1, 7 and 9 report the stored result; 4 retries the payment; 5, 6 and 8 report a user
		// cancel; 10 reopens the PIN dialog.
		switch (payStatus) {
		case 1:
		case 7:
		case 9:
			paymentListener.onBack(payType,
					payResult.getBundle());
			return;
		case 4:
			onPay();
			return;
		case 5:
		case 6:
		case 8:
			payResult.setResult(MOLConst.Result_User_CancelPayment, "User cancel the payment.");
			paymentListener.onBack(payType, payResult.getBundle());
			return;
		case 10:
			showPinDialog(mContext);
			return;
		default:
			return;
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		// From the PIN dialog (0), a retry prompt (4) or a failure dialog (10) cancel asks for
		// confirmation; cancelling that confirmation steps back to the screen it came from.
		switch (payStatus) {
		case 0:
			showCancelDialog(6);
			return;
		case 4:
			showCancelDialog(5);
			return;
		case 5:
			showRetryDialog(4, "No internet connection. Please open your internet connection and try again.");
			return;
		case 6:
		case 8:
			showPinDialog(mContext);
			return;
		case 10:
			showCancelDialog(8);
			return;
		}
	}


	@Override
	public void onPay() {
		super.onPay();
		// Without network the retry dialog with status 4 lets onOk call onPay again.
		if (PinRequest.isNetworkAvailable(mContext)) {
			try {
				String postData = PaymentSigner.sign(pinRequest.getParams(),
						pinRequest.getSignKeys(), BasePayData.getSecretKey());
				log("pinpay post data prepared");

				String uri = getBaseUrl() + PIN_PATH;
				HttpTask connection = new HttpTask(mContext, uri, this,
						null, postData);
				connection.execute();
				payStatus = 3;
			} catch (Exception e) {
				payResult.setResult(MOLConst.Result_UnSupport,
						"The device unSupport." + e.getMessage());
				showMessageDialog(7,
						"Payment service is currently unavailable. Please try again later.");
			}
		} else {
			showRetryDialog(4, "No internet connection. Please open your internet connection and try again.");
		}
	}

	@Override
	public boolean onCallback(com.android.network.HttpResult response) {
		payStatus = 2;
		if (!super.onCallback(response)) {
			pinResponse = new PinResponse(response.body);
			// Verify the response from mol server.
			if (PaymentSigner.verify(pinResponse.getParams(),
					BasePayData.getSecretKey(), pinResponse.getSignature())) {
				// Only a verified response reaches isPaymentSuccess; on success, status 1 makes
				// onOk hand the result to the listener.
				if (isPaymentSuccess(pinResponse.getStatusCode())) {
					String msg = "Congratulations! You have successfully paid "
							+ pinResponse.getCurrencyCode()
							+ " "
							+ AmountFormatter
									.formatAmount(pinResponse.getAmount())
							+ " with your MOLPoints Pin.";
					payResult.setResult(MOLConst.Result_Success, msg);
					pinResponse.writeTo(payResult.getBundle());
					payStatus = 1;
					showMessageDialog(payStatus, msg);
				}
			} else {
				payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
				showMessageDialog(7,
						"Payment service is currently unavailable. Please try again later.");
			}
		}
		return true;
	}

	@Override
	public void launchPay() {
		super.launchPay();
	}

	private void showPinDialog(Context context) {
		PinDialog pinDialog = new PinDialog(context, this,
				pinRequest.getDescription());
		pinDialog.show();
		// Status 0 marks the PIN dialog as open, which onCancel uses to ask for cancel
		// confirmation.
		payStatus = 0;
	}
}
