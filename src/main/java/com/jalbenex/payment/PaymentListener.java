/*
 * Implemented by the app to receive every payment's or query's outcome as one Bundle.
 */
package com.jalbenex.payment;

import android.os.Bundle;

/**
 * The app's listener. payType is MOLConst.Action_Pay or Action_Query; response holds
 * MOLConst.B_Key_Result, B_Key_Result_Info and the payment's fields.
 */
public interface PaymentListener {
	void onBack(int payType, Bundle response);
}
