/*
 * Wraps a DOM document whose root element holds entries with one shared tag, and gives index-based
 * access to them through a node list of that tag. Subclasses build entries with createValueElement
 * and read or write child text through getValue and setValue, and save writes the whole document
 * to a file.
 */
package client;

import java.io.File;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GenericList {
    String tag;
    Element topEl;
    Document doc;
    /**
     * Matches descendants at any depth, not just direct children of the root.
     */
    NodeList list;

    public GenericList(Document d, String tag) {
        this.tag = tag;
        doc = d;
        topEl = d.getDocumentElement();
        list = topEl.getElementsByTagName(tag);
    }

    public Element get(int i) {
        // Returns a deep copy, so changes to the returned element do not reach the document.
        return (Element)list.item(i).cloneNode(true);
    }

    public int size() {
        return list.getLength();
    }

    public void replace(int i, Element newEl) {
        // Importing copies the element into this document, so it may come from another document.
        Element iE = (Element)doc.importNode(newEl, true);
        topEl.replaceChild(iE, list.item(i));
        list = topEl.getElementsByTagName(tag);
    }

    public void add(Element newEl) {
        Element iE = (Element)doc.importNode(newEl, true);
        topEl.appendChild(iE);
        list = topEl.getElementsByTagName(tag);
    }

    public String getValue(int i, String tag) throws Exception {
        // Uses the first descendant with the given tag and expects its first child, if any, to be
        // text.
        NodeList n = ((Element)list.item(i)).getElementsByTagName(tag);
        Element val = (Element)n.item(0);
        Text t = (Text)val.getFirstChild();
        // A value element with no children reads as an empty string.
        if (t == null) return "";

        return t.getData();
    }

    public Element createValueElement(String name, String value) {
        Element e = doc.createElement(name);
        Text v = doc.createTextNode(value);
        e.appendChild(v);
        return e;
    }

    public void setValue(int i, String tag, String newValue) throws Exception {
        NodeList n = ((Element)list.item(i)).getElementsByTagName(tag);
        Element val = (Element)n.item(0);
        Text t = (Text)val.getFirstChild();
        t.setData(newValue);
    }

    public void delete(int i) {
        Node n = list.item(i);
        topEl.removeChild(n);
    }

    public void deleteAll() {
        // The node list is live, so remove from the end to keep indices valid.
        for (int n = this.size() - 1; n >= 0; n--) {
            this.delete(n);
        }
    }

    public Document getDoc() {
        return doc;
    }

    /**
     * Serialises the whole document unchanged into the file, replacing any previous content;
     * synchronized so two saves of one list do not overlap.
     */
    public synchronized void save(File f) throws Exception {
        TransformerFactory tFactory =
          TransformerFactory.newInstance();

        Source xmlSource = new DOMSource(this.getDoc());
        Result xmlResult = new StreamResult(f);
        Transformer t = tFactory.newTransformer();
        t.transform(xmlSource, xmlResult);
        xmlResult = null;
    }
}
