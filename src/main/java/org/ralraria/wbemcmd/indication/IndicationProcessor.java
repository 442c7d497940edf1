package org.ralraria.wbemcmd.indication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMQualifier;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.cimom.CIMOMHandleLocal;
import org.ralraria.wbemcmd.query.WQLParser;

/**
 * Delivers the indications of one namespace to the handlers of its subscriptions.
 * <p>
 * The object manager creates one processor per namespace; getIndicationProcessor finds it by the
 * namespace name. InternalProvider tells it of every created instance and of instance
 * modifications and deletions. A created instance of an indication class (a class that is, or
 * descends from, a class with the Indication qualifier) is itself the indication; the lifecycle
 * events become instances of CIM_InstCreation, CIM_InstModification or CIM_InstDeletion (when
 * the namespace has that class) with SourceInstance (and PreviousInstance) as embedded instances.
 * </p>
 * <p>
 * An indication is sent to the handler of every CIM_IndicationSubscription of the namespace whose
 * CIM_IndicationFilter query selects it: the FROM class is the indication's class or one of its
 * superclasses and the WHERE clause holds. Subscriptions are read, through a CIMOMHandleLocal on
 * the namespace, when the event is reported. Delivery is a CIM-XML ExportIndication request posted
 * over HTTP to the Destination of the handler (CIM_IndicationHandlerCIMXML), from a daemon thread,
 * so an unreachable handler only costs that delivery.
 * </p>
 */
public class IndicationProcessor {

    /** Event kinds, the second argument of eventSubscriberExists. */
    public static final int creationCand = 1;
    public static final int modificationCand = 2;
    public static final int deletionCand = 3;

    static final String SUBSCRIPTION = "CIM_IndicationSubscription";
    /**
     * Indexed by event kind. The null in slot 0 makes kind 0 yield an empty class chain.
     */
    private static final String[] LIFECYCLE_CLASS =
        { null, "CIM_InstCreation", "CIM_InstModification", "CIM_InstDeletion" };

    /** Milliseconds to wait for a handler to accept a connection and to answer. */
    static int connectTimeout = 5000;
    static int readTimeout = 10000;

    /**
     * Keyed by the exact namespace string; case matters here.
     */
    private static Hashtable processors = new Hashtable();
    /**
     * Shared by all processors and guarded by the class lock in exportRequest.
     */
    private static int messageId = 0;

    private String nameSpace;
    /**
     * Guarded by its own monitor. Each processor has one sender, which posts in queue order.
     */
    private LinkedList queue = new LinkedList();
    private Thread sender;

    /**
     * Creates the processor of a namespace and registers it, so that getIndicationProcessor
     * finds it (a later processor for the same name replaces it).
     *
     * @param nameSpace the namespace name, as the instance paths carry it.
     */
    public IndicationProcessor(String nameSpace) {
        this.nameSpace = nameSpace;
        // A processor replaced here keeps its sender thread.
        processors.put(nameSpace, this);
    }

    /**
     * Returns the processor of the namespace, or null when it has none.
     */
    public static IndicationProcessor getIndicationProcessor(String nameSpace) {
        // Hashtable throws on a null key, so null is answered here.
        if (nameSpace == null) return null;
        return (IndicationProcessor) processors.get(nameSpace);
    }

    /**
     * Tells whether a subscription of this namespace would receive the lifecycle event of the
     * given kind (creationCand, modificationCand or deletionCand) about ci.
     */
    public boolean eventSubscriberExists(CIMInstance ci, int kind) throws CIMException {
        // Subscriptions are read again on every call, so a new or removed subscription counts from
        // the next event on.
        CIMOMHandle hdl = handle();
        Vector subs = subscriptions(hdl);
        if (subs.isEmpty()) return false;
        // kind must be 1..3; a larger value throws ArrayIndexOutOfBoundsException.
        Vector chain = classChain(hdl, LIFECYCLE_CLASS[kind]);
        if (chain.isEmpty()) return false;
        for (int i = 0; i < subs.size(); i++) {
            WQLParser wp = ((Subscription) subs.elementAt(i)).query;
            // Only the FROM class is checked. No indication exists yet to test the WHERE clause
            // against, so true means "might receive".
            if (containsIgnoreCase(chain, wp.getClassName())) return true;
        }
        return false;
    }

    /**
     * Reports a created instance: an indication is delivered as it is, any other instance as a
     * CIM_InstCreation.
     */
    public void processCreation(CIMInstance created) throws CIMException {
        CIMOMHandle hdl = handle();
        Vector subs = subscriptions(hdl);
        // Checked before any class lookup, so a namespace without subscriptions costs one
        // enumeration per event.
        if (subs.isEmpty()) return;
        Vector chain = classChain(hdl, created.getClassName());
        if (isIndication(hdl, chain)) {
            deliver(created, chain, subs);
        } else {
            lifecycle(hdl, creationCand, created, null, subs);
        }
    }

