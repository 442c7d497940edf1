/*
 * Checks the text form of CIMObjectPath against an exact string, then checks that parse turns it
 * back into an equal path. It also covers equality and hashing across case, host and namespace,
 * and the CIM-XML written by toXml and read by the XMLNode constructor. key() builds a key
 * property whose type comes from its value. assocPath() builds a path whose keys cover the awkward
 * cases: a string with a quote and a backslash, a uint32, a boolean, and a reference to a second
 * path.
 */
package org.ralraria.wbem.cim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.ralraria.wbemcmd.xml.XMLNode;
import org.ralraria.wbemcmd.xml.XMLParse;

/**
 * The text form of object paths and its parse, path identity, and the CIM-XML of paths.
 */
class CIMObjectPathTest {

    /**
     * The property's type is copied from the value, so it always matches the value.
     */
    static CIMProperty key(String name, CIMValue value) {
        CIMProperty p = new CIMProperty();
        p.setName(name);
        p.setType(value.getType());
        p.setValue(value);
        return p;
    }

    /** An association path: a string key with quote and backslash, a uint32, a boolean, a reference. */
    static CIMObjectPath assocPath() {
        Vector ref = new Vector();
        ref.addElement(key("Name", new CIMValue("disk \"0\"\\a")));
        ref.addElement(key("CreationClassName", new CIMValue("CIM_DiskDrive")));
        CIMObjectPath disk = new CIMObjectPath("CIM_DiskDrive", ref);
        // The referenced path carries a namespace, so the XML round trip can check that the
        // namespace survives inside the reference.
        disk.setNameSpace("root/cimv2");
        Vector keys = new Vector();
        keys.addElement(key("Slot", new CIMValue(new UnsignedInt32(5))));
        keys.addElement(key("Dependent", new CIMValue(disk)));
        keys.addElement(key("active", new CIMValue(Boolean.TRUE)));
        return new CIMObjectPath("Vendor_Placement", keys);
    }

    @Test
    void textFormRoundTrips() throws CIMException {
        CIMObjectPath path = assocPath();
        String text = path.toString();
        // Keys are written in case-insensitive name order, so active, Dependent, Slot replaces the
        // order they were added in; the same holds for the keys inside the reference. A reference
        // is marked (reference) and quoted. The quote in the value becomes \" inside the inner
        // path, then \\\" once that whole path is quoted as the outer value.
        assertEquals("Vendor_Placement.active=true,"
            + "Dependent=(reference)\"CIM_DiskDrive.CreationClassName=\\\"CIM_DiskDrive\\\","
            + "Name=\\\"disk \\\\\\\"0\\\\\\\"\\\\\\\\a\\\"\",Slot=5", text);
        CIMObjectPath back = new CIMObjectPath();
        back.parse(text);
        // The parsed path must equal the original and must print the same text, so the text form
        // is stable.
        assertEquals(path, back);
        assertEquals(text, back.toString());
        CIMObjectPath ref = (CIMObjectPath)((CIMProperty)back.getKeys().elementAt(1)).getValue().getValue();
        // 41 is the reference type code, so the parsed key is typed as a reference, not as a
        // string.
        assertEquals(41, ((CIMProperty)back.getKeys().elementAt(1)).getType().getType());
        assertEquals("disk \"0\"\\a", ((CIMProperty)ref.getKeys().elementAt(1)).getValue().getValue());

        // MOF reference literals carry a host and namespace prefix
        back.parse("//somehost/root/cimv2:CIM_System.Name=\"s1\"");
        assertEquals("CIM_System", back.getObjectName());
        assertEquals("root/cimv2", back.getNameSpace());
        assertEquals("somehost", back.getFullNameSpace().getHost());
        // toString leaves out the host and namespace that parse took from the prefix.
        assertEquals("CIM_System.Name=\"s1\"", back.toString());

        // The rejected inputs are a trailing dot, a key with no value, an unclosed quote, an
        // unquoted word, and a number containing a space.
        for (String bad : new String[] { "CIM_X.", "CIM_X.Name", "CIM_X.Name=\"a", "CIM_X.Name=abc", "CIM_X.N=1 2" }) {
            assertThrows(CIMException.class, () -> new CIMObjectPath().parse(bad), bad);
        }
    }

    @Test
    void equalityIgnoresCaseHostAndAMissingNameSpace() throws CIMException {
        CIMObjectPath a = new CIMObjectPath();
        a.parse("CIM_System.Name=\"s1\",Id=5");
        a.setHost("hostA");
        a.setNameSpace("root/cimv2");
        CIMObjectPath b = new CIMObjectPath();
        b.parse("cim_SYSTEM.id=5,NAME=\"s1\"");
        b.setHost("hostB");
        // The class and key names differ in case and order, the hosts differ, and only a has a
        // namespace, yet the two paths are equal.
        assertEquals(a, b);
        // Equal hash codes are required for the Hashtable lookup that follows to find a's entry
        // through b.
        assertEquals(a.hashCode(), b.hashCode());
        Hashtable table = new Hashtable();
        table.put(a, "x");
        assertEquals("x", table.get(b));

        // the number 5 and the text "5" are the same key value
        Vector keys = new Vector();
        keys.addElement(key("Name", new CIMValue("s1")));
        keys.addElement(key("Id", new CIMValue(new UnsignedInt16(5))));
        // This path has no namespace while a has one, and they still compare equal.
        assertEquals(a, new CIMObjectPath("CIM_System", keys));

        b.setNameSpace("/root/other/");
        // Once both sides carry a namespace, different namespaces make the paths unequal.
        assertNotEquals(a, b);
        b.setNameSpace(null);
        b.parse("CIM_System.Name=\"S1\",Id=5");
        // Key names ignore case but string key values do not, so "S1" does not equal "s1".
        assertNotEquals(a, b);
    }

    @Test
    void xmlRoundTrip() throws Exception {
        CIMObjectPath path = assocPath();
        // toXml writes an INSTANCENAME element, with no namespace around it.
        XMLNode node = new XMLParse(new ByteArrayInputStream(path.toXml().getBytes("UTF-8"))).parse();
        assertEquals(XMLNode.XML_ELEMENT_INSTANCENAME, node.getToken());
        CIMObjectPath back = new CIMObjectPath(node);
        assertEquals(path, back);
        CIMObjectPath ref = (CIMObjectPath)((CIMProperty)back.getKeys().elementAt(1)).getValue().getValue();
        assertEquals("root/cimv2", ref.getNameSpace());

        // Wrapped in LOCALINSTANCEPATH, the namespace comes from the sibling namespace element.
        // The printed text is unchanged because toString omits the namespace.
        String xml = "<LOCALINSTANCEPATH>" + new CIMNameSpace("", "root/cimv2").toXml(true)
            + path.toXml() + "</LOCALINSTANCEPATH>";
        back = new CIMObjectPath(new XMLParse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).parse());
        assertEquals("root/cimv2", back.getNameSpace());
        assertEquals(path.toString(), back.toString());
    }
}
