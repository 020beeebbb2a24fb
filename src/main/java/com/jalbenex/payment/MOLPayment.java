/*
 * Checks a payment or query request held in a Bundle and hands it to a task class chosen by
 * channel id. The constructor prepares NetworkHelper and JsonUtil and builds one BasePayData from
 * the app code and signature. That BasePayData and one PaymentListenerProxy are reused by every
 * later call, and each call rewrites the reference id and the proxy's callback. The checks run as
 * commonCheck, then checkCustomerId, then checkCurrencyCode; a failing check throws through
 * Lombok's @SneakyThrows rather than returning false. The caller's listener goes only to the
 * proxy, and the proxy is what each task receives.
 */
package com.jalbenex.payment;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.network.NetworkHelper;
import com.jalbenex.payment.process.BasePayment;
import com.jalbenex.payment.process.CarrierBillingPayment;
import com.jalbenex.payment.process.GeneralPayTask;
import com.jalbenex.payment.process.PaymentListenerProxy;
import com.jalbenex.payment.process.PinPayment;
import com.jalbenex.payment.process.QueryPayment;
import com.jalbenex.payment.process.WalletPayment;
import com.jalbenex.payment.model.BasePayData;
import com.jalbenex.payment.model.PayResult;
import com.jalbenex.payment.util.JsonUtil;

import lombok.SneakyThrows;

/**
 * MOL 支付SDK
 * <p>基本流程: </p>
 * <p>1.配制SDK基本信息，调用 {@link #MOLPayment(android.content.Context, String, String) MOLPayment构造函数}
 * <p>2.进行支付，调用 {@link #pay(Context, Bundle, PaymentListener) pay} 方法</p>
 * <p>3.实现PaymentListener回调接口</p>
 */
public class MOLPayment {

    /**
     * One proxy per MOLPayment; commonCheck swaps in the current caller's listener before each
     * request, so a second call replaces the listener set by the first.
     */
    private PaymentListenerProxy mSelfListener;
    /**
     * Holds the signature and app code for the life of this object; its reference id is
     * overwritten on every pay or paymentQuery call.
     */
    private BasePayData basePayData;

    /**
     * NetworkHelper and JsonUtil are initialised only here, so an instance must be constructed
     * before pay or paymentQuery is used.
     */
    public MOLPayment(Context context, String appCode, String signature) {
        mSelfListener = new PaymentListenerProxy();
        NetworkHelper.init(context);
        JsonUtil.init(context);
        basePayData = new BasePayData(signature, appCode);
    }

    public void pay(Context context, Bundle bundle, PaymentListener listener) {
        String refId = bundle.getString(MOLConst.B_Key_ReferenceId);
        // checkCustomerId stores the customerId before the channel is known. The stored value
        // therefore changes even when no payment is started.
        if (commonCheck(context, listener, refId) && checkCustomerId(bundle)
                && checkCurrencyCode(bundle)) {
            screenOrientationFix(context);
            basePayData.setReferenceId(refId);
            // If the key is missing, GeneralPayTask runs. If it is present with 0, it is routed
            // the same way. Any channel id not listed in the switch, such as 7, is reported as
            // unsupported.
            if (bundle.containsKey(MOLConst.B_Key_ChannelId)) {
                // Only reached when the key exists, so the default of 0 applies just to a value
                // stored under another type; that value then lands in the general branch.
                int channelId = bundle.getInt(MOLConst.B_Key_ChannelId, 0);
                switch (channelId) {
                    case MOLConst.Channel_Pin:
                        new PinPayment(context, basePayData, bundle, mSelfListener);
                        break;
                    case MOLConst.Channel_Easy2Pay:
                        // Carrier billing first needs a ready SIM; checkSIMCard either returns
                        // true or throws, so the task is never skipped silently.
                        if (checkSIMCard(context)) {
                            new CarrierBillingPayment(context, basePayData, bundle, mSelfListener);
                        }
                        break;
                    case 0:
                    case MOLConst.Channel_MolPay:
                    case MOLConst.Channel_Paypal:
                    case MOLConst.Channel_EasyToUp:
                    case MOLConst.Channel_Maybank2u:
                    case MOLConst.Channel_FPX:
                        new GeneralPayTask(context, basePayData, bundle, mSelfListener);
                        break;
                    case MOLConst.Channel_Wallet:
                        // Only the wallet channel requires an amount; other channels pass the
                        // Bundle on unchecked.
                        if (checkAmount(bundle)) {
                            new WalletPayment(context, basePayData, bundle, mSelfListener);
                        }
                        break;
                    default:
                        PayResult unSupport = new PayResult();
                        unSupport.setResult(MOLConst.Result_UnSupport, "Unsupported channel.");
                        // The unsupported result is delivered through the proxy as a pay action,
                        // just as a task result would be, so the caller sees one callback path.
                        mSelfListener.onBack(MOLConst.Action_Pay, unSupport.getBundle());
                        break;
                }
            } else {
                new GeneralPayTask(context, basePayData, bundle, mSelfListener);
            }
        }
    }

