/*
 * A confirmation dialog for carrier billing: it shows the request's description, currency and
 * amount, and Pay calls onInputFinish with no credentials so the payment goes on.
 */
package com.jalbenex.payment.ui;

import android.content.Context;

import com.jalbenex.payment.model.CarrierBillingRequest;
import com.jalbenex.payment.process.BasePayment;
import com.jalbenex.payment.util.AmountFormatter;

/** Shows the charge to the mobile account; Pay goes on. */
public final class CarrierBillingDialog extends LoadingDialog {

	public CarrierBillingDialog(Context context, BasePayment payment, CarrierBillingRequest request) {
		super(context, payment, "Pay", "Cancel", () -> payment.onInputFinish(null, null));
		setTitle("Mobile billing");
		// A null description leaves no blank first line; amounts are in minor units, so 999 shows
		// as "9.99".
		setMessage((request.getDescription() == null ? "" : request.getDescription() + "\n")
				+ "Charge to your mobile account: " + request.getCurrencyCode() + " "
				+ AmountFormatter.formatAmount(request.getAmount()));
	}
}
