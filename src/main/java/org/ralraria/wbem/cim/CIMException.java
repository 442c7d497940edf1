package org.ralraria.wbem.cim;

/**
 * A CIM error. The id is a CIM-XML error name such as "CIM_ERR_NOT_FOUND" (or, at a few sites,
 * free text); the parameters give details. The text is "id: param1, param2".
 */
public class CIMException extends Exception {

    /**
     * Changing this number makes exceptions serialized with the current one unreadable.
     */
    private static final long serialVersionUID = 2311052408315370651L;

    /** The standard ids; the CIM-XML code of an id is its index + 1. */
    private static final String[] XML_IDS = {
        "CIM_ERR_FAILED", "CIM_ERR_ACCESS_DENIED", "CIM_ERR_INVALID_NAMESPACE",
        "CIM_ERR_INVALID_PARAMETER", "CIM_ERR_INVALID_CLASS", "CIM_ERR_NOT_FOUND",
        "CIM_ERR_NOT_SUPPORTED", "CIM_ERR_CLASS_HAS_CHILDREN", "CIM_ERR_CLASS_HAS_INSTANCES",
        "CIM_ERR_INVALID_SUPERCLASS", "CIM_ERR_ALREADY_EXISTS", "CIM_ERR_NO_SUCH_PROPERTY",
        "CIM_ERR_TYPE_MISMATCH", "CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED", "CIM_ERR_INVALID_QUERY",
        "CIM_ERR_METHOD_NOT_AVAILABLE", "CIM_ERR_METHOD_NOT_FOUND"
    };

    private String id;

    public CIMException(String id) {
        // With no parameters the message is the id alone.
        super(id);
        this.id = id;
    }

    /**
     * A Throwable parameter also becomes the cause.
     */
    public CIMException(String id, Object param) {
        // For example, CIMException("CIM_ERR_FAILED", ex) has the message "CIM_ERR_FAILED: "
        // followed by ex's text, and ex as its cause.
        super(message(id, new Object[] { param }), param instanceof Throwable ? (Throwable)param : null);
        this.id = id;
    }

    public CIMException(String id, Object p1, Object p2) {
        // When both are Throwables, the second becomes the cause.
        super(message(id, new Object[] { p1, p2 }), p2 instanceof Throwable ? (Throwable)p2
            : (p1 instanceof Throwable ? (Throwable)p1 : null));
        this.id = id;
    }

    private static String message(String id, Object[] params) {
        // String.valueOf writes a null id or parameter as "null" instead of throwing.
        StringBuffer sb = new StringBuffer(String.valueOf(id));
        for (int i = 0; i < params.length; i++) {
            sb.append(i == 0 ? ": " : ", ");
            sb.append(String.valueOf(params[i]));
        }
        return sb.toString();
    }

    /**
     * Returns the first constructor argument unchanged.
     */
    public String getID() {
        return id;
    }

    /**
     * Maps an id to its CIM-XML error code; unknown ids, null and free text give 1 (CIM_ERR_FAILED).
     */
    public static int getXmlCode(String id) {
        // Matching is exact and case-sensitive; for example, "CIM_ERR_NOT_FOUND" is at index 5 and
        // gives 6.
        if (id != null) {
            for (int i = 0; i < XML_IDS.length; i++) {
                if (XML_IDS[i].equals(id))
                    return i + 1;
            }
        }
        return 1;
    }

    /**
     * Maps a CIM-XML error code back to its id; an unknown code gives CIM_ERR_FAILED.
     */
    public static String getID(int xmlCode) {
        // This is the inverse of getXmlCode for codes 1-17.
        return (xmlCode >= 1 && xmlCode <= XML_IDS.length) ? XML_IDS[xmlCode - 1] : XML_IDS[0];
    }

    /**
     * The id followed by the parameters' text.
     */
    public String toString() {
        return getMessage();
    }
}
