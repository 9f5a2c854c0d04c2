/*
 * Static pass-throughs: encrypt hands the value to BodyCrypto unchanged, and encode hands it to
 * URLEncoder.
 */
package com.welbelor.mocaa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Values of the X-WELBELOR-* web view headers: encrypt seals a value like a request body
 * (mode "AESGCM"), encode makes any value safe for a header (URL encoding, UTF-8).
 */
public class MocaaEncoder {
    public static String encrypt(String plain) {
        return BodyCrypto.encrypt(plain);
    }

    public static String encode(String value) {
        try {
            // URLEncoder does form encoding, so a space becomes "+" and "é" becomes "%C3%A9".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
