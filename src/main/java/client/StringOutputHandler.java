/*
 * Accumulates inventory XML in a string, between the header and INVENTORY opening and the closing
 * tag added by finish.
 */
package client;

public class StringOutputHandler implements OutputHandler
{
String str = "<?xml version=\"1.0\"?>";

public StringOutputHandler()
	{
	str = str + "<INVENTORY>";	
	}	
public void println(String s)	
	{
	str = str + s + "\n";
	}

public void print(String s)	
	{
	str = str + s;
	}	

public void finish()
	{
	str = str + "</INVENTORY>";	
	}	

public String getString() { return str; }

/**
 * Also removes the XML header and the opening tag.
 */
public void clear() { str = ""; }
}
