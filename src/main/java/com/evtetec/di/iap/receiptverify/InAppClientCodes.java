/*
 * Client-side status codes, 1001 to 1013, put into an InAppStatus for bad or missing input, an
 * unsupported platform, or a verification request that was sent or failed.
 */
package com.evtetec.di.iap.receiptverify;

/**
 * Status codes made on the client side. None is 0 (the server's success) or -1 (a network error).
 */
public class InAppClientCodes {
    public static final int INVALID_STATUS_CODE = 1001;
    public static final int INVALID_SERVER_RESPONSE_CODE = 1002;
    public static final int INVALID_PLATFORM_CODE = 1003;
    public static final int INAPP_PLATFORM_UNSUPPORTED_CODE = 1004;
    public static final int INVALID_REQUEST_FORMAT_CODE = 1005;
    public static final int INVALID_SIGNED_DATA_CODE = 1006;
    public static final int INVALID_SIGNATURE_CODE = 1007;
    public static final int INVALID_PURCHASE_TOKEN_CODE = 1008;
    public static final int INVALID_USERID_CODE = 1009;
    /**
     * A REQ_OK code means the request was accepted for sending, not that the receipt is valid; the
     * server's own status arrives as a second report.
     */
    public static final int GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE = 1010;
    public static final int GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE = 1011;
    public static final int AMAZON_RECEIPT_VERIFY_REQ_OK_CODE = 1012;
    public static final int AMAZON_RECEIPT_VERIFY_FAILED_CODE = 1013;
}
