package org.ralraria.wbemcmd.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The log of the object manager and its clients. Lines go to standard error until
 * assignLogFileName names a file. Each thread may run one transaction at a time (one HTTP
 * request); its lines carry the transaction number. All methods are safe to call from
 * several threads.
 */
public class Log {

    /**
     * Lines go to standard error until assignLogFileName opens a file.
     */
    private static PrintStream out = System.err;
    private static int transactionCounter = 0;
    /**
     * Holds the calling thread's transaction number; a thread that never started a transaction
     * logs "-" instead.
     */
    private static ThreadLocal transaction = new ThreadLocal();

    /**
     * Sends the log to the named file, appending to it. A null name, or a file that cannot be
     * opened, leaves the log where it is.
     */
    public static synchronized void assignLogFileName(String fileName) {
        if (fileName == null)
            return;
        try {
            out = new PrintStream(new FileOutputStream(fileName, true), true);
        } catch (IOException e) {
            // The message goes to the old stream, because out is replaced only after the file
            // opened.
            out.println("Cannot open log file " + fileName + ": " + e);
        }
    }

    public static synchronized void println(String s) {
        out.println(s);
    }

    /**
     * Starts a new transaction for the calling thread.
     */
    public static synchronized void startTransaction() {
        // The counter is raised under the class lock, so each transaction gets its own number,
        // starting at 1.
        transaction.set(Integer.valueOf(++transactionCounter));
        out.println("[" + transactionCounter + "] start of transaction");
    }

    /**
     * Logs a line of the calling thread's current transaction.
     */
    public static synchronized void printlnTransaction(String s) {
        Object id = transaction.get();
        out.println("[" + (id == null ? "-" : id.toString()) + "] " + s);
    }
}
