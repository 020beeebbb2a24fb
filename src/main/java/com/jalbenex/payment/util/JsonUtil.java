/*
 * Caches the config after the first read; init must store a context first, because loadConfig
 * reads through it.
 */
package com.jalbenex.payment.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads the SDK's config file from the assets: the live and test server addresses and the nation
 * code of each currency.
 */
public final class JsonUtil {

	private static final String CONFIG_FILE = "payment_config.json";
	private static Context appContext;
	private static JSONObject config;

	public static void init(Context context) {
		// Stores the application context, so the static field never holds an Activity.
		appContext = context.getApplicationContext();
	}

	public static synchronized JSONObject loadConfig() {
		// Being synchronized, concurrent first calls read the file only once; a failed read is not
		// cached and is tried again on the next call.
		if (config == null) {
			try (InputStream in = appContext.getAssets().open(CONFIG_FILE)) {
				// The \A delimiter makes Scanner return the whole file as a single token.
				config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + CONFIG_FILE, e);
			}
		}
		return config;
	}
}
