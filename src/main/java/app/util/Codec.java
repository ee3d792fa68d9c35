/*
 * Wraps Android Base64 so that decoding accepts line-broken input and reports malformed text as
 * IOException, while encoding yields one unbroken line.
 */
package app.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 encoding of keys, signatures and encrypted login fields.
 */
public class Codec {

    public static byte[] decode(String data) throws IOException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Bad Base64 raises IllegalArgumentException; rethrowing it as IOException lets
            // callers handle it with their other read errors.
            throw new IOException(e);
        }
    }

    /**
     * NO_WRAP leaves out line breaks, so the text stays on one line.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
