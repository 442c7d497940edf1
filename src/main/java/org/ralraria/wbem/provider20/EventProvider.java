package org.ralraria.wbem.provider20;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbemcmd.query.SelectExp;

/**
 * A provider that raises indications for the filters the object manager hands it.
 * eventType names the kind of indication, classPath the class it is about.
 */
public interface EventProvider {

    /**
     * Throws if the owner may not subscribe with this filter.
     */
    public void authorizeFilter(SelectExp filter, String eventType, CIMObjectPath classPath,
        String owner) throws CIMException;

    /**
     * true if the object manager must poll for these events.
     */
    public boolean mustPoll(SelectExp filter, String eventType, CIMObjectPath classPath)
        throws CIMException;

    /**
     * Starts delivering indications that match filter. firstActivation marks the first active
     * filter for this event type and class.
     */
    public void activateFilter(SelectExp filter, String eventType, CIMObjectPath classPath,
        boolean firstActivation) throws CIMException;

    /**
     * Stops them for filter. lastActivation marks that no other filter is left.
     */
    public void deActivateFilter(SelectExp filter, String eventType, CIMObjectPath classPath,
        boolean lastActivation) throws CIMException;
}
