/*
 * Holds the constants shared with MOLPayment: the action ids handed to the listener's onBack,
 * result code strings, the key names read from the caller's Bundle, and the channel ids.
 * MOLPayment switches on those channel ids to choose a payment task, and it reports any id it does
 * not list as Result_UnSupport.
 */
package com.jalbenex.payment;

/**
 * MOL Pay SDK
 * <p>Const class, general info definition</p>
 */
public class MOLConst {
    /**
     * 通用支付
     */
    public static final int Action_Pay = 1;
    /**
     * 查询支付单信息
     */
    public static final int Action_Query = 2;

    /**
     * Result codes are String values, so compare them with equals rather than ==; pay itself
     * builds only Result_UnSupport, wrapping it in a PayResult whose bundle goes to the listener
     * with Action_Pay.
     */
    public static final String Result_Success = "A10000";
    public static final String Result_TimeOut = "A10001";
    public static final String Result_User_CancelPayment = "A10002";
    public static final String Result_NetWork_Fail = "A10004";
    public static final String Result_InComplete = "A10005";
    public static final String Result_Payment_Expired = "A10006";
    public static final String Result_Proceed_Fail = "A10007";
    public static final String Result_PaymentURL_Invalid = "A10023";
    // 暂不支持的支付渠道
    public static final String Result_UnSupport = "A10019";

    public static final String Result_SDK_Error = "A10020";
    public static final String Result_SDK_Error2 = "A10021";
    public static final String Result_3dPay_Fail = "A10022";
    public static final String Result_3dPay_Timeout = "A10023";
    /**
     * From here the codes are digits without the A prefix, yet they are still Strings, so a caller
     * holding a numeric code must convert it before comparing.
     */
    public static final String Result_CurrencyCode_Invalid = "40003";
    public static final String Result_Duplicate_ReferenceId = "40004";
    public static final String Result_InsufficientBalance_Invalid = "40008";
    public static final String Result_ApplicationCode_Invalid = "40101";
    public static final String Result_Signature_Invalid = "40103";
    public static final String Result_NotTransact_Wallet_Invalid = "40106";
    public static final String Result_Transaction_expired = "40107";
    public static final String Result_Invalid_CarrierCode = "40010";
    public static final String Result_Invalid_AmountOrCurrencyCode = "40011";
    public static final String Result_BlackList_TelNo = "40109";
    public static final String Result_WrongFormat_TelNo = "40012";
    // 超过可接受的交易金额
    public static final String Result_Exceed_Accept_Amount = "40013";
    // 未达到运营商最小交易额
    public static final String Result_Below_Accept_Amount ="40014";
    // 无效的服务器IP
    public static final String Result_serviceIP_Invalid ="40102";
    /**
     * These codes name rejected request fields, while MOLPayment's own field checks throw
     * exceptions instead of producing any of these codes.
     */
    public static final String Result_Parameter_Invalid = "40001";
    public static final String Result_APIVersion_Invalid = "40002";
    public static final String Result_ChannelID_Invalid = "40005";
    public static final String Result_RedeptionType_Invalid = "40006";
    public static final String Result_Pin_Invalid = "40007";
    public static final String Result_UserUnauthenticated_Invalid = "40105";
    public static final String Result_ChannelId_NoPermit_Invalid = "40104";
    public static final String Result_ClientToken_Invalid = "40108";
    public static final String Result_PaymentNotFound_Invalid = "40400";

    /**
     * Keys of the request Bundle: referenceId is required and at most 50 characters, customerId
     * also at most 50, currencyCode three characters when given, amount a long above zero for the
     * wallet channel, and channelId an int where a missing key or 0 selects the general task.
     */
    public static final String B_Key_Result = "result";
    public static final String B_Key_Result_Info = "resultInfo";
    public static final String B_Key_ReferenceId = "referenceId";
    public static final String B_Key_CurrencyCode = "currencyCode";
    public static final String B_Key_Amount = "amount";
    public static final String B_Key_Description = "description";
    public static final String B_Key_CustomerId = "customerId";
    public static final String B_Key_ChannelId = "channelId";
    public static final String B_Key_PaymentId = "paymentId";
    public static final String B_Key_VirtualCurrencyName = "virtualCurrencyName";
    public static final String B_Key_VirtualCurrencyRate = "virtualCurrencyRate";
    public static final String B_Key_VirtualCurrencyAmount = "virtualCurrencyAmount";
    public static final String B_Key_PaymentStatusDate = "paymentStatusDate";

    /**
     * Pin
     */
    public static final int Channel_Pin = 4;
    /**
     * Wallet
     */
    public static final int Channel_Wallet = 5;
    /**
     * EasyToUp
     */
    public static final int Channel_EasyToUp = 6;
    /**
     * CarrierBilling
     */
    public static final int Channel_Easy2Pay = 8;
    // Paypal
    public static final int Channel_Paypal = 11;
    /**
     * MOL PAY
     */
    public static final int Channel_MolPay = 10;
    /**
     * Maybank2u
     */
    public static final int Channel_Maybank2u = 12;
    /**
     * FPX
     */
    public static final int Channel_FPX = 13;
}
