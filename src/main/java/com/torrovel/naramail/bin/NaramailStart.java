/*
 * Command-line entry point. With no arguments it builds a NaramailServer and starts it. The
 * argument "version" prints BEEHIVE_VERSION, and any other first argument prints an error message
 * without starting anything.
 */
package com.torrovel.naramail.bin;

import com.torrovel.naramail.server.NaramailServer;
import com.torrovel.util.configuration.Configuration;

import java.util.logging.Logger;

/**
 * 서버 시작.
 * 
 */
public class NaramailStart {
	public static String BEEHIVE_VERSION = "BeeHive 1.2";
    
    private Configuration configuration;
    private Logger log;
    private String home;
    
    /**
     * 초기화.
     */
    public boolean init() {
        return true;
    }
        
    /**
     * 서버 실행
     */
    public void startup() {
        NaramailServer server = new NaramailServer();
        server.start();
    }
    
    public static void main(String[] args) {
        // Only the first argument is examined; the rest are ignored.
        if(args.length > 0) {
        	if (args[0].equals("version")) {
        		System.out.println(BEEHIVE_VERSION);
        	} else {
        		System.out.println("Unknown argument. Check your command.");
        	}
        } else {
		    new NaramailStart().startup();
        }
    }
}
