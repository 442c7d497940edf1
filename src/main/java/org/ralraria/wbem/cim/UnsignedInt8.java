package org.ralraria.wbem.cim;

/**
 * The CIM uint8 type: an unsigned integer from 0 to 255.
 */
public class UnsignedInt8 extends Number {

    private static final long serialVersionUID = 800000000000008L;

    private short value;

    /**
     * @throws IllegalArgumentException when value is out of range
     */
    public UnsignedInt8(short value) {
        if (value < 0 || value > 255)
            throw new IllegalArgumentException("UnsignedInt8 out of range: " + value);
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
        return (o instanceof UnsignedInt8) && (((UnsignedInt8)o).value == value);
    }

    public int hashCode() {
        return (int)value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
