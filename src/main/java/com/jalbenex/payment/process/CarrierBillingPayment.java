/*
 * Runs a carrier-billing payment in three stages. First, a signed POST returns an SMS number and
 * body. Next, the device sends that SMS. Finally, a signed query polls for confirmation until the
 * server gives a final code. Dialog choices arrive through onInputFinish, onOk and onCancel, which
 * branch on the integer payStatus that each step sets. Delayed polls and SMS send results pass
 * through smsHandler. sendSms, the handler and scheduleRetry share retryElapsed, which caps the
 * total polling wait. Results build up in payResult's bundle and reach the listener through
 * onBack.
 */
package com.jalbenex.payment.process;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.network.HttpTask;
import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.CarrierBillingRequest;
import com.jalbenex.payment.model.CarrierBillingResponse;
import com.jalbenex.payment.model.QueryRequest;
import com.jalbenex.payment.model.QueryResponse;
import com.jalbenex.payment.ui.CarrierBillingDialog;
import com.jalbenex.payment.ui.DialogType;
import com.jalbenex.payment.ui.LoadingDialog;
import com.jalbenex.payment.util.AmountFormatter;
import com.jalbenex.payment.util.JsonUtil;
import com.jalbenex.payment.util.Logger;
import com.jalbenex.payment.util.PaymentSigner;

public final class CarrierBillingPayment extends BasePayment {
	
	private static final String PAYMENT_PATH = "payments/carrierbilling";
	
	private CarrierBillingRequest request;
	private QueryResponse confirmResponse;
	private QueryRequest confirmRequest;
	/**
	 * Filled only after the payment POST response passes signature checking; sendSms,
	 * confirmPayment and the success message all read it, so none of them may run before that.
	 */
	private CarrierBillingResponse carrierResponse;

	/**
	 * Used both for the sent PendingIntent in sendSms and for the IntentFilter in
	 * registerSmsReceiver; the two must match or the send result never reaches smsReceiver.
	 */
	private static String SMS_SENT_ACTION = "SENT_SMS_ACTION";
	private static final int MSG_SMS_SENT = 1;
	private static final int MSG_SMS_FAILED = 2;
	private static final int MSG_SMS_SIMULATE = 5;

	private static final int MSG_SMS_RECONFIRM = 6; 
	
	/**
	 * Confirmation poll delays in milliseconds; MAX_RETRY_TIME caps the sum of all delays
	 * scheduled since retryElapsed was last reset.
	 */
	private static final int RETRY_DELAY_1 = 10000;
	private static final int RETRY_DELAY_2 = 20000;
	private static final int RETRY_DELAY_3 = 30000;
	private static final int MAX_RETRY_TIME = 300000;
		
	private static final String WAIT_MESSAGE = "Please wait for your telco to confirm.";
	
	private Handler smsHandler; //sms send handler;
	/**
	 * Total milliseconds of confirmation waits scheduled so far; reset to 0 when an SMS is sent or
	 * simulated, and also consumed by retries from handleQueryError and isQuerySuccess.
	 */
	private int retryElapsed = 0;

	private LoadingDialog loadingDialog;
	private boolean smsReceiverRegistered = false;
	
	private static void log(String str) {
		Logger.log("PayToGoPayment", str);
	}
	
	private static void logDebug(String str) {
		Logger.log("PayToGoPayment", str);
	}

	public CarrierBillingPayment(Context context, BasePayData basePay, Bundle bundle, PaymentListenerProxy listenerProxy) {
		super(context, listenerProxy);
		// A Handler built without a Looper argument binds to the constructing thread's looper, so
		// this constructor must run on a thread that has one, and every message below is handled
		// there.
		smsHandler = new Handler()
		{			
			@Override
			public void handleMessage(Message msg)
			{
				synchronized(this)
				{
					super.handleMessage(msg);
					switch(msg.what)
					{
						case MSG_SMS_SENT:
							log("===send SMS Success==");
							unregisterSmsReceiver(CarrierBillingPayment.this.mContext);
							break;
						case MSG_SMS_FAILED:
							log("===send SMS Failed==");
							// A failed send cancels the confirmation poll that sendSms already
							// queued, so no query goes out for an SMS that never left.
							this.removeMessages(MSG_SMS_RECONFIRM);
							unregisterSmsReceiver(CarrierBillingPayment.this.mContext);
							dismissLoading();
							showRetryDialog(24, "SMS Messages Fail to Send，Please Retry.");
							break;
						case MSG_SMS_SIMULATE:
							log("===receive SMS_Simulate_Sending==");
							dismissLoading();
							// The emulator path skips sendSms, so the retry budget is reset here
							// instead, before the first confirmation.
							retryElapsed = 0;
							confirmPayment();
							break;
						case MSG_SMS_RECONFIRM:
							log("===SMS_ReConfirm1=="+retryElapsed);
							dismissLoading();
							confirmPayment();
							break;
					}
				}			
			}		
		};
		// The request fields are written into the result bundle up front, so every later onBack
		// carries them whatever the outcome.
		request = new CarrierBillingRequest(basePay, bundle, JsonUtil.loadConfig());
		request.setDeviceInfo(AmountFormatter.getDeviceInfo(context));
		request.writeTo(payResult.getBundle());
		
		payType = MOLConst.Action_Pay;
		paySource = MOLConst.Channel_Easy2Pay;
		showPaymentDialog(context);
		Logger.log("PayToGoPayment","start paytogo ");
	}
	

