/*
 * Writes small MOF texts to a temp file, loads them into MOFLexer and checks each token's kind and
 * text in turn. Covers numeric, string and char literals, skipped comments, the EOF error that
 * repeats, a keyword pushed back and read as an identifier, and errors that carry the file and
 * line.
 */
package org.ralraria.wbemcmd.mof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MOF lexer: literal forms, skipped comments, end of input and error lines.
 */
class MOFLexerTest
{
    @TempDir
    Path dir;

    /**
     * The lexer reads from a file, so the text goes into t.mof first; every call overwrites that
     * same file.
     */
    private MOFLexer lex(String text) throws Exception
    {
        Path f = dir.resolve("t.mof");
        Files.write(f, text.getBytes("UTF-8"));
        MOFLexer lex = new MOFLexer(null);
        lex.load(f.toString());
        return lex;
    }

    private void expect(MOFLexer lex, int id, String text) throws Exception
    {
        MOFToken tk = lex.token();
        // Kinds are compared by name so that a failure shows readable token kinds rather than ids.
        assertEquals(MOFToken.tokenName(id), MOFToken.tokenName(tk.id), "kind of " + tk.tokenName());
        assertEquals(text, tk.tokenString());
    }

    @Test
    void literals() throws Exception
    {
        // A sign stays part of the numeric token; a leading 0 makes it octal, a b or B suffix
        // binary, and a dot or an exponent real.
        MOFLexer lex = lex("-12 +0 0x1F -0X7f 017 -017 101b -1B 1.5 -2.5e-3 .5 1E6 // comment\n"
            + "\"a\\\"b\\\\c\\x41\\n\\t\" 'x' '\\'' '\\x42' NULL null TRUE False\n"
            + "/* block\n comment */ {1, -2} \"CIM_Disk.DeviceID=\\\"d1\\\"\" $Alias1 Ref");
        expect(lex, MOFToken.DECIMAL_VALUE, "-12");
        expect(lex, MOFToken.DECIMAL_VALUE, "+0");
        expect(lex, MOFToken.HEX_VALUE, "0x1F");
        expect(lex, MOFToken.HEX_VALUE, "-0X7f");
        expect(lex, MOFToken.OCTAL_VALUE, "017");
        expect(lex, MOFToken.OCTAL_VALUE, "-017");
        expect(lex, MOFToken.BINARY_VALUE, "101b");
        expect(lex, MOFToken.BINARY_VALUE, "-1B");
        expect(lex, MOFToken.REAL_VALUE, "1.5");
        expect(lex, MOFToken.REAL_VALUE, "-2.5e-3");
        expect(lex, MOFToken.REAL_VALUE, ".5");
        expect(lex, MOFToken.REAL_VALUE, "1E6");
        // Escapes are resolved in the token text: \x41 becomes A, and \n and \t become the control
        // characters.
        expect(lex, MOFToken.STRING_VALUE, "a\"b\\cA\n\t");
        expect(lex, MOFToken.CHAR_VALUE, "x");
        expect(lex, MOFToken.CHAR_VALUE, "'");
        expect(lex, MOFToken.CHAR_VALUE, "B");
        expect(lex, MOFToken.NULL_VALUE, "NULL");
        expect(lex, MOFToken.NULL_VALUE, "null");
        expect(lex, MOFToken.TRUE_VALUE, "TRUE");
        expect(lex, MOFToken.FALSE_VALUE, "False");
        // Punctuation tokens carry no text, so their string is null.
        expect(lex, MOFToken.OPEN_CUR_BRA, null);
        MOFToken one = lex.token();
        assertEquals(1, one.tokenNumber());
        assertEquals(4, one.getLineno());
        expect(lex, MOFToken.COMMA, null);
        expect(lex, MOFToken.DECIMAL_VALUE, "-2");
        expect(lex, MOFToken.CLOSE_CUR_BRA, null);
        expect(lex, MOFToken.STRING_VALUE, "CIM_Disk.DeviceID=\"d1\"");
        expect(lex, MOFToken.ALIAS_IDENTIFIER, "$Alias1");
        expect(lex, MOFToken.REF, "Ref");
        // Reading past the end keeps throwing the EOF exception rather than returning a token.
        for (int i = 0; i < 2; i++) {
            assertEquals("EOF", assertThrows(MOFLexerException.class, lex::token).getValue());
        }
    }

    @Test
    void identifiersAndPushBack() throws Exception
    {
        MOFLexer lex = lex("#pragma Association [ class");
        expect(lex, MOFToken.PRAGMA, "#pragma");
        MOFToken kw = lex.token();
        assertEquals(MOFToken.ASSOCIATION, kw.id);
        // a keyword pushed back is read again as an identifier
        lex.setLookAhead(kw);
        assertEquals(MOFToken.IDENTIFIER, lex.tokenIdentifier().id);
        // no word ahead: nothing is consumed
        assertThrows(MOFLexerException.class, lex::tokenIdentifier);
        expect(lex, MOFToken.OPEN_SQU_BRA, null);
        // className accepts the keyword class as a name.
        MOFToken cls = lex.className();
        assertEquals(MOFToken.IDENTIFIER, cls.id);
        assertEquals("class", cls.tokenString());
    }

    @Test
    void errorsCarryFileAndLine() throws Exception
    {
        MOFLexer lex = lex("a\n\n  \"open\n");
        lex.token();
        MOFLexerException e = assertThrows(MOFLexerException.class, lex::token);
        assertEquals("STRING", e.getValue());
        assertEquals(3, lex.getLineno());
        assertEquals(dir.resolve("t.mof") + ":3: Unterminated string literal", e.getMessage());
        // Each text is malformed at its first token, so the error must come from lexing and not
        // from end of input.
        for (String bad : new String[] {"09", "12ab", "2b", "@", "'ab'"}) {
            MOFLexerException be = assertThrows(MOFLexerException.class, () -> lex(bad).token(), bad);
            assertEquals(false, "EOF".equals(be.getValue()), bad);
        }
        // A file that cannot be opened is reported as kind IO.
        assertEquals("IO", assertThrows(MOFLexerException.class,
            () -> new MOFLexer(null).load(dir.resolve("missing.mof").toString())).getValue());
    }
}
