/*
 * Button labels for each kind of dialog; a null label means LoadingDialog adds no such button.
 */
package com.jalbenex.payment.ui;

/** What a LoadingDialog shows: a progress view, or a message with the buttons that it needs. */
public enum DialogType {
	LOADING(null, null),
	MESSAGE("OK", null),
	RETRY("Retry", "Cancel"),
	CANCEL("Yes", "No");

	final String ok;
	final String cancel;

	DialogType(String ok, String cancel) {
		this.ok = ok;
		this.cancel = cancel;
	}
}
