/*
 * Holds a uint64 in a BigInteger because its range exceeds a long. The constructor enforces
 * 0..2^64-1, and the Number conversions and equality delegate to BigInteger.
 */
package org.ralraria.wbem.cim;

import java.math.BigInteger;

/**
 * The CIM uint64 type: an unsigned integer from 0 to 2^64-1.
 */
public class UnsignedInt64 extends Number {

    private static final long serialVersionUID = 640000000000064L;

    /**
     * 2^64 - 1 = 18446744073709551615.
     */
    private static final BigInteger MAX = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private BigInteger value;

    /**
     * @throws IllegalArgumentException when value is null or out of range
     */
    public UnsignedInt64(BigInteger value) {
        if (value == null || value.signum() < 0 || value.compareTo(MAX) > 0)
            throw new IllegalArgumentException("UnsignedInt64 out of range: " + value);
        this.value = value;
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        // Keeps only the low 64 bits, so values above Long.MAX_VALUE come out negative; MAX gives
        // -1.
        return value.longValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public boolean equals(Object o) {
        // Equal only to another UnsignedInt64, never to a BigInteger of the same value.
        return (o instanceof UnsignedInt64) && ((UnsignedInt64)o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }
}
