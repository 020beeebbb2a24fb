/*
 * The reply to a carrier-billing request, read from its JSON body; each getter returns null when
 * the reply lacks that field.
 */
package com.jalbenex.payment.model;

public final class CarrierBillingResponse extends BasePayData {

	public CarrierBillingResponse(String body) {
		super(body);
	}

	public String getOrderId() {
		return get("orderId");
	}

	public String getSmsNumber() {
		return get("smsNumber");
	}

	public String getSmsContent() {
		return get("smsContent");
	}
}
