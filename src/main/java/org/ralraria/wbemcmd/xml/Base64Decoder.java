package org.ralraria.wbemcmd.xml;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64 credential of a Basic Authorization header.
 */
public class Base64Decoder
{
    private String encoded;

    public Base64Decoder(String encoded)
    {
	this.encoded = encoded;
    }

    /**
     * Returns the decoded text (UTF-8).
     */
    public String processString() throws Base64FormatException
    {
	// A missing header value fails like bad Base64 does.
	if (encoded == null) throw new Base64FormatException("no data");
	try
	{
	    // Surrounding blanks are trimmed; any other character outside the Base64 alphabet becomes
	    // Base64FormatException. Example: "dTpw" decodes to "u:p".
	    return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}
	catch(IllegalArgumentException e)
	{
	    throw new Base64FormatException(e.getMessage());
	}
    }

    /**
     * The other direction, for clients that send Basic credentials.
     */
    static String encode(String text)
    {
	return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
