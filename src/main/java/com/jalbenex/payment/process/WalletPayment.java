/*
 * Runs a two-step wallet payment. A login dialog collects email and password, and a signed POST to
 * the auth endpoint returns the account data. A wallet dialog then lets the user spend against it
 * with a second signed POST. onCallback tells the two responses apart by payStatus, which is 12
 * only while the login request is outstanding. Once verified, loginResponse feeds both the wallet
 * dialog and the spend request. Dialog actions arrive through onOk and onCancel, and the final
 * result reaches the listener in payResult's bundle.
 */
package com.jalbenex.payment.process;

import android.content.Context;
import android.os.Bundle;

import com.android.network.HttpTask;
import com.jalbenex.payment.MOLConst;
import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.LoginRequest;
import com.jalbenex.payment.model.LoginResponse;
import com.jalbenex.payment.model.WalletRequest;
import com.jalbenex.payment.model.WalletResponse;
import com.jalbenex.payment.ui.LoginDialog;
import com.jalbenex.payment.ui.WalletDialog;
import com.jalbenex.payment.util.AmountFormatter;
import com.jalbenex.payment.util.JsonUtil;
import com.jalbenex.payment.util.PaymentSigner;

public final class WalletPayment extends BasePayment {

	private LoginRequest loginRequest; // for login;
	private LoginResponse loginResponse;
	private WalletRequest walletRequest; // for spend;
	private WalletResponse walletResponse;

	private static final String AUTH_PATH = "payments/molpoints/auth";
	private static final String WALLET_PATH = "payments/molpoints/wallet";

	private static void log(String msg) {
		com.jalbenex.payment.util.Logger.log("====WalletPayment====", msg);
	}

	public WalletPayment(Context context, BasePayData basePay, Bundle bundle, PaymentListenerProxy listenerProxy) {
		super(context, listenerProxy);
		payType = MOLConst.Action_Pay;
		paySource = MOLConst.Channel_Wallet;

		loginRequest = new LoginRequest(basePay, bundle, JsonUtil.loadConfig());
		loginRequest.writeTo(payResult.getBundle());
		showLoginDialog(context);
	}

	@Override
	public void onInputFinish(String email, String password) {
		super.onInputFinish(email, password);
		loginRequest.setLoginInput(email, password);
		doLogin();
	}

	private void doLogin() {
		if (LoginRequest.isNetworkAvailable(mContext)) {
			try {
				String postData = PaymentSigner.sign(loginRequest.getParams(),
						loginRequest.getSignKeys(), BasePayData.getSecretKey());
				log("doLogin post data prepared");
				HttpTask connection = new HttpTask(mContext,
						getBaseUrl()
								+ AUTH_PATH, this, null, postData);
				// Set before execute so onCallback already sees 12 and parses the response as a
				// login result.
				payStatus = 12;
				connection.execute();
			} catch (Exception e) {
				payResult.setResult(MOLConst.Result_UnSupport,
						"The device unSupport." + e.getMessage());
				showMessageDialog(7,
						"Payment service is currently unavailable. Please try again later.");
			}
		} else {
			// Status 4 is shared with the spend path; onOk tells the two apart by whether
			// walletRequest exists yet.
			showRetryDialog(4, "No internet connection. Please open your internet connection and try again.");
		}
	}

