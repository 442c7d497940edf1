package zallaNo;

import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMObjectPath;

/**
 * A list of object paths copied from an Enumeration.
 */
public class CIMObjectPathVector extends Vector
{
    public CIMObjectPathVector()
    {
    }

    /**
     * Drains e and stores the elements as they come, so getPath throws ClassCastException on any
     * element that is not a path.
     */
    public CIMObjectPathVector(Enumeration e)
    {
        while (e.hasMoreElements())
            add(e.nextElement());
    }

    public CIMObjectPath getPath(int i)
    {
        return (CIMObjectPath)get(i);
    }
}