	@Override
	public void onInputFinish(String id, String secret) {
		super.onInputFinish(id, secret);
		onPay();
	}
	
	@Override
	public void onOk() {
		super.onOk();
		// Status codes match those handed to the dialog helpers: 1, 7 and 9 report the stored
		// result, 6, 20 and 25 report a user cancel, 18 resends the payment and 24 resends the
		// SMS; outcomes that end the flow also drop the SMS receiver.
		switch (payStatus) {
		case 1:
		case 7:
		case 9:
			paymentListener.onBack(payType,
					payResult.getBundle());
			unregisterSmsReceiver(mContext);
			return;
		case 6:
		case 20:
		case 25:
			payResult.setResult(MOLConst.Result_User_CancelPayment, "User cancel the payment.");
			paymentListener.onBack(payType, payResult.getBundle());
			unregisterSmsReceiver(mContext);
			return;
		case 18:
			onPay();
			return;
		case 24:
			sendSms();
			return;
		default:
			return;
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		// Cancel walks back one step: from the payment dialog (17) or a retry dialog (18, 24) it
		// asks for cancel confirmation, and cancelling that confirmation (6, 20, 25) reopens the
		// previous dialog.
		switch (payStatus) {
		case 6:
			showPaymentDialog(mContext);
			return;
		case 17:
			showCancelDialog(6);
			return;
		case 18:
			showCancelDialog(20);
			return;
		case 20:
			showRetryDialog(18, "No internet connection. Please open your internet connection and try again.");
			return;
		case 24:
			showCancelDialog(25);
			return;
		case 25:
			showRetryDialog(24, "SMS Messages Fail to Send，Please Retry.");
			return;
		}
	}

	@Override
	public void onPay() {
		super.onPay();
		if (CarrierBillingRequest.isNetworkAvailable(mContext)) {
			try {
				String postData = PaymentSigner.sign(
						request.getParams(), request.getSignKeys(), BasePayData.getSecretKey());
				log("carrierbilling post data ===== " + postData);
				HttpTask connection = new HttpTask(mContext,
						getBaseUrl() + PAYMENT_PATH, this, null, postData);
				connection.executeWithProgress(WAIT_MESSAGE);
				// Status 21 tells onCallback that the coming response belongs to the payment POST
				// rather than a confirmation query.
				payStatus = 21;
			} catch (Exception e) {
				payResult.setResult(MOLConst.Result_UnSupport,
						"The device unSupport." + e.getMessage());
				showMessageDialog(7,
						"Sorry,we are unable to process your request at this time.Please try again later. ");
			}
		} else {
			showRetryDialog(18, "No internet connection. Please open your internet connection and try again.");
		}

	}

	@Override
	public boolean onCallback(com.android.network.HttpResult response) {
			if (payStatus == 21) {
				if (!super.onCallback(response)) {
					carrierResponse = new CarrierBillingResponse(response.body);
					// Verify the response from mol sever.
					if (PaymentSigner.verify(
							carrierResponse.getParams(), BasePayData.getSecretKey(),
							carrierResponse.getSignature())) {
						// On an emulator no SMS is sent; after 5000 ms the handler starts
						// confirmation directly.
						if(request.isEmulator()) { //emulator need not to send sms
							smsHandler.sendEmptyMessageDelayed(MSG_SMS_SIMULATE, 5000);
							showLoading(mContext);
						} else { //send sms
							sendSms();
						}
					} else {
						payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
						showMessageDialog(7,
								"Sorry,we are unable to process your request at this time.Please try again later. ");
					}
				}
			} else { //confirm payment response
			// Every status other than 21 is treated as a confirmation query response, which
			// handleQueryError screens before parsing.
			if (!handleQueryError(response)) {
				confirmResponse = new QueryResponse(response.body);
				if (PaymentSigner.verify(
						confirmResponse.getParams(), BasePayData.getSecretKey(),
						confirmResponse.getSignature())) {
					if (isQuerySuccess(confirmResponse.getStatusCode())) {
						payResult.setResult(MOLConst.Result_Success,
								"Congratulations! You have successfully paid ");
						confirmResponse.writeTo(payResult.getBundle());
						payStatus = 1;
						String msg = "Thank you. You have successfully paid "
								+ confirmResponse.getCurrencyCode() + " "
								+ AmountFormatter.formatAmount(confirmResponse.getAmount())
								+ " using your mobile account.  (OrderID: " + carrierResponse.getOrderId()+")";
						showMessageDialog(payStatus, msg);
					}
				} else {
					payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
					showMessageDialog(7, "Sorry,we are unable to process your request at this time.Please try again later. ");
				}
			}			
		}
		return true;
	}
	
	@Override
	public boolean isQuerySuccess(String code) {
		// Code 00 is success; 01 means still pending and schedules another poll while the budget
		// lasts, returning false without a dialog; 02 is expired and any other code is a failure,
		// both ending in the error dialog with status 7.
		if (code.equals("00")) {
			return true;
		} else if (code.equals("01")) {
			if (scheduleRetry()) {
				return false;
			}
			payResult.setResult(MOLConst.Result_InComplete,
					"Payment has not complete or in middle of processing");
		} else if (code.equals("02")) {
			payResult.setResult(MOLConst.Result_Payment_Expired, "Payment has been failed as expired.");
		} else {
			payResult.setResult(MOLConst.Result_Proceed_Fail, "Payment for the given transaction failed.  ");
		}

		showMessageDialog(7,
				"Sorry,we are unable to process your request at this time.Please try again later. ");
		return false;
	}
	
	public void confirmPayment() {
		try {
			// Builds the confirmation query from the stored payment response, writes it into the
			// result bundle, signs it and sends it as a GET whose query string is the signed data,
			// since QUERY_PATH ends with a question mark.
			confirmRequest = new QueryRequest(carrierResponse, carrierResponse.toBundle());
			confirmRequest.writeTo(payResult.getBundle());
			String postData = PaymentSigner.sign(
					confirmRequest.getParams(), confirmRequest.getSignKeys(),
					BasePayData.getSecretKey());
			log("doConfirmation postdata ====" + postData);
			String uri = getBaseUrl() + QueryPayment.QUERY_PATH
					+ postData;
			HttpTask connection = new HttpTask(mContext, uri,
					this);
			connection.executeWithProgress(WAIT_MESSAGE);
			// Status 19 routes the response to the confirmation branch of onCallback.
			payStatus = 19;
		} catch (Exception e) {
			payResult.setResult(MOLConst.Result_UnSupport,
					"The device unSupport." + e.getMessage());
			showMessageDialog(7,
					"Payment service is currently unavailable. Please try again later.");
		}
	}
	
	private boolean handleQueryError(com.android.network.HttpResult response) {
		// Returns true when the response was handled here: 400, 401 and 404 parse the error body
		// and end with status 7, while 408 and any other non-200 code poll again if the budget
		// allows and otherwise end with status 9.
		switch (response.statusCode) {
			case 200:
				return false;
			case 400:
				payResult.setErrorBody(response.message);
				payResult.parseErrorBody();
				showMessageDialog(7,
						"Sorry,we are unable to process your request at this time.Please try again later. ");
				return true;
			case 401:
			case 404:
				payResult.setErrorBody(response.message);
				payResult.parseErrorBody();
				showMessageDialog(7,
						"Sorry,we are unable to process your request at this time.Please try again later. ");
				return true;
			case 408:
				if (!scheduleRetry()) {
					payResult.setResult(MOLConst.Result_TimeOut, "Network timeout.");
					showMessageDialog(9,
							"Network timeout.");
				}
				return true;
			default:
				if (!scheduleRetry()) {
					payResult.setResult(MOLConst.Result_NetWork_Fail, response.message);
					showMessageDialog(9,
							"Payment service is currently unavailable. Please try again later.");
				}
				return true;
		}
	}

	private boolean scheduleRetry() {
		// Queues the next confirmation poll and shows the wait dialog; returns false once
		// retryElapsed reaches 300000 ms, leaving the caller to report the failure.
		if (retryElapsed < MAX_RETRY_TIME) {
			smsHandler.sendEmptyMessageDelayed(MSG_SMS_RECONFIRM, nextRetryDelay());
			showLoading(mContext);
			return true;
		}
		return false;
	}
	
	final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			// Anything other than RESULT_OK, including the SmsManager error codes, counts as a
			// failed send.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				msg.obj = "sms send success";
				msg.what = MSG_SMS_SENT;
				smsHandler.sendMessage(msg);
				break;
			default:
				msg.obj = "sms send failed";	
				msg.what = MSG_SMS_FAILED;
				smsHandler.sendMessage(msg);	
				break;
			}
		}
	};
	
	@Override
	public void launchPay() {
		super.launchPay();
	}

	private void showPaymentDialog(Context context) {
		CarrierBillingDialog dialog = new CarrierBillingDialog(context,
				this, request);
		dialog.show();
		payStatus = 17;
	}

	// 10s, 10s, 20s, 20s, then 30s steps
	private int nextRetryDelay() {
		// The cases match cumulative totals: 0 and 10000 add 10000, 20000 and 40000 add 20000,
		// giving 60000 after four waits; from then each wait is 30000, so eight more bring
		// retryElapsed to exactly 300000 and scheduleRetry stops.
		switch (retryElapsed) {
		case 0:
		case RETRY_DELAY_1:
			retryElapsed += RETRY_DELAY_1;
			return RETRY_DELAY_1;
		case RETRY_DELAY_2:
		case RETRY_DELAY_2 * 2:
			retryElapsed += RETRY_DELAY_2;
			return RETRY_DELAY_2;
		default:
			retryElapsed += RETRY_DELAY_3;
			return RETRY_DELAY_3;
		}
	}
	
	private void unregisterSmsReceiver(Context context) {
		// The flag guard matters because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered, and this method is called from several outcomes.
		if (!smsReceiverRegistered)
			return;

		if (smsReceiver != null) {
			context.unregisterReceiver(smsReceiver);
		}
		smsReceiverRegistered = false;
	}
	
	private void registerSmsReceiver(Context context) {
		log("===regist SMSReceiver ==");
		if (smsReceiverRegistered)
			return;

		smsReceiverRegistered = true;
		context.registerReceiver(smsReceiver, new IntentFilter(
				SMS_SENT_ACTION));
		log("===regist SMSReceiver Success==");	
	}
	
	private void sendSms() {
		// Both the SMS number and body from the payment response must be non-empty; otherwise the
		// flow ends with an SDK error and status 7.
		if (!TextUtils.isEmpty(carrierResponse.getSmsNumber())
				&& !TextUtils.isEmpty(carrierResponse.getSmsContent())) {
			payStatus = 23;
		
			SmsManager sms = SmsManager.getDefault();
			Intent sentIntent = new Intent(SMS_SENT_ACTION);
			PendingIntent sentPI = PendingIntent.getBroadcast(
					mContext, 0, sentIntent, 0);
			sms.sendTextMessage(carrierResponse.getSmsNumber(), null,
					carrierResponse.getSmsContent(), sentPI, null);
			log("===send SMS==" +  carrierResponse.getSmsNumber() +"==" +  carrierResponse.getSmsContent());

			showLoading(mContext);
			// Resetting before nextRetryDelay makes the first confirmation poll wait 10000 ms
			// after the send, and the receiver is then registered to learn whether the send
			// succeeded.
			retryElapsed = 0;
			smsHandler.sendEmptyMessageDelayed(MSG_SMS_RECONFIRM,
					nextRetryDelay());
			registerSmsReceiver(mContext);
		} else {
			payResult.setResult(MOLConst.Result_SDK_Error, "MOL SDK error.(SMS con is null)");
			showMessageDialog(7,
					"Payment service is currently unavailable. Please try again later.");
		}
	}
	
	private void showLoading(Context context) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, this,
					DialogType.LOADING);
		}
		// One dialog instance is reused across polls; it is made non-cancelable so the user cannot
		// dismiss it during a wait.
		loadingDialog.setCancelable(false);
		loadingDialog.showProgressView();
		loadingDialog.setMessage(WAIT_MESSAGE);
		loadingDialog.show();
	}
	
	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
}
