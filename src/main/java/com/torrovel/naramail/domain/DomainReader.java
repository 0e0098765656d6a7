/*
 * Reads a domain list file into Domain objects and tracks the file's modification time so callers
 * know when to reload. getDomains opens the file, lets load parse each line through parseLine, and
 * closes it in finally. isModified compares the stored time with the file's current time, and
 * reset forces the next check to report a change.
 */
package com.torrovel.naramail.domain;

import com.torrovel.util.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * this reader support domain file
 */
public class DomainReader {

    /** reader buffered */
    private BufferedReader in;
    /** domiain file */
    private File domainFile;
    /** last modified time */
    private long lastModifiedTime;

    /**
     * constructor
     * @param domainFilePath domain list file path
     */
    public DomainReader(String domainFilePath) {
        domainFile = new File(domainFilePath);
    }

    /** create domain list
     * @return domain list
     */
    public Domain[] getDomains() throws IOException, ParseException {
        try {
            open();
            return load();
        }
        finally {
            close();
        }
    }

    /** open file */
    private void open() throws IOException {
        in = new BufferedReader(new FileReader(domainFile));
    }

    /** close file */
    private void close() {
        try {
            if (in != null) in.close();
        }
        catch (IOException e) {}
        in = null;
    }

    /**
     * load domains from the opened domain file
     * @return domain list
     */
    public Domain[] load() throws IOException, ParseException {
        ArrayList domainList = new ArrayList();
        String line = null;

        // load reads the in field that open sets, so it must run after open; a line is skipped as
        // a comment only when # is its first character.
        while ((line = in.readLine()) != null) {
            // ignoring comment
            if (line.startsWith("#")) continue;
            Domain domain = parseLine(line);
            if (domain == null) continue;
            domainList.add(domain);
        }
        // The time is stored only after the whole file has been read without error, so a failed
        // load keeps reporting a change until a load succeeds.
        setLastModifiedTime();
        return toArray(domainList);
    }

    /** array of arraylist domaiond */
    private Domain[] toArray(ArrayList list) {
        Domain[] array = new Domain[list.size()];
        for (int i=0; i<array.length; i++) {
            array[i] = (Domain)list.get(i);
        }
        return array;
    }

    /** parse read line */
    private Domain parseLine(String lineRaw)
        throws ParseException
    {
        //remore space and transform to lower case
        String line = lineRaw.trim().toLowerCase();
        int sp = 0;
        int ep = 0;
        Domain domain = null;

        // The text is already trimmed and lowercased. Without a space, the whole line is the
        // domain. For "example.org mx.example.org relay" the domain is substring(0,11) and the
        // loop adds substring(12,26). It then finds no space after 27 and stops, and the final add
        // takes substring(27,32), which is relay.
        if ((ep = line.indexOf(' ')) == -1) {
            return new Domain(line);
        }
        else {
            domain = new Domain(line.substring(sp, ep));
            sp = ep + 1;
            // Index errors from substring come out as ParseException, the one checked type that
            // callers handle for bad lines.
            try {
                while ((ep = line.indexOf(' ', sp)) != -1 || sp == line.length()) {
                    domain.addAddress(line.substring(sp, ep));
                    sp = ep + 1;
                }

                ep = line.length();
                domain.addAddress(line.substring(sp, ep));
                return domain;
            }
            catch (NullPointerException npe) {
                throw new ParseException("argument is null pointer");
            }
            catch (IndexOutOfBoundsException ioobe) {
                throw new ParseException("argument is index out");
            }
        }
    }

    /** initialize modified time */
    public void reset() {
        // -1 never equals File.lastModified, which is 0 for a missing file, so the next isModified
        // returns true.
        lastModifiedTime = -1;
    }

    /** set last modified time */
    private void setLastModifiedTime() {
        lastModifiedTime = domainFile.lastModified();
    }

    /** check domain file update */
    public boolean isModified() {
        if (lastModifiedTime != domainFile.lastModified()) return true;
        else return false;
    }

    /** only test */
    public static void main(String[] args) throws Exception {
        DomainReader test = new DomainReader("conf/domain.list");
        Domain[] list = test.getDomains();
        for (int i = 0; i < list.length; i++) {
            System.out.println(list[i]);
        }
    }
}
