/*
 * Robolectric tests of receipt verification against a real local HTTP server, started once for the
 * class. Each test builds a details JSON, calls verifyReceipt, then idles the main looper until
 * the expected number of statuses has come in. The getInstance listener and the completion
 * listener both append to the one statuses list, so the assertions check the order of reports
 * across both. The server address reaches the code through the iap.server.url system property,
 * which ServerConfig reads on each request, so a test can point it elsewhere partway through.
 */
package com.evtetec.di.iap.receiptverify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evtetec.di.iap.network.AmazonServerRequest;
import com.evtetec.di.iap.network.Environment;
import com.evtetec.di.iap.network.NetworkRequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import receiptserver.ReceiptVerificationServer;

/**
 * The api keeps the first app id it was given in a static field, so the test that sends an
 * appContext first runs by name before the one that sends an appId.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReceiptVerificationApiTest {
    private static HttpServer server;
    private static String serverUrl;
    private final List<InAppStatus> statuses = new ArrayList<>();
    private final List<Object> unitTestPosts = new ArrayList<>();
    private Context context;
    private ReceiptVerificationApi api;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and serverUrl is built from the port actually
        // bound.
        server = ReceiptVerificationServer.start(0);
        serverUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Clearing the property puts later test classes back on ServerConfig's default URL.
        System.clearProperty("iap.server.url");
    }

    @Before
    public void setUp() {
        // This is set again before each test because httpErrorBodyAndNoServerReachTheListener
        // points the property at a closed port.
        System.setProperty("iap.server.url", serverUrl);
        context = RuntimeEnvironment.getApplication();
        api = ReceiptVerificationApi.getInstance(context, statuses::add);
        api.setDMOReceiptVerificationCompletionListener(statuses::add);
        // Test mode is switched off in each setUp, so a test that turned it on does not carry it
        // into the next one.
        api.setTestModeOn(false);
    }

    private void verify(Object... keysAndValues) throws Exception {
        JSONObject details = new JSONObject();
        // Arguments alternate key and value. For example, verify("platform", "amazon", "userId",
        // "u1") gives {"platform":"amazon","userId":"u1"}. An odd count throws
        // ArrayIndexOutOfBoundsException when it reaches the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            details.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        api.verifyReceipt(details);
    }

    /** Idles the main looper, where Volley answers, until n statuses came or 10 s passed. */
    private void awaitStatuses(int n) throws InterruptedException {
        // There are at most 1000 rounds of 10 ms. The loop stops as soon as n statuses are in, and
        // the assert then fails if fewer came, or if more had already come.
        for (int i = 0; i < 1000 && statuses.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, statuses.size());
    }

    private void assertStatus(int index, int code, String name) {
        assertEquals(name, statuses.get(index).getName());
        assertEquals(Integer.valueOf(code), statuses.get(index).getCode());
    }

    @Test
    public void errorsAreReportedAndNothingIsSent() throws Exception {
        // Five calls give seven statuses. By the expected order, the bare Google call reports
        // missing signedData and signature. The Google call with both but no app id or context
        // gets INVALID_REQUEST_FORMAT. The bare Amazon call reports both the token and the user
        // id.
        verify("signedData", "d");
        verify("platform", "ios");
        verify("platform", "googlePlayV3");
        verify("platform", "googlePlayV3", "signedData", "d", "signature", "s");
        verify("platform", "amazon");
        awaitStatuses(7);
        assertStatus(0, InAppClientCodes.INVALID_PLATFORM_CODE, "INVALID_PLATFORM_NAME");
        assertStatus(1, InAppClientCodes.INAPP_PLATFORM_UNSUPPORTED_CODE, "INAPP_PLATFORM_UNSUPPORTED");
        assertStatus(2, InAppClientCodes.INVALID_SIGNED_DATA_CODE, "INVALID_SIGNED_DATA");
        assertStatus(3, InAppClientCodes.INVALID_SIGNATURE_CODE, "INVALID_SIGNATURE");
        assertStatus(4, InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT");
        assertStatus(5, InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE, "INVALID_PURCHASE_TOKEN");
        assertStatus(6, InAppClientCodes.INVALID_USERID_CODE, "INVALID_USERID");
    }

    @Test
    public void httpErrorBodyAndNoServerReachTheListener() throws Exception {
        // An empty purchase-token passes the client checks, and status 0 is the request-sent
        // status. The server then answers with an HTTP error whose body still reaches the listener
        // as MISSING_RECEIPT.
        verify("platform", "amazon", "purchase-token", "", "userId", "u1");
        awaitStatuses(2);
        assertStatus(1, ReceiptVerificationServer.MISSING_RECEIPT_CODE, "MISSING_RECEIPT");

        // A port bound and then closed again has no server listening on it, so the next request
        // fails to connect and is reported with the VOLLEY_ERROR code and name.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("iap.server.url", "http://localhost:" + closed.getLocalPort());
        }
        verify("platform", "amazon", "purchase-token", "t1", "userId", "u1");
        awaitStatuses(4);
        assertStatus(3, NetworkRequestQueue.VOLLEY_ERROR_CODE, NetworkRequestQueue.VOLLEY_ERROR_NAME);
    }

    @Test
    public void twoRequestsInFlightEachAnswerTheirOwnListener() throws Exception {
        // This test goes around the api and submits straight to the queue. Both requests are in
        // flight together, and each answer must reach the listener it was submitted with, which
        // answers[0] and answers[1] check regardless of arrival order.
        AmazonServerRequest noReceipt = new AmazonServerRequest("", "u1");
        AmazonServerRequest receipt = new AmazonServerRequest("t1", "u1");
        noReceipt.createServerRequest();
        receipt.createServerRequest();
        InAppStatus[] answers = new InAppStatus[2];
        NetworkRequestQueue queue = NetworkRequestQueue.getInstance(context);
        queue.submitServerRequest(noReceipt, r -> statuses.add(answers[0] = r.getStatus()), Environment.PROD);
        queue.submitServerRequest(receipt, r -> statuses.add(answers[1] = r.getStatus()), Environment.PROD);
        awaitStatuses(2);
        assertEquals("MISSING_RECEIPT", answers[0].getName());
        assertEquals("RECEIPT_NOT_PAID", answers[1].getName());
    }

    @Test
    public void testModeHandsUrlAndPayloadToTheListenerAndSendsAgainWhenOff() throws Exception {
        // With test mode on, the URL and payload go to the UnitTestListener instead of the
        // network, and only the REQ_OK status comes back.
        api.setTestModeOn(true);
        api.setUnitTestListener(new UnitTestListener() {
            @Override
            public void utPostNetworkUrl(String url) {
                unitTestPosts.add(url);
            }

            @Override
            public void utPostJSONRequest(JSONObject request) {
                unitTestPosts.add(request);
            }
        });
        verify("platform", "googlePlayV3", "signedData", "d", "signature", "s", "appContext", context,
                "environment", "PROD");
        awaitStatuses(1);
        assertStatus(0, InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE, "GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK");
        assertEquals(serverUrl + "/prod/receipts/googlePlayV3", unitTestPosts.get(0));
        JSONObject payload = (JSONObject) unitTestPosts.get(1);
        // Given only appContext, the api puts the context's package name into extraParams.appId.
        // The receipt field is signedData and signature as a JSON string.
        assertEquals(context.getPackageName(), payload.getJSONObject("extraParams").getString("appId"));
        assertEquals("{\"signedData\":\"d\",\"signature\":\"s\"}", payload.getString("receipt"));

        // With test mode off again, the same request is really sent: two more statuses arrive and
        // unitTestPosts keeps its two entries.
        api.setTestModeOn(false);
        verify("platform", "googlePlayV3", "signedData", "d", "signature", "s", "appContext", context);
        awaitStatuses(3);
        assertEquals(2, unitTestPosts.size());
        assertStatus(2, ReceiptVerificationServer.NOT_PAID_CODE, "RECEIPT_NOT_PAID");
    }

    @Test
    public void verifyAmazonReceiptGetsRequestOkThenTheServerStatus() throws Exception {
        verify("platform", "amazon", "purchase-token", "t1", "userId", "u1");
        awaitStatuses(2);
        assertStatus(0, InAppClientCodes.AMAZON_RECEIPT_VERIFY_REQ_OK_CODE, "AMAZON_RECEIPT_VERIFY_REQ_OK");
        assertStatus(1, ReceiptVerificationServer.NOT_PAID_CODE, "RECEIPT_NOT_PAID");
    }

    @Test
    public void verifyGoogleReceiptGetsRequestOkThenTheServerStatus() throws Exception {
        verify("platform", "googlePlayV3", "signedData", "d", "signature", "s", "appId", "com.example.game");
        awaitStatuses(2);
        assertStatus(0, InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE, "GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK");
        assertStatus(1, ReceiptVerificationServer.NOT_PAID_CODE, "RECEIPT_NOT_PAID");
        // The server answers RECEIPT_NOT_PAID for this receipt, and that status does not count as
        // OK.
        assertEquals(false, statuses.get(1).isOK());
    }
}
