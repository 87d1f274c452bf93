package com.evtetec.di.iap.receiptverify;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.evtetec.di.iap.network.AmazonServerRequest;
import com.evtetec.di.iap.network.Environment;
import com.evtetec.di.iap.network.GoogleServerRequest;
import com.evtetec.di.iap.network.NetworkRequestFinishedListener;
import com.evtetec.di.iap.network.NetworkRequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReceiptVerificationApi: receives receipt data from mobile app and posts it to the verification server
 *  - post data for Google and Amazon purchase tokens
 *  - receives async post response from NetworkRequestQueue
 *  - returns server status in dmoInAppReceiptVerificationStatus()
 */
public class ReceiptVerificationApi implements NetworkRequestFinishedListener, UnitTestListener {
    public  String TAG = "DMO_IAP" + this.getClass().getSimpleName();
    /**
     * Static and shared. Both the appId and appContext paths store the app id here, and the queued
     * request reads it. A value from an earlier call persists into later ones.
     */
    private static String               googleAppId = null;
    private static ReceiptVerificationApi dmoReceiptVerification = null;
    private static NetworkRequestQueue  networkQueueInstance;
    private NetworkRequestFinishedListener networkListener = null;
    private static Context              appContext = null;
    private ReceiptVerificationCompletionListener verificationCompletionListener;
    private UnitTestListener            unitTestListener;
    private static boolean              testModeOn = false;

    /**
     * Registers itself as the network listener so server results reach
     * verificationCompletionListener.
     */
    private ReceiptVerificationApi(Context context,
                                   ReceiptVerificationCompletionListener listener) {
        this.verificationCompletionListener = listener;
        this.networkListener = this;  // implement listener in this class
        // create instance of network queue
        networkQueueInstance = NetworkRequestQueue.getInstance(context);
    }

    /**
     * When on, the shared queue reports the URL and payload to this object instead of sending;
     * turning it off detaches this object, so requests are sent again.
     */
    public void setTestModeOn(boolean on) {
        testModeOn = on;
        networkQueueInstance.setUnitTestListner(testModeOn ? this : null);
    }

    public boolean getTestModeOn() {
        return testModeOn;
    }

    /**
     * The first call creates the instance. Later calls return it and ignore both arguments, so use
     * the setter to change the listener.
     */
    public static ReceiptVerificationApi getInstance(Context context,
                                                     ReceiptVerificationCompletionListener listener) {
        if(dmoReceiptVerification == null) {
            dmoReceiptVerification = new ReceiptVerificationApi(context, listener);
        }
        return dmoReceiptVerification;
    }

    /**
     * client can set listener in setter method...
     * @param listener
     */
    public void setDMOReceiptVerificationCompletionListener(ReceiptVerificationCompletionListener listener) {
        this.verificationCompletionListener = listener;
    }

    public void setUnitTestListener(UnitTestListener listener) {
        this.unitTestListener = listener;
    }



