package com.torrovel.naramail.util;

/**
 * Base64 of strings in the platform's character set, as SMTP AUTH sends user names and passwords.
 */
public class Base64 {

    public String encode(String text) {
        // getBytes uses the platform charset, so decode gives the text back only under the same
        // charset.
        return java.util.Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Characters outside the base64 alphabet, such as line breaks, are passed over.
     */
    public String decode(String text) {
        return new String(java.util.Base64.getMimeDecoder().decode(text));
    }
}
