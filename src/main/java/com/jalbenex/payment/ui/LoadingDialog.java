/*
 * A base AlertDialog that wires its buttons to a BasePayment; subclasses pass their own labels and
 * OK action to the protected constructor.
 */
package com.jalbenex.payment.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.jalbenex.payment.process.BasePayment;

/**
 * The SDK's dialogs: OK calls the payment's onOk (or the given action), Cancel and back call its
 * onCancel. A message has OK alone and can't be left by back; a loading dialog has no button.
 */
public class LoadingDialog extends AlertDialog {

	public LoadingDialog(Context context, BasePayment payment, DialogType type) {
		this(context, payment, type.ok, type.cancel, payment::onOk);
		// Runs after the shared constructor; subclasses that use the protected constructor keep
		// AlertDialog's default cancelable setting.
		setCancelable(type.cancel != null);
	}

	protected LoadingDialog(Context context, final BasePayment payment, String ok, String cancel,
			final Runnable onOk) {
		super(context);
		if (ok != null) {
			setButton(BUTTON_POSITIVE, ok, (dialog, which) -> onOk.run());
		}
		if (cancel != null) {
			// Both the button and back reach onCancel; the button dismisses without firing the
			// cancel listener, so onCancel runs once either way.
			setButton(BUTTON_NEGATIVE, cancel, (dialog, which) -> payment.onCancel());
			setOnCancelListener(dialog -> payment.onCancel());
		}
	}

	public void showProgressView() {
		// Replaces any view set earlier and must be called before show.
		setView(new ProgressBar(getContext()));
	}
}