    /**
     * Entry point to Validate/Verify receipt and notify client via listener dmoInAppReceiptVerificationStatus()
     * @param purchaseDetails platform is mandatory, also all params passed must conform to the signature/extraParams
     *                        coming from billing v3+ library
     */
    public void verifyReceipt(JSONObject purchaseDetails) {
        // The platform match is exact and case-sensitive: "googlePlayV3" or "amazon". Any other
        // value, a missing key, or a JSONException while reading fields is reported through the
        // listener and nothing is sent. Without a listener these errors are dropped silently.
        try {
            if (purchaseDetails.has("platform")) {
                String platform = purchaseDetails.getString("platform");
                if (platform.equals("googlePlayV3")) {
                    validateAndVerifyGooglePurchaseReceipt(purchaseDetails);
                } else if (platform.equals("amazon")) {
                    validateAndVerifyAmazonPurchaseReceipt(purchaseDetails);
                } else { // notify client
                    if (verificationCompletionListener != null) {
                        InAppResponse resp = new InAppResponse(InAppClientCodes.INAPP_PLATFORM_UNSUPPORTED_CODE,
                                "INAPP_PLATFORM_UNSUPPORTED", "invalid platform: " + platform);
                        verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                    }
                }
            } else {
                // A missing "platform" key uses a different code than an unsupported value.
                if (verificationCompletionListener != null) {
                    InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_PLATFORM_CODE,
                            "INVALID_PLATFORM_NAME", "missing platform attribute");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                }
            }
        } catch (JSONException je) {
            if (verificationCompletionListener != null) {
                InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
                        "INVALID_REQUEST_FORMAT", "Badly formatted request json structure");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
            }
        }
    }

    /**
     * Google jsonData fields:
     *
     * signedData: receipt/signedData - pass a string from Google billing lib
     * signature: signature - to verify receipt
     *
     * appContext: (optional if appId is provided) application context required to access name/id.
     *
     * appId: (optional)
     *       if an appContext is not provided, you must provide an appId string.
     *
     * WARNING: you have to provide either appId or appContext in the google play json
     *
     * @param purchaseDetails
     */
    private void validateAndVerifyGooglePurchaseReceipt(JSONObject purchaseDetails) throws JSONException{
        // Each missing required field is reported separately, so a request missing both may
        // produce two status callbacks. The request is sent only when signedData and signature are
        // both present.
        String signedData = null;
        String signature = null;
        String appId = null;
        Context appContext = null;
        Environment environment = null;
        boolean foundSignedData = purchaseDetails.has("signedData");
        boolean foundSignature = purchaseDetails.has("signature");
        boolean foundAppContext = purchaseDetails.has("appContext"); // optional
        boolean foundAppId = purchaseDetails.has("appId"); // optional
        boolean foundEnvironment = purchaseDetails.has("environment"); // optional
        if (foundSignedData) {
            signedData = purchaseDetails.getString("signedData");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_SIGNED_DATA_CODE,
                        "INVALID_SIGNED_DATA", "Missing receipt attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
            }
        }
        if (foundSignature) {
            signature = purchaseDetails.getString("signature");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_SIGNATURE_CODE,
                        "INVALID_SIGNATURE", "Missing signature attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
            }
        }
        if (foundAppContext) {
            // The value must be an actual Context object put into the JSONObject, not a string.
            appContext = (Context)purchaseDetails.get("appContext");
        }
        if (foundAppId) {
            appId = purchaseDetails.getString("appId");
        }

        // Accepts an Environment value or its exact constant name. An unknown name or any other
        // type leaves environment null, which later means PROD.
        if (foundEnvironment) {
            Object env = purchaseDetails.get("environment");
            if(env instanceof Environment) {
                environment = (Environment) env;
            } else if (env instanceof String) {
                String envName = env.toString();
                try {
                    environment = Enum.valueOf(Environment.class, envName);
                } catch (IllegalArgumentException ex) {
                    android.util.Log.e(TAG, "No Environment avilable: " + envName);
                }
            } else {
                android.util.Log.d(TAG, "Didn't match environment: " + env);
            }
        }

        // instanceof acts as a null check here. It fails only when a required field was missing
        // and has already been reported.
        if (signedData instanceof String && signature instanceof String) {
            boolean verified = false;
            // appId wins even when it is empty. Verification then fails and appContext is not
            // tried.
            if (foundAppId) { // give appId priority over context
                verified = verifyGooglePurchase(appId, signedData, signature, environment);
                // "verified" means the request was built and queued, not that the server accepted
                // it. The server's status arrives later through onNetworkResponse, so the listener
                // is called twice on this path.
                if (verified) { // send success message
                    if (verificationCompletionListener != null) {
                        InAppResponse resp = new InAppResponse(InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE,
                                "GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK",
                                "Google Receipt request is ok");
                        verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                    }
                } else {
                    if (verificationCompletionListener != null) {
                        InAppResponse resp = new InAppResponse(InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE,
                                "GOOGLE_PLAY_RECEIPT_VERIFY_FAILED",
                                "Failed to verify Google Receipt");
                        verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                    }
                }
            } else if (foundAppContext) {
                verified = verifyGooglePurchase(appContext, signedData, signature, environment);
                if (verified) { // send success message
                    if (verificationCompletionListener != null) {
                        InAppResponse resp = new InAppResponse(InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE,
                                "GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK",
                                "Google Receipt request is ok");
                        verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                    }
                } else {
                    if (verificationCompletionListener != null) {
                        InAppResponse resp = new InAppResponse(InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE,
                                "GOOGLE_PLAY_RECEIPT_VERIFY_FAILED",
                                "Failed to verify Google Receipt");
                        verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                    }
                }
            } else {
                // With neither appId nor appContext, this is reported as a format error and
                // nothing is sent.
                if (verificationCompletionListener != null) {
                    InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
                            "INVALID_REQUEST_FORMAT", "Missing appId or appContext attribute");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                }
            }
        }
    }

    /**
     * Amazon jsonData fields:
     *
     * purchase-token: required
     * userId: required
     *
     * @param purchaseDetails
     * @throws JSONException
     */
    private void validateAndVerifyAmazonPurchaseReceipt(JSONObject purchaseDetails) throws JSONException {
        // Same field checks as the Google path. Each missing required field is reported on its
        // own, and nothing is sent unless both token and userId are present.
        String purchaseToken = null;
        String userId = null;
        Environment environment = null;

        boolean foundPurchaseToken = purchaseDetails.has("purchase-token");
        boolean foundUserId = purchaseDetails.has("userId");
        boolean foundEnvironment = purchaseDetails.has("environment"); // optional

        if (foundPurchaseToken) {
            purchaseToken = purchaseDetails.getString("purchase-token");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE,
                        "INVALID_PURCHASE_TOKEN", "Missing receipt(purchase token) attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
            }
        }
        if (foundUserId) {
            userId = purchaseDetails.getString("userId");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse resp = new InAppResponse(InAppClientCodes.INVALID_USERID_CODE,
                        "INVALID_USERID", "Missing userid attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
            }
        }
        // Environment handling matches the Google path. A null result falls back to PROD.
        if (foundEnvironment) {
            Object env = purchaseDetails.get("environment");
            if(env instanceof Environment) {
                environment = (Environment) env;
            } else if (env instanceof String) {
                String envName = env.toString();
                try {
                    environment = Enum.valueOf(Environment.class, envName);
                } catch (IllegalArgumentException ex) {
                    android.util.Log.e(TAG, "No Environment avilable: " + envName);
                }
            } else {
                android.util.Log.d(TAG, "Didn't match environment: " + env);
            }
        }

        if (purchaseToken instanceof String && userId instanceof String) {
            boolean verified = verifyAmazonPurchase(purchaseToken, userId, environment);
            // As with Google, REQ_OK only confirms the request was queued. The server result
            // follows through onNetworkResponse.
            if (verified) {
                if (verificationCompletionListener != null) {
                    InAppResponse resp = new InAppResponse(InAppClientCodes.AMAZON_RECEIPT_VERIFY_REQ_OK_CODE,
                            "AMAZON_RECEIPT_VERIFY_REQ_OK",
                            "Amazon Receipt request is ok");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                }
            } else {
                if (verificationCompletionListener != null) {
                    InAppResponse resp = new InAppResponse(InAppClientCodes.AMAZON_RECEIPT_VERIFY_FAILED_CODE,
                            "AMAZON_RECEIPT_VERIFY_FAILED",
                            "Failed to verify Amazon Receipt");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(resp.getStatus());
                }
            }
        }
    }


    /** verifyGooglePurchase
     *  accepts the 'signedData' and 'signature' values just like
     *  they are found in the Google play service billing lib
     *  these values will be packaged into a json object to be posted
     * @param  signedData
     * @param  signature
     * @return boolean: base on if json exception (not posted) or rc
     */
    private boolean verifyGooglePurchase(String signedData, String signature, Environment environment) {
        // Reads the static googleAppId, so callers must set it first. Returns true once the
        // request is handed to the queue, and false only when building the JSON fails.
        boolean rc = false;
        try {
            String receiptJSONStrManimalStyle = getManimalStyleGooglePurchaseReceipt(signedData, signature);
            GoogleServerRequest googleServerRequest = new GoogleServerRequest(googleAppId, receiptJSONStrManimalStyle);
            googleServerRequest.createServerRequest();
            // A null environment goes to PROD.
            if (environment instanceof Environment) {
                networkQueueInstance.submitServerRequest(googleServerRequest, networkListener, environment);
            } else {
                networkQueueInstance.submitServerRequest(googleServerRequest, networkListener, Environment.PROD);
            }
            rc = true;
        } catch (JSONException e) {
            rc = false;
        }
        return rc;
    }



    /** verifyAmazonPurchase
     *
     * @param purchaseToken
     * @param userId
     * @return boolean
     */
    private boolean verifyAmazonPurchase(String purchaseToken, String userId, Environment environment) {
        // Returns true once queued, and false only if building the request body throws.
        boolean rc = false;

        try {
            AmazonServerRequest amazonServerRequest = new AmazonServerRequest(purchaseToken, userId);
            amazonServerRequest.createServerRequest();
            if (environment instanceof Environment) {
                networkQueueInstance.submitServerRequest(amazonServerRequest, networkListener, environment);
            } else {
                networkQueueInstance.submitServerRequest(amazonServerRequest, networkListener, Environment.PROD);
            }
            rc = true;
        } catch (JSONException e) {
            rc = false;
        }

        return rc;
    }


    /**
     * calls private verifyGooglePurchase when valid google app context is found
     * @param context is the application context from the calling app (service)
     * @param signedData string from billing service v3+
     * @param signature string from billing service v3+
     * @return boolean
     */
    @SuppressWarnings("unused")
    private boolean verifyGooglePurchase(Context context, String signedData, String signature, Environment environment) {
        // Overwrites the shared googleAppId. getAppIdForGooglePlay returns an id left by an
        // earlier call before it looks at the context.
        googleAppId = getAppIdForGooglePlay(context);
        if(googleAppId == null) { // nope, no appID set
            return false;
        }
        return verifyGooglePurchase(signedData, signature, environment);
    }


    /**
     * calls private verifyGooglePurchase when a non-empty appId is given
     * @param appId
     * @param signedData
     * @param signature
     * @return
     */
    @SuppressWarnings("unused")
    private boolean verifyGooglePurchase(String appId, String signedData, String signature, Environment environment) {
        // Overwrites the shared googleAppId even when the value is rejected. A null or empty id
        // returns false without sending.
        googleAppId = appId;
        if(null == googleAppId || googleAppId.length() < 1) { // nope, no appID set
            return false;
        }
        return verifyGooglePurchase(signedData, signature, environment);
    }


    /**
     * verify context and assign appId if no Id specified
     * @param context
     * @return String if context provided, otherwise null
     */
    @SuppressWarnings("unused")
    private String getAppIdForGooglePlay(Context context) {
        // An app id already stored wins over the context. Otherwise the package name is read from
        // the PackageManager, and any failure is logged and gives null. A null context also gives
        // null.
        String appId = null;
        if(googleAppId != null) {
            appId = googleAppId;
        }  else if(context instanceof Context) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                                       context.getPackageName(),
                                     0);
                appId = info.packageName;
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error while retreiving Package Name from manifest data.");
            }
        }
        return appId;
    }

    /**
     * Packs signedData and signature into a flat JSON object: { "signedData":"xxx", "signature":"yyy" }
     * @param signedData
     * @param signature
     * @return string JSON
     * @throws JSONException
     */
    private String getManimalStyleGooglePurchaseReceipt(String signedData, String signature)
            throws JSONException{
        // Example: ("a", "b") returns the string {"signedData":"a","signature":"b"}.
        JSONObject obj = new JSONObject();
        obj.put("signedData", signedData);
        obj.put("signature", signature);
        return obj.toString();
    }

    /**
     * Called by the queue for server replies, Volley errors and the unknown-platform case. Only
     * the status part is delivered, and without a listener the result is dropped.
     */
    @Override
    public void onNetworkResponse(InAppResponse networkResponse) {
        // returns 'status' object in dmoInAppReceiptVerificationStatus(status) method
        InAppStatus status = networkResponse.getStatus();
        if (this.verificationCompletionListener != null) {
            this.verificationCompletionListener.dmoInAppReceiptVerificationStatus(status);
        }
    }

    // UnitTest methods
    @Override
    public void utPostNetworkUrl(String url) {
        // Forwarded only if a unit-test listener is set; otherwise ignored.
        if (this.unitTestListener != null) {
            this.unitTestListener.utPostNetworkUrl(url);
        }
    }

    @Override
    public void utPostJSONRequest(JSONObject request) {
        if (this.unitTestListener != null) {
            this.unitTestListener.utPostJSONRequest(request);
        }
    }
}
