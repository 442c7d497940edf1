package org.ralraria.wbem.cim;

/**
 * A CIMException about an instance, e.g. a missing key.
 */
public class CIMInstanceException extends CIMException {

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -3540287465120938187L;

    public CIMInstanceException(String id, Object param) {
        super(id, param);
    }
}
