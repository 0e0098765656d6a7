/*
 * Byte-stream writer for one queued message file. The constructor picks a unique file name, open
 * creates the file in the inject directory, and init writes the sender and recipient header lines.
 * The caller then writes the body through getOutputStream, and close moves the file into the pid
 * directory. close always runs clean afterwards, so the message ends up in the pid directory or is
 * removed. The calls must come in the order open, init, body, close.
 */
package com.torrovel.naramail.inject;

import com.torrovel.naramail.queue.UniqueFilenameGenerator;
import com.torrovel.util.FileTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class InjectOutputStream {
    private OutputStream out;
    private String       fileName;
    private long         length;
    
    private InjectState  state;

    public InjectOutputStream(InjectState state) {
        this.state = state;

        fileName = new UniqueFilenameGenerator().getUniqueFilename();
    }
    
    public void open() throws IOException {
        // Plain concatenation works because InjectState has already appended the separator to the
        // path.
        out = new FileOutputStream(state.getInjectPath() + fileName);
    }
    
    /**
     * Closing moves the file from the inject directory to the pid directory and then deletes
     * anything left behind; a failed move is thrown after the file is deleted.
     */
    public void close() throws IOException {
        try {
            if (out != null)
                out.close();
        } catch (IOException ioe) {}
        out = null;

        // clean runs after the move whether or not it succeeded, so a failed move leaves no file
        // behind in the inject directory.
        try {
            move();
        } finally {
            clean();
        }
    }

    /**
     * A file already removed by clean is not moved.
     */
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
        StringBuffer header = new StringBuffer();
        
        // For sender a@x and recipients [b@y, c@z], the header is "#a@x\r\n#b@y c@z \r\n", with a
        // space after each recipient.
        header.append("#")
            .append(senderAddress)
            .append("\r\n");
        header.append("#");

        for (int i=0; i < recipientList.size(); i++) {
            header.append(recipientList.get(i))
                .append(" ");
        }

        header.append("\r\n");
        
        // The header is encoded in the platform's default charset.
        out.write(header.toString().getBytes());
    }

    public OutputStream getOutputStream() {
        return out;
    }
    
    public String getFileName() {
        return fileName;
    }
}
