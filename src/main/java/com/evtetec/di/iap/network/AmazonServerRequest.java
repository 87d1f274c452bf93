/*
 * Builds the JSON body for verifying an Amazon purchase token. createServerRequest fills
 * requestPostParams with the token as "receipt", an extraParams object holding the user id and a
 * fixed version, and a timestamp from the base class. getPostJSONObject and printMe only read that
 * object, so they see an empty body until createServerRequest has run.
 */
package com.evtetec.di.iap.network;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonServerRequest extends ServerRequest {
    private String TAG = getClass().getSimpleName();
    private String purchaseToken = null;
    private String userId = null;

    public AmazonServerRequest(String pToken, String userId) {
        this.purchaseToken = pToken;
        this.userId = userId;
        requestPostParams = new JSONObject();
        purchaseData = new JSONObject();
    }

    @Override
    public JSONObject getPostJSONObject() {
        return requestPostParams;
    }

    public void createServerRequest() throws JSONException {
        // Both the token and the user id are required. If either is null, nothing is added and
        // only an error is logged, so the body stays empty.
        if (purchaseToken != null && userId != null) {
            JSONObject  extraParams = new JSONObject();
            extraParams.put("userId", userId);
            extraParams.put("version", "2.0");

            requestPostParams.put("receipt", purchaseToken);
            requestPostParams.put("extraParams", extraParams);
            requestPostParams.put("timestamp", super.getTimeStamp());
        } else {
            android.util.Log.e(TAG, "Failed to create Server Request for user : " + userId);
        }
    }

    @Override
    public String getPlatform() {
        return "amazon";
    }

    @Override
    public String printMe() {
        String tmpStr = requestPostParams.toString();
        android.util.Log.d(TAG, tmpStr);
        return tmpStr;
    }
}
