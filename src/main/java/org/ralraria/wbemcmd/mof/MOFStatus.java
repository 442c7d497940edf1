package org.ralraria.wbemcmd.mof;

/**
 * Where MOFParse and MOFLexer report progress and errors; MOFComp implements it.
 */
public interface MOFStatus
{
    /**
     * Reports an error. Returning -1 stops: a failed class ends the parse and a failed parse
     * creates none of the instances read so far. Any other value carries on.
     */
    public int errorHandler(String message);

    /** Progress text, e.g. "Created class: ...". */
    public void setMessage(String message);

    /** The file now being read (on open, and again for the including file after an include). */
    public void fileOpened(String pathName);
}
