package org.ralraria.wbem.cim;

/**
 * The CIM uint32 type: an unsigned integer from 0 to 4294967295.
 */
public class UnsignedInt32 extends UnsignedInt {

    private static final long serialVersionUID = 32000000000000032L;

    /**
     * @throws IllegalArgumentException when value is out of range
     */
    public UnsignedInt32(long value) {
        // 4294967295 is 2^32-1 and needs a long argument.
        super(value, 4294967295L);
    }
}
