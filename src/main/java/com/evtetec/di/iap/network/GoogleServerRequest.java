/*
 * Builds the JSON body for verifying a Google Play receipt. createServerRequest puts the app id
 * into purchaseData, then writes a timestamp, the receipt string and purchaseData (as
 * "extraParams") into requestPostParams. getPostJSONObject and printMe read that object afterwards
 * and see an empty body if createServerRequest was never called.
 */
package com.evtetec.di.iap.network;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleServerRequest extends ServerRequest {
    private String TAG = getClass().getSimpleName();
    private String receipt = null;
    private String googleAppId = null;

    public GoogleServerRequest(String appId, String receipt) {
        this.receipt = receipt;
        googleAppId = appId;
        requestPostParams = new JSONObject();
        purchaseData = new JSONObject();
    }

    @Override
    public JSONObject getPostJSONObject() {
        return requestPostParams;
    }

    public void createServerRequest() throws JSONException {
        // Only the receipt is checked here. With a null receipt, no key is written and only an
        // error is logged.
        if (receipt != null) {
            purchaseData.put("appId", googleAppId);
            requestPostParams.put("timestamp", super.getTimeStamp());
            requestPostParams.put("receipt", receipt);
            requestPostParams.put("extraParams", purchaseData);
        } else {
            android.util.Log.e(TAG, "Invalid receipt");
        }
    }

    @Override
    public String getPlatform() {
        return "googlePlayV3";
    }

    @Override
    public String printMe() {
        String tmpStr = requestPostParams.toString();
        android.util.Log.d(TAG, tmpStr);
        return tmpStr;
    }
}
