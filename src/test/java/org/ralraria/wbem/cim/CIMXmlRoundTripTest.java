/*
 * Builds a class, instances and a qualifier declaration in memory the way the MOF compiler does.
 * It writes each one with toXml, reads it back through XMLParse and the XMLNode constructors or
 * XMLClass, then compares the result with the original. diskClass() is the shared fixture. Its
 * properties differ in origin class, key flag, default value and array type, and its method has an
 * input parameter and an output reference parameter. The last tests check that writing a filtered
 * instance leaves the instance unchanged, and how the parser treats empty text, escapes and broken
 * input.
 */
package org.ralraria.wbem.cim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.ralraria.wbemcmd.xml.HTTPException;
import org.ralraria.wbemcmd.xml.XMLClass;
import org.ralraria.wbemcmd.xml.XMLNode;
import org.ralraria.wbemcmd.xml.XMLParse;

/**
 * Classes and instances written as CIM-XML by toXml and read back through XMLParse and the
 * XMLNode constructors, as a CIM-XML client and the server exchange them.
 */
class CIMXmlRoundTripTest {

    static XMLNode parse(String xml) throws Exception {
        // The XML is encoded as UTF-8 bytes, and the root XMLNode of the parsed tree is returned.
        return new XMLParse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parse();
    }

    /** A qualifier as the MOF compiler builds it: the value's type is the literal's. */
    static CIMQualifier qualifier(String name, Object value, int type) {
        // The qualifier type and the value both take the same predefined type, so the value's type
        // is the type of the given literal.
        CIMQualifierType qt = new CIMQualifierType();
        qt.setType(CIMDataType.getPredefinedType(type));
        CIMQualifier q = new CIMQualifier(name, qt);
        q.setValue(new CIMValue(value, CIMDataType.getPredefinedType(type)));
        return q;
    }

    static Vector list(Object... items) {
        // Arguments are copied into a Vector in order, including any null element.
        Vector v = new Vector();
        for (Object o : items)
            v.addElement(o);
        return v;
    }

    /** Test_Disk : CIM_LogicalDevice, as MOFParse would build it. */
    static CIMClass diskClass() {
        CIMClass cc = new CIMClass();
        cc.setName("Test_Disk");
        cc.setSuperClass("CIM_LogicalDevice");
        // The Description text holds <, &, > and quotes, so the round trip also exercises XML
        // escaping.
        cc.setQualifiers(list(qualifier("Description", "A disk <&> \"x\"", 9)));

        CIMProperty id = new CIMProperty();
        id.setName("DeviceID");
        id.setType(new CIMDataType(9));
        // Code 10 is boolean, as the qualifier declaration test shows. The Key qualifier is what
        // marks DeviceID as a key property.
        id.setQualifiers(list(qualifier("Key", "true", 10)));
        id.setOriginClass("CIM_LogicalDevice");
        cc.addProperty(id);

        CIMProperty size = new CIMProperty();
        size.setName("Size");
        size.setType(new CIMDataType(7));
        // The default is given as text with a uint32 type, while the property is declared with
        // code 7. The round trip expects an UnsignedInt64 back, so the declared type decides what
        // is read.
        size.setValue(new CIMValue("100", CIMDataType.getPredefinedType(5)));
        size.setOriginClass("Test_Disk");
        cc.addProperty(size);

        CIMProperty dedicated = new CIMProperty();
        dedicated.setName("Dedicated");
        // Dedicated has no default value, so after the round trip it comes back with a null value.
        dedicated.setType(new CIMDataType(CIMDataType.findArrayType(3)));
        dedicated.setOriginClass("Test_Disk");
        cc.addProperty(dedicated);

        CIMParameter name = new CIMParameter();
        name.setName("ElementName");
        name.setType(new CIMDataType(9));
        name.setQualifiers(list(qualifier("IN", "true", 10)));
        CIMParameter job = new CIMParameter();
        job.setName("Job");
        // A parameter typed by class name is a reference. IN false with OUT true makes Job an
        // output parameter.
        job.setType(new CIMDataType("CIM_ConcreteJob"));
        job.setQualifiers(list(qualifier("IN", "false", 10), qualifier("OUT", "true", 10)));
        CIMMethod m = new CIMMethod();
        m.setName("CreateVolume");
        m.setType(new CIMDataType(5));
        m.setParameters(list(name, job));
        cc.addMethod(m);
        return cc;
    }

