/*
 * Gathers systems from a CIM server, as object paths or fetched instances depending on vecType.
 * The first constructor keeps top-level CIM_ComputerSystem entries plus every CIM_StorageLibrary
 * entry. The second lists one given system with its component systems, or all computer systems
 * when none is given. is() and toType() then classify an entry by its Dedicated codes or its class
 * name, reading properties through the inherited parameter getters.
 */
package zallaNo;

import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.UnsignedInt16;
import org.ralraria.wbem.client.CIMClient;

public class SysVector extends ComponentVector
{
    public static final int UNKNOWN = 0;
    public static final int STORAGE_ARRAY = 1;
    public static final int NAS_BOX = 2;
    public static final int SWITCH = 3;
    public static final int LIBRARY = 4;

    public SysVector(boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        CIMObjectPath cop = new CIMObjectPath("CIM_ComputerSystem");
        CIMObjectPathVector boxes = null;
        try
        {
            // If enumeration fails, this loop sees an empty list, so no computer systems are
            // added, but libraries are still tried below.
            boxes = new CIMObjectPathVector(client.enumInstances(cop, true));
        }
        catch(CIMException c)
        {
            boxes = new CIMObjectPathVector();
        }
        for(int i = 0; i < boxes.size(); i++)
        {
            Trace.print(6, "Sys " + i + " : " + boxes.getPath(i));
            // Empty default: when the association query throws, the exception is swallowed and the
            // system is treated as top-level and kept.
            Enumeration e2 = (new Vector()).elements();
            try
            {
                // The system plays the PartComponent role here, so the result lists the systems
                // that contain it.
                e2 = client.associatorNames(boxes.getPath(i), "CIM_ComponentCS", "CIM_ComputerSystem", "PartComponent", null);
            }
            catch(Exception e) { }
            // only top-level systems (not part of another system) are kept
            if(e2.hasMoreElements())
                continue;
            // Fetching a full instance can throw CIMException, which escapes the constructor.
            if(vecType == OBJPATH)
                add(boxes.getPath(i));
            else
                add(client.getInstance(boxes.getPath(i), false));
        }

        cop = new CIMObjectPath("CIM_StorageLibrary");
        try
        {
            boxes = new CIMObjectPathVector(client.enumInstances(cop, true));
        }
        catch(CIMException c)
        {
            boxes = new CIMObjectPathVector();
        }
        // Libraries are added without the top-level check used for computer systems.
        for(int i = 0; i < boxes.size(); i++)
            if(vecType == OBJPATH)
                add(boxes.getPath(i));
            else
                add(client.getInstance(boxes.getPath(i), false));

        for(int j = 0; j < size(); j++)
            Trace.print(4, "Sys " + j + " : " + get(j).toString());

    }

    public SysVector(CIMObjectPath sys, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        if(sys != null)
        {
            CIMObjectPathVector subSys = new CIMObjectPathVector();
            try
            {
                // With PartComponent as the result role, the call returns the components of sys; a
                // failed query leaves the list empty.
                subSys = new CIMObjectPathVector(client.associatorNames(sys, "CIM_ComponentCS", "CIM_ComputerSystem", null, "PartComponent"));
            }
            catch(Exception e)
            {}
            for(int n = 0; n < subSys.size(); n++)
                if(vecType == OBJPATH)
                    add(subSys.getPath(n));
                else
                    add(client.getInstance(subSys.getPath(n), false));

            // Inserting sys after its components are added puts it at index 0, ahead of them.
            if(vecType == OBJPATH)
                insertElementAt(sys, 0);
            else
                insertElementAt(client.getInstance(sys, false), 0);
        } else
        {
            CIMObjectPath cop = new CIMObjectPath("CIM_ComputerSystem");
            // No try block here, so a failed enumeration reaches the caller, and no top-level
            // filtering is applied.
            CIMObjectPathVector subSys = new CIMObjectPathVector(client.enumInstances(cop, true));
            for(int n = 0; n < subSys.size(); n++)
                if(vecType == OBJPATH)
                    add(subSys.getPath(n));
                else
                    add(client.getInstance(subSys.getPath(n), false));

        }
    }

    public boolean is(int i, int boxType)
    throws CIMException
    {
        UnsignedInt16 val;
        getParameterStrVector(i, "Roles");
        Vector dedicated = getParameterStrVector(i, "Dedicated");
        // Each Dedicated element is cast to UnsignedInt16, and a boxType outside the five
        // constants falls through to false.
        switch(boxType)
        {
        default:
            break;

        case UNKNOWN:
            // Matches when any Dedicated value equals 1; for example, [3, 1] returns true at the
            // second element.
            for(int n = 0; n < dedicated.size(); n++)
            {
                val = (UnsignedInt16)dedicated.get(n);
                if(val.intValue() == 1)
                    return true;
            }

            break;

        case STORAGE_ARRAY:
            for(int n = 0; n < dedicated.size(); n++)
            {
                val = (UnsignedInt16)dedicated.get(n);
                // A storage array matches on either Dedicated code 15 or 3.
                if(val.intValue() == 15 || val.intValue() == 3)
                    return true;
            }

            break;

        // NAS_BOX never matches.
        case NAS_BOX:
            break;

        case SWITCH:
            for(int n = 0; n < dedicated.size(); n++)
            {
                val = (UnsignedInt16)dedicated.get(n);
                if(val.intValue() == 5)
                    return true;
            }

            break;

        case LIBRARY:
            // The class name is trimmed and compared ignoring case, first with the base name and
            // then with each class from the deep enumClass of CIM_StorageLibrary, so subclasses
            // also match.
            String className = getInstance(i).getClassName();
            if(className.trim().equalsIgnoreCase("CIM_StorageLibrary"))
                return true;
            CIMObjectPath rootClass = new CIMObjectPath("CIM_StorageLibrary");
            Enumeration libClasses;
            try
            {
                libClasses = client.enumClass(rootClass, true);
            }
            catch(CIMException ce)
            {
                // If the class list cannot be fetched, only an exact base-class match counts.
                return false;
            }
            do
            {
                if(!libClasses.hasMoreElements())
                    break;
                CIMObjectPath cl = (CIMObjectPath)libClasses.nextElement();
                if(className.trim().equalsIgnoreCase(cl.toString()))
                    return true;
            } while(true);
            break;
        }
        return false;
    }

    public String toType(int i)
    throws CIMException
    {
        // Both lists are rendered with Vector.toString, which brackets and comma-separates their
        // elements.
        Vector roles = getParameterStrVector(i, "Roles");
        Vector dedicated = getParameterStrVector(i, "Dedicated");
        return "Roles:" + roles + ",Dedicated:" + dedicated;
    }
}
