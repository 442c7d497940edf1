package org.ralraria.wbemcmd.xml;

/**
 * Thrown when a Base64 string cannot be decoded.
 */
public class Base64FormatException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * msg is the decoder's reason, or "no data" for a null input.
     */
    public Base64FormatException(String msg)
    {
	super(msg);
    }
}
