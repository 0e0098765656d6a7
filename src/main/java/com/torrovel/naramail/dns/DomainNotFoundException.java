/*
 * Checked exception with an optional message, declared by the lookups in NSLookupForMX.
 */
package com.torrovel.naramail.dns;

public class DomainNotFoundException extends Exception {

    public DomainNotFoundException() {
    }

    public DomainNotFoundException(String s) {
        super(s);
    }
   
}
