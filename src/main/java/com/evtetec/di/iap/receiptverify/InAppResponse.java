package com.evtetec.di.iap.receiptverify;

import org.json.JSONObject;

/**
 * A status from the server's reply, an HTTP error body or a local error, all flat
 * {code, name, message}.
 */
public class InAppResponse {
    private InAppStatus status = new InAppStatus();

    public InAppResponse(JSONObject response) {
        status.create(response);
    }

    public InAppResponse(Integer code, String name, String message) {
        status.setCode(code);
        status.setName(name);
        status.setMessage(message);
    }

    public InAppStatus getStatus() {
        return status;
    }
}
