package org.ralraria.wbem.cim;

/**
 * A scope of a qualifier declaration: 1 SCHEMA, 2 CLASS, 3 ASSOCIATION, 4 INDICATION,
 * 5 PROPERTY, 6 REFERENCE, 7 METHOD, 8 PARAMETER, 10 ANY.
 */
public class CIMScope implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    static final int SCHEMA = 1, CLASS = 2, ASSOCIATION = 3, INDICATION = 4, PROPERTY = 5,
        REFERENCE = 6, METHOD = 7, PARAMETER = 8, ANY = 10;

    /** The SCOPE attribute of each code; SCHEMA has none. */
    static final String[] XML_NAMES = { null, null, "CLASS", "ASSOCIATION", "INDICATION",
        "PROPERTY", "REFERENCE", "METHOD", "PARAMETER" };

    final int code;

    public CIMScope(int code) {
        this.code = code;
    }

    public boolean equals(Object o) {
        // Equality is by code only; addScope relies on it to drop duplicates.
        return (o instanceof CIMScope) && ((CIMScope) o).code == code;
    }

    public int hashCode() {
        return code;
    }

    public String toString() {
        if (code == ANY)
            return "ANY";
        if (code == SCHEMA)
            return "SCHEMA";
        // Codes 9, 0, negative codes and codes above 10 print as the bare number.
        if (code > 0 && code < XML_NAMES.length)
            return XML_NAMES[code];
        return String.valueOf(code);
    }
}
