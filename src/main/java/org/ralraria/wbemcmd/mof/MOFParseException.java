package org.ralraria.wbemcmd.mof;

/**
 * A soft MOF parse error: the productions catch it to mean "this optional part is absent", and a
 * declaration turns it into a MOFParseFailException when the part was required.
 */
public class MOFParseException extends MOFParseFailException
{
    private static final long serialVersionUID = 1L;

    public MOFParseException(String msg)
    {
        super(msg);
    }

    /**
     * With a token, MOFParseFailException appends its line and name to msg; a null token leaves
     * msg unchanged.
     */
    public MOFParseException(MOFToken tk, String msg)
    {
        super(tk, msg);
    }
}
