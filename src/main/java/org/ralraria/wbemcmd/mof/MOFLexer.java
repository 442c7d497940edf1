package org.ralraria.wbemcmd.mof;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * Splits one MOF file into tokens for MOFParse. The whole file is read by load(); blanks and
 * comments are skipped, keywords are matched ignoring case, a sign is part of the number that
 * follows it, and string and char16 literals are returned with their escapes decoded. One token
 * can be pushed back with setLookAhead. At the end of the input every read throws a
 * MOFLexerException whose value is "EOF".
 */
public class MOFLexer
{
    /**
     * Maps each keyword's lower-case spelling to its Integer id. Ids CLASS..getMaxID()-1 come from
     * MOFToken.names, so a new keyword needs both a constant and a names entry at that index.
     * true, false and null lie below CLASS and are added by hand.
     */
    private static final Hashtable keywords = new Hashtable();
    static {
        for (int id = MOFToken.CLASS; id < MOFToken.getMaxID(); id++) {
            keywords.put(MOFToken.names[id], new Integer(id));
        }
        keywords.put("true", new Integer(MOFToken.TRUE_VALUE));
        keywords.put("false", new Integer(MOFToken.FALSE_VALUE));
        keywords.put("null", new Integer(MOFToken.NULL_VALUE));
    }

    private MOFStatus status;
    private String pathName;
    /**
     * Before load() the source is empty, so a read throws the "EOF" exception.
     */
    private String src = "";
    private int pos = 0;
    private int lineno = 1;
    private MOFToken lookAhead = null;

    public MOFLexer(MOFStatus status)
    {
        this.status = status;
    }

