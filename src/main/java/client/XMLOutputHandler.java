/*
 * A PrintWriter that wraps its output in an XML declaration and an INVENTORY root. The
 * constructors write the opening lines and close writes the closing tag, so close must be called
 * for the file to be complete.
 */
package client;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class XMLOutputHandler extends PrintWriter implements OutputHandler{
	String s = "";

	public XMLOutputHandler() throws IOException {
		super(new BufferedWriter(new FileWriter("out.xml")));
		super.println("<?xml version=\"1.0\"?>");
		super.println("<INVENTORY>");
	}

	public XMLOutputHandler(String outFile) throws IOException {
		super(new BufferedWriter(new FileWriter(outFile)));
		super.println("<?xml version=\"1.0\"?>");
		super.println("<INVENTORY>");
		
	}

	/**
	 * Synchronized so that one call's text is not interleaved with another thread's output.
	 */
	public synchronized void print(String s) {
		super.print(s);
	}

	public synchronized void println(String s) {
		super.println(s);
	}

	public void close() {
		super.println("</INVENTORY>");
		super.close();

	}
}
