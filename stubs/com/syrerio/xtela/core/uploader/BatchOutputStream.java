/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.uploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The uploader's stream to the management server: here the records are appended to the file
 * uploader.records in the folder named by the system property xs.user.dir, one line a record.
 */
public class BatchOutputStream extends FileOutputStream {

    public BatchOutputStream(String serviceName, boolean compressed) throws IOException {
        super(new File(System.getProperty("xs.user.dir", "."), "uploader.records"), true);
    }

    public void markRecord() throws IOException {
        write('\n');
    }

    public void flush(boolean endOfBatch) throws IOException {
        flush();
    }
}
