package zallaNo;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;

/**
 * Base of every component list: a Vector holding either object paths (OBJPATH) or full
 * instances (INSTANCE), with readers that work on either kind of element.
 */
public class ComponentVector extends Vector
{
    /** Elements are CIMObjectPaths. */
    public static final boolean OBJPATH = false;
    /** Elements are CIMInstances. */
    public static final boolean INSTANCE = true;

    protected CIMClient client;
    protected CIMNameSpace nameSpace;
    /**
     * OBJPATH (false) or INSTANCE (true). It is fixed at construction and decides what
     * doAssociatorCall adds.
     */
    protected boolean vecType;

    /**
     * An empty list; subclasses fill it.
     */
    public ComponentVector(boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    {
        this.vecType = vecType;
        this.client = client;
        this.nameSpace = nameSpace;
    }

    /**
     * The objects of class resultClass associated to cop through assocClass.
     */
    public ComponentVector(boolean vecType, CIMClient client, CIMNameSpace nameSpace,
                           CIMObjectPath cop, String assocClass, String resultClass)
    throws CIMException
    {
        this(vecType, client, nameSpace);
        doAssociatorCall(cop, assocClass, resultClass);
    }

    /**
     * Adds the objects associated to cop, following any reference end.
     */
    protected void doAssociatorCall(CIMObjectPath cop, String assocClass, String resultClass)
    throws CIMException
    {
        doAssociatorCall(cop, assocClass, resultClass, null, null);
    }

    /**
     * Adds the objects associated to cop, cop being at role and the result at resultRole (null
     * means any end); as paths or as instances depending on vecType.
     */
    protected void doAssociatorCall(CIMObjectPath cop, String assocClass, String resultClass,
                                    String role, String resultRole)
    throws CIMException
    {
        // Names are fetched first. In INSTANCE mode each one is then fetched on its own, so n
        // results cost n + 1 requests.
        Enumeration e = client.associatorNames(cop, assocClass, resultClass, role, resultRole);
        while (e.hasMoreElements())
        {
            CIMObjectPath p = (CIMObjectPath)e.nextElement();
            if (vecType == OBJPATH)
                add(p);
            else
                add(client.getInstance(p, false));
        }
        // Prints only when diagMode is above 6, as with -d. The count is the whole list, including
        // elements added by earlier calls.
        Trace.print(6, "Associators of " + cop + " by " + assocClass + " : " + size());
    }

    /**
     * The path of element i; for an instance it is built from its class and keys.
     */
    public CIMObjectPath getPath(int i)
    throws CIMException
    {
        Object o = get(i);
        if (o instanceof CIMInstance)
        {
            CIMInstance ci = (CIMInstance)o;
            // The path is built from the class name and key values only.
            return new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
        }
        return (CIMObjectPath)o;
    }

    /**
     * The instance of element i; a path is fetched from the CIMOM.
     */
    public CIMInstance getInstance(int i)
    throws CIMException
    {
        Object o = get(i);
        if (o instanceof CIMInstance)
            return (CIMInstance)o;
        // A path element is fetched from the CIMOM on every call; nothing is cached.
        return client.getInstance((CIMObjectPath)o, false);
    }

    /**
     * The value of property propName of element i, or null when the property is missing or
     * has no value.
     */
    protected Object getParameter(int i, String propName)
    throws CIMException
    {
        // For a path element this fetches the whole instance to read one property.
        CIMProperty p = getInstance(i).getProperty(propName);
        if (p == null)
            return null;
        CIMValue v = p.getValue();
        // A missing property and a NULL value both give null, so callers cannot tell the two
        // apart.
        if (v == null || v.isNullValue())
            return null;
        return v.getValue();
    }

    /**
     * The property as text; "" when missing.
     */
    public String getParameterStr(int i, String propName)
    throws CIMException
    {
        Object o = getParameter(i, propName);
        // A missing property and a NULL value both give "".
        return o == null ? "" : o.toString();
    }

    /**
     * The elements of an array property as they are held (e.g. UnsignedInt16), null elements
     * left out; empty when missing. A scalar gives a one-element Vector.
     */
    public Vector getParameterStrVector(int i, String propName)
    throws CIMException
    {
        Object o = getParameter(i, propName);
        Vector v = new Vector();
        if (o instanceof Vector)
            v.addAll((Vector)o);
        else if (o != null)
            v.add(o);
        // Removes every null, e.g. [2, null] becomes [2].
        v.removeAll(Collections.singleton(null));
        return v;
    }

    /**
     * The property as an int; 0 when missing.
     */
    public int getParameterInt(int i, String propName)
    throws CIMException
    {
        Object o = getParameter(i, propName);
        // Parsed from the value's text. A value outside int range, e.g. a uint32 of 3000000000, or
        // non-numeric text, throws NumberFormatException.
        return o == null ? 0 : Integer.parseInt(o.toString());
    }

    /**
     * The property as a BigInteger (uint64 values); 0 when missing.
     */
    public BigInteger getParameterBI(int i, String propName)
    throws CIMException
    {
        Object o = getParameter(i, propName);
        // Parsed from text, so uint64 values above Long.MAX_VALUE keep all their digits.
        return o == null ? BigInteger.ZERO : new BigInteger(o.toString());
    }
}
