/*
 * Builds a MIME message whose plain-text and HTML parts carry the same euc-kr content, each forced
 * to base64 transfer encoding, and stamps a Date header formatted for the Asia/Seoul zone. The
 * setters only store values; send() copies from, to, subject and content into the message held
 * since construction. main fills the fields, calls send(), then passes the finished message with
 * sender and recipient to an InjectHandler.
 */
package com.torrovel.naramail.test;

import com.torrovel.naramail.inject.InjectHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailTest {
    private MimeMessage message;
    
    public InternetAddress[] to;
    private InternetAddress from;
    private String subject;
    private String content;
    private String dnsHostName;
    private String localHostName;    
    
    public MailTest() {
		Properties props = new Properties();
		props.put("mail.smtp.host", "mailhost.sample.example");
		// getDefaultInstance returns the JVM-wide default session, created with these properties
		// on the first call.
		Session session = Session.getDefaultInstance(props, null);
		message = new MimeMessage(session); 					    
    }
    
    public String getDNSHost() {
        return dnsHostName;
    }
    
    public void setDNSHost(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }
    
    public String getLocalHost() {
        return localHostName;
    }
    
    public void setLocalHost(String localHostName) {
        this.localHostName = localHostName;
    }
    
    public void setFrom(String from) throws MessagingException {
        this.from = new InternetAddress(from);
    }

    public void setTo(String to) throws AddressException  {        
        // parse accepts a comma-separated list and throws AddressException on bad syntax, so to
        // may hold several recipients.
        this.to = InternetAddress.parse(to);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
                                    
    public int send() throws MessagingException {
        message.setHeader("Date", getSentDate());        
        message.setFrom(from);
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);                                
                        
        MimeMultipart mp = new MimeMultipart();
        // In multipart/alternative the parts go from least to most preferred, so readers able to
        // show HTML pick the second part.
        mp.setSubType("alternative");
                
        // Create the text body       
        MimeBodyPart plainBody = new MimeBodyPart();
        // setText with a charset sets Content-Type to text/plain with that charset; the HTML part
        // below overrides it after the same call.
        plainBody.setText(content, "euc-kr");
        mp.addBodyPart(plainBody);         
        plainBody.setHeader("Content-Transfer-Encoding", "base64"); 
        
        MimeBodyPart htmlBody = new MimeBodyPart();                    
        htmlBody.setText(content, "euc-kr");                        
        htmlBody.setHeader("Content-Type", "text/html; charset=euc-kr");
        htmlBody.setHeader("Content-Transfer-Encoding", "base64");        
        mp.addBodyPart(htmlBody);
        
        // preps for sending
        message.setContent(mp);
                
        // The result is always 0; the message is only built here.
        return 0;
    }

    public String getSentDate() {
		// MailDateFormat writes the date in the form mail headers use, with the offset of the zone
		// set below.
		DateFormat dateFormat = new MailDateFormat();
		TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
		dateFormat.setTimeZone(tz);
		return dateFormat.format(new Date());
    }
    
    public MimeMessage getMessage() {
        return message;
    }
                    
    public static void main(String[] argv) {
        MailTest mail = new MailTest();
        int retCode = -1;
        
        try {
            mail.setDNSHost("ns.vendor.example");
            mail.setLocalHost("mailhost.sample.example");            
            mail.setFrom("sender@mailhost.sample.example");
            mail.setTo("recipient@sample.example");                
            mail.setSubject("안녕 - 테스트");
            mail.setContent("메일 내용 테스트 <br> HTML이 보이나요 ?");
            retCode = mail.send();                        
            
            MimeMessage message = mail.getMessage();
            
            InjectHandler handler = new InjectHandler();    
            handler.init("/var/spool/naramail/inject", "/var/spool/naramail/pid", 0); 
            handler.inject("sender@mailhost.sample.example", "recipient@sample.example", message);
        } catch (AddressException e) {
            System.out.println(e.getMessage());
        }  catch (MessagingException e) {
            System.out.println(e.getMessage());
        }  catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
