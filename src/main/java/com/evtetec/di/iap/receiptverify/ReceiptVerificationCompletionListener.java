package com.evtetec.di.iap.receiptverify;

/**
 * Implemented by the library's caller: gets each status of a verification.
 */
public interface ReceiptVerificationCompletionListener {
    void dmoInAppReceiptVerificationStatus(InAppStatus status);
}
