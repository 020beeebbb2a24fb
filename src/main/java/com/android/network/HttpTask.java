/*
 * Performs one HTTP request on a new background thread and delivers the result to an HttpCallback
 * on the main looper. execute, executeWithProgress and executeAndWait all go through start, which
 * can show a ProgressDialog that is dismissed just before the callback runs. request takes its
 * timeouts and User-Agent from NetworkHelper, so NetworkHelper.init must run before the first
 * task. Every failure is folded into the HttpResult instead of being thrown, so the callback
 * always runs.
 */
package com.android.network;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * One request, run off the main thread: a GET, or a form POST when postData is given. The
 * HttpResult reaches the callback on the main thread.
 */
public final class HttpTask {

	private final Context context;
	private final String url;
	private final HttpCallback callback;
	private final Map<String, String> headers;
	private final String postData;

	public HttpTask(Context context, String url, HttpCallback callback) {
		this(context, url, callback, null, null);
	}

	public HttpTask(Context context, String url, HttpCallback callback,
			Map<String, String> headers, String postData) {
		this.context = context;
		this.url = url;
		this.callback = callback;
		this.headers = headers;
		this.postData = postData;
	}

	public void execute() {
		start(null);
	}

	public void executeWithProgress(String message) {
		start(ProgressDialog.show(context, null, message));
	}

	public void executeAndWait() {
		executeWithProgress("Processing, please wait...");
	}

	private void start(final Dialog progress) {
		// Created before the thread starts, so the result is posted to the main looper whichever
		// thread called execute.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final HttpResult result = request();
			// Dismissal and callback run in one main-thread message, so the progress dialog is
			// gone before the callback can show another dialog.
			main.post(() -> {
				if (progress != null) {
					progress.dismiss();
				}
				callback.onCallback(result);
			});
		}).start();
	}

	private HttpResult request() {
		HttpResult result = new HttpResult();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(NetworkHelper.TIMEOUT);
			con.setReadTimeout(NetworkHelper.TIMEOUT);
			con.setRequestProperty("User-Agent", NetworkHelper.userAgent);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					con.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			// A non-null postData turns the request into a POST; an empty string still sends a
			// POST with an empty body.
			if (postData != null) {
				con.setDoOutput(true);
				// Set after the caller's headers, so it replaces any Content-Type they carried.
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream()) {
					out.write(postData.getBytes("UTF-8"));
				}
			}
			result.statusCode = con.getResponseCode();
			// Replies of 400 and above carry their text in the error stream, because
			// getInputStream throws for them and would turn the reply into a -1 failure.
			InputStream in = result.statusCode < 400 ? con.getInputStream() : con.getErrorStream();
			String text = read(in);
			// Only exactly 200 fills body; a 204 or 302 reply is read from the input stream but
			// its text still lands in message.
			if (result.statusCode == 200) {
				result.body = text;
			} else {
				result.message = text;
			}
		} catch (SocketTimeoutException e) {
			result.statusCode = 408;
			result.message = e.toString();
		} catch (Exception e) {
			result.statusCode = -1;
			result.message = e.toString();
		}
		return result;
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; a null stream, such as an error reply without
	 * a body, gives an empty string.
	 */
	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
