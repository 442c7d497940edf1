/*
 * Writes inventory XML to standard output, flushing after every print or println; the constructor
 * opens the INVENTORY element and finish closes it.
 */
package client;

import java.io.PrintWriter;

class StdOutputHandler extends PrintWriter implements OutputHandler
{
public StdOutputHandler()
	{
	super(System.out);
	println("<?xml version=\"1.0\"?>");
	println("<INVENTORY>");	
	}	
public void println(String s)	
	{
	super.println(s);
	super.flush();
	}

public void print(String s)	
	{
	super.print(s);
	super.flush();
	}	

/**
 * Left empty; the write methods flush through super.flush instead.
 */
public void flush() {}

public void finish()
	{
	println("</INVENTORY>");	
	flush();
	}
}