    /** Reads the file to tokenize and tells the status it is open. */
    public void load(String pathName) throws MOFLexerException
    {
        this.pathName = pathName;
        try {
            src = new String(Files.readAllBytes(Paths.get(pathName)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new MOFLexerException("IO", "Cannot read MOF file " + pathName + ": " + e);
        }
        // A UTF-8 byte order mark decodes to U+FEFF. Starting past it keeps it from being reported
        // as an unexpected character.
        if (src.startsWith("\uFEFF")) {
            pos = 1;
        }
        if (status != null) {
            status.fileOpened(pathName);
        }
    }

    public String getPathName()
    {
        return pathName;
    }

    /** The line the lexer has reached in its file. */
    public int getLineno()
    {
        return lineno;
    }

    /** The next token() returns tk. */
    public void setLookAhead(MOFToken tk)
    {
        lookAhead = tk;
    }

    /** The next token, with words classified as keywords or identifiers. */
    public MOFToken token() throws MOFLexerException
    {
        // A pushed-back token is returned as it is, without skipping blanks. Only one is held, so
        // a second setLookAhead replaces the first.
        if (lookAhead != null) {
            MOFToken tk = lookAhead;
            lookAhead = null;
            return tk;
        }
        // skipBlanks throws "EOF" when the input is used up, so charAt(pos) below is always in
        // range.
        skipBlanks();
        char c = src.charAt(pos);
        // Taken before the token is consumed, so each token reports the line it starts on.
        int line = lineno;
        if (isWordStart(c)) {
            String word = readWord();
            // The lookup is lower-cased so keywords ignore case; the token keeps the word as
            // written.
            Integer kw = (Integer)keywords.get(word.toLowerCase());
            return new MOFToken(kw == null ? MOFToken.IDENTIFIER : kw.intValue(), word, line);
        }
        // '.', '+' and '-' always start a number here. number() throws when no digit follows, so a
        // lone '-' is an error, not punctuation.
        if (Character.isDigit(c) || c == '.' || c == '+' || c == '-') {
            return number();
        }
        switch (c) {
        case '(': pos++; return new MOFToken(MOFToken.OPEN_BRA, null, line);
        case ')': pos++; return new MOFToken(MOFToken.CLOSE_BRA, null, line);
        case '{': pos++; return new MOFToken(MOFToken.OPEN_CUR_BRA, null, line);
        case '}': pos++; return new MOFToken(MOFToken.CLOSE_CUR_BRA, null, line);
        case '[': pos++; return new MOFToken(MOFToken.OPEN_SQU_BRA, null, line);
        case ']': pos++; return new MOFToken(MOFToken.CLOSE_SQU_BRA, null, line);
        case ':': pos++; return new MOFToken(MOFToken.COLON, null, line);
        case ',': pos++; return new MOFToken(MOFToken.COMMA, null, line);
        case ';': pos++; return new MOFToken(MOFToken.SEMICOLON, null, line);
        case '=': pos++; return new MOFToken(MOFToken.EQUAL, null, line);
        case '"':
            pos++;
            return new MOFToken(MOFToken.STRING_VALUE, quoted('"'), line);
        case '\'':
            pos++;
            // The length is taken after decoding, so '\n' and '\x1234' are one character, while ''
            // and 'ab' fail.
            String ch = quoted('\'');
            if (ch.length() != 1) {
                throw error("CHAR", "A char16 literal must hold one character");
            }
            return new MOFToken(MOFToken.CHAR_VALUE, ch, line);
        case '$':
            pos++;
            if (pos >= src.length() || !isWordStart(src.charAt(pos))) {
                throw error("ALIAS", "Missing alias name after '$'");
            }
            return new MOFToken(MOFToken.ALIAS_IDENTIFIER, "$" + readWord(), line);
        case '#':
            pos++;
            if (pos < src.length() && isWordStart(src.charAt(pos))
                    && readWord().equalsIgnoreCase("pragma")) {
                return new MOFToken(MOFToken.PRAGMA, "#pragma", line);
            }
            throw error("PRAGMA", "Expected #pragma");
        default:
            throw error("CHAR", "Unexpected character '" + c + "'");
        }
    }

    /**
     * The next word as an IDENTIFIER, keywords included. When no word follows, nothing is
     * consumed and a MOFLexerException is thrown, so the text can be read again with token().
     */
    public MOFToken tokenIdentifier() throws MOFLexerException
    {
        // Keyword tokens carry their word, so a pushed-back keyword can be reread as an
        // identifier. On a failure the look-ahead stays set, so token() returns it again.
        if (lookAhead != null) {
            MOFToken tk = lookAhead;
            if (tk.text == null || !isWordStart(tk.text.charAt(0))) {
                throw error("IDENTIFIER", "Expected an identifier, found " + tk.tokenName());
            }
            lookAhead = null;
            return new MOFToken(MOFToken.IDENTIFIER, tk.text, tk.lineno);
        }
        skipBlanks();
        // On a failure only blanks and comments have been consumed, and pos is left at the
        // offending character.
        if (!isWordStart(src.charAt(pos))) {
            throw error("IDENTIFIER", "Expected an identifier, found '" + src.charAt(pos) + "'");
        }
        int line = lineno;
        return new MOFToken(MOFToken.IDENTIFIER, readWord(), line);
    }

    /** A class name: read like an identifier. */
    public MOFToken className() throws MOFLexerException
    {
        return tokenIdentifier();
    }

    private MOFLexerException error(String value, String msg)
    {
        // Uses the line the lexer has reached, which can lie past the start of the token being
        // read.
        return new MOFLexerException(value, pathName + ":" + lineno + ": " + msg);
    }

    private static boolean isWordStart(char c)
    {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isWordPart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private String readWord()
    {
        int start = pos;
        while (pos < src.length() && isWordPart(src.charAt(pos))) {
            pos++;
        }
        return src.substring(start, pos);
    }

    /** Skips blanks and comments; throws the "EOF" exception when nothing else is left. */
    private void skipBlanks() throws MOFLexerException
    {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // Only '\n' counts lines: "\r\n" counts once and a lone '\r' not at all.
            if (c == '\n') {
                lineno++;
                pos++;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else if (src.startsWith("//", pos)) {
                // Stops before the '\n' so that the next pass counts it.
                while (pos < src.length() && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (src.startsWith("/*", pos)) {
                int end = src.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw error("COMMENT", "Unterminated comment");
                }
                // Walks over the comment one character at a time to count the newlines inside it.
                for (; pos < end + 2; pos++) {
                    if (src.charAt(pos) == '\n') {
                        lineno++;
                    }
                }
            } else {
                return;
            }
        }
        // pos stays at the end, so every later read throws this again.
        throw new MOFLexerException("EOF", pathName + ":" + lineno + ": end of file");
    }

    private boolean digitAt(int p)
    {
        return p < src.length() && Character.isDigit(src.charAt(p));
    }

    /**
     * Reads a number with an optional sign. The text is kept as written, to be converted to the
     * declared type later: decimal "0" or "[1-9][0-9]*", binary "[01]+b", octal "0[0-7]+", hex
     * "0x[0-9a-f]+", and real (digits with a '.' and/or an exponent).
     */
    private MOFToken number() throws MOFLexerException
    {
        int start = pos;
        int line = lineno;
        if (src.charAt(pos) == '+' || src.charAt(pos) == '-') {
            pos++;
        }
        int digits = pos;
        // After the optional sign there must be a digit, or a '.' followed by a digit. ".5" and
        // "-.5" pass; "." and "-x" throw.
        if (!digitAt(pos) && !(pos < src.length() && src.charAt(pos) == '.' && digitAt(pos + 1))) {
            throw error("NUMBER", "Expected a number after '" + src.substring(start, pos) + "'");
        }
        int id;
        // Tested after the sign, so "-0x1F" is a hex token with its sign.
        if (src.startsWith("0x", pos) || src.startsWith("0X", pos)) {
            pos += 2;
            while (pos < src.length() && Character.digit(src.charAt(pos), 16) >= 0) {
                pos++;
            }
            // digits + 2 is the position just past "0x", so "0x" with no digits is refused here.
            if (pos == digits + 2) {
                throw error("NUMBER", "Missing hex digits");
            }
            id = MOFToken.HEX_VALUE;
        } else {
            while (digitAt(pos)) {
                pos++;
            }
            // Only the digits before any '.' or exponent; used for the binary and octal tests.
            String ds = src.substring(digits, pos);
            boolean real = false;
            if (pos < src.length() && src.charAt(pos) == '.') {
                real = true;
                pos++;
                while (digitAt(pos)) {
                    pos++;
                }
            }
            // An 'e' that is not followed by digits (after an optional sign) is left unread, and
            // the check at the end rejects it.
            if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
                int e = pos + 1;
                if (e < src.length() && (src.charAt(e) == '+' || src.charAt(e) == '-')) {
                    e++;
                }
                if (digitAt(e)) {
                    real = true;
                    pos = e;
                    while (digitAt(pos)) {
                        pos++;
                    }
                }
            }
            if (real) {
                id = MOFToken.REAL_VALUE;
            } else if (pos < src.length() && (src.charAt(pos) == 'b' || src.charAt(pos) == 'B')
                    && ds.matches("[01]+")) {
                pos++;
                id = MOFToken.BINARY_VALUE;
            } else if (ds.length() > 1 && ds.charAt(0) == '0') {
                if (!ds.matches("[0-7]+")) {
                    throw error("NUMBER", "Bad octal number " + src.substring(start, pos));
                }
                id = MOFToken.OCTAL_VALUE;
            } else {
                id = MOFToken.DECIMAL_VALUE;
            }
        }
        // A number may not run straight into a word: "12abc" or "0x1G" throws. The message
        // includes the offending character.
        if (pos < src.length() && isWordPart(src.charAt(pos))) {
            throw error("NUMBER", "Bad number " + src.substring(start, pos + 1));
        }
        return new MOFToken(id, src.substring(start, pos), line);
    }

    /**
     * Reads a string or char16 literal up to the closing quote (the opening one is already read)
     * and decodes the escapes \b \t \n \f \r \" \' \\ and \x (one to four hex digits).
     */
    private String quoted(char quote) throws MOFLexerException
    {
        StringBuffer sb = new StringBuffer();
        while (true) {
            // Literals cannot span lines: a raw newline ends one with an error, so \n must be
            // written instead.
            if (pos >= src.length() || src.charAt(pos) == '\n') {
                throw error("STRING", "Unterminated " + (quote == '"' ? "string" : "char16") + " literal");
            }
            char c = src.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash at the very end is dropped, and the next pass throws "Unterminated".
            if (pos >= src.length()) {
                continue;
            }
            c = src.charAt(pos++);
            switch (c) {
            case 'b': sb.append('\b'); break;
            case 't': sb.append('\t'); break;
            case 'n': sb.append('\n'); break;
            case 'f': sb.append('\f'); break;
            case 'r': sb.append('\r'); break;
            case '"': sb.append('"'); break;
            case '\'': sb.append('\''); break;
            case '\\': sb.append('\\'); break;
            case 'x':
            case 'X':
                int start = pos;
                // At most four hex digits are read: "\x12345" gives the character 0x1234 followed
                // by '5'.
                while (pos < src.length() && pos < start + 4 && Character.digit(src.charAt(pos), 16) >= 0) {
                    pos++;
                }
                if (pos == start) {
                    throw error("STRING", "Missing hex digits after \\x");
                }
                // Four hex digits are at most 0xFFFF, so the cast to char keeps every bit.
                sb.append((char)Integer.parseInt(src.substring(start, pos), 16));
                break;
            default:
                throw error("STRING", "Bad escape \\" + c);
            }
        }
    }
}
