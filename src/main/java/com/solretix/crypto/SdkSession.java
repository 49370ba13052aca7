/*
 * Mutable holder with public fields. The static instance starts null and nothing here creates one,
 * and message alone starts non-null.
 */
package com.solretix.crypto;

import keys.KeyPair;

/**
 * Holds the SDK's shared session state.
 */
public final class SdkSession {

    public static SdkSession instance = null;

    public KeyPair keyPair;

    public String token;

    public String message = "";

    public String value;

    public String name;

    public SessionConfig config;

    public Transport transport;

    public TokenStore tokenStore;
}
