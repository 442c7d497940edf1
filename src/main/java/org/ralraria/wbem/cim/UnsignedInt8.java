package org.ralraria.wbem.cim;

/**
 * The CIM uint8 type: an unsigned integer from 0 to 255.
 */
public class UnsignedInt8 extends UnsignedInt {

    private static final long serialVersionUID = 800000000000008L;

    /**
     * @throws IllegalArgumentException when value is out of range
     */
    public UnsignedInt8(short value) {
        // The upper bound 255 is handed on; the range check is done by the superclass.
        super(value, 255);
    }
}
