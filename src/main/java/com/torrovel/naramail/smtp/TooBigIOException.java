/*
 * An IOException subtype that carries only a message and no cause.
 */
package com.torrovel.naramail.smtp;

import java.io.IOException;

public class TooBigIOException extends IOException {
    public TooBigIOException(String message) {
        super(message);
    }

}
