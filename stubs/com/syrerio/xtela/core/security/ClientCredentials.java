/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The endpoint's credentials for the management server, taken from the system properties
 * endpoint.user and endpoint.password.
 */
public class ClientCredentials {

    private static ClientCredentials instance = new ClientCredentials();

    public static ClientCredentials instance() {
        return instance;
    }

    /**
     * @return the Base64 text of "user:password" for an HTTP Basic Authorization header
     */
    public String getBasicAuth() {
        String credentials = System.getProperty("endpoint.user", "") + ":" + System.getProperty("endpoint.password", "");
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
