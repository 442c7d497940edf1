package org.ralraria.wbemcmd.cimom;

/**
 * The property is read only at start-up and cannot be changed while the server runs.
 */
public class NonUpdatablePropertyException extends PropertyException {

    private static final long serialVersionUID = 1L;

    public NonUpdatablePropertyException(String propertyName) {
        // The message names only the property.
        super("Property cannot be updated while the server runs: " + propertyName);
    }
}
