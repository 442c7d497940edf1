package org.ralraria.wbemcmd.xml;

/**
 * An HTTP level failure: the id names it (e.g. HTTP_ERR_AUTHENTICATE) and the status is the HTTP
 * status that answers it (202 marks an OPTIONS request the server must answer itself).
 */
public class HTTPException extends Exception
{
    private static final long serialVersionUID = 1L;

    private String id;

    private int status;

    public HTTPException(String id, int httpStatus)
    {
	// The id is also the message, so getMessage and getID agree.
	super(id);
	this.id = id;
	this.status = httpStatus;
    }

    public String getID()
    {
	return id;
    }

    public int getStatus()
    {
	return status;
    }

    public String toString()
    {
	// For example "HTTP_ERR_AUTHENTICATE (401)".
	return id + " (" + status + ")";
    }
}
