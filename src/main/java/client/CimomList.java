/*
 * Keeps a list of CIMOM connection entries in an XML document with a LIST root, one CIMOM element
 * per entry holding NAME, URL, NS, USER, PASS and ENABLED children. Lists come either empty from a
 * parser or loaded from a file, and the entry accessors read or write child text through the
 * shared GenericList index.
 */
package client;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CimomList extends GenericList {
    public CimomList(Document d) {
        super(d, "CIMOM");
    }

    /**
     * Builds an empty list: a new document whose only element is the LIST root, so size() is 0.
     */
    public static CimomList factory(DocumentBuilder parser) {
        Document d = parser.newDocument();
        // Append the root element.
        Element root = d.createElement("LIST");
        d.appendChild(root);
        return new CimomList(d);
    }

    public static CimomList factory(File f) throws Exception {
        // Try to read the file.
        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so external entities are never resolved.
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parserFactory.setExpandEntityReferences(false);
        DocumentBuilder parser = parserFactory.newDocumentBuilder();

        Document parsed = null;
        try {
            // A file that cannot be read yields an empty list, while malformed XML is not caught
            // here and reaches the caller.
            parsed = parser.parse(f);
        } catch (IOException ioe) {}

        if (parsed != null) {
            return new CimomList(parsed);
        }
        return factory(parser);
    }

    /**
     * The enabled argument must be non-null, since its text is written as the ENABLED value.
     */
    public void addEntry(String name, String url, String ns, String user,
                        String pass, Boolean enabled) {
        Element e = doc.createElement(tag);
        topEl.appendChild(e);

        e.appendChild(createValueElement("NAME", name));
        e.appendChild(createValueElement("URL", url));
        e.appendChild(createValueElement("NS", ns));
        e.appendChild(createValueElement("USER", user));
        e.appendChild(createValueElement("PASS", pass));
        e.appendChild(createValueElement("ENABLED", enabled.toString()));

        // Refreshes the cached node list so size() and the index-based getters see the new entry.
        list = topEl.getElementsByTagName(tag);
    }

    /**
     * Builds the same six-child entry as addEntry, then swaps it in at index i, which must be in 0
     * to size()-1.
     */
    public void replaceEntry(int i, String name, String url, String ns, String user,
                        String pass, Boolean enabled) {
        Element e = doc.createElement(tag);

        e.appendChild(createValueElement("NAME", name));
        e.appendChild(createValueElement("URL", url));
        e.appendChild(createValueElement("NS", ns));
        e.appendChild(createValueElement("USER", user));
        e.appendChild(createValueElement("PASS", pass));
        e.appendChild(createValueElement("ENABLED", enabled.toString()));

        replace(i, e);
    }

    /**
     * All getters take an index from 0 to size()-1 and return the text of the first matching
     * child, or an empty string if that child has no text.
     */
    public String getName(int i) throws Exception {
        return getValue(i, "NAME");
    }

    public String getUrl(int i) throws Exception {
        return getValue(i, "URL");
    }

    public String getNs(int i) throws Exception {
        return getValue(i, "NS");
    }

    public String getUser(int i) throws Exception {
        return getValue(i, "USER");
    }

    public String getPass(int i) throws Exception {
        return getValue(i, "PASS");
    }

    /**
     * Only a case-insensitive match of "true" counts as enabled; for example "TRUE" gives true
     * while "yes" or "" gives false.
     */
    public boolean getEnabled(int i) throws Exception {
        return getValue(i, "ENABLED").equalsIgnoreCase("true");
    }

    public void setEnabled(int i, boolean value) throws Exception {
        setValue(i, "ENABLED", new Boolean(value).toString());
    }
}