    @Test
    void classRoundTrip() throws Exception {
        CIMClass back = new CIMClass(parse(diskClass().toXml(true)));

        assertEquals("Test_Disk", back.getName());
        assertEquals("CIM_LogicalDevice", back.getSuperClass());
        // Qualifier, property and method lookups below use a different case from the declared
        // names, so they must ignore case.
        assertEquals("A disk <&> \"x\"", back.getQualifier("description").getValue().getValue());
        assertTrue(back.getProperty("deviceid").isKey());
        assertFalse(back.getProperty("Size").isKey());
        assertEquals(new UnsignedInt64(new java.math.BigInteger("100")),
            back.getProperty("Size").getValue().getValue());
        assertTrue(back.getProperty("Dedicated").getType().isArrayType());
        assertNull(back.getProperty("Dedicated").getValue());
        // getAllProperties counts the three declared properties.
        assertEquals(3, back.getAllProperties().size());

        CIMMethod m = back.getMethod("createvolume");
        assertEquals(5, m.getType().getType());
        Vector params = m.getParameters();
        assertEquals("ElementName", ((CIMParameter) params.elementAt(0)).getName());
        CIMParameter job = (CIMParameter) params.elementAt(1);
        assertTrue(job.getType().isReferenceType());
        assertNotNull(job.getQualifier("out"));
        assertNull(((CIMParameter) params.elementAt(0)).getQualifier("OUT"));
    }

    @Test
    void instanceWithPathRoundTrip() throws Exception {
        CIMInstance ci = diskClass().newInstance();
        ci.setProperty("DeviceID", new CIMValue("disk0"));
        // The null in the middle must come back as null, in the same place, for the equality check
        // below.
        Vector dedicated = list(new UnsignedInt16(3), null, new UnsignedInt16(15));
        ci.setProperty("Dedicated", new CIMValue(dedicated, new CIMDataType(CIMDataType.findArrayType(3))));
        // The path is built from the instance's key pairs, so only DeviceID is in it.
        CIMObjectPath path = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
        path.setNameSpace("root/cimv2");

        // VALUE.OBJECTWITHPATH as XMLAssociators writes it and XMLClass.getObjectWithPath reads it
        XMLNode node = parse("<VALUE.OBJECTWITHPATH>" + ci.toXml(path) + "</VALUE.OBJECTWITHPATH>");
        Vector objects = new Vector();
        // getObjectWithPath adds the decoded instance to the given Vector and returns the path
        // that went with it.
        CIMObjectPath backPath = XMLClass.getObjectWithPath(node, objects);
        CIMInstance back = (CIMInstance) objects.elementAt(0);

        assertEquals(path, backPath);
        assertEquals("Test_Disk", back.getClassName());
        Vector keys = back.getKeyValuePairs();
        assertEquals(1, keys.size());
        assertEquals("DeviceID", ((CIMProperty) keys.elementAt(0)).getName());
        assertEquals("disk0", ((CIMProperty) keys.elementAt(0)).getValue().getValue());
        assertEquals(dedicated, back.getProperty("dedicated").getValue().getValue());
        // A path rebuilt from the keys that were read back equals the written one, even though it
        // lacks the namespace.
        assertEquals(path, new CIMObjectPath(back.getClassName(), keys));
    }

