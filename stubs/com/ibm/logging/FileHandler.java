/*
 * Stand-in: small working replacement for the third-party trace toolkit com.ibm.logging, which no
 * registry serves. Only the members STM calls are here.
 */
package com.ibm.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Appends one timestamped line per record to a file. A record passes when there is no filter or
 * when any filter passes it. Errors are swallowed: logging never throws to its caller.
 */
public class FileHandler {

    private String fileName;
    private Vector filters = new Vector();
    private PrintWriter writer;

    public FileHandler(String name, String description, String fileName) {
        this.fileName = fileName;
    }

    public synchronized void deleteLog() {
        stop();
        new File(fileName).delete();
    }

    public synchronized void addFilter(AnyMaskFilter filter) {
        filters.addElement(filter);
    }

    public synchronized void removeAllFilters() {
        filters.removeAllElements();
    }

    public synchronized void stop() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    synchronized void write(long type, String line, Throwable throwable) {
        if (!isLoggable(type)) {
            return;
        }
        try {
            if (writer == null) {
                writer = new PrintWriter(new FileWriter(fileName, true));
            }
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                    + " [" + Thread.currentThread().getName() + "] " + type + " " + line);
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }
            writer.flush();
        } catch (IOException | RuntimeException e) {
            // a trace record that can't be written is dropped
        }
    }

    private boolean isLoggable(long type) {
        if (filters.isEmpty()) {
            return true;
        }
        Enumeration e = filters.elements();
        while (e.hasMoreElements()) {
            if (((AnyMaskFilter) e.nextElement()).isLoggable(type)) {
                return true;
            }
        }
        return false;
    }
}
