/*
 * Writes one mail body file under queuePath/pid/name, where the pid is taken from the name itself,
 * and creates that directory on demand. The create variants write a fresh file that truncates any
 * old one. The source is a file, a file minus its first two lines with a header placed in front,
 * or a header plus a string; append adds a source file to the end. All of them open the reader and
 * writer through shared fields and close both in finally, so the fields are null again between
 * calls.
 */
package com.torrovel.naramail.queue;

import com.torrovel.util.FileTool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MailMessage {
	public static final String MARK_END = "<<<<--^_^-->>>>";
	
	private String name;
	
	private String path;

	private FileReader reader = null;
	
	private BufferedReader in = null;
	
	private FileWriter writer = null;
	
	private BufferedWriter out = null;

	
	public MailMessage(String queuePath, String name){
		this.name = name;
		setQueuePath(queuePath);
	}

	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setQueuePath(String path){
		this.path = path;
	}
	
	/**
	 * Derived from the name on each call; e.g. queuePath /q and name a.123.b give /q/123/a.123.b.
	 */
	public String getPath(){
		return path+File.separator+getPID()+File.separator+getName();
	}
	
	public String getDirectoryPath(){
		return path+File.separator+getPID();
	}
	
	/**
	 * When the source has fewer than two lines this returns false, leaving an empty target file,
	 * since the target was already opened for truncation; the header is written as given, with no
	 * line break added.
	 */
	public boolean create(File file, String header) throws IOException{
		FileTool.checkExistsAndMakeDirectory(getDirectoryPath());
		char[] charBuffer = new char[1024];
		
		try{
			openSource(file);
			openTarget(false);
			
			int mark = 0;
			// skip the first two lines of the source; fail if they are missing
			if(in.readLine() == null){
				return false;
			}else if(in.readLine() == null){
				return false;
			}
			
			// The header goes before the remaining source characters, which are copied verbatim in
			// chunks of up to 1024 chars.
			out.write(header);
			
			while((mark = in.read(charBuffer)) != -1){
				out.write(charBuffer, 0, mark);
			}
			
			out.flush();
			return true;
		}finally{
			closeSource();
			closeTarget();
		}
	}
	
	public boolean create(File file) throws IOException{
		FileTool.checkExistsAndMakeDirectory(getDirectoryPath());
		char[] charBuffer = new char[1024];
		
		try{
			openSource(file);
			openTarget(false);
			
			int mark = 0;
			
			while((mark = in.read(charBuffer)) != -1){
				out.write(charBuffer, 0, mark);
			}
			
			out.flush();
			return true;
		}finally{
			closeSource();
			closeTarget();
		}		
	}
	
	public boolean create(String data, String header) throws IOException{
		FileTool.checkExistsAndMakeDirectory(getDirectoryPath());

		try{
			openTarget(false);
			
			out.write(header);
			out.write(data);
			
			out.flush();
			return true;
		}finally{
			closeTarget();
		}
	}

	public boolean append(File file) throws IOException{
		FileTool.checkExistsAndMakeDirectory(getDirectoryPath());
		char[] charBuffer = new char[1024];

		try{
			openSource(file);
			openTarget(true);
			
			int mark = 0;
			while((mark = in.read(charBuffer)) != -1){
				out.write(charBuffer, 0, mark);
			}
			
			out.flush();
			return true;
		}finally{
			closeSource();
			closeTarget();
		}
	}
	
	public boolean exists(){
		return new File(getPath()).exists();
	}
	
	public long length(){
		return new File(getPath()).length();
	}
	
	public void remove() throws IOException{
		FileTool.delete(getPath());
	}
	
	/**
	 * Moves to path/name, directly into the given directory without a pid subdirectory.
	 */
	public void move(String path) throws IOException{
		FileTool.move(getPath(), path+File.separator+getName());
	}

	
	// the pid is the part of the name between the first and the second dot
	public String getPID(){
		// Returns null when the name has fewer than two dots; e.g. a.123.b gives 123, while a.123
		// gives null.
		int dot1 = name.indexOf('.');
		
		if(-1 == dot1){
			return null;
		}
		
		int dot2 = name.indexOf('.', dot1+1);
		
		if(-1 == dot2){
			return null;
		}
		
		return name.substring(dot1+1,dot2);
		
	}

	public File getFile(){
		return new File(getPath());
	}

	private void openSource(File file) throws IOException{
		reader = new FileReader(file);
		in = new BufferedReader(reader);
	}
	
	/**
	 * With append false an existing file at getPath() is truncated; with true, writing continues
	 * after its current end.
	 */
	private void openTarget(boolean append) throws IOException{
		writer = new FileWriter(getPath(),append);
		out = new BufferedWriter(writer);
	}
	
	private void closeSource(){
		try{
			if (in != null){
				in.close();
			}
			
			if (reader != null){
				reader.close();
			}
		}catch (IOException e){
			//do nothing
		}
		in = null;
		reader = null;
	}

	private void closeTarget(){
		try{
			if (out != null){
				out.close();
			}
			
			if (writer != null){
				writer.close();
			}
		}catch (IOException e){
			//do nothing
		}
		out = null;
		writer = null;		
	}
	
}
