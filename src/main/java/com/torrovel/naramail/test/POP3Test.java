package com.torrovel.naramail.test;

import java.io.IOException;
import java.net.ServerSocket;

public class POP3Test {    
    public static void main(String[] args) throws IOException {
        new ServerSocket(110);
    }
}
