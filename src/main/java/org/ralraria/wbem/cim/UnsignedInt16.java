package org.ralraria.wbem.cim;

/**
 * The CIM uint16 type: an unsigned integer from 0 to 65535.
 */
public class UnsignedInt16 extends UnsignedInt {

    private static final long serialVersionUID = 16000000000000016L;

    /**
     * @throws IllegalArgumentException when value is out of range
     */
    public UnsignedInt16(int value) {
        // The int is widened to long, and negative values are rejected.
        super(value, 65535);
    }
}
