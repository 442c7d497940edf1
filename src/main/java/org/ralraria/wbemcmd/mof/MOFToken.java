package org.ralraria.wbemcmd.mof;

/**
 * One MOF token: its kind (id), its text and the line it was read on. Every kind, the data-type
 * keywords included, has an id in 0 .. getMaxID()-1, because MOFParse indexes a table by id.
 * The text is the decoded value for string and char16 literals, the source text (sign included)
 * for numbers, the word for identifiers and keywords, the alias with its '$', and null for
 * punctuation.
 */
public class MOFToken
{
    // Punctuation
    public static final int OPEN_BRA = 0;
    public static final int CLOSE_BRA = 1;
    public static final int OPEN_CUR_BRA = 2;
    public static final int CLOSE_CUR_BRA = 3;
    public static final int OPEN_SQU_BRA = 4;
    public static final int CLOSE_SQU_BRA = 5;
    public static final int COLON = 6;
    public static final int COMMA = 7;
    public static final int SEMICOLON = 8;
    public static final int EQUAL = 9;
    // Literals
    public static final int STRING_VALUE = 10;
    public static final int CHAR_VALUE = 11;
    public static final int DECIMAL_VALUE = 12;
    public static final int BINARY_VALUE = 13;
    public static final int OCTAL_VALUE = 14;
    public static final int HEX_VALUE = 15;
    public static final int REAL_VALUE = 16;
    public static final int TRUE_VALUE = 17;
    public static final int FALSE_VALUE = 18;
    public static final int NULL_VALUE = 19;
    // Names
    public static final int IDENTIFIER = 20;
    public static final int ALIAS_IDENTIFIER = 21;
    public static final int PRAGMA = 22;
    // Declaration keywords
    public static final int CLASS = 23;
    public static final int INSTANCE = 24;
    public static final int OF = 25;
    public static final int QUALIFIER = 26;
    public static final int AS = 27;
    public static final int REF = 28;
    public static final int SCOPE = 29;
    public static final int FLAVOR = 30;
    // Scopes
    public static final int SCHEMA = 31;
    public static final int ASSOCIATION = 32;
    public static final int INDICATION = 33;
    public static final int PROPERTY = 34;
    public static final int REFERENCE = 35;
    public static final int METHOD = 36;
    public static final int PARAMETER = 37;
    public static final int ANY = 38;
    // Flavors
    public static final int ENABLEOVERRIDE = 39;
    public static final int DISABLEOVERRIDE = 40;
    public static final int RESTRICTED = 41;
    public static final int TOSUBCLASS = 42;
    public static final int TRANSLATABLE = 43;
    // Data types
    public static final int DT_UINT8 = 44;
    public static final int DT_SINT8 = 45;
    public static final int DT_UINT16 = 46;
    public static final int DT_SINT16 = 47;
    public static final int DT_UINT32 = 48;
    public static final int DT_SINT32 = 49;
    public static final int DT_UINT64 = 50;
    public static final int DT_SINT64 = 51;
    public static final int DT_REAL32 = 52;
    public static final int DT_REAL64 = 53;
    public static final int DT_CHAR16 = 54;
    public static final int DT_STR = 55;
    public static final int DT_BOOL = 56;
    public static final int DT_DATETIME = 57;

    /** Kind names, indexed by id; for the keywords this is also the (lower-case) spelling. */
    static final String[] names = {
        "(", ")", "{", "}", "[", "]", ":", ",", ";", "=",
        "string literal", "char16 literal", "decimal", "binary", "octal", "hex", "real",
        "true", "false", "null",
        "identifier", "alias", "#pragma",
        "class", "instance", "of", "qualifier", "as", "ref", "scope", "flavor",
        "schema", "association", "indication", "property", "reference", "method", "parameter", "any",
        "enableoverride", "disableoverride", "restricted", "tosubclass", "translatable",
        "uint8", "sint8", "uint16", "sint16", "uint32", "sint32", "uint64", "sint64",
        "real32", "real64", "char16", "string", "boolean", "datetime"
    };

    /** The kind, one of the constants above. */
    public int id;
    /**
     * Null for punctuation; for string and char16 literals it is the decoded value.
     */
    String text;
    int lineno;

    MOFToken(int id, String text, int lineno)
    {
        this.id = id;
        this.text = text;
        this.lineno = lineno;
    }

    /** The token's text; null for punctuation. */
    public String tokenString()
    {
        return text;
    }

    /** The value of a decimal literal, e.g. an array length. */
    public int tokenNumber()
    {
        // The text is read in base ten: "017" gives 17, and "0x1F", "101b", "1.5" or a value
        // beyond int range throw NumberFormatException.
        return Integer.parseInt(text.startsWith("+") ? text.substring(1) : text);
    }

    /** The line of its file the token was read on. */
    public int getLineno()
    {
        return lineno;
    }

    /** This token for messages: its kind, and its text when it has one. */
    public String tokenName()
    {
        // A keyword prints as its spelling alone, even when written in another case. Other tokens
        // print as kind plus text, e.g. identifier 'Foo'. true, false and null lie below CLASS, so
        // they print as true 'TRUE'.
        if (text == null || (id >= CLASS && text.equalsIgnoreCase(names[id]))) {
            return "'" + names[id] + "'";
        }
        return names[id] + " '" + text + "'";
    }

    /** The name of a token kind. */
    public static String tokenName(int id)
    {
        // Guards the array index, so an id outside the table gives a message instead of an
        // exception.
        if (id < 0 || id >= names.length) {
            return "unknown token " + id;
        }
        return "'" + names[id] + "'";
    }

    /** One more than the highest token id. */
    public static int getMaxID()
    {
        // Derived from names, so constants and names must stay in step. An id without a names
        // entry falls outside getMaxID() and the keyword table.
        return names.length;
    }
}
