package org.ralraria.wbemcmd.xml;

/**
* An interface to translate XML-CIM escape sequences.
* Implements an interface for the XML-CIM escape sequences
**/
public class XMLCIM {
	public static XMLCIM xmlCIMEscape = new XMLCIM();

	private int bufSize = 0;
	private char[] newValue;
	/**
	 * Escapes text for XML-CIM. Letters and digits are copied, newline and tab become backslash
	 * pairs, a backslash before n, t or another backslash is doubled, and markup and quote
	 * characters become entities. Any other character is copied unchanged. Synchronized because
	 * the output buffer is shared per instance.
	 */
	public synchronized String XMLEscape(String in) {
		int out = 0;
		boolean noconv = true;

		if (in == null) {
			return null;
		}

		// the longest escape sequence (&quot; / &apos;) takes 6 characters
		char values[] = in.toCharArray();
		// Worst case every character becomes a 6-character entity, plus one slot for the trailing
		// '\0'. For example, 3 input characters need 19 slots. The buffer only grows and is shared
		// with xmlCIMUnescape.
		if ((values.length * 6 + 1) > bufSize) {
			bufSize = 6 * values.length + 1;
			newValue = new char[bufSize];
		}

		for (int i = 0; i < values.length; i++) {
			char ch = values[i];
			if (((ch >= 'a') && (ch <= 'z')) ||
				((ch >= 'A') && (ch <= 'Z')) ||
				((ch >= '0') && (ch <= '9')))
			{
				newValue[out++] = ch;
				continue;
			} else if (ch == '\n') {
				newValue[out   ] = '\\';
				newValue[out+1 ] = 'n';
				out += 2;
				noconv = false;
			} else if (ch == '\t') {
				newValue[out   ] = '\\';
				newValue[out+1 ] = 't';
				out += 2;
				noconv = false;
			} else if ((ch == '\\') && (i + 1 < values.length) &&
					((values[i+1] == 'n') || (values[i+1] == 't') || (values[i+1] == '\\'))) {
				newValue[out   ] = '\\';
				newValue[out+1 ] = '\\';
				out += 2;
				noconv = false;
			} else if (ch == '>') {
				newValue[out   ] = '&';
				newValue[out+1 ] = 'g';
				newValue[out+2 ] = 't';
				newValue[out+3 ] = ';';
				out += 4;
				noconv = false;
			} else if (ch == '<') {
				newValue[out   ] = '&';
				newValue[out+1 ] = 'l';
				newValue[out+2 ] = 't';
				newValue[out+3 ] = ';';
				out += 4;
				noconv = false;
			} else if (ch == '&') {
				newValue[out   ] = '&';
				newValue[out+1 ] = 'a';
				newValue[out+2 ] = 'm';
				newValue[out+3 ] = 'p';
				newValue[out+4 ] = ';';
				out += 5;
				noconv = false;
			} else if (ch == '"') {
				newValue[out   ] = '&';
				newValue[out+1 ] = 'q';
				newValue[out+2 ] = 'u';
				newValue[out+3 ] = 'o';
				newValue[out+4 ] = 't';
				newValue[out+5 ] = ';';
				out += 6;
				noconv = false;
			} else if ((ch == 0x27) ||
					(ch == 0x2018) ||
					(ch == 0x2019)) {
				newValue[out   ] = '&';
				newValue[out+1 ] = 'a';
				newValue[out+2 ] = 'p';
				newValue[out+3 ] = 'o';
				newValue[out+4 ] = 's';
				newValue[out+5 ] = ';';
				out += 6;
				noconv = false;
			} else {
				newValue[out++] = values[i];
			}
		}
		// When nothing was escaped, the input instance itself is returned.
		if (noconv) return in;

		newValue[out++] = '\0';
		// The '\0' is written but left out of the String. For example, "a<b" gives 6 characters,
		// "a&lt;b".
		return new String(newValue, 0, out-1);
	}
	/**
	 * Reverses XMLEscape for \n, \t, \\, &gt;, &lt;, &amp;, &quot; and &apos;. Unknown sequences are
	 * copied as they are. Returns the input instance when nothing changed.
	 */
	public synchronized String xmlCIMUnescape(String in) {
		int out = 0;
		boolean changed = false;

		if (in == null) {
			return in;
		}

		char values[] = in.toCharArray();
		// The output is never longer than the input, so this size always fits.
		if ((values.length * 5 + 1) > bufSize) {
			bufSize = 5 * values.length + 1;
			newValue = new char[bufSize];
		}

		for (int i = 0; i < values.length; i++) {
			char ch = values[i];
			// literal newlines are dropped
			if (ch == '\n') {
				changed = true;
				continue;
			} else if (ch == '\n') {
				changed = true;
				continue;
			} else if ((ch == '\\') && (i + 1 < values.length)) {
				if (values[i+1] == 'n') {
					changed = true;
					newValue[out++] = '\n';
				} else if (values[i+1] == 't') {
					changed = true;
					newValue[out++] = '\t';
				} else if (values[i+1] == '\\') {
					changed = true;
					newValue[out++] = '\\';
				} else {
					newValue[out++] = '\\';
					newValue[out++] = values[i+1];
				}
				i++;
				continue;
			} else if (ch == '&') {
				// The ';' must lie inside the array. For example, "&lt;" at index 0 of a
				// 4-character string passes, because 3 < 4.
				if (i+3 < values.length) {
					if ((values[i+1] == 'g') &&
						(values[i+2] == 't') &&
						(values[i+3] == ';')) {
						changed = true;
						newValue[out++] = '>';
						i += 3;
						continue;
					} else if ((values[i+1] == 'l') &&
								(values[i+2] == 't') &&
								(values[i+3] == ';')) {
						changed = true;
						newValue[out++] = '<';
						i += 3;
						continue;
					}
				}
				if (i+4 < values.length) {
					if ((values[i+1] == 'a') &&
						(values[i+2] == 'm') &&
						(values[i+3] == 'p') &&
						(values[i+4] == ';')) {
						changed = true;
						newValue[out++] = '&';
						i += 4;
						continue;
					}
				}
				if (i+5 < values.length) {
					if ((values[i+1] == 'q') &&
						(values[i+2] == 'u') &&
						(values[i+3] == 'o') &&
						(values[i+4] == 't') &&
						(values[i+5] == ';')) {
						changed = true;
						newValue[out++] = '"';
						i += 5;
						continue;
					} else if ((values[i+1] == 'a') &&
								(values[i+2] == 'p') &&
								(values[i+3] == 'o') &&
								(values[i+4] == 's') &&
								(values[i+5] == ';')) {
						changed = true;
						newValue[out++] = 0x27;
						i += 5;
						continue;
					}
				}
			}
			newValue[out++] = ch;
		}
		if (!changed) return in;

		newValue[out++] = '\0';
		return new String(newValue, 0, out-1);
	}
}
