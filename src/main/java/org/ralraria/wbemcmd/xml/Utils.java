package org.ralraria.wbemcmd.xml;

import java.util.Vector;

/**
 * Small helpers for the HTTP layer.
 */
public class Utils
{
    /**
     * Splits an HTTP request or status line on blanks into at most three tokens; the third keeps
     * the rest of the line, so "HTTP/1.1 400 Bad Request" gives three tokens as "POST /cimom HTTP/1.1" does.
     */
    public static String[] splitStr(String line)
    {
	Vector v = new Vector();
	String rest = line.trim();
	while (rest.length() > 0)
	{
	    // After two tokens the rest, inner blanks included, is the third token.
	    if (v.size() == 2)
	    {
		v.addElement(rest);
		break;
	    }
	    int blank = rest.indexOf(' ');
	    if (blank == -1)
	    {
		v.addElement(rest);
		break;
	    }
	    v.addElement(rest.substring(0, blank));
	    // Trimming skips runs of blanks, so "POST  /cimom" gives two tokens; a blank line gives an
	    // empty array.
	    rest = rest.substring(blank + 1).trim();
	}
	String[] tokens = new String[v.size()];
	v.copyInto(tokens);
	return tokens;
    }
}
