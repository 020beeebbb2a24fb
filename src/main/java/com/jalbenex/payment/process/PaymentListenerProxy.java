/*
 * Forwards payment results to the callback registered through setCallback, doing nothing if none
 * is set, and then closes every open PinDialog whether or not a listener is present.
 */
package com.jalbenex.payment.process;

import android.content.Context;
import android.os.Bundle;

import com.jalbenex.payment.PaymentListener;
import com.jalbenex.payment.ui.PinDialog;

public final class PaymentListenerProxy implements PaymentListener {

	private Context mContext;
	private PaymentListener listener;

	public void setCallback(Context context, PaymentListener callback) {
		listener = callback;
		mContext = context;
	}

	@Override
	public void onBack(int payType, Bundle response) {
		if (listener != null) {
			listener.onBack(payType, response);
		}
		PinDialog.dismissAll();
	}
}
