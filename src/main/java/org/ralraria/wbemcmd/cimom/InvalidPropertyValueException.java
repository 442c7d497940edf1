/*
 * Signals that an owner refused the value of a property it knows, such as an RMI port outside 1 to
 * 65535.
 */
package org.ralraria.wbemcmd.cimom;

/**
 * The owner does not accept the value.
 */
public class InvalidPropertyValueException extends PropertyException {

    private static final long serialVersionUID = 1L;

    public InvalidPropertyValueException(String propertyName, String propertyValue) {
        super("Invalid value for property " + propertyName + ": " + propertyValue);
    }
}
