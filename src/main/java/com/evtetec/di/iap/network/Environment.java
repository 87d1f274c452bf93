package com.evtetec.di.iap.network;

/**
 * The verification server's environment; a request with none goes to PROD.
 */
public enum Environment {
    PROD
}
