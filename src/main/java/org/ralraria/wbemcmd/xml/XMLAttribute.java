package org.ralraria.wbemcmd.xml;

/**
 * One attribute of a parsed element: a name and its value, copied from the SAX attributes.
 */
public class XMLAttribute {

    /**
     * Both fields are fixed at construction, with whatever values the caller passed.
     */
    private final String name;
    private final String value;

    public XMLAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
