/*
 * Prints the current date raw, then formatted by RFC822.toStringDateFormat, then a Received header
 * built by RFC822.toStringReceived from two sample addresses, so the output can be checked by eye.
 */
package com.torrovel.naramail.test;

import com.torrovel.naramail.util.RFC822;

import java.util.Date;

public class RFC822Test {

    public RFC822Test() {
        super();
    }

    public static void main(String[] args) {
        Date d = new Date();
        System.out.println(new StringBuffer().append("date:").append(d).toString());
        System.out.println(new StringBuffer().append("result:").append(RFC822.toStringDateFormat(d)).toString());
        // toStringReceived returns an empty string when either address fails to parse.
        String received = RFC822.toStringReceived("sender@sender.example", "root@receiver.example");
        System.out.println(received);
    }
}
