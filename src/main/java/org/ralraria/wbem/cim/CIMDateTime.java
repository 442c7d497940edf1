package org.ralraria.wbem.cim;

/**
 * A CIM datetime: a time stamp yyyymmddhhmmss.mmmmmmsutc (s is '+' or '-', utc the offset in
 * minutes) or an interval ddddddddhhmmss.mmmmmm:000. Fields may be '*' where not significant.
 * The text is kept as given and is what toString returns.
 */
public class CIMDateTime implements java.io.Serializable {

    /**
     * Changing this number makes datetimes serialized with the current one unreadable.
     */
    private static final long serialVersionUID = -7120398221453125806L;

    private String value;

    /**
     * @throws IllegalArgumentException when value is not a 25-character CIM datetime
     */
    public CIMDateTime(String value) {
        // Layout: 0-13 digits, 14 '.', 15-20 microseconds, 21 sign or ':', 22-24 offset, for 25
        // characters in all.
        if (value == null || value.length() != 25 || value.charAt(14) != '.')
            throw new IllegalArgumentException("Not a CIM datetime: " + value);
        char sign = value.charAt(21);
        boolean interval = (sign == ':');
        if (!interval && sign != '+' && sign != '-')
            throw new IllegalArgumentException("Not a CIM datetime: " + value);
        for (int i = 0; i < 25; i++) {
            char ch = value.charAt(i);
            if (i != 14 && i != 21 && !(ch >= '0' && ch <= '9') && ch != '*')
                throw new IllegalArgumentException("Not a CIM datetime: " + value);
        }
        if (interval) {
            // An interval has its hours at 8, minutes at 10 and seconds at 12; its day count is
            // not range-checked. For example, 00000001123000.000000:000 is one day and 12:30.
            if (!value.endsWith("000")
                || !inRange(value, 8, 0, 23) || !inRange(value, 10, 0, 59) || !inRange(value, 12, 0, 59))
                throw new IllegalArgumentException("Not a CIM interval: " + value);
        } else if (!inRange(value, 4, 1, 12) || !inRange(value, 6, 1, 31) || !inRange(value, 8, 0, 23)
                   || !inRange(value, 10, 0, 59) || !inRange(value, 12, 0, 60)) {
            throw new IllegalArgumentException("Not a CIM time stamp: " + value);
        }
        this.value = value;
    }

    /** A two-digit field at pos is within min..max; a field of asterisks always passes. */
    private static boolean inRange(String s, int pos, int min, int max) {
        String field = s.substring(pos, pos + 2);
        if (field.equals("**"))
            return true;
        // A field of one '*' and one digit is rejected.
        if (field.indexOf('*') >= 0)
            return false;
        int n = Integer.parseInt(field);
        return n >= min && n <= max;
    }

    public boolean equals(Object o) {
        return (o instanceof CIMDateTime) && ((CIMDateTime)o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
