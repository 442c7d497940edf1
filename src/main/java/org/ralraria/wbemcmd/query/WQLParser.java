/*
 * Parses a WQL select text by recursive descent in one pass. The scanner next() puts one token of
 * lookahead into tokKind, tokText and tokStart. make() builds the parser and runs parse(), which
 * reads the select list, the FROM class and an optional WHERE condition. The condition comes from
 * condition(), term() and factor(), so NOT binds tighter than AND, and AND tighter than OR. Each
 * production tests the current token and calls next() to consume it, so every method starts with
 * its first token already read. The result is stored in selectExp, and the getters delegate to it.
 */
package org.ralraria.wbemcmd.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;

/**
 * Parses a WQL select statement:
 * <pre>
 *   SELECT * | name [, name]... FROM class [WHERE condition]
 *   condition  := term [OR term]...
 *   term       := factor [AND factor]...
 *   factor     := NOT factor | ( condition ) | operand op operand
 *   operand    := property name | 'string' | "string" | number | TRUE | FALSE
 *   op         := = | &lt;&gt; | != | &lt; | &gt; | &lt;= | &gt;=
 * </pre>
 * Keywords ignore case. A malformed query gives CIM_ERR_INVALID_QUERY.
 */
public class WQLParser {

    private String query;
    private int pos;
    private SelectExp selectExp;

    // token kinds
    private static final int END = 0;
    private static final int IDENT = 1;
    private static final int STRING = 2;
    private static final int NUMBER = 3;
    private static final int SYMBOL = 4;

    /**
     * The current token. tokStart is its offset in query, which error messages report.
     */
    private int tokKind;
    private String tokText;
    private int tokStart;

    private WQLParser(String query) {
        this.query = query;
    }

    /**
     * Parses the query.
     *
     * @param query the WQL text.
     * @return the parser holding the parsed statement.
     * @exception CIMException CIM_ERR_INVALID_QUERY when the text is not a select statement of
     *                         the form above.
     */
    public static WQLParser make(String query) throws CIMException {
        // Checked before construction because next() calls query.length().
        if (query == null) {
            throw new CIMException("CIM_ERR_INVALID_QUERY", "no query");
        }
        WQLParser wp = new WQLParser(query);
        wp.parse();
        return wp;
    }

    /**
     * Returns the condition of the WHERE clause; never null.
     */
    public QueryExp getWhereClause() {
        return selectExp.getWhereClause();
    }

    /**
     * Returns the select list, or null for "*".
     */
    public SelectList getSelectList() {
        return selectExp.getSelectList();
    }

    /**
     * Returns the name of the class in the FROM clause.
     */
    public String getClassName() {
        return selectExp.getClassName();
    }

    /**
     * Releases the parsed statement.
     */
    public void dispose() {
        selectExp = null;
    }

    private void parse() throws CIMException {
        // Primes the lookahead; every later step expects tokKind to already hold the current
        // token.
        next();
        expectKeyword("SELECT");
        SelectList sl = null;
        if (isSymbol("*")) {
            next();
        } else {
            Vector names = new Vector();
            names.addElement(expectIdent());
            while (isSymbol(",")) {
                next();
                names.addElement(expectIdent());
            }
            sl = new SelectList(names);
        }
        expectKeyword("FROM");
        String className = expectIdent();
        // Without WHERE the condition stays always-true, so getWhereClause() never returns null.
        QueryExp where = new QueryExp();
        if (isKeyword("WHERE")) {
            next();
            where = condition();
        }
        // Trailing text is refused: "SELECT * FROM A B" fails at position 16, the offset of B.
        if (tokKind != END) {
            error("unexpected '" + tokText + "'");
        }
        selectExp = new SelectExp(sl, className, where);
    }

    private QueryExp condition() throws CIMException {
        // Builds left-nested ORs, and each side is a whole term(): "a=1 OR b=2 AND c=3" gives
        // OR(a=1, AND(b=2, c=3)).
        QueryExp e = term();
        while (isKeyword("OR")) {
            next();
            e = new QueryExp(QueryExp.OR, e, term());
        }
        return e;
    }

    private QueryExp term() throws CIMException {
        QueryExp e = factor();
        while (isKeyword("AND")) {
            next();
            e = new QueryExp(QueryExp.AND, e, factor());
        }
        return e;
    }

    private QueryExp factor() throws CIMException {
        if (isKeyword("NOT")) {
            next();
            // NOT recurses into factor() only, so "NOT a=1 AND b=2" is AND(NOT a=1, b=2); the
            // right side is null because QueryExp reads only left for NOT.
            return new QueryExp(QueryExp.NOT, factor(), null);
        }
        if (isSymbol("(")) {
            next();
            QueryExp e = condition();
            if (!isSymbol(")")) error("')' expected");
            next();
            return e;
        }
        // Any other factor must be a full comparison, so a bare property such as "WHERE flag"
        // fails in operator().
        Object left = operand();
        int op = operator();
        Object right = operand();
        return new QueryExp(op, left, right);
    }