    /**
     * Reports a modified instance as a CIM_InstModification.
     */
    public void processModification(CIMInstance newInst, CIMInstance previousInst) throws CIMException {
        CIMOMHandle hdl = handle();
        Vector subs = subscriptions(hdl);
        if (subs.isEmpty()) return;
        lifecycle(hdl, modificationCand, newInst, previousInst, subs);
    }

    /**
     * Reports an instance about to be deleted as a CIM_InstDeletion.
     */
    public void processDeletion(CIMObjectPath deleted) throws CIMException {
        CIMOMHandle hdl = handle();
        Vector subs = subscriptions(hdl);
        if (subs.isEmpty()) return;
        CIMInstance ci;
        try {
            // Read before the deletion happens. This instance becomes the SourceInstance.
            ci = hdl.getInstance(deleted, false);
        } catch (CIMException e) {
            // An instance that is already gone or cannot be read sends nothing and raises no
            // error.
            return;
        }
        if (ci != null) {
            lifecycle(hdl, deletionCand, ci, null, subs);
        }
    }

    /**
     * A subscription read from the repository: its filter's parsed query and its handler's
     * Destination.
     */
    static class Subscription {
        WQLParser query;
        String destination;
    }

    private CIMOMHandle handle() throws CIMException {
        // An empty host means a local handle on this namespace.
        return new CIMOMHandleLocal(new CIMNameSpace("", nameSpace));
    }

    // The subscriptions of this namespace whose filter and handler can be read; none when the
    // namespace lacks the subscription class.
    private Vector subscriptions(CIMOMHandle hdl) {
        Vector result = new Vector();
        Enumeration e;
        try {
            e = hdl.enumInstances(new CIMObjectPath(SUBSCRIPTION), true, false);
        } catch (CIMException ex) {
            // A namespace without the subscription class has no subscriptions.
            return result;
        }
        while (e.hasMoreElements()) {
            CIMInstance sub = (CIMInstance) e.nextElement();
            try {
                CIMInstance filter = hdl.getInstance(reference(sub, "Filter"), false);
                CIMInstance handler = hdl.getInstance(reference(sub, "Handler"), false);
                Subscription s = new Subscription();
                // Any failure in this block drops only this subscription; a missing filter, a
                // missing handler or a query that cannot be parsed are examples.
                s.query = WQLParser.make(stringValue(filter, "Query"));
                s.destination = stringValue(handler, "Destination");
                // A handler without Destination has nowhere to post, so the subscription is left
                // out.
                if (s.destination != null) {
                    result.addElement(s);
                }
            } catch (Exception ex) {
                // a subscription whose filter or handler is gone or unusable selects nothing
            }
        }
        return result;
    }

    private static CIMObjectPath reference(CIMInstance ci, String name) throws CIMException {
        CIMProperty p = ci.getProperty(name);
        Object o = (p == null || p.getValue() == null) ? null : p.getValue().getValue();
        // A reference may hold a path or its text; the text is parsed.
        if (o instanceof CIMObjectPath) return (CIMObjectPath) o;
        if (o != null) {
            CIMObjectPath path = new CIMObjectPath();
            path.parse(o.toString());
            return path;
        }
        // Throwing here lets the caller's catch drop the subscription.
        throw new CIMException("CIM_ERR_NOT_FOUND", name);
    }

    private static String stringValue(CIMInstance ci, String name) {
        CIMProperty p = ci == null ? null : ci.getProperty(name);
        Object o = (p == null || p.getValue() == null) ? null : p.getValue().getValue();
        return o == null ? null : o.toString();
    }

    // The class and its superclasses, nearest first; empty when the class is unknown.
    private static Vector classChain(CIMOMHandle hdl, String className) {
        Vector chain = new Vector();
        String name = className;
        // The cap of 100 stops a superclass cycle from looping forever.
        while (name != null && chain.size() < 100) {
            CIMClass cc;
            try {
                cc = hdl.getClass(new CIMObjectPath(name), false);
            } catch (CIMException e) {
                // An unknown superclass ends the chain, and the classes found so far are kept.
                break;
            }
            if (cc == null) break;
            chain.addElement(cc);
            name = cc.getSuperClass();
        }
        return chain;
    }

