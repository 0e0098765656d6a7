/*
 * Two shared instances, WINDOWS with code 0 and UNIX with code 1, are stored in values at their
 * code's index so code(n) maps back to them.
 */
package com.torrovel.naramail.bin;

/**
 * 운영체제 구분.
 * 
 */
public class OS {
    public final static OS WINDOWS    = new OS( 0 );
    public final static OS UNIX       = new OS( 1 );
    public final static OS[] values   = { WINDOWS, UNIX };
    
    private final int      code;

    public OS( int code ) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A code other than 0 or 1 throws ArrayIndexOutOfBoundsException.
     */
    public static OS code( int code ) {
        return values[ code ];
    }
}
