package org.ralraria.wbem.cim;

/**
 * The type of a CIM value. Codes: 1 uint8, 2 sint8, 3 uint16, 4 sint16, 5 uint32, 6 sint32,
 * 7 uint64, 8 sint64, 9 string, 10 boolean, 11 real32, 12 real64, 13 datetime, 14 char16,
 * 41 reference, 42 embedded instance, 43 null, 44 embedded object. The array of a scalar type
 * 1-14 has code scalar+14 (15-28); the array of 41-44 has code +10 (51-54).
 * Instances are immutable.
 */
public class CIMDataType implements java.io.Serializable {

    /**
     * Changing this number makes types serialized with the current one unreadable.
     */
    private static final long serialVersionUID = 6285043947227330712L;

    private static final int SCALAR_ARRAY_OFFSET = 14;
    private static final int SPECIAL_ARRAY_OFFSET = 10;
    private static final int REFERENCE = 41;

    /** Names of codes 1-14 (index = code); also the CIM-XML TYPE and MOF keywords. */
    private static final String[] NAMES = {
        null, "uint8", "sint8", "uint16", "sint16", "uint32", "sint32", "uint64", "sint64",
        "string", "boolean", "real32", "real64", "datetime", "char16"
    };

    /** Shared instances, by code. */
    private static final CIMDataType[] PREDEFINED = new CIMDataType[SPECIAL_ARRAY_OFFSET + 45];

    static {
        // This fills codes 1-14 and 15-28, then 41-44 and 51-54. The array has 10 + 45 = 55 slots,
        // so the top code 54 fits; every other slot stays null.
        for (int i = 1; i <= 14; i++) {
            PREDEFINED[i] = new CIMDataType(i);
            PREDEFINED[i + SCALAR_ARRAY_OFFSET] = new CIMDataType(i + SCALAR_ARRAY_OFFSET);
        }
        for (int i = 41; i <= 44; i++) {
            PREDEFINED[i] = new CIMDataType(i);
            PREDEFINED[i + SPECIAL_ARRAY_OFFSET] = new CIMDataType(i + SPECIAL_ARRAY_OFFSET);
        }
    }

    private final int type;
    /** The declared length of an array; 0 means indeterminate. */
    private final int size;
    /** The referenced class of a reference type made from a class name, else null. */
    private final String refClassName;

    public CIMDataType(int type) {
        // Size 0: an array type made this way has an indeterminate length.
        this(type, 0);
    }

    public CIMDataType(int arrayType, int size) {
        this.type = arrayType;
        this.size = size;
        this.refClassName = null;
    }

    /**
     * A reference (code 41) to the named class.
     */
    public CIMDataType(String refClassName) {
        this.type = REFERENCE;
        this.size = 0;
        this.refClassName = refClassName;
    }

    public int getType() {
        return type;
    }

    public boolean isArrayType() {
        return isArray(type);
    }

    /**
     * True for a reference and for an array of references.
     */
    public boolean isReferenceType() {
        // True for codes 41 and 51.
        return type == REFERENCE || type == REFERENCE + SPECIAL_ARRAY_OFFSET;
    }

    private static boolean isArray(int code) {
        // True for codes 15-28 and 51-54.
        return (code > SCALAR_ARRAY_OFFSET && code <= 2 * SCALAR_ARRAY_OFFSET)
            || (code >= 41 + SPECIAL_ARRAY_OFFSET && code <= 44 + SPECIAL_ARRAY_OFFSET);
    }

    /**
     * The array code of a scalar code. An array code, or an unknown code, is returned unchanged.
     */
    public static int findArrayType(int simpleType) {
        // For example, 5 (uint32) gives 19 and 41 gives 51.
        if (simpleType >= 1 && simpleType <= 14)
            return simpleType + SCALAR_ARRAY_OFFSET;
        if (simpleType >= 41 && simpleType <= 44)
            return simpleType + SPECIAL_ARRAY_OFFSET;
        return simpleType;
    }

    /**
     * The element code of an array code; the inverse of findArrayType. Other codes are returned
     * unchanged.
     */
    public static int findSimpleType(int arrayType) {
        if (arrayType > SCALAR_ARRAY_OFFSET && arrayType <= 2 * SCALAR_ARRAY_OFFSET)
            return arrayType - SCALAR_ARRAY_OFFSET;
        if (arrayType >= 41 + SPECIAL_ARRAY_OFFSET && arrayType <= 44 + SPECIAL_ARRAY_OFFSET)
            return arrayType - SPECIAL_ARRAY_OFFSET;
        return arrayType;
    }

    /**
     * The shared instance of a code, or null for an unknown code.
     */
    public static CIMDataType getPredefinedType(int type) {
        // Codes in range but not listed (0, 29-40, 45-50) also give null, from their empty slot.
        if (type < 0 || type >= PREDEFINED.length)
            return null;
        return PREDEFINED[type];
    }

    /**
     * The CIM-XML name of a code, as used for PARAMTYPE: an array gives its element's name,
     * 41 gives "reference", embedded instances and objects (42, 44) travel as "string", 43 is "null".
     */
    public static String convertTypeEnumToString(int type) {
        // An array shares its element's name; for example, 19 becomes 5, "uint32".
        type = findSimpleType(type);
        if (type >= 1 && type <= 14)
            return NAMES[type];
        if (type == REFERENCE)
            return "reference";
        if (type == 42 || type == 44)
            return "string";
        if (type == 43)
            return "null";
        return "unknown";
    }

    public boolean equals(Object o) {
        // Only the code is compared. Size and refClassName are ignored, so references to different
        // classes are equal; hashCode agrees with this.
        return (o instanceof CIMDataType) && ((CIMDataType)o).type == type;
    }

    public int hashCode() {
        return type;
    }

    /**
     * The type name; an array's name is its element's name followed by "[ ]" (three characters).
     */
    public String toString() {
        String name = convertTypeEnumToString(type);
        // XmlUtils strips exactly this three-character suffix, so its length must not change.
        return isArrayType() ? name + "[ ]" : name;
    }
}
