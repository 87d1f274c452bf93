/*
 * Callback through which a finished verification request hands back its InAppResponse.
 */
package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.InAppResponse;

public interface NetworkRequestFinishedListener {
    void onNetworkResponse(InAppResponse response);
}
