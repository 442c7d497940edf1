package org.ralraria.wbem.cim;

/**
 * A qualifier flavor. There is one shared instance per flavor code: 1 ENABLEOVERRIDE,
 * 2 DISABLEOVERRIDE, 3 RESTRICTED, 4 TOSUBCLASS, 5 TRANSLATABLE.
 */
public class CIMFlavor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    static final int ENABLEOVERRIDE = 1, DISABLEOVERRIDE = 2, RESTRICTED = 3, TOSUBCLASS = 4,
        TRANSLATABLE = 5;

    private static final String[] NAMES = { null, "EnableOverride", "DisableOverride",
        "Restricted", "ToSubclass", "Translatable" };

    /**
     * Index 0 is null so that a code indexes the array directly; getFlavor rejects 0.
     */
    private static final CIMFlavor[] FLAVORS = { null, new CIMFlavor(1), new CIMFlavor(2),
        new CIMFlavor(3), new CIMFlavor(4), new CIMFlavor(5) };

    /**
     * The code is the state readResolve needs to find the shared flavor.
     */
    final int code;

    private CIMFlavor(int code) {
        this.code = code;
    }

    /**
     * The flavor of a code 1..5; any other code throws IllegalArgumentException.
     */
    public static CIMFlavor getFlavor(int code) {
        // For example, 0 and 6 throw.
        if (code < 1 || code >= FLAVORS.length)
            throw new IllegalArgumentException("No flavor " + code);
        return FLAVORS[code];
    }

    /** Keeps the flavors shared after deserialization. */
    private Object readResolve() {
        // Returning the shared object lets flavors be compared by identity.
        return getFlavor(code);
    }

    public String toString() {
        return NAMES[code];
    }
}
