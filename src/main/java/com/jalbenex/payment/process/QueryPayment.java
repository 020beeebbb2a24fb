/*
 * Queries the state of an existing payment without any dialog: the constructor builds and sends a
 * signed query at once, and every outcome below is handed straight to the listener through onBack.
 * The caller chooses whether the request runs through executeAndWait or execute. QUERY_PATH is
 * shared with the carrier-billing confirmation, which appends signed data to it the same way.
 */
package com.jalbenex.payment.process;

import android.content.Context;
import android.os.Bundle;

import com.android.network.HttpTask;
import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.QueryRequest;
import com.jalbenex.payment.model.QueryResponse;
import com.jalbenex.payment.util.PaymentSigner;

public final class QueryPayment extends BasePayment{

	/**
	 * Ends with a question mark because the signed data is appended as the URL's query string.
	 */
	protected static final String QUERY_PATH = "payments?";
	
	private QueryRequest queryRequest;
	private QueryResponse queryResponse;
	
	private boolean waitForResult = false;
	
	private static void log(String msg) {
		com.jalbenex.payment.util.Logger.log("====QueryPayment====", msg);
	}
		
	public QueryPayment(Context context, BasePayData basePay, Bundle bundle, PaymentListenerProxy listenerProxy, boolean isWaitingForResult) {
		super(context, listenerProxy);
		waitForResult = isWaitingForResult;
		queryRequest = new QueryRequest(basePay, bundle);
		queryRequest.writeTo(payResult.getBundle());

		payType = MOLConst.Action_Query;
		// The query starts inside the constructor, so on the exception and no-network paths the
		// listener is called before the constructor returns.
		onPay();
	}


	@Override
	public void onPay() {
		super.onPay();
		if (QueryRequest.isNetworkAvailable(mContext)) {
			try {
				String postData = PaymentSigner.sign(
						queryRequest.getParams(), queryRequest.getSignKeys(), BasePayData.getSecretKey());
				log("query con ==== " + postData);

				String uri = getBaseUrl() + QUERY_PATH
						+ postData;
				HttpTask connection = new HttpTask(mContext, uri,
						this);
				if (waitForResult) {
					connection.executeAndWait();
				} else {
					connection.execute();
				}
				payStatus = 3;
			} catch (Exception e) {
				payResult.setResult(MOLConst.Result_UnSupport,
						"The device unSupport." + e.getMessage());
				paymentListener.onBack(payType,
						payResult.getBundle());
			}
		} else {
			// No network ends the query at once with a network failure instead of offering a
			// retry.
			payResult.setResult(MOLConst.Result_NetWork_Fail, "network failed");
			paymentListener.onBack(payType,
					payResult.getBundle());
		}
	}

	@Override
	public boolean onCallback(com.android.network.HttpResult response) {
		payStatus = 2;
		if (super.onCallback(response)) { // status error;
		} else {
			queryResponse = new QueryResponse(response.body);
			// Verify the response from mol server.
			if (PaymentSigner.verify(
					queryResponse.getParams(), BasePayData.getSecretKey(),
					queryResponse.getSignature())) {
				// On a verified success code the response fields are added to the bundle before it
				// is passed back.
				if (isQuerySuccess(queryResponse.getStatusCode())) {
					String msg = "Congratulations! You have successfully query. ";
					payResult.setResult(MOLConst.Result_Success, msg);
					queryResponse.writeTo(payResult.getBundle());
					payStatus = 1;
					paymentListener.onBack(payType, payResult
							.getBundle());
				}
			} else {
				payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
				paymentListener.onBack(payType,
						payResult.getBundle());
			}
		}
		return true;
	}

	@Override
	public void launchPay() {
		super.launchPay();
	}
}
