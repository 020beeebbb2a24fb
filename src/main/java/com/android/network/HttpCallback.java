/*
 * Receives one HttpResult per HttpTask; HttpTask ignores the boolean this returns.
 */
package com.android.network;

public interface HttpCallback {
	/** Runs on the main thread with the result of an HttpTask. */
	boolean onCallback(HttpResult result);
}