	@Override
	public void onOk() {
		super.onOk();
		// 1, 7 and 9 report the stored result; 5, 8, 15 and 16 report a user cancel; 4 retries
		// whichever request failed; 10 reopens the login dialog.
		switch (payStatus) {
		case 1:
		case 7:
		case 9:
			paymentListener.onBack(payType, payResult.getBundle());
			return;
		case 5:
		case 8:
		case 15:
		case 16:
			payResult.setResult(MOLConst.Result_User_CancelPayment, "User cancel the payment.");
			paymentListener.onBack(payType, payResult.getBundle());
			return;
		case 4:
			// walletRequest is created only in onPay, so null means the failure came before any
			// spend attempt and login is retried.
			if (walletRequest == null) {
				doLogin();
			} else {
				onPay();
			}
			return;
		case 10:
			showLoginDialog(mContext);
			return;
		default:
			return;
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		// Cancel from the login dialog (11), the wallet dialog (13), a retry prompt (4) or a
		// failure dialog (10) asks for confirmation; cancelling that confirmation returns to the
		// login dialog for 8 and 15, the wallet dialog for 16 and the retry prompt for 5.
		switch (payStatus) {
		case 4:
			showCancelDialog(5);
			return;
		case 5:
			showRetryDialog(4, "No internet connection. Please open your internet connection and try again.");
			return;
		case 8:
		case 15:
			showLoginDialog(mContext);
			return;
		case 10:
			showCancelDialog(8);
			return;
		case 11:
			showCancelDialog(15);
			return;
		case 13:
			showCancelDialog(16);
			return;
		case 16:
			showWalletDialog(mContext);
			return;
		}
	}

	@Override
	public void onPay() {
		super.onPay();
		// The spend request is built from the verified login response and checked for enough
		// balance before any network call; too little balance ends with status 7.
		walletRequest = new WalletRequest(loginResponse);
		if (walletRequest.hasEnoughBalance()) {
			if (WalletRequest.isNetworkAvailable(mContext)) {
				try {
					String postData = PaymentSigner.sign(
							walletRequest.getParams(), walletRequest.getSignKeys(),
							BasePayData.getSecretKey());
					log("wallet post String ==== " + postData);
					HttpTask connection = new HttpTask(mContext, getBaseUrl() + WALLET_PATH,
							this, null, postData);
					connection.execute();
					payStatus = 3;
				} catch (Exception e) {
					payResult.setResult(MOLConst.Result_UnSupport,
							"The device unSupport." + e.getMessage());
					showMessageDialog(7,
							"Payment service is currently unavailable. Please try again later.");
				}
			} else {
				showRetryDialog(4, "No internet connection. Please open your internet connection and try again.");
			}
		} else {
			showMessageDialog(7,
					"Unable to pay due to insufficient funds.");
		}
	}

	@Override
	public boolean onCallback(com.android.network.HttpResult response) {
		if (!super.onCallback(response)) {
			// Any status other than 12 is treated as the spend response.
			if (payStatus == 12) {
				loginResponse = new LoginResponse(response.body);
				// Verify the response from mol server.
				if (PaymentSigner.verify(
						loginResponse.getParams(), BasePayData.getSecretKey(),
						loginResponse.getSignature())) {
					showWalletDialog(mContext);
				} else {
					payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
					showMessageDialog(7,
							"Payment service is currently unavailable. Please try again later.");
				}
			} else { // onpay 
				walletResponse = new WalletResponse(response.body);
				// Verify the response from mol server.
				if (PaymentSigner.verify(
						walletResponse.getParams(), BasePayData.getSecretKey(),
						walletResponse.getSignature())) {
					if (isPaymentSuccess(walletResponse
							.getStatusCode())) {
						// The message combines the amount paid with the remaining balance in
						// points and in currency, all read from the verified spend response.
						String msg = "Congratulations! You have successfully paid "
								+ walletResponse.getCurrencyCode()
								+ " "
								+ AmountFormatter.formatAmount(walletResponse.getAmount())
								+ " with your MOLPoints Wallet. Remaining balance is "
								+ AmountFormatter.formatPoints(walletResponse.getBalance()
										.getPoints())
								+ " MOLPoints/"
								+ walletResponse.getBalance().getCurrencyCode()
								+ " "
								+ AmountFormatter.formatAmount(walletResponse.getBalance().getAmount())
								+ ".";
						payResult.setResult(MOLConst.Result_Success, msg);
						walletResponse.writeTo(payResult.getBundle());
						payStatus = 1;
						showMessageDialog(payStatus, msg);
					}
				} else {
					payResult.setResult(MOLConst.Result_Signature_Invalid, "Invalid secret key.");
					showMessageDialog(7,
							"Payment service is currently unavailable. Please try again later.");
				}
			}
		}
		return true;
	}

	private void showLoginDialog(Context context) {
		LoginDialog loginDialog = new LoginDialog(context, this);
		loginDialog.show();
		// Status 11 marks the login dialog as open; cancelling from it asks for confirmation with
		// status 15.
		payStatus = 11;
	}

	private void showWalletDialog(Context context) {
		WalletDialog walletDialog = new WalletDialog(context, this,
				loginResponse, loginRequest.getDescription());
		walletDialog.show();
		// Status 13 marks the wallet dialog as open; cancelling from it asks for confirmation with
		// status 16.
		payStatus = 13;
	}
}
