/*
 * Turns CIM instances into nested XML elements and keeps them as CLASS entries under a LIST root,
 * loaded from a file or started empty. Each instance becomes a CLASS element with one child per
 * non-null property. Array values are written as repeated VALUE children, and values of the type
 * checked in parseValue nest a further CLASS element.
 */
package client;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EventList extends GenericList {
    public EventList(Document d) {
        super(d, "CLASS");
    }

    public static EventList factory(DocumentBuilder parser) {
        Document d = parser.newDocument();
        // Append the root element.
        Element root = d.createElement("LIST");
        d.appendChild(root);
        return new EventList(d);
    }

    public static EventList factory(File f) throws Exception {
        // Try to read the file.
        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so external entities are never resolved.
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parserFactory.setExpandEntityReferences(false);
        DocumentBuilder parser = parserFactory.newDocumentBuilder();

        Document parsed = null;
        try {
            // Both unreadable and malformed files fall back to an empty list here.
            parsed = parser.parse(f);
        } catch (IOException | SAXException ioe) {}

        if (parsed != null) {
            return new EventList(parsed);
        }
        return factory(parser);
    }

    /**
     * Returns an element named after the upper-cased property. A null or empty value gives an
     * empty element, and for example name "Name" with value "abc" gives NAME holding the text
     * "abc".
     */
    Element parseValue(CIMValue v, String name) throws Exception {
        Element ret = doc.createElement(name.toUpperCase());
        if (v.isNullValue() || v.isEmpty()) return ret;
        if (v.getType().equals(new CIMDataType(42))) {
            // The value is cast to CIMInstance and nested recursively, so a nested CLASS element
            // also counts as a list entry.
            ret.appendChild(parseInstance((CIMInstance)v.getValue()));
            return ret;
        } else if (v.isArrayValue()) {
            Vector items = (Vector)v.getValue();
            if (items != null) {
                for (int n = 0; n < items.size(); n++) {
                    if (items.get(n) != null) {
                        // Null array items are skipped, so ["a", null, "b"] yields two VALUE
                        // children, a and b.
                        ret.appendChild(createValueElement("VALUE",
                                                items.get(n).toString()));
                    }
                }
                return ret;
            }
        }
        if ((v.getValue() != null)) {
            // Replaces the empty element with one carrying the value's text; an array whose item
            // vector is null also ends up here.
            ret = createValueElement(name.toUpperCase(), v.getValue().toString());
        }
        return ret;
    }

    Element parseInstance(CIMInstance i) throws Exception {
        Element e = doc.createElement("CLASS");
        Vector propList = i.getProperties();
        for (int n = 0; n < propList.size(); n++) {
            CIMProperty p = (CIMProperty)propList.get(n);
            if (p.getValue() != null) {
                e.appendChild(parseValue(p.getValue(), p.getName()));
            }
        }
        return e;
    }

    /**
     * Appends the element without refreshing the node list, which picks up the new entry only
     * because DOM tag lists are live.
     */
    void addInstance(CIMInstance i) throws Exception {
        topEl.appendChild(parseInstance(i));
    }
}
