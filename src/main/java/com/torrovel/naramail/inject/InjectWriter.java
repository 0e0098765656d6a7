/*
 * Character writer for one queued message file, used by InjectHandler for String messages. It
 * follows the same open, init, write and close sequence as InjectOutputStream, writing into the
 * inject directory and moving the file to the pid directory on close. Each body write adds to a
 * running character count and is refused once the count passes the state's maximum mail size.
 */
package com.torrovel.naramail.inject;

import com.torrovel.naramail.queue.UniqueFilenameGenerator;
import com.torrovel.naramail.smtp.TooBigIOException;
import com.torrovel.util.FileTool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class InjectWriter {
    private BufferedWriter out;
    private String          fileName;
    /**
     * Counts body characters only; the header written by init is not included.
     */
    private long            length;
    
    private InjectState     state;

    public InjectWriter(InjectState state) {
        this.state = state;

        fileName = new UniqueFilenameGenerator().getUniqueFilename();
    }
    
    public void open() throws IOException {
        out = new BufferedWriter(new FileWriter(state.getInjectPath() + fileName));
    }
    
    /**
     * The writer is closed before the move so that buffered text reaches the file; a file already
     * removed by clean is not moved. A failed close or move is thrown after the file is deleted.
     */
    public void close() throws IOException {
        try {
            if (out != null)
                out.close();

            move();
        } finally {
            out = null;
            clean();
        }
    }

    public void move() throws IOException {
        if (new File(state.getInjectPath() + fileName).exists())
            FileTool.move(state.getInjectPath() + fileName, state.getPidPath() + fileName);
    }

    public void clean() {
        try {
            FileTool.delete(state.getInjectPath() + fileName);
        } catch (IOException ioe) {}
    }
    
    public void init(String senderAddress, ArrayList recipientList) throws IOException {
        // Writes the same header format as InjectOutputStream: "#sender" and then each recipient
        // followed by a space, each line ending in CRLF.
        out.write("#");
        out.write(senderAddress);
        out.write("\r\n");
        out.write("#");

        for (int i=0; i < recipientList.size(); i++) {
            out.write((String)recipientList.get(i));
            out.write(" ");
        }

        out.write("\r\n");
    }
    
    public void write(String data) throws TooBigIOException,IOException {
        // The count is raised before the check: with a limit of 10 and 8 characters already
        // written, a 3-character write makes 11 and throws before writing, so the refused text
        // never reaches the file, but the count stays at 11.
        length += data.length();
        
        // A maximum of 0 turns the size check off.
        if (state.getMaxMailSize() != 0 && state.getMaxMailSize() < length) {
            throw new TooBigIOException("message too big "+ length + "/" + state.getMaxMailSize());
        }

        out.write(data);
    }
    
    public void write(char[] data, int off, int len) throws TooBigIOException,IOException {
        // Same rule as the String overload, counting len characters of the array slice.
        length += len;
        
        if (state.getMaxMailSize() != 0 && state.getMaxMailSize() < length) {
            throw new TooBigIOException("message too big "+ length + "/" + state.getMaxMailSize());
        }

        out.write(data, off, len);
    }
    
    public long length() {
        return length;
    }
    
    public String getFileName() {
        return fileName;
    }
}