    private static boolean isIndication(CIMOMHandle hdl, Vector chain) {
        for (int i = 0; i < chain.size(); i++) {
            CIMClass cc = (CIMClass) chain.elementAt(i);
            // CIM_Indication counts by name, even without the qualifier.
            if (cc.getName().equalsIgnoreCase("CIM_Indication")) return true;
            CIMQualifier q = cc.getQualifier("Indication");
            // A qualifier with no value counts as true; only an explicit "false", in any case,
            // does not.
            if (q != null && (q.getValue() == null || q.getValue().getValue() == null
                || !q.getValue().getValue().toString().equalsIgnoreCase("false"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(Vector chain, String className) {
        for (int i = 0; i < chain.size(); i++) {
            // A null className from the query matches nothing.
            if (((CIMClass) chain.elementAt(i)).getName().equalsIgnoreCase(className)) return true;
        }
        return false;
    }

    // builds and delivers the lifecycle indication of the given kind
    private void lifecycle(CIMOMHandle hdl, int kind, CIMInstance source, CIMInstance previous,
                           Vector subs) throws CIMException {
        Vector chain = classChain(hdl, LIFECYCLE_CLASS[kind]);
        if (chain.isEmpty()) return;
        // The chain is nearest first, so element 0 is the lifecycle class itself.
        CIMInstance ind = ((CIMClass) chain.elementAt(0)).newInstance();
        ind.setProperty("SourceInstance", new CIMValue(source, new CIMDataType(42)));
        // Only processModification passes a previous instance.
        if (previous != null) {
            ind.setProperty("PreviousInstance", new CIMValue(previous, new CIMDataType(42)));
        }
        deliver(ind, chain, subs);
    }

    // queues the indication for each subscription whose query selects it
    private void deliver(CIMInstance ind, Vector chain, Vector subs) {
        for (int i = 0; i < subs.size(); i++) {
            Subscription s = (Subscription) subs.elementAt(i);
            try {
                // A failure on one subscription is logged, and the rest still receive the
                // indication.
                if (containsIgnoreCase(chain, s.query.getClassName())
                    && s.query.getWhereClause().apply(ind)) {
                    // A request is built for each matching subscription, so each gets its own
                    // message ID.
                    enqueue(s.destination, exportRequest(ind));
                }
            } catch (Exception e) {
                System.err.println("--- indication not sent to " + s.destination + ": " + e);
            }
        }
    }

    /**
     * Returns the CIM-XML ExportIndication request carrying the indication.
     */
    static String exportRequest(CIMInstance ind) throws Exception {
        int id;
        synchronized (IndicationProcessor.class) {
            // ++ is not atomic, and all processors share the counter, so the class lock guards it.
            // The first ID is 1.
            id = ++messageId;
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
            + "<MESSAGE ID=\"" + id + "\" PROTOCOLVERSION=\"1.0\">"
            + "<SIMPLEEXPREQ><EXPMETHODCALL NAME=\"ExportIndication\">"
            + "<EXPPARAMVALUE NAME=\"NewIndication\">\n"
            + ind.toXml(null)
            + "\n</EXPPARAMVALUE></EXPMETHODCALL></SIMPLEEXPREQ></MESSAGE></CIM>\n";
    }

    private void enqueue(String destination, String request) {
        synchronized (queue) {
            queue.addLast(new String[] { destination, request });
            // Started lazily under the queue lock, so there is at most one sender.
            if (sender == null) {
                sender = new Thread("IndicationProcessor " + nameSpace) {
                    public void run() {
                        sendLoop();
                    }
                };
                // A daemon thread does not keep the JVM alive; items still queued at exit are not
                // delivered.
                sender.setDaemon(true);
                sender.start();
            }
            queue.notifyAll();
        }
    }

    private void sendLoop() {
        while (true) {
            String[] item;
            synchronized (queue) {
                // The loop guards against spurious wakeups.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the sender thread.
                        return;
                    }
                }
                item = (String[]) queue.removeFirst();
            }
            try {
                // Posted outside the lock, so a slow handler does not block enqueue. A failure is
                // logged and not retried.
                post(item[0], item[1]);
            } catch (Exception e) {
                System.err.println("--- indication not delivered to " + item[0] + ": " + e);
            }
        }
    }

    /**
     * Posts the request to the handler's URL and checks that it answers 200.
     */
    static void post(String destination, String request) throws Exception {
        // Encoded first, so the fixed length is the UTF-8 byte count and not the char count.
        byte[] body = request.getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(destination).openConnection();
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
        c.setRequestProperty("CIMExport", "MethodRequest");
        c.setRequestProperty("CIMExportMethod", "ExportIndication");
        c.setFixedLengthStreamingMode(body.length);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        int status = c.getResponseCode();
        // For a status of 400 or more the body comes from the error stream, because getInputStream
        // would throw.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) {
            byte[] buf = new byte[1024];
            // The body is read to its end and closed, so HttpURLConnection can reuse the
            // connection.
            while (in.read(buf) >= 0) {
            }
            in.close();
        }
        // Any status but 200 is a failure, other 2xx ones included.
        if (status != 200) {
            throw new Exception("HTTP status " + status);
        }
    }
}
