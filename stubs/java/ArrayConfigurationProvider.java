import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMParameter;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.cim.UnsignedInt32;
import org.ralraria.wbem.cim.UnsignedInt64;
import org.ralraria.wbem.client.CIMOMHandle;

/**
 * STAND-IN: this class stands in for the storage array's own firmware, which a real array's
 * CIM agent would call to carve a volume out of a pool. Nothing here talks to hardware; the
 * "volume" is only the CIM instances it creates in the object manager's repository.
 * <P>
 * It is the method provider of the sample array's storage configuration service: that service's
 * class in stubs/mof/devices.mof names this class in its Provider qualifier, and the object
 * manager calls {@link #invokeMethod} for the extrinsic methods of that class.
 * <P>
 * CreateStorageVolume(Goal, Size, InPool) creates a CIM_StorageVolume of Size bytes (512-byte
 * blocks, rounded up) in the pool InPool, with the associations the inventory walk reads:
 * CIM_SystemDevice from the system hosting the pool (CIM_HostedStoragePool; else the system
 * hosting the service, CIM_HostedService) and CIM_AllocatedFromStoragePool from the pool. It
 * returns 0 and hands the new volume back in the method's reference [OUT] parameter. Goal is
 * accepted and not used.
 */
public class ArrayConfigurationProvider
{
    static final BigInteger BLOCKSIZE = BigInteger.valueOf(512);

    /** Names of the input parameters by position when the method definition cannot be read. */
    static final String[] DEFAULT_IN = { "Goal", "Size", "InPool" };

    public ArrayConfigurationProvider() {
    }

    /**
     * Serves an extrinsic method of the configuration service at path.
     *
     * @param handle the object manager, on the namespace of path
     * @param inParams CIMProperty (name, value) entries, or CIMValue entries by the position of
     *        their parameter among the [IN] parameters (a missing one is null)
     * @param outParams receives one CIMProperty per [OUT] parameter, in definition order
     */
    public CIMValue invokeMethod(CIMOMHandle handle, CIMObjectPath path, String methodName,
				 Vector inParams, Vector outParams) throws CIMException
    {
	if (!methodName.equalsIgnoreCase("CreateStorageVolume")) {
	    throw new CIMException("CIM_ERR_METHOD_NOT_FOUND", methodName);
	}
	CIMMethod method = findMethod(handle, path, methodName);
	Hashtable in = inValues(method, inParams);
	CIMValue size = (CIMValue)in.get("size");
	CIMValue pool = (CIMValue)in.get("inpool");
	if (size == null || size.getValue() == null || pool == null || pool.getValue() == null) {
	    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "CreateStorageVolume needs Size and InPool");
	}
	BigInteger bytes = new BigInteger(size.getValue().toString());
	BigInteger blocks = bytes.add(BLOCKSIZE.subtract(BigInteger.ONE)).divide(BLOCKSIZE);
	String ns = path.getNameSpace();

	// The pool and its system, as the repository holds them (getInstance refuses an unknown pool).
	CIMInstance poolInst = handle.getInstance((CIMObjectPath)pool.getValue(), false);
	CIMObjectPath poolPath = new CIMObjectPath(poolInst.getClassName(), poolInst.getKeyValuePairs());
	CIMObjectPath sys = first(handle.associatorNames(poolPath, "CIM_HostedStoragePool", null,
							  "PartComponent", "GroupComponent"));
	if (sys == null) {
	    sys = first(handle.associatorNames(path, "CIM_HostedService", null, "Dependent", "Antecedent"));
	}
	if (sys == null) {
	    throw new CIMException("CIM_ERR_FAILED", "no system hosts " + poolPath);
	}
	CIMInstance sysInst = handle.getInstance(sys, false);
	CIMObjectPath sysPath = new CIMObjectPath(sysInst.getClassName(), sysInst.getKeyValuePairs());

	// The volume, numbered after the volumes there are.
	CIMObjectPath volClassPath = new CIMObjectPath("CIM_StorageVolume", ns);
	CIMClass volClass = handle.getClass(volClassPath, false);
	int n = 0;
	for (Enumeration e = handle.enumInstances(volClassPath, true); e.hasMoreElements(); e.nextElement()) {
	    n++;
	}
	CIMObjectPath volPath = null;
	while (volPath == null) {
	    n++;
	    CIMInstance vol = volClass.newInstance();
	    vol.setProperty("SystemCreationClassName", sysInst.getProperty("CreationClassName").getValue());
	    vol.setProperty("SystemName", sysInst.getProperty("Name").getValue());
	    vol.setProperty("CreationClassName", new CIMValue("CIM_StorageVolume"));
	    vol.setProperty("DeviceID", new CIMValue("vol" + n));
	    vol.setProperty("ElementName", new CIMValue("Volume " + n));
	    vol.setProperty("BlockSize", uint64(BLOCKSIZE));
	    vol.setProperty("NumberOfBlocks", uint64(blocks));
	    try {
		handle.createInstance(volClassPath, vol);
		volPath = new CIMObjectPath(vol.getClassName(), vol.getKeyValuePairs());
	    } catch (CIMException ce) {
		if (!"CIM_ERR_ALREADY_EXISTS".equals(ce.getID())) throw ce;
	    }
	}

