package org.ralraria.wbemcmd.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An Enumeration that can be filled and then handed out, also across RMI. Elements come back in
 * the order they were added.
 */
public class SimpleEnum implements Enumeration, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Vector elements = new Vector();
    /**
     * Index of the next element to hand out; elements added during enumeration are still returned.
     */
    private int position = 0;

    public SimpleEnum() {
    }

    /**
     * Appends an element to be enumerated after those already added.
     */
    public void addElement(Object o) {
        elements.addElement(o);
    }

    public boolean hasMoreElements() {
        return position < elements.size();
    }

    public Object nextElement() {
        // Past the end it throws NoSuchElementException, as the Enumeration contract asks.
        if (position >= elements.size())
            throw new NoSuchElementException("SimpleEnum");
        return elements.elementAt(position++);
    }
}
