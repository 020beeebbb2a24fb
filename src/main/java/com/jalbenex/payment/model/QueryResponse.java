/*
 * The reply to a payment or a status query, parsed from its JSON body.
 */
package com.jalbenex.payment.model;

public final class QueryResponse extends BasePayData {

	public QueryResponse(String body) {
		super(body);
	}
}
