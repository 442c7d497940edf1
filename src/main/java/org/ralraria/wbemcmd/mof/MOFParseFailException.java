package org.ralraria.wbemcmd.mof;

/**
 * A hard MOF parse failure: the declaration being read cannot be completed, and the parse of the
 * file stops. When a token is given, the message names it and the line it was read on.
 */
public class MOFParseFailException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MOFParseFailException(String msg)
    {
        super(msg);
    }

    public MOFParseFailException(MOFToken tk, String msg)
    {
        super(tk == null ? msg : msg + " (line " + tk.getLineno() + ", found " + tk.tokenName() + ")");
    }

    /** The message alone: MOFParse chains messages of nested failures with "\n". */
    public String toString()
    {
        return getMessage();
    }
}
