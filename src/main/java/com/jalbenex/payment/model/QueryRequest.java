/*
 * A status query request: the common fields copied from a set-up or a reply, with no nation code.
 */
package com.jalbenex.payment.model;

import android.os.Bundle;

public final class QueryRequest extends BasePayData {

	public QueryRequest(BasePayData base, Bundle bundle) {
		super(base, bundle, null);
	}
}
