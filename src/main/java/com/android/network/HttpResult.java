/*
 * A plain holder that HttpTask fills once per request; it sets either body or message, never both.
 */
package com.android.network;

/**
 * statusCode is the HTTP code, 408 on a time-out and -1 on any other failure. body holds the
 * reply on 200; message holds the error reply's text, or the failure's text.
 */
public final class HttpResult {
	public int statusCode;
	public String body;
	public String message;
}
