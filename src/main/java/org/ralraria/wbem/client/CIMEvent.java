package org.ralraria.wbem.client;

import java.util.EventObject;

import org.ralraria.wbem.cim.CIMInstance;

/**
 * An indication received from an object manager.
 */
public class CIMEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so it is not serialized with the event. After deserialization
     * getIndication returns null.
     */
    private transient CIMInstance indication;

    /**
     * @param source     the listener that received the indication.
     * @param indication the indication instance.
     */
    public CIMEvent(Object source, CIMInstance indication) {
        super(source);
        this.indication = indication;
    }

    /**
     * Returns the indication instance.
     */
    public CIMInstance getIndication() {
        return indication;
    }
}
