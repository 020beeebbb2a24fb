/*
 * Builds the login form in code as two text fields in a vertical layout, and on Login passes the
 * typed e-mail and password to the payment's onInputFinish.
 */
package com.jalbenex.payment.ui;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalbenex.payment.process.BasePayment;

/** Asks for the wallet's e-mail and password. */
public final class LoginDialog extends LoadingDialog {

	public LoginDialog(Context context, BasePayment payment) {
		// The fields are created here and passed on, so the OK action given to super in the
		// private constructor can capture them.
		this(context, payment, new EditText(context), new EditText(context));
	}

	private LoginDialog(Context context, BasePayment payment, EditText email, EditText password) {
		// The text is read when Login is pressed, not when the dialog is built.
		super(context, payment, "Login", "Cancel", () -> payment.onInputFinish(
				email.getText().toString(), password.getText().toString()));
		email.setHint("E-mail");
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(email);
		form.addView(password);
		setTitle("MOLPoints Wallet");
		setView(form);
	}
}
