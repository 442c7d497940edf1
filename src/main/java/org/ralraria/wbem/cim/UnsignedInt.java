package org.ralraria.wbem.cim;

/**
 * The unsigned CIM integer types that fit a long: the value and its range check.
 */
abstract class UnsignedInt extends Number {

    private static final long serialVersionUID = 1L;

    private long value;

    /**
     * @throws IllegalArgumentException when value is out of 0..max
     */
    UnsignedInt(long value, long max) {
        // The upper bound comes from the subclass.
        if (value < 0 || value > max)
            throw new IllegalArgumentException(getClass().getSimpleName() + " out of range: " + value);
        this.value = value;
    }

    public int intValue() {
        // This narrows, e.g. a uint32 of 4294967295 gives -1.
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
        // The classes must match exactly, so UnsignedInt16(5) and UnsignedInt32(5) are not equal.
        return (o != null) && (o.getClass() == getClass()) && (((UnsignedInt)o).value == value);
    }

    public int hashCode() {
        // Values above the int range collide in their hash, which is allowed because equal values
        // still hash equally.
        return (int)value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
