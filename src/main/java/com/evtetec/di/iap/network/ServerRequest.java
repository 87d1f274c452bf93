package com.evtetec.di.iap.network;

import org.json.JSONObject;

/**
 * A request body for the verification server. Subclasses fill requestPostParams (and purchaseData)
 * and name their platform; "unknown" is not sent.
 */
public abstract class ServerRequest {
    protected JSONObject requestPostParams;
    protected JSONObject purchaseData;
    private final long timeStamp = System.currentTimeMillis();

    /**
     * Milliseconds since the epoch when the request was made.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public String getPlatform() {
        return "unknown";
    }

    public abstract JSONObject getPostJSONObject();

    public abstract String printMe();
}