	associate(handle, ns, "CIM_SystemDevice", "GroupComponent", sysPath, "PartComponent", volPath, null);
	associate(handle, ns, "CIM_AllocatedFromStoragePool", "Antecedent", poolPath, "Dependent", volPath,
		  uint64(blocks.multiply(BLOCKSIZE)));

	// One entry per [OUT] parameter: the volume for a reference, the size for Size.
	Vector params = method == null ? new Vector() : method.getParameters();
	for (int i = 0; i < params.size(); i++) {
	    CIMParameter p = (CIMParameter)params.get(i);
	    if (p.getQualifier("OUT") == null) continue;
	    if (p.getType() != null && p.getType().isReferenceType()) {
		outParams.add(new CIMProperty(p.getName(), new CIMValue(volPath, new CIMDataType(41))));
	    } else {
		outParams.add(new CIMProperty(p.getName(), uint64(blocks.multiply(BLOCKSIZE))));
	    }
	}
	if (method == null) {
	    outParams.add(new CIMProperty("TheElement", new CIMValue(volPath, new CIMDataType(41))));
	}
	return new CIMValue(new UnsignedInt32(0), new CIMDataType(5));
    }

    /**
     * The method's definition on the class of the instance at path or its nearest superclass
     * that has it; null when none is found.
     */
    CIMMethod findMethod(CIMOMHandle handle, CIMObjectPath path, String methodName) throws CIMException
    {
	String cn = handle.getInstance(path, false).getClassName();
	while (cn != null) {
	    CIMClass cc = handle.getClass(new CIMObjectPath(cn, path.getNameSpace()), false);
	    if (cc == null) return null;
	    if (cc.getMethod(methodName) != null) return cc.getMethod(methodName);
	    cn = cc.getSuperClass();
	}
	return null;
    }

    /**
     * The input values by lower-case parameter name. A CIMValue entry is named by its position
     * among the [IN] parameters of the definition.
     */
    Hashtable inValues(CIMMethod method, Vector inParams)
    {
	Vector inNames = new Vector();
	if (method != null) {
	    Vector params = method.getParameters();
	    for (int i = 0; i < params.size(); i++) {
		CIMParameter p = (CIMParameter)params.get(i);
		if (p.getQualifier("IN") != null) inNames.add(p.getName());
	    }
	}
	if (inNames.size() == 0) {
	    for (int i = 0; i < DEFAULT_IN.length; i++) inNames.add(DEFAULT_IN[i]);
	}
	Hashtable in = new Hashtable();
	for (int i = 0; inParams != null && i < inParams.size(); i++) {
	    Object o = inParams.get(i);
	    if (o instanceof CIMProperty && ((CIMProperty)o).getValue() != null) {
		in.put(((CIMProperty)o).getName().toLowerCase(), ((CIMProperty)o).getValue());
	    } else if (o instanceof CIMValue && i < inNames.size()) {
		in.put(((String)inNames.get(i)).toLowerCase(), o);
	    }
	}
	return in;
    }

    /** Creates an association instance of class cls between the two paths. */
    void associate(CIMOMHandle handle, String ns, String cls, String role1, CIMObjectPath p1,
		   String role2, CIMObjectPath p2, CIMValue spaceConsumed) throws CIMException
    {
	CIMObjectPath cp = new CIMObjectPath(cls, ns);
	CIMInstance a = handle.getClass(cp, false).newInstance();
	a.setProperty(role1, new CIMValue(p1, new CIMDataType(41)));
	a.setProperty(role2, new CIMValue(p2, new CIMDataType(41)));
	if (spaceConsumed != null) a.setProperty("SpaceConsumed", spaceConsumed);
	handle.createInstance(cp, a);
    }

    static CIMValue uint64(BigInteger v)
    {
	return new CIMValue(new UnsignedInt64(v), new CIMDataType(7));
    }

    static CIMObjectPath first(Enumeration e)
    {
	return (e != null && e.hasMoreElements()) ? (CIMObjectPath)e.nextElement() : null;
    }
}
