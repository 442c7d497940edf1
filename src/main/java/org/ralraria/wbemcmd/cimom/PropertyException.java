package org.ralraria.wbemcmd.cimom;

/**
 * A configuration property was refused. It crosses RMI from ConfigManagerImpl.
 *
 * @see ConfigManager
 */
public class PropertyException extends Exception {

    /**
     * Kept fixed because instances cross RMI, and both ends must agree on it.
     */
    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message);
    }
}
