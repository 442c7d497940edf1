package org.ralraria.wbemcmd.cimom;

import java.io.Serializable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;

/**
 * A class as the class stores keep it: the class, its key (normalizedID, also its file name)
 * and the names of its direct subclasses. The disk store writes it whole.
 */
class ClassAndPath implements Serializable {

    /**
     * Kept fixed so that class files the disk store has written still read back after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    CIMClass cimClass;
    String normalizedID;
    /**
     * Names of the direct subclasses in the order they were added. No two of them differ only in
     * case.
     */
    private Vector children = new Vector();

    ClassAndPath(CIMClass cc) {
        cimClass = cc;
        // Computed once, from the name the object is created with. setCIMClass leaves it as it is.
        normalizedID = UtilNormalize.normalizeClassPath(cc.getName());
    }

    /**
     * Replaces the class; the key and the children stay.
     */
    void setCIMClass(CIMClass cc) {
        cimClass = cc;
    }

    /**
     * Records a direct subclass, once.
     */
    boolean addChild(String childName) {
        // Names are compared ignoring case, so "CIM_Foo" and "cim_foo" are the same child.
        if (indexOf(childName) >= 0) {
            return false;
        }
        children.addElement(childName);
        return true;
    }

    /**
     * Forgets a direct subclass, whatever the case of the name; true if it was there.
     */
    boolean remChild(String childName) {
        int i = indexOf(childName);
        if (i < 0) {
            return false;
        }
        children.removeElementAt(i);
        return true;
    }

    /**
     * Returns a copy of the names of the direct subclasses.
     */
    Vector getChildren() {
        // A shallow copy, so callers can change the result without touching the stored list.
        return (Vector)children.clone();
    }

    private int indexOf(String name) {
        for (int i = 0; i < children.size(); i++) {
            if (((String)children.elementAt(i)).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
