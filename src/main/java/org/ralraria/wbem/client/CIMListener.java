package org.ralraria.wbem.client;

import java.util.EventListener;

/**
 * Receives the indications that an object manager delivers to a client.
 */
public interface CIMListener extends EventListener {

    /**
     * Called once for each indication received, possibly from a worker thread of the listener.
     *
     * @param e the event carrying the indication instance.
     */
    public void indicationOccured(CIMEvent e);
}
