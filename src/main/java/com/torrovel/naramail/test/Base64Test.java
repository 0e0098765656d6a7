/*
 * Prints Base64 encodings of a sample user name, a password and both joined by a NUL character,
 * then prints decodings of two fixed encoded strings and of an empty string to show how the codec
 * handles each.
 */
package com.torrovel.naramail.test;

import com.torrovel.naramail.util.Base64;

public class Base64Test {
    public static void main(String[] args) {
		Base64 base64 = new Base64();
		/* encode */
		System.out.println("encode-------------");
		String user = "samplename";
		String word = "java";
		String joined = user + "\0" + word;		

		System.out.println(user+":"+base64.encode(user));
		System.out.println(word+":"+base64.encode(word));
		System.out.println(joined+":"+base64.encode(joined));

		/* decode */
		System.out.println("decode-------------");		
		String encodedUser = "VXNlciBOYW1lAA==";
		String encodedPassword = "UGFzc3dvcmQA";		
		String encodedEmpty = "";

		System.out.println(encodedUser+":"+base64.decode(encodedUser));
		System.out.println(encodedPassword+":"+base64.decode(encodedPassword));
		System.out.println(encodedEmpty+":"+base64.decode(encodedEmpty));
    }
}
