/*
 * Contract for string encryption, with encrypt and decrypt as inverses.
 */
package app.crypto;

public interface Crypto {
    String decrypt(String input);
    String encrypt(String input);
}
