package com.solretix.crypto;

import com.solretix.dependencies.internal.nimbusds.jose.JOSEException;

/**
 * Implementations turn an encryption header and its four encoded parts into output bytes.
 */
public interface Encrypter {

    /**
     * Returns the bytes produced from the header and the four encoded parts.
     *
     * @throws JOSEException If the operation fails.
     */
    byte[] encrypt(JoseTypes.EncryptionHeader header, Encoding.Base64Value clearK, Encoding.Base64Value initializationVector, Encoding.Base64Value ciphertext, Encoding.Base64Value authenticationTag) throws JOSEException;
}
