package org.ralraria.wbemcmd.mof;

/**
 * Thrown by MOFLexer. At the end of the input its value is "EOF" (and stays so on every later
 * read); for a bad character, an unterminated literal, a word expected but not found or a file
 * that cannot be read the value is a short description, and the message adds file and line.
 */
public class MOFLexerException extends MOFParseException
{
    private static final long serialVersionUID = 1L;

    private String value;

    public MOFLexerException(String value, String msg)
    {
        // The message is passed on unchanged. value is kept separate so callers can test for "EOF"
        // without reading the message.
        super(msg);
        this.value = value;
    }

    /** "EOF" at the end of the input, otherwise the kind of lexical error. */
    public String getValue()
    {
        return value;
    }
}
