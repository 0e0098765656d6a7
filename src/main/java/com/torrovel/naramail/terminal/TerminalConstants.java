/*
 * Command keywords and the help-text path; TerminalHandler inherits them and compares lowercased
 * input lines with the help, state and quit words.
 */
package com.torrovel.naramail.terminal;

public class TerminalConstants {
	public static final String AUTH	= "auth";
	public static final String SHUTDOWN	= "shutdown";
	public static final String HELP = "help";
	public static final String QUIT = "quit";
	public static final String STATE = "state";
	public static final String START = "start";
	public static final String STOP = "stop";
	
	public static final String HELP_FILE = "docs/console.help";
}
