package client;

import java.util.Vector;

import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
 * Writes CIM instances into the inventory XML.
 */
class XmlUtils {

	/**
	 * Writes every property of ci that has a value, at the current nesting level:
	 * KEY NAME, REF NAME, VALUE NAME TYPE, or PARAM.ARRAY NAME TYPE holding VALUE elements.
	 * Property names go into attributes, so no NAME or SYSTEM element is written.
	 */
	static void printInstance(PrintBuf out, CIMInstance ci) {
		Vector propList = ci.getProperties();
		for (int n = 0; n < propList.size(); n++) {
			CIMProperty p = (CIMProperty) propList.get(n);
			CIMValue v = p.getValue();
			String name = p.getName();
			// A property without a usable value is skipped entirely rather than written as an
			// empty element.
			if (v == null || v.isNullValue() || v.isEmpty() || v.getValue() == null) {
				continue;
			}
			if (v.isArrayValue()) {
				// For example, "uint16[ ]" becomes "uint16".
				String vt = v.getType().toString();
				// Array type names end in a three-character suffix.
				vt = vt.substring(0, vt.length() - 3);
				out.pushTag("PARAM.ARRAY", "NAME=\"" + name + "\" TYPE=\"" + vt + "\"");
				Vector values = (Vector) v.getValue();
				for (int i = 0; i < values.size(); i++) {
					// Null elements are left out, so there can be fewer VALUE elements than array
					// items.
					if (values.get(i) != null) {
						out.formXml("VALUE", values.get(i).toString());
					}
				}
				out.popTag();
				continue;
			}
			// Arrays are handled above, so an array key or array reference is still written as
			// PARAM.ARRAY.
			if (p.isKey()) {
				out.pushTag("KEY", "NAME=\"" + name + "\"");
			} else if (p.isReference()) {
				out.pushTag("REF", "NAME=\"" + name + "\"");
			} else {
				out.pushTag("VALUE", "NAME=\"" + name + "\" TYPE=\"" + v.getType() + "\"");
			}
			out.formText(v.getValue().toString());
			out.popTag();
		}
	}
}