    /**
     * MOLPay PIN支付
     *
     * <p>具体参数要求见MOLConst.B_Key_XXX</p>
     *
     * @deprecated 请使用 {@link #pay(Context, Bundle, PaymentListener)}
     */
    @Deprecated
    public void pinPay(Context context, Bundle bundle, PaymentListener listener) {
        // Forwards unchanged, so the channel still comes from the Bundle's channelId and not from
        // the method's name; for example, pinPay with channelId 5 runs the wallet task.
        pay(context, bundle, listener);
    }

    /**
     * MOLPay Wallet支付
     *
     * <p>具体参数要求见MOLConst.B_Key_XXX</p>
     *
     * @deprecated 请使用 {@link #pay(Context, Bundle, PaymentListener)}
     */
    @Deprecated
    public void walletPay(Context context, Bundle bundle, PaymentListener listener) {
        pay(context, bundle, listener);
    }

    /**
     * MOLPay Paypal支付
     *
     * <p>具体参数要求见MOLConst.B_Key_XXX</p>
     *
     * @deprecated 请使用 {@link #pay(Context, Bundle, PaymentListener)}
     */
    @Deprecated
    public void paypalPay(Context context, Bundle bundle, PaymentListener listener) {
        pay(context, bundle, listener);
    }

    /**
     * 多种方式支付（如信用卡支付、在线转账等）
     *
     * <p>具体参数要求见MOLConst.B_Key_XXX</p>
     *
     * @deprecated 请使用 {@link #pay(Context, Bundle, PaymentListener)}
     */
    @Deprecated
    public void molPay(Context context, Bundle bundle, PaymentListener listener) {
        pay(context, bundle, listener);
    }

    /**
     * EasyTopUp支付
     *
     * <p>具体参数要求见MOLConst.B_Key_XXX</p>
     *
     * @deprecated 请使用 {@link #pay(Context, Bundle, PaymentListener)}
     */
    @Deprecated
    public void easyTopUp(Context context, Bundle bundle, PaymentListener listener) {
        pay(context, bundle, listener);
    }

    /**
     * MOLPay 运营商计费支付
     *
     * <p>具体参数要求见MOLConst.B_Key_XXX</p>
     *
     * @deprecated 请使用 {@link #pay(Context, Bundle, PaymentListener)}
     */
    @Deprecated
    public void carrierBilling(Context context, Bundle bundle, PaymentListener listener) {
        pay(context, bundle, listener);
    }

    /**
     * 查询支付单信息
     *
     * @param context                    source
     * @param bundle                     must have keys:
     *                                   {@link com.jalbenex.payment.MOLConst#B_Key_ChannelId},
     *                                   {@link com.jalbenex.payment.MOLConst#B_Key_ReferenceId}
     * @param callback                   result listener, must not be null.
     * @param isShowDefaultProcessDialog If true,the default processing dialog will show.
     */
    public void paymentQuery(Context context, Bundle bundle, PaymentListener callback, boolean
            isShowDefaultProcessDialog) {
        // A query passes only commonCheck; customerId, currency and amount are not required here.
        String refId = bundle.getString(MOLConst.B_Key_ReferenceId);
        if (commonCheck(context, callback, refId)) {
            screenOrientationFix(context);
            basePayData.setReferenceId(refId);
            new QueryPayment(context, basePayData, bundle, mSelfListener, isShowDefaultProcessDialog);
        }
    }

