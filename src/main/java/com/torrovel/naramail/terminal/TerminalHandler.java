/*
 * Serves one console connection on a pool thread. It prompts for a password and compares the raw
 * line with the configured one. After a match it loops: print a "##" prompt, read a line, dispatch
 * it. The loop ends on quit, end of input or an IOException, and run() closes the channel in every
 * case.
 */
package com.torrovel.naramail.terminal;

import com.torrovel.naramail.server.Daemon;
import com.torrovel.util.ExceUtil;
import com.torrovel.util.FileTool;
import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Extends TerminalConstants only to use its keywords unqualified.
 */
public class TerminalHandler extends TerminalConstants 
	implements Runnable {			
			
    private Configuration configuration;
	private Logger log;

	private TerminalChannel channel;	
	
	private String password;	
	
	private String name;
	private TerminalSession session;
	
	private ArrayList processList;
	
	public TerminalHandler(
	    Configuration configuration, 
	    Logger log, 
		TerminalChannel channel,
		String password, 
		ArrayList processList) {
			
        this.configuration = configuration;	    
	    this.log = log;	    
		this.channel = channel;				
		this.password = password;
		this.processList = processList;		
	}
		
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean initialize() {		
		setName("[terminal:" + channel.toString() + "]");
		session = new TerminalSession();			
		return true;
	}
	
	public void run() {		
		try {
			if (initialize())
				doResponse(); 				
		} catch (IOException ioe) {				
			log.info(getName() 
			    + "trouble connection: " 
			    + ExceUtil.print(ioe));
		} finally {
			channel.close();			
		}
	}
	
	// password prompt, then the command loop
	private void doResponse() throws IOException {
		// The prompt has no line end, so it is flushed explicitly before blocking on the read.
		channel.getWriter().print("password: ");		
		channel.getWriter().flush();
						
		// The line is not trimmed, so trailing spaces cause a mismatch; end of input passes null,
		// which also fails.
		doAUTH(channel.getReader().readLine());
		
		// A single failed attempt ends the session.
		if (session.isAuth() != true) 
			return;
		
		while (true) {
			channel.getWriter().println("##");			
			channel.getWriter().flush();
								
			if (parseCommand(channel.getReader().readLine()) != true) 
				break;
		}							
	}
		
	private boolean parseCommand(String commandRaw) throws InterruptedIOException, IOException {		
		if (commandRaw == null) 
			return false; 
									
		// Trimmed and lowercased, so " HELP " selects help; any other text, an empty line
		// included, gets the unknown-command reply and the loop goes on.
		String command = commandRaw.trim().toLowerCase();
		
		if (command.equals(HELP)){
			doHELP();
		} else if (command.equals(STATE)) {
			doSTATE();
		} else if (command.equals(QUIT)) {
			doQUIT();
		} else {
			doUnknownCommand();
		}

		return !command.equals(QUIT);
	}
	
	// password
	private void doAUTH(String input) {
		if (!password.equals(input)) {
			channel.getWriter().println("ACCESS DENIED");
		} else {
			session.setAuth(true);
		}
	}

	// user commands
	private void doHELP(){		
		String message = FileTool.load(HELP_FILE);
		// With no help text loaded nothing is written, and the next "##" prompt follows directly.
		if (message == null) 
			return;
		
		channel.getWriter().println(message);
	}
	
	// user commands
	private void doQUIT(){		
		channel.getWriter().println("BYE");
	}
	
	private void doSTATE() {
		channel.getWriter().println("## STATE");
		StringBuffer buffer = new StringBuffer();
		
		// Each entry must be a Daemon or the cast throws. With two entries the output is three
		// separator lines with each daemon's name and state between them, then a blank line from
		// println after the final newline.
		for (int i=0; i<processList.size(); i++) {
			Daemon process = (Daemon) processList.get(i);						
			buffer.append("------------------------------------------------\n");
			buffer.append(process.getName()).append("\n");
			buffer.append(process.state()).append("\n");
		}


		buffer.append("------------------------------------------------\n");
		channel.getWriter().println(buffer.toString());						
	}
	
	private void doUnknownCommand() {
		channel.getWriter().println("Unknown command");
	}		
		
}
