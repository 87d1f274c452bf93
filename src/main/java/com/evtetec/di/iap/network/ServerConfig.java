package com.evtetec.di.iap.network;

/**
 * Where the verification server is. Both values are settings (system properties), read on each
 * request: iap.server.url, by default a server on this machine, and iap.server.token.
 */
public class ServerConfig {
    /**
     * Example: PROD and "amazon" give http://localhost:8080/prod/receipts/amazon.
     */
    public static String getUrl(Environment env, String platform) {
        return System.getProperty("iap.server.url", "http://localhost:8080")
                + "/" + env.name().toLowerCase() + "/receipts/" + platform;
    }

    public static String getAuthHeader() {
        return System.getProperty("iap.server.token", "");
    }
}
