/*
 * Keeps request and reply fields as strings in a TreeMap, so iteration always follows key order,
 * which PaymentSigner's signing relies on. Three constructors cover three cases: the app's set-up,
 * which also stores the process-wide secret key; a request copied from a set-up or reply plus a
 * payment Bundle; and a reply parsed from a JSON body with its signature set aside. Subclasses add
 * fields through put and read them through get, and writeTo turns selected fields back into a
 * Bundle for the listener.
 */
package com.jalbenex.payment.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.process.BasePayment;
import com.jalbenex.payment.process.PaymentListenerProxy;
import com.jalbenex.payment.util.PaymentSigner;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fields of the app's set-up, of a request or of a reply, kept in key order. Requests and
 * replies are little more than its constructors.
 */
public class BasePayData {

	private static final String APP_CODE = "applicationCode";
	/** What writeTo hands the app: amount as a long, channelId as an int, the rest as strings. */
	private static final String[] BUNDLE_KEYS = {MOLConst.B_Key_ReferenceId,
			MOLConst.B_Key_CurrencyCode, MOLConst.B_Key_Amount, MOLConst.B_Key_Description,
			MOLConst.B_Key_CustomerId, MOLConst.B_Key_ChannelId, MOLConst.B_Key_PaymentId,
			MOLConst.B_Key_VirtualCurrencyName, MOLConst.B_Key_VirtualCurrencyRate,
			MOLConst.B_Key_VirtualCurrencyAmount, MOLConst.B_Key_PaymentStatusDate};
	private static final String[] REQUEST_KEYS = {MOLConst.B_Key_ChannelId, MOLConst.B_Key_Amount,
			MOLConst.B_Key_CurrencyCode, MOLConst.B_Key_Description};

	/**
	 * Static and overwritten by every set-up construction, so the last set-up decides the key for
	 * all signing and verifying.
	 */
	private static String secretKey;

	/**
	 * The TreeMap keeps keys sorted; getSignKeys and PaymentSigner.verify both depend on that
	 * order.
	 */
	protected final Map<String, String> params = new TreeMap<>();
	/**
	 * Set only by the reply constructor; it is null for set-ups, for requests and for replies
	 * without a signature field.
	 */
	private String signature;

	/** The app's set-up, made once by MOLPayment. */
	public BasePayData(String secretKey, String appCode) {
		BasePayData.secretKey = secretKey;
		put(APP_CODE, appCode);
	}

	/**
	 * A request: the app code and referenceId of base, the customerId that pay() stored, the
	 * payment's fields from bundle and, with a config, the nation code of its currency.
	 */
	protected BasePayData(BasePayData base, Bundle bundle, JSONObject config) {
		// put drops null and empty values, so a base without a referenceId yields a request
		// without one.
		put(APP_CODE, base.get(APP_CODE));
		put(MOLConst.B_Key_ReferenceId, base.get(MOLConst.B_Key_ReferenceId));
		put(MOLConst.B_Key_CustomerId, BasePayment.getCustomerId());
		// Bundle values of any type are stored through toString, so a channelId put as int 5
		// becomes "5" and an amount put as long 1050 becomes "1050".
		for (String key : REQUEST_KEYS) {
			Object value = bundle.get(key);
			put(key, value == null ? null : value.toString());
		}
		if (config != null) {
			// The config must contain a nationCodes object; a currency code with no entry gives
			// optString's empty string, which put then drops.
			put("nationCode", config.optJSONObject("nationCodes").optString(
					get(MOLConst.B_Key_CurrencyCode)));
		}
	}

	/** A reply: every field of the JSON body. A body that is no JSON gives no fields. */
	public BasePayData(String body) {
		try {
			JSONObject json = new JSONObject(body);
			// Android's getString coerces non-string values, so numbers become text and a nested
			// object becomes its JSON text, which getBalance parses again.
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				params.put(key, json.getString(key));
			}
		} catch (Exception e) {
			// Any parse failure drops all fields, including those already copied, so a reply is
			// never half read.
			params.clear();
		}
		// Once the signature is removed, the remaining values are exactly the ones that verify
		// hashes.
		signature = params.remove(PaymentSigner.SIGNATURE);
	}

	public static String getSecretKey() {
		return secretKey;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Null and empty values never overwrite an existing key, which is why setReferenceId removes
	 * the old value first.
	 */
	protected void put(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			params.put(key, value);
		}
	}

	protected String get(String key) {
		return params.get(key);
	}

	public void setReferenceId(String referenceId) {
		// Removing first makes a null or empty referenceId clear the field instead of keeping the
		// old one.
		params.remove(MOLConst.B_Key_ReferenceId);
		put(MOLConst.B_Key_ReferenceId, referenceId);
	}

	/** False, after the error code reached the listener, when the app code or secret is empty. */
	public boolean validate(PaymentListenerProxy listener) {
		// The app code is checked first, so when both are missing the result is
		// Result_ApplicationCode_Invalid.
		String code = TextUtils.isEmpty(get(APP_CODE)) ? MOLConst.Result_ApplicationCode_Invalid
				: TextUtils.isEmpty(secretKey) ? MOLConst.Result_Signature_Invalid : null;
		if (code == null) {
			return true;
		}
		PayResult result = new PayResult();
		result.setResult(code, "The application code and the secret key are required.");
		listener.onBack(MOLConst.Action_Pay, result.getBundle());
		return false;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * A live view of the sorted keys, so every current field is signed, in key order.
	 */
	public Collection<String> getSignKeys() {
		return params.keySet();
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * String.valueOf turns a missing field into the text "null", which isQuerySuccess treats as a
	 * failure status.
	 */
	public String getStatusCode() {
		return String.valueOf(get("statusCode"));
	}

	public String getCurrencyCode() {
		return get(MOLConst.B_Key_CurrencyCode);
	}

	public String getDescription() {
		return get(MOLConst.B_Key_Description);
	}

	/**
	 * Amounts are in minor units; a value that is not a whole number makes parseLong throw
	 * NumberFormatException.
	 */
	public long getAmount() {
		return parseLong(MOLConst.B_Key_Amount);
	}

	public long getPoints() {
		return parseLong("points");
	}

	/** The wallet's balance, which the reply carries as a JSON object in a string. */
	public BasePayData getBalance() {
		// A missing balance passes null to the reply constructor, which then holds no fields, so
		// its amount and points read as 0.
		return new BasePayData(get("balance"));
	}

	private long parseLong(String key) {
		String value = get(key);
		return value == null ? 0 : Long.parseLong(value);
	}

	/**
	 * Only BUNDLE_KEYS are copied, so the app code and fields such as tokens or PINs never reach
	 * the listener; missing keys are skipped, which leaves earlier bundle values in place.
	 */
	public void writeTo(Bundle bundle) {
		for (String key : BUNDLE_KEYS) {
			String value = get(key);
			if (value == null) {
				continue;
			}
			if (key.equals(MOLConst.B_Key_Amount)) {
				// amount must parse as a long and channelId as an int, or a NumberFormatException
				// escapes to the caller.
				bundle.putLong(key, Long.parseLong(value));
			} else if (key.equals(MOLConst.B_Key_ChannelId)) {
				bundle.putInt(key, Integer.parseInt(value));
			} else {
				bundle.putString(key, value);
			}
		}
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		writeTo(bundle);
		return bundle;
	}
}
