package app.text;

import app.util.AppUtils;

/**
 * Decodes the url-encoded text fields that the server sends.
 */
public class TextDecoder {
    public static String decode(String text) {
        return AppUtils.decode(text);
    }
}
