/*
 * Wraps a ByteBuffer, rewound at construction, and reads it one byte at a time. readLine builds
 * each line from successive read calls, drops carriage returns, and stops at a newline or at the
 * buffer's limit.
 */
package com.torrovel.io;

import java.nio.ByteBuffer;

public class ByteBufferInputStream {
    private ByteBuffer  bbuf    = null;
    private char[]      linebuf = null;

    /**
     * Creates an ByteBufferInputStream and save its argument
     *  
     * @param bbuf ByteBuffer.
     */
    public ByteBufferInputStream(ByteBuffer bbuf) {
        this.bbuf = bbuf;
        bbuf.rewind();
    }
    
    public byte read() {
        if(bbuf.position() < bbuf.limit()) {
            return bbuf.get();
        }
        return -1;
    }

    /**
     * 한줄읽기.
     * 
     * @return 읽은 한 줄, 더 읽을 내용이 없으면 null.
     */
    public String readLine() {
        int c1;
        int room;
        int offset;
        char[] oldbuf;

        // A fresh 128-char buffer is made on every call, and room counts the free slots left in
        // it.
        oldbuf = linebuf = new char[128];
        room = linebuf.length;
        offset = 0;
        
        if(bbuf == null)
            return null;
        
        readloop: for(;;) {
            switch (c1 = read()) {
            case -1:
                break readloop;
            case '\n':
                break readloop;
            case '\r':
                // '\r' 은 건너뜀
                break;
            default:
                // When room goes negative, the buffer grows to offset + 128. For example, the
                // 129th char gets a 256-char array and room becomes 256 - 128 - 1 = 127, since the
                // slot being filled now is already used.
                if(--room < 0) {
                    linebuf = new char[offset + 128];
                    room = linebuf.length - offset - 1;
                    System.arraycopy(oldbuf, 0, linebuf, 0, offset);
                    oldbuf = linebuf;
                }
                linebuf[offset++] = (char) (c1 & 0xff);
                break;
            }
        }
        // Returns null only when the buffer was exhausted before any char was stored. An empty
        // line ended by a newline returns an empty string.
        if((c1 == -1) && (offset == 0))
            return null;
        return String.copyValueOf(linebuf, 0, offset);       
    }
}
