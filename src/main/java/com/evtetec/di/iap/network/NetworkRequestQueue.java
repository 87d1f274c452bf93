/*
 * Sends receipt-verification requests through one process-wide Volley queue and reports each
 * answer to the caller's listener as an InAppResponse. submitServerRequest logs the payload and
 * asks ServerConfig for the URL of the given environment and the request's platform. It then posts
 * the request's JSON with an authorization header. A platform of "unknown" is answered at once
 * with a local error. While a unit-test listener is set, the URL and payload go to that listener
 * instead of the network, and the finished-listener is not called.
 */
package com.evtetec.di.iap.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evtetec.di.iap.receiptverify.InAppClientCodes;
import com.evtetec.di.iap.receiptverify.InAppResponse;
import com.evtetec.di.iap.receiptverify.UnitTestListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequestQueue {
    private static final String TAG = "DMO_IAP";
    /**
     * These are static, so every getInstance call shares one instance, context and Volley queue.
     */
    private static NetworkRequestQueue networkQueueInstance = null;
    private static Context mContext;
    private static RequestQueue reqQueue; // volley
    /**
     * Code and name of the local error for failed requests. The listener sees -1 whenever the
     * server sent no body or a body that is not JSON.
     */
    public static String VOLLEY_ERROR_NAME = "VOLLEY.ERROR";
    public static int VOLLEY_ERROR_CODE = -1;
    private UnitTestListener unitTestListener;


    private NetworkRequestQueue(Context ctx) {
        mContext = ctx;
        reqQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * The first caller's context creates the instance and its Volley queue. Contexts passed in
     * later calls are ignored.
     */
    public static NetworkRequestQueue getInstance(Context ctx) {
        if (networkQueueInstance == null) {
            networkQueueInstance = new NetworkRequestQueue(ctx);
        }
        return networkQueueInstance;
    }

    /**
     * Passing null switches back to real network sending.
     */
    public void setUnitTestListner(UnitTestListener listener) {
        this.unitTestListener = listener;
    }

    public void submitServerRequest(ServerRequest serverRequest,
                                       NetworkRequestFinishedListener networkListener, Environment env) {
        android.util.Log.d(TAG, serverRequest.printMe());

        String platform = serverRequest.getPlatform();

        // The platform check is an exact string match. The error uses the same code, name and
        // message keys that InAppStatus reads.
        if (platform.equals("unknown")) {
            JSONObject errorResponse = new JSONObject();
            try {
                errorResponse.put("code", InAppClientCodes.INAPP_PLATFORM_UNSUPPORTED_CODE);
                errorResponse.put("name", "INAPP_PLATFORM_UNSUPPORTED");
                errorResponse.put("message", "Platform is UNKNOWN. Request can not be completed at this time.");
            } catch (JSONException e) {
                android.util.Log.e(TAG, "Platform is UNKNOWN. Request can not be completed at this time." + e.getMessage());
            }
            // This path calls the listener before submitServerRequest returns. The network paths
            // call it later from Volley.
            networkListener.onNetworkResponse(new InAppResponse(errorResponse));
        } else {
            String url = ServerConfig.getUrl(env, platform);
            android.util.Log.d(TAG, "url: " + url);

            // request payload
            JSONObject jsonPayload = serverRequest.getPostJSONObject();

            // In test mode nothing is queued, so networkListener gets no response for this submit.
            if (this.unitTestListener != null) {
                this.unitTestListener.utPostNetworkUrl(url);
                this.unitTestListener.utPostJSONRequest(jsonPayload);
            } else {
                // server request - Volley
                JsonObjectRequest req = new JsonObjectRequest(url, jsonPayload, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // network request succeeded - response may contain an error from the server
                        // but the network call is a success
                        networkListener.onNetworkResponse(new InAppResponse(response));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network request failed - Volley error
                        VolleyLog.e(TAG, error.getMessage());
                        // response Error - log it and create a JSON to use in the listener
                        JSONObject errorResponse = new JSONObject();
                        try {
                            // networkResponse is null when no HTTP response arrived, for example
                            // on a timeout or with no connection. In that case the -1 error
                            // stands.
                            NetworkResponse netResponse = error.networkResponse;
                            // A local error with code -1 is built first. An HTTP error whose body
                            // is JSON uses the server's JSON in its place.
                            errorResponse.put("code", VOLLEY_ERROR_CODE);
                            errorResponse.put("name", VOLLEY_ERROR_NAME);
                            errorResponse.put("message", error.getMessage());
                            if (netResponse != null) {
                                // The body is decoded with the charset from the response headers
                                // (Volley's default when none is given) and replaces the local
                                // error wholesale, so the server's own code, name and message
                                // reach the client. A body that is not JSON makes the constructor
                                // throw, and the -1 error is kept.
                                String json = new String(netResponse.data,
                                        HttpHeaderParser.parseCharset(netResponse.headers));
                                errorResponse = new JSONObject(json);
                            }
                        } catch (UnsupportedEncodingException e) {
                            android.util.Log.e(TAG, "Failed network request: " + e.getMessage());
                        } catch (JSONException je) {
                            android.util.Log.e(TAG, "Failed network request: " + je.getMessage());
                        } finally {
                            // This runs in finally, so every failure path still notifies the
                            // listener once, even when decoding or parsing throws.
                            networkListener.onNetworkResponse(new InAppResponse(errorResponse));
                        }
                    }
                }) {

                    // insert auth header
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Volley calls this while building the HTTP request. The only custom
                        // header is Authorization, set to "FD " followed by whatever
                        // ServerConfig.getAuthHeader returns.
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "FD " + ServerConfig.getAuthHeader());
                        return headers;
                    }
                };

                // The request runs asynchronously, and its result arrives later through one of the
                // two listeners above.
                reqQueue.add(req);
            }
        }
    }
}
