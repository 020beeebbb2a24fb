/*
 * Exercises web payments. openPage starts a payment with no channel ID and takes the WebView out
 * of the dialog's content view. payOnPage plays the browser: it fetches the loaded page over HTTP,
 * takes its first href, hands that to the WebViewClient as a navigation, and then confirms the
 * reply dialog. The tests cover paid and unpaid results, a reply without a page address, and
 * backing out of the page.
 */
package com.jalbenex.payment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralPayTaskTest extends PaymentTestBase {

	/** Starts a web payment and returns its page's WebView. */
	private WebView openPage() throws Exception {
		Bundle bundle = payBundle(MOLConst.Channel_MolPay);
		bundle.remove(MOLConst.B_Key_ChannelId);
		molPayment.molPay(activity, bundle, listener);
		// Assumes the WebView is the first child of the dialog's content view.
		return (WebView) ((ViewGroup) nextDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the browser: opens the page and follows its link back to the SDK. */
	private Bundle payOnPage() throws Exception {
		WebView page = openPage();
		// The shadow WebView only records the URL, so the test reads the page itself; the \A
		// delimiter makes Scanner return the whole stream as one token.
		String html = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8")
				.useDelimiter("\\A").next();
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		link.find();
		// Calling shouldOverrideUrlLoading directly plays the browser following the link, which
		// the SDK's client must recognise as its return address.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
		click(nextDialog(), BUTTON_POSITIVE);
		return awaitResult();
	}

	@Test
	public void paidWebPaymentReportsSuccess() throws Exception {
		server.setPaid(true);
		Bundle r = payOnPage();
		assertEquals(MOLConst.Result_Success, r.getString(MOLConst.B_Key_Result));
		// 1000 is the amount payBundle sets, and it must come back unchanged.
		assertEquals(1000, r.getLong(MOLConst.B_Key_Amount));
	}

	@Test
	public void unpaidWebPaymentReportsIncomplete() throws Exception {
		assertEquals(MOLConst.Result_InComplete, payOnPage().getString(MOLConst.B_Key_Result));
	}

	@Test
	public void noPageAddressAndBackOnThePage() throws Exception {
		// With no page address in the reply, confirming the message dialog must report
		// Result_PaymentURL_Invalid.
		server.setNoPageAddress(true);
		molPayment.pay(activity, payBundle(MOLConst.Channel_FPX), listener);
		click(nextDialog(), BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_PaymentURL_Invalid, awaitResult().getString(MOLConst.B_Key_Result));

		server.setNoPageAddress(false);
		// Cleared so the null check after Back shows that Back alone reports nothing until the
		// cancel is confirmed.
		result = null;
		openPage();
		ShadowDialog.getLatestDialog().onBackPressed();
		Dialog confirm = nextDialog();
		assertNull(result);
		click(confirm, BUTTON_POSITIVE);
		assertEquals(MOLConst.Result_User_CancelPayment, result.getString(MOLConst.B_Key_Result));
	}
}
