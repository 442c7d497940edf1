package org.ralraria.wbem.cim;

/**
 * The CIM uint16 type: an unsigned integer from 0 to 65535.
 */
public class UnsignedInt16 extends Number {

    private static final long serialVersionUID = 16000000000000016L;

    private int value;

    /**
     * @throws IllegalArgumentException when value is out of range
     */
    public UnsignedInt16(int value) {
        if (value < 0 || value > 65535)
            throw new IllegalArgumentException("UnsignedInt16 out of range: " + value);
        this.value = value;
    }

    public int intValue() {
        return (int)value;
    }

    public long longValue() {
        return value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public boolean equals(Object o) {
        return (o instanceof UnsignedInt16) && (((UnsignedInt16)o).value == value);
    }

    public int hashCode() {
        return (int)value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