    @Test
    void filteredInstanceXmlLeavesReceiverWhole() throws Exception {
        CIMInstance ci = diskClass().newInstance();
        ci.setProperty("DeviceID", new CIMValue("disk0"));

        // as XMLGetInstance writes it: no path, only listed properties, no qualifiers
        CIMInstance back = new CIMInstance(parse(ci.toXml(null, false, false, false, new String[] { "size", "DEVICEID" })));
        assertEquals(2, back.getProperties().size());
        assertTrue(back.getKeyValuePairs().isEmpty());

        // localElements keeps what Test_Disk itself declares
        CIMInstance local = ci.localElements();
        assertNull(local.getProperty("DeviceID"));
        assertNotNull(local.getProperty("Size"));

        // Writing the filtered XML did not remove any property or qualifier from the instance
        // itself.
        assertEquals(3, ci.getProperties().size());
        assertTrue(ci.getProperty("DeviceID").isKey());
    }

    @Test
    void keysWithoutValueAndFalseKeys() {
        CIMClass cc = diskClass();
        CIMProperty notKey = new CIMProperty("Other");
        // A KEY qualifier whose value is false does not make Other a key.
        notKey.addQualifier(qualifier("KEY", Boolean.FALSE, 10));
        cc.addProperty(notKey);
        CIMInstance ci = cc.newInstance();

        Vector keys = ci.getKeyValuePairs();
        // Only DeviceID is a key. It is reported even though no value has been set on it.
        assertEquals(1, keys.size());
        // XMLCreateInstance reports CIM_ERR_MISSING_KEY on key.getValue().getValue() == null
        assertNull(((CIMProperty) keys.elementAt(0)).getValue().getValue());
        // the instance's properties are copies: the class keeps its own
        ci.getProperty("DeviceID").addQualifier(qualifier("Description", "x", 9));
        // The class's DeviceID still has just its Key qualifier.
        assertEquals(1, cc.getProperty("DeviceID").getQualifiers().size());
    }

    @Test
    void qualifierDeclarationXml() throws Exception {
        CIMQualifierType qt = new CIMQualifierType();
        qt.setName("Key");
        qt.setType(new CIMDataType(10));
        qt.setDefaultValue(new CIMValue("false", CIMDataType.getPredefinedType(10)));
        // The checks below expect flavor 2 to appear as OVERRIDABLE="false", and scopes 5 and 6 as
        // PROPERTY and REFERENCE.
        qt.addFlavor(CIMFlavor.getFlavor(2));
        qt.addScope(new CIMScope(5));
        qt.addScope(new CIMScope(6));

        XMLNode node = parse(qt.toXml());
        assertEquals(XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION, node.getToken());
        assertEquals("boolean", node.getAttribute("TYPE"));
        assertEquals("false", node.getAttribute("OVERRIDABLE"));
        // The first child is the SCOPE element and the next sibling is the default VALUE. A scope
        // that was not added has no attribute at all, so it reads as null rather than "false".
        XMLNode scope = node.getChild();
        assertEquals("true", scope.getAttribute("PROPERTY"));
        assertEquals("true", scope.getAttribute("REFERENCE"));
        assertNull(scope.getAttribute("CLASS"));
        assertEquals("false", scope.getNext().getText());
    }

    /** A backslash before n, t or another backslash comes back as it was, not as a newline or tab. */
    @Test
    void backslashPairsRoundTrip() throws Exception {
        // The text holds backslash-n, backslash-t and a doubled backslash, plus a real newline.
        String text = "C:\\new\\table\\\\x\n";
        assertEquals(text, new CIMValue(parse(new CIMValue(text).toXml())).getValue());
    }

    @Test
    void parserKeepsEmptyTextNullAndRejectsBrokenXml() throws Exception {
        XMLNode node = parse("<CIM><VALUE></VALUE><VALUE>a&amp;b</VALUE></CIM>");
        // An empty element gives null text, and &amp; is decoded to &.
        assertNull(node.getChild().getText());
        assertEquals("a&b", node.getChild().getNext().getText());

        // Mismatched tags make the parse throw HTTPException, while parsing a file path that does
        // not exist returns null.
        assertThrows(HTTPException.class, () -> parse("<CIM><VALUE></CIM>"));
        assertNull(new XMLParse().parse("/nonexistent/file.xml"));
    }
}
