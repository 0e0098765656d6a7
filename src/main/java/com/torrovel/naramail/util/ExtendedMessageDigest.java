package com.torrovel.naramail.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ExtendedMessageDigest {

    /**
     * ASCII codes of the hex digits, indexed by the 4-bit value.
     */
    private static final byte[] HEX = "0123456789abcdef".getBytes();

    public static MessageDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm);
    }

    /**
     * The digest as lower-case hex digits, two bytes for each byte, as APOP sends it.
     */
    public static byte[] toHex(byte[] digest) {
        byte[] hex = new byte[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // Masking after the shift drops the sign bits: byte 0xab gives 'a' then 'b'.
            hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
        }
        return hex;
    }
}
