/*
 * Binds a server socket to POP3.PORT and exits; a port in use throws IOException.
 */
package com.torrovel.naramail.test;

import com.torrovel.naramail.pop3.POP3;

import java.io.IOException;
import java.net.ServerSocket;

public class POP3Test {    
    public static void main(String[] args) throws IOException {
        new ServerSocket(POP3.PORT);
    }
}
