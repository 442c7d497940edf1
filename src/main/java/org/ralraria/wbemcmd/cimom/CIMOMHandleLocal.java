package org.ralraria.wbemcmd.cimom;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;

/**
 * A handle on the object manager of this process, made for one request (or one provider) from
 * a namespace alone. It reaches the shared repository, which it starts if nothing has yet, and
 * takes paths without a namespace in its own.
 */
public class CIMOMHandleLocal extends CIMServer {

    /**
     * A handle whose default namespace is ns.
     */
    public CIMOMHandleLocal(CIMNameSpace ns) throws CIMException {
        // A null ns falls back to the ROOT namespace.
        super(ns == null ? ROOT : ns.getNameSpace());
    }

    /**
     * InternalProvider's handle: paths without a namespace are taken in the namespace of the
     * request the thread is serving.
     */
    CIMOMHandleLocal() {
        // The cast chooses CIMServer's String constructor. null gives the handle no fixed
        // namespace.
        super((String)null);
    }
}
