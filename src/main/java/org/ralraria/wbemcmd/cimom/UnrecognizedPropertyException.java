/*
 * Signals a property name the owner does not match; InternalRMIPropertyOwner compares names
 * ignoring case.
 */
package org.ralraria.wbemcmd.cimom;

/**
 * No owner knows the property.
 */
public class UnrecognizedPropertyException extends PropertyException {

    private static final long serialVersionUID = 1L;

    public UnrecognizedPropertyException(String propertyName) {
        super("Unrecognized property: " + propertyName);
    }
}
