package client;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Takes the inventory of every enabled CIMOM of a CIMOM list at once: one ReaderThread per
 * enabled entry, all writing their SYSTEM elements to the same output handler.
 */
public class MultiInventory
{
    String cimomListPath;
    PrintWriter status;
    OutputHandler out;

    /**
     * @param cimomListPath the CIMOM list file (a missing file is an empty list)
     * @param status receives the Starting/Finishing lines of each thread
     * @param out receives the SYSTEM elements
     */
    public MultiInventory(String cimomListPath, PrintWriter status, OutputHandler out)
    {
	this.cimomListPath = cimomListPath;
	this.status = status;
	this.out = out;
    }

    /**
     * Starts a ReaderThread for each enabled entry and returns when all of them have finished,
     * so that the caller can close the output.
     */
    public void doIt() throws Exception
    {
	CimomList cl = CimomList.factory(new File(cimomListPath));
	ThreadGroup tg = new ThreadGroup("Inventory");
	// Only the threads actually started are kept, so the join loop waits for exactly those.
	Vector threads = new Vector();
	for (int i = 0; i < cl.size(); i++) {
	    if (cl.getEnabled(i)) {
		ReaderThread t = new ReaderThread(cl.getUrl(i), cl.getNs(i), cl.getUser(i),
						  cl.getPass(i), out, tg, status);
		threads.add(t);
		// Each thread starts as soon as it is made, so the CIMOMs are read at the same time into
		// the one shared handler.
		t.start();
	    }
	}
	// Joining in start order is enough: every thread is waited for, whatever order they finish in.
	for (int i = 0; i < threads.size(); i++) {
	    ((Thread)threads.get(i)).join();
	}
    }
}
