/*
 * Holds three java.security.Provider slots, all null until assigned; both constructors pass two
 * nulls to CryptoBase.
 */
package com.solretix.crypto;

import java.security.Provider;

public final class ProviderHolder extends CryptoBase {
    public Provider alternateProvider = null;
    public Provider defaultProvider = null;
    public Provider fallbackProvider = null;

    private ProviderHolder(byte b) {
        super(null, null);
    }

    public ProviderHolder() {
        this((byte) 0);
    }
}
