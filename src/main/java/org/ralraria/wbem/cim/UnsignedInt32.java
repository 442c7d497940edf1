package org.ralraria.wbem.cim;

/**
 * The CIM uint32 type: an unsigned integer from 0 to 4294967295L.
 */
public class UnsignedInt32 extends Number {

    private static final long serialVersionUID = 32000000000000032L;

    private long value;

    /**
     * @throws IllegalArgumentException when value is out of range
     */
    public UnsignedInt32(long value) {
        if (value < 0 || value > 4294967295L)
            throw new IllegalArgumentException("UnsignedInt32 out of range: " + value);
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
        return (o instanceof UnsignedInt32) && (((UnsignedInt32)o).value == value);
    }

    public int hashCode() {
        return (int)value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