    private Object operand() throws CIMException {
        Object o = null;
        switch (tokKind) {
            case STRING:
                o = tokText;
                break;
            case NUMBER:
                try {
                    if (tokText.startsWith("0x") || tokText.startsWith("0X")) {
                        // Hex is read as a BigInteger, so "0x1F" becomes 31, as QueryExp.toNumber
                        // does for property text. The scanner lets letters into a number token, so
                        // text like "12ab" reaches here and is reported as a bad number.
                        o = new BigDecimal(new BigInteger(tokText.substring(2), 16));
                    } else {
                        o = new BigDecimal(tokText);
                    }
                } catch (NumberFormatException e) {
                    error("bad number " + tokText);
                }
                break;
            case IDENT:
                // TRUE and FALSE, in any case, become Boolean literals; any other non-reserved
                // word names a property.
                if (isReserved(tokText)) error("operand expected");
                if (tokText.equalsIgnoreCase("TRUE")) {
                    o = Boolean.TRUE;
                } else if (tokText.equalsIgnoreCase("FALSE")) {
                    o = Boolean.FALSE;
                } else {
                    o = new QueryExp.Property(tokText);
                }
                break;
            default:
                error("operand expected");
        }
        // Consumes the operand. On the error paths error() has already thrown, so this line is not
        // reached.
        next();
        return o;
    }

    private int operator() throws CIMException {
        int op = -1;
        if (tokKind == SYMBOL) {
            if (tokText.equals("=")) op = QueryExp.EQ;
            else if (tokText.equals("<>") || tokText.equals("!=")) op = QueryExp.NE;
            else if (tokText.equals("<")) op = QueryExp.LT;
            else if (tokText.equals(">")) op = QueryExp.GT;
            else if (tokText.equals("<=")) op = QueryExp.LE;
            else if (tokText.equals(">=")) op = QueryExp.GE;
        }
        if (op < 0) error("comparison operator expected");
        next();
        return op;
    }

    /**
     * These words are refused both as select-list or class names and as operands.
     */
    private static boolean isReserved(String s) {
        return s.equalsIgnoreCase("SELECT") || s.equalsIgnoreCase("FROM")
            || s.equalsIgnoreCase("WHERE") || s.equalsIgnoreCase("AND")
            || s.equalsIgnoreCase("OR") || s.equalsIgnoreCase("NOT");
    }

    private boolean isKeyword(String k) {
        return tokKind == IDENT && tokText.equalsIgnoreCase(k);
    }

    private boolean isSymbol(String s) {
        return tokKind == SYMBOL && tokText.equals(s);
    }

    private void expectKeyword(String k) throws CIMException {
        if (!isKeyword(k)) error(k + " expected");
        next();
    }

    private String expectIdent() throws CIMException {
        if (tokKind != IDENT || isReserved(tokText)) error("name expected");
        String s = tokText;
        next();
        return s;
    }

    /**
     * Always throws, so code after a call to error() runs only when there was no error.
     */
    private void error(String msg) throws CIMException {
        throw new CIMException("CIM_ERR_INVALID_QUERY",
                               msg + " at position " + tokStart + " in: " + query);
    }

    // reads the next token into tokKind, tokText and tokStart
    private void next() throws CIMException {
        // Blanks are skipped before tokStart is set, so the reported position is where the token
        // starts.
        int n = query.length();
        while (pos < n && Character.isWhitespace(query.charAt(pos))) pos++;
        tokStart = pos;
        // At the end the token is END with empty text, and later calls keep returning END.
        if (pos >= n) {
            tokKind = END;
            tokText = "";
            return;
        }
        char c = query.charAt(pos);
        if (Character.isLetter(c) || c == '_') {
            int s = pos;
            while (pos < n && (Character.isLetterOrDigit(query.charAt(pos)) || query.charAt(pos) == '_')) {
                pos++;
            }
            tokKind = IDENT;
            tokText = query.substring(s, pos);
        } else if (Character.isDigit(c) || ((c == '-' || c == '+' || c == '.') && pos + 1 < n
                   && (Character.isDigit(query.charAt(pos + 1)) || query.charAt(pos + 1) == '.'))) {
            int s = pos;
            pos++;
            // Takes letters, digits and dots greedily, plus a sign right after e or E. "1.5e-3"
            // and "0x1F" are each one token, and operand() checks the form.
            while (pos < n && (Character.isLetterOrDigit(query.charAt(pos)) || query.charAt(pos) == '.'
                   || ((query.charAt(pos) == '-' || query.charAt(pos) == '+')
                       && (query.charAt(pos - 1) == 'e' || query.charAt(pos - 1) == 'E')))) {
                pos++;
            }
            tokKind = NUMBER;
            tokText = query.substring(s, pos);
        } else if (c == '\'' || c == '"') {
            StringBuffer sb = new StringBuffer();
            pos++;
            while (true) {
                if (pos >= n) {
                    error("unterminated string");
                }
                char d = query.charAt(pos++);
                // A backslash takes the next character literally: 'it\'s' gives it's. Only the
                // quote that opened the string closes it, so "a'b" keeps its apostrophe.
                if (d == '\\' && pos < n) {
                    sb.append(query.charAt(pos++));
                } else if (d == c) {
                    break;
                } else {
                    sb.append(d);
                }
            }
            tokKind = STRING;
            tokText = sb.toString();
        } else {
            tokKind = SYMBOL;
            // Two-character operators are matched first, so "<=" is not split into "<" and "=". A
            // '!' is accepted only as part of "!=".
            if ((c == '<' || c == '>' || c == '!') && pos + 1 < n && query.charAt(pos + 1) == '=') {
                tokText = query.substring(pos, pos + 2);
                pos += 2;
            } else if (c == '<' && pos + 1 < n && query.charAt(pos + 1) == '>') {
                tokText = "<>";
                pos += 2;
            } else if ("=<>*,()".indexOf(c) >= 0) {
                tokText = String.valueOf(c);
                pos++;
            } else {
                error("unexpected character '" + c + "'");
            }
        }
    }
}
