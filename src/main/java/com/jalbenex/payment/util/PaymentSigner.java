/*
 * sign and verify share hmac, so a reply verifies only when its values, in key order, were signed
 * with the same secret. sign also builds the URL-encoded form string that HttpTask posts or
 * appends to the address.
 */
package com.jalbenex.payment.util;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests and checks replies with one scheme: hex HMAC-SHA256, keyed with the secret, over
 * the values of the signed fields in key order.
 */
public final class PaymentSigner {

	public static final String SIGNATURE = "signature";

	/** The form string of the params, with the signature of the signKeys' values last. */
	public static String sign(Map<String, String> params, Collection<String> signKeys,
			String secretKey) throws Exception {
		StringBuilder form = new StringBuilder();
		// Every param goes into the form URL-encoded; BasePayData's put keeps null values out of
		// the map, and encode would fail on one.
		for (Map.Entry<String, String> e : params.entrySet()) {
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		}
		StringBuilder signed = new StringBuilder();
		// The raw, unencoded values are joined without separators: a=1 and b=23 sign the text
		// "123".
		for (String key : signKeys) {
			signed.append(params.get(key));
		}
		// The loop leaves a trailing &, so the signature becomes the last form field.
		return form.append(SIGNATURE).append('=').append(hmac(signed.toString(), secretKey)).toString();
	}

	/** params must iterate in key order, as BasePayData's do. */
	public static boolean verify(Map<String, String> params, String secretKey, String signature) {
		try {
			// A null signature fails at once, and any hmac failure counts as not verified.
			return signature != null && hmac(String.join("", params.values()), secretKey).equals(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static String hmac(String data, String secretKey) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
			// Two lowercase hex digits per byte, so a SHA-256 MAC gives 64 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
