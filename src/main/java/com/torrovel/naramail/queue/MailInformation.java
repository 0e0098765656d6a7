/*
 * Holds the envelope data of one queued mail (name, sender, recipient, kind, error text, retry
 * count) and reads or writes it as a seven-line key=value text file. toString builds the text that
 * store writes, and load parses it back in the same fixed order. The last line is a Code line that
 * repeats the name, so load can detect a file that is cut short or mismatched. setPath fixes the
 * file location from a directory and the current name, and move, remove and getFile act on that
 * location.
 */
package com.torrovel.naramail.queue;

import com.torrovel.util.FileTool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MailInformation {

	public static final String KIND_NORMAL 		= "normal";
	public static final String KIND_WARNING		= "warning";
	public static final String KIND_RETRY		= "retry";
	public static final String KIND_AUTO_REPLY	= "auto-reply";
	
	private String name = "";
	private String from = "";
	private String to = "";
	private String kind = KIND_NORMAL;
	private String errMessage = "";
	private int retry = 0;
	
	/**
	 * Full file path including the name; it is null until setPath or move sets it, so load(),
	 * store(), remove() and getFile() need one of those called first.
	 */
	private String path;
	
	public MailInformation(){
	}
	
	public MailInformation(String name, String from, String to, String kind){
		this(name, from, to, kind, "", 0);
	}

	public MailInformation(String name, String from, String to, String kind, String errMessage, int retry){
		setName(name);
		setFrom(from);
		setTo(to);
		setKind(kind);
		setErrMessage(errMessage);
		setRetry(retry);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setFrom(String from){
		this.from = from;
	}
	
	public String getFrom(){
		return from;
	}
	
	public void setTo(String to){
		this.to = to;
	}
	
	public String getTo(){
		return to;
	}
	
	public void setKind(String kind){
		this.kind = kind;
	}
	
	public String getKind(){
		return kind;
	}
	
	public void setErrMessage(String errMessage){
		this.errMessage = errMessage;
	}
	
	public String getErrMessage(){
		return errMessage;
	}
	
	public void setRetry(int retry){
		this.retry = retry;
	}
	
	public int getRetry(){
		return retry;
	}

	/**
	 * Joins the directory with the name held at this moment, so setName must come first; e.g. path
	 * /q/info and name m1 give /q/info/m1, and a later setName leaves the path unchanged.
	 */
	public void setPath(String path){
		this.path = path+File.separator+name;
	}
	
	public String getPath(){
		return path;
	}
	
	public boolean load() throws IOException{
		return load(getPath());
	}
	
	/**
	 * Reads the lines in the order toString writes them and returns false at the first line that
	 * is missing or has no '='; an unparsable Retry falls back to 0 rather than failing.
	 */
	public boolean load(String filename) throws IOException{
		BufferedReader in = null;
		try{
			in = new BufferedReader(new FileReader(filename));
			String value = null;
			String code = null;
			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				setName(value);
			}
			
			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				setFrom(value);
			}
			
			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				setTo(value);
			}
			
			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				setKind(value);
			}
			
			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				setErrMessage(value);
			}

			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				try{
					setRetry(Integer.parseInt(value));	
				}catch (NumberFormatException nfe){
					setRetry(0);
				}
			}

			if((value = parseLine(in.readLine())) == null){
				return false;
			}else{
				code = value;
			}

			// The trailing Code must equal the Name read on the first line; e.g. Name=m1 with
			// Code=m1 gives true, while Code=m2 gives false, and fields already set before a false
			// return keep their new values.
			if(code == null || !code.equals(getName())){
				return false;
			}else{
				return true;
			}
		}finally{
			try{
				if (in != null) {
					in.close();
				}
			}catch(IOException e){
				//do nothing
			}
			in = null;
		}
	}
	
	/**
	 * Returns everything after the first '=', so the key is ignored and a value may itself contain
	 * '='; e.g. ErrMessage=a=b yields a=b.
	 */
	private String parseLine(String line){
		int sp = -1;
		
		if(line == null){
			return null;
		}

		if((sp = line.indexOf("=")) == -1){
			return null;
		}else{
			return line.substring(sp+1);
		}
	}
	
	public void store() throws IOException{
		store(getPath());
	}

	public void store(String filename) throws IOException{
		BufferedWriter out = null;
		try{
			out = new BufferedWriter(new FileWriter(filename));
			
			out.write(toString());
			out.flush();
			
		}finally{
			try{
				if (out != null){
					out.close();
				}
			}catch (IOException e){
				//do nothing
			}
			out = null;
		}
	}
	
	/**
	 * Throws if the target directory already holds a file with this name, and updates path only
	 * after FileTool.move returns.
	 */
	public void move(String path)throws IOException{
		String filename = path+File.separator+getName();
		if(new File(filename).exists()){
			throw new IOException("trouble to move info "+filename);
		}
		
		FileTool.move(getPath(), filename);
		this.path = filename;		
	}
	
	public void remove() throws IOException{
		FileTool.delete(getPath());
	}

	public File getFile(){
		return new File(getPath());
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("Name=").append(getName()).append("\n");
		buf.append("From=").append(getFrom()).append("\n");
		buf.append("To=").append(getTo()).append("\n");
		buf.append("Kind=").append(getKind()).append("\n");
		buf.append("ErrMessage=").append(getErrMessage()).append("\n");
		buf.append("Retry=").append(getRetry()).append("\n");
		buf.append("Code=").append(getName()).append("\n");
		
		return buf.toString();
	}
	
}