    /**
     * 设测试模式<br>
     * 注:请设在最先执行
     */
    public static void setTestMode(boolean testMode) {
        // This is static and shared by all instances, which is why it is meant to be set before
        // any payment is made.
        BasePayment.setTestMode(testMode);
    }

    @SneakyThrows
    private boolean checkAmount(Bundle bundle) {
        // A missing amount key yields 0 and is rejected; for example, an amount of 0 or -100
        // throws, while 1 passes.
        long amount = bundle.getLong(MOLConst.B_Key_Amount);
        if (amount <= 0) {
            throw new Exception("Invalid amount.");
        }
        return true;
    }

    @SneakyThrows
    private boolean checkCustomerId(Bundle bundle) {
        String customerId = bundle.getString(MOLConst.B_Key_CustomerId);
        if (TextUtils.isEmpty(customerId)) {
            // Both null and an empty string throw here; a value of 50 characters passes and one of
            // 51 throws.
            throw new Exception("The customerId is required!");
        }

        if (!TextUtils.isEmpty(customerId)) {
            if (customerId.length() > 50) {
                throw new Exception(
                        "The customerId's length is exceeds the maximum length(50)!");
            }
        }
        // Stored on BasePayment statically, so it persists across instances and calls until the
        // next pay overwrites it.
        BasePayment.setCustomerId(customerId);

        return true;
    }

    @SneakyThrows
    private boolean checkCurrencyCode(Bundle bundle) {
        String currencyCode = bundle.getString(MOLConst.B_Key_CurrencyCode);
        int channelId = bundle.getInt(MOLConst.B_Key_ChannelId, 0);
        if (TextUtils.isEmpty(currencyCode)) {
            // An empty currency is accepted for all other channels; it throws only for channels 5,
            // 10 and 11, which also covers a missing channel key read as 0 being accepted.
            if (channelId == MOLConst.Channel_Wallet
                    || channelId == MOLConst.Channel_MolPay
                    || channelId == MOLConst.Channel_Paypal) {
                throw new Exception("Invalid CurrencyCode");
            }
        } else {
            // A non-empty code must be exactly three characters; "USD" passes, while "US" or
            // "USDT" throws whatever the channel.
            if (currencyCode.length() != 3) {
                throw new Exception("Invalid CurrencyCode");
            }
        }
        return true;
    }

    @SneakyThrows
    private boolean commonCheck(Context context,
                                PaymentListener callback, String refId) {
        // The listener is checked first, and it is stored in the proxy before the context check,
        // so the proxy already holds the new callback even when a null context then throws.
        if (callback == null) {
            throw new Exception("The paymentListener is null.");
        }

        mSelfListener.setCallback(context, callback);
        if (context == null) {
            throw new Exception("The context is null.");
        }

        if (TextUtils.isEmpty(refId)) {
            throw new Exception("The referenceId is required.");
        }

        // Length 50 is the upper bound; 51 characters throws.
        if (refId.length() > 50) {
            throw new Exception("Invalid  Reference Id.");
        }

        // The only check that can return false; a false here ends the && chain in pay and
        // paymentQuery without starting a task, and validate receives the proxy.
        return basePayData.validate(mSelfListener);
    }

    /**
     * 屏幕方向处理，当前不做任何操作
     */
    private void screenOrientationFix(Context context) {
    }

    @SneakyThrows
    private boolean checkSIMCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Any SIM state other than ready, such as absent or locked, throws, so true is the only
        // value this returns.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            throw new Exception(
                    "No SIM Card available. User not allowed to proceed.");
        }
    }

}
