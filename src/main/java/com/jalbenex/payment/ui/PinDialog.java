/*
 * A PIN entry dialog that also tracks every shown instance in a static list, so dismissAll can
 * close all open ones at once.
 */
package com.jalbenex.payment.ui;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.jalbenex.payment.process.BasePayment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Asks for the PIN; OK hands it on with a new client transaction ID. */
public final class PinDialog extends LoadingDialog {

	/**
	 * Shared by all instances and changed only on show and dismiss; a dialog listed here stays
	 * reachable until it is dismissed.
	 */
	private static final List<PinDialog> OPEN = new ArrayList<>();

	public PinDialog(Context context, BasePayment payment, String description) {
		this(context, payment, description, new EditText(context));
	}

	private PinDialog(Context context, BasePayment payment, String description, EditText pin) {
		// The new UUID goes first as the id and the PIN second; a fresh UUID is made on every OK.
		super(context, payment, "OK", "Cancel",
				() -> payment.onInputFinish(UUID.randomUUID().toString(), pin.getText().toString()));
		pin.setHint("PIN");
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		setTitle("MOLPoints PIN");
		setMessage(description);
		setView(pin);
		setOnShowListener(dialog -> OPEN.add(this));
		setOnDismissListener(dialog -> OPEN.remove(this));
	}

	public static void dismissAll() {
		// Iterates over a copy, because each dismiss removes its dialog from OPEN through the
		// dismiss listener.
		for (PinDialog dialog : new ArrayList<>(OPEN)) {
			dialog.dismiss();
		}
	}
}
