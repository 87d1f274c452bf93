/*
 * Holds the code, name and message of a verification result, with 0 as the server's success code.
 * create reads these from the "code", "name" and "message" keys and substitutes client error
 * values when keys are missing or unreadable. isOK compares the stored code against success.
 */
package com.evtetec.di.iap.receiptverify;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppStatus {
    public final static String STATUS_CODE = "code";
    public final static String STATUS_NAME = "name";
    public final static String STATUS_MESSAGE = "message";
    public final static Integer STATUS_SUCCESS = 0; // server success code

    // Member variable
    private Integer code;
    private String name;
    private String message;


    public void create(JSONObject status) {
        try {
            // A missing key gets a client code. A code that is present but not numeric makes
            // getInt throw, and the catch then overwrites all three fields.
            if (status.has(STATUS_CODE)) {
                code = status.getInt(STATUS_CODE);
            } else {
                code = InAppClientCodes.INVALID_STATUS_CODE;
            }
            if (status.has(STATUS_NAME)) {
                name = status.getString(STATUS_NAME);
            } else {
                name = "SERVICE.ERROR";
            }
            // Without a message key, message keeps its earlier value, which is null on a fresh
            // object.
            if (status.has(STATUS_MESSAGE)) {
                message = status.getString(STATUS_MESSAGE);
            }
        } catch (JSONException e) {
            code = InAppClientCodes.INVALID_SERVER_RESPONSE_CODE;
            name = "SERVICE.ERROR";
            message = "INVALID_SERVER_RESPONSE";
        }
    }

    public boolean isOK() {
        // Integer.equals compares values, so a code of 0 read from JSON counts as success. code
        // starts null, so this needs create or setCode first.
        return code.equals(STATUS_SUCCESS);
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
