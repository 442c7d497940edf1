package org.ralraria.wbemcmd.query;

import java.math.BigDecimal;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
 * A condition of a WQL WHERE clause: a comparison of two operands, the negation of a
 * condition, two conditions joined by AND or OR, or the condition that is always true (a query
 * without WHERE).
 * <p>
 * An operand is a property name or a literal (a String, a BigDecimal or a Boolean). A comparison
 * is false when a property is missing or has no value. Numbers are compared by value, booleans
 * only with = and &lt;&gt;, anything else as strings (case included).
 * </p>
 */
public class QueryExp {

    /** Kinds of conditions. */
    public static final int TRUE = 0;
    public static final int AND = 1;
    public static final int OR = 2;
    public static final int NOT = 3;
    public static final int COMPARE = 4;

    /** Comparison operators. */
    public static final int EQ = 0;
    public static final int NE = 1;
    public static final int LT = 2;
    public static final int GT = 3;
    public static final int LE = 4;
    public static final int GE = 5;

    /**
     * One of TRUE..COMPARE. left and right serve AND, OR and NOT; operator and the operands serve
     * only COMPARE.
     */
    private int kind;
    private QueryExp left;
    private QueryExp right;
    private int operator;
    private Object leftOperand;
    private Object rightOperand;

    /**
     * The condition that is always true.
     */
    public QueryExp() {
        kind = TRUE;
    }

    /**
     * AND, OR (both sides) or NOT (left only).
     */
    public QueryExp(int kind, QueryExp left, QueryExp right) {
        // kind is not checked; apply treats any kind other than AND, OR, NOT and COMPARE as always
        // true.
        this.kind = kind;
        this.left = left;
        this.right = right;
    }

    /**
     * A comparison. An operand is a Property (a property name) or a literal value.
     */
    public QueryExp(int operator, Object leftOperand, Object rightOperand) {
        this.kind = COMPARE;
        this.operator = operator;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }

    /**
     * Tells whether the instance satisfies this condition.
     */
    public boolean apply(CIMInstance ci) throws CIMException {
        switch (kind) {
            case AND:
                // Short-circuit: once the left side decides the result, the right side is not
                // evaluated and cannot throw.
                return left.apply(ci) && right.apply(ci);
            case OR:
                return left.apply(ci) || right.apply(ci);
            case NOT:
                // A comparison on a missing property is false, so NOT of it is true.
                return !left.apply(ci);
            case COMPARE:
                return compare(resolve(leftOperand, ci), resolve(rightOperand, ci));
            default:
                return true;
        }
    }

    /**
     * A property name in a comparison.
     */
    public static class Property {
        String name;

        public Property(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    // the value of an operand for this instance; null when the property is missing or unset
    private static Object resolve(Object operand, CIMInstance ci) {
        if (!(operand instanceof Property)) {
            return operand;
        }
        CIMProperty p = ci.getProperty(((Property) operand).name);
        if (p == null) return null;
        CIMValue v = p.getValue();
        if (v == null) return null;
        return v.getValue();
    }

    private boolean compare(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c;
        // Booleans take precedence. TRUE against the number 1 is false, since "1" is neither true
        // nor false, and only = and <> can ever be true.
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = toBoolean(a);
            Boolean bb = toBoolean(b);
            if (ba == null || bb == null) return false;
            if (operator == EQ) return ba.equals(bb);
            if (operator == NE) return !ba.equals(bb);
            return false;
        } else if (a instanceof Number || b instanceof Number) {
            BigDecimal da = toNumber(a);
            BigDecimal db = toNumber(b);
            if (da == null || db == null) return false;
            // compareTo ignores scale, so 1.0 equals 1.
            c = da.compareTo(db);
        } else {
            // Compares UTF-16 code units with case: "B" sorts before "a".
            c = a.toString().compareTo(b.toString());
        }
        switch (operator) {
            case EQ: return c == 0;
            case NE: return c != 0;
            case LT: return c < 0;
            case GT: return c > 0;
            case LE: return c <= 0;
            // Covers GE, and any operator value outside EQ..LE.
            default: return c >= 0;
        }
    }

    // Values may still be the text given in MOF (e.g. "TRUE", "0x1F"), so strings are converted.
    private static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        String s = o.toString().trim();
        if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }

    private static BigDecimal toNumber(Object o) {
        // Other Number types go through their text, e.g. an Integer 5 becomes 5.
        if (o instanceof BigDecimal) return (BigDecimal) o;
        String s = o.toString().trim();
        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return new BigDecimal(new java.math.BigInteger(s.substring(2), 16));
            }
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
