package com.evtetec.di.iap.receiptverify;

import org.json.JSONObject;

/**
 * Gets what would have been sent while test mode is on.
 */
public interface UnitTestListener {
    void utPostNetworkUrl(String url);

    void utPostJSONRequest(JSONObject request);
}
