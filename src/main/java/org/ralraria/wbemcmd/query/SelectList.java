package org.ralraria.wbemcmd.query;

import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;

/**
 * The property names of a WQL select list other than "*".
 */
public class SelectList {

    private Vector names;

    /**
     * @param names the selected property names (Strings), in the order of the query.
     */
    public SelectList(Vector names) {
        // The Vector is kept, not copied, so later changes to it change the selection.
        this.names = names;
    }

    /**
     * Returns the selected property names.
     */
    public Vector getNames() {
        return names;
    }

    /**
     * Returns a new instance holding only the selected properties of ci (names are matched
     * ignoring case); ci itself is left unchanged.
     */
    public CIMInstance apply(CIMInstance ci) throws CIMException {
        // filterProperties takes a String[]; a non-String element makes copyInto throw
        // ArrayStoreException.
        String[] list = new String[names.size()];
        names.copyInto(list);
        return ci.filterProperties(list, true, true);
    }
}
