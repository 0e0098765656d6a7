/*
 * Reads a queued mail file whose first line carries the sender and whose second line carries the
 * space-separated recipients, each line marked with '#', then passes the rest of the file to a
 * MailHeader parser. readInformation opens the file, reads the sender, recipients and header in
 * that order, and stops at the first step that fails. It closes the file in every case. The
 * getters return what was read, while getAddHeader, isLoop and isAutoReply ask the MailHeader and
 * so depend on an earlier readInformation that reached the header step.
 */
package com.torrovel.naramail.queue;

import com.torrovel.naramail.mailet.MailHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class TempMailInformation {
    private String filename;
    private boolean isDate = false;
    private boolean isFrom = false;
    private boolean isTo = false;
    private final String RECEIVED = "received";
    private final String DATE = "date";
    private final String FROM = "from";
    private final String TO = "to";

    private FileReader reader = null;
    private BufferedReader in = null;
    private Vector recipients = new Vector();
    private String from;
    private Vector receiveds;
    private String to;
    private String host;
    private MailHeader mailHeader;

    public TempMailInformation(String filename){
        this.filename = filename;
    }

    /**
     * Returns false if the file is missing or any read step fails, but the recipients gathered
     * before the failure stay in the list.
     */
    public boolean readInformation() throws IOException {
        try{
            File file = new File(filename);
            if(file.exists()){
                open(file);
                if(setFrom()){
                    if(setRecipients()){
                        if(setMailHeader()){
                            return true;
                        }else{
                            //error
                            return false;
                        }
                    }else{
                        //error
                        return false;
                    }
                }else{
                    //error
                    return false;
                }
            }else{
                //error
                return false;
            }
        }finally{
            // Runs on every return and on any IOException, so the reader is released even when
            // parsing stops early.
            close();
        }
    }

    public String getFrom(){
        return from;
    }



    /**
     * Returns null, not an empty array, when no recipient was read, and otherwise copies the list
     * in file order.
     */
    public String[] getRecipients(){
        if(recipients.size() <= 0) return null;
        String[] list = new String[recipients.size()];
        for(int i=0; i<list.length; i++){
            list[i] = (String)recipients.get(i);
        }
        return list;
    }

    public String getAddHeader(String from, String to){
        return mailHeader.getAddHeader(from, to);
    }

    public boolean isLoop(){
        return mailHeader.isLoop();
    }

    public boolean isAutoReply(){
        return mailHeader.isAutoReply();
    }

    private void open(File file) throws IOException {
            reader = new FileReader(file);
            in = new BufferedReader(reader);
    }

    /**
     * Each close is tried on its own and its IOException is ignored, so a failure on the
     * FileReader still lets the BufferedReader be closed.
     */
    private void close() {
       try{
           if(reader != null) {
               reader.close();
           }
       }catch(IOException ie){
       }
       try{
           if(in != null) {
               in.close();
           }
       }catch(IOException ie){
       }
   }

   /**
    * The line only has to contain a '#' somewhere, and the first character is dropped whatever it
    * is, so "#a@x" gives "a@x".
    */
   private boolean setFrom() throws IOException{
       String line = in.readLine();
       if(line == null || line.indexOf('#') == -1) return false;
       from = line.substring(1);
       return true;
   }

   /**
    * Splits after the first character on single spaces: "#a@x b@y" gives "a@x" and "b@y", and a
    * trailing space adds nothing because the loop ends when sp reaches the length.
    */
   private boolean setRecipients() throws IOException{
       String line = in.readLine();
       if(line == null || line.indexOf('#') == -1) return false;
       int sp = 1;
       int ep = 0;
       while(sp < line.length()){
           ep = line.indexOf(" ",sp);
           if(ep == -1){
               recipients.addElement(line.substring(sp, line.length()));
               break;
           }
           recipients.addElement(line.substring(sp, ep));
           sp = ep+1;
       }

       // A recipients line of only "#" gives no recipient, and the file is not read.
       return recipients.size() > 0;
   }

   private boolean setMailHeader() throws IOException{
       // The first recipient is passed to the MailHeader, and the second argument is true only
       // when the file names one recipient or none.
       mailHeader = new MailHeader((String)recipients.get(0));
       mailHeader.parseHeader(in, recipients.size() <= 1);
       return true;
   }
}
