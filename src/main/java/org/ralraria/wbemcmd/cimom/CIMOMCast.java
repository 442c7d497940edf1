/*
 * Converts a CIMValue to a target CIMDataType, mostly by parsing string content into typed Java or
 * CIM objects. castDataType handles the null and pass-through cases and checks that array and
 * reference kinds agree. It then sends each scalar or array element through castObjectToDataType,
 * which picks what to build from the integer type code. Integer texts go through
 * getIntegerConstant, which honours a sign and hexadecimal, binary or octal notation. Char texts
 * go through getCharacterConstant, which resolves backslash escapes. Number parse failures surface
 * as CIMException with CIM_ERR_INVALID_PARAMETER.
 */
package org.ralraria.wbemcmd.cimom;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMDateTime;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.cim.UnsignedInt16;
import org.ralraria.wbem.cim.UnsignedInt32;
import org.ralraria.wbem.cim.UnsignedInt64;
import org.ralraria.wbem.cim.UnsignedInt8;

public class CIMOMCast {
	/**
	 * Returns null for a null value or null content, and returns the value unchanged when no
	 * target type is given.
	 */
	public static CIMValue castDataType(CIMValue propValue,
			CIMDataType propertyDataType) throws CIMException {
		Vector v;
		if ((propValue == null) || (propValue.getValue() == null))
			return null;
		if (propertyDataType == null)
			return propValue;
		// Value type codes 42 and 44 paired with target code 9 are returned without any
		// conversion.
		if ((propValue.getType().getType() == 42)
				&& (propertyDataType.getType() == 9))
			return propValue;
		if ((propValue.getType().getType() == 44)
				&& (propertyDataType.getType() == 9)) {
			return propValue;
		}
		boolean isarray1 = propValue.getType().isArrayType();
		boolean isarray2 = propertyDataType.isArrayType();
		boolean isref1 = propValue.getType().isReferenceType();
		boolean isref2 = propertyDataType.isReferenceType();
		// Throws in three cases: the value is an array but the target is not; the value is a
		// reference but the target is not; or the value is neither while the target is an array or
		// a reference.
		if (((((isarray1) && (!(isarray2)))
				|| ((isref1) && (!(isref2))))
				|| ((((!(isarray1)) && (!(isref1)))) && (((isarray2) || (isref2)))))) {
			throw new CIMException("CIM_ERR_INVALID_PARAMETER",
					"Property value type mismatch");
		}
		Object inValue = propValue.getValue();
		if (isarray1) {
			Vector result = new Vector();
			int dataType = CIMDataType.findSimpleType(propertyDataType
					.getType());
			// Java array elements are turned into their toString text first, so an int[] {7}
			// yields "7" and gets parsed. Vector elements pass as they are, so any non-String
			// element comes back unchanged.
			if (inValue.getClass().isArray()) {
				int size = Array.getLength(inValue);
				for (int j = 0; j < size; ++j) {
					Object element = Array.get(inValue, j).toString();
					result.addElement(castObjectToDataType(element, dataType));
				}
			} else {
				v = (Vector) inValue;
				for (int j = 0; j < v.size(); ++j) {
					result.addElement(castObjectToDataType(v.elementAt(j),
							dataType));
				}

			}

			// The result is always a Vector tagged with the full array type, whichever container
			// the input used.
			return new CIMValue(result, propertyDataType);
		}

		return new CIMValue(castObjectToDataType(inValue, propertyDataType
				.getType()), propertyDataType);
	}

	private static Object castObjectToDataType(Object inValue, int inType)
			throws CIMException {
		Object o = null;
		if (inValue == null)
			return null;
		// Only Strings are converted; any other object is returned as it is, whatever inType asks
		// for.
		if (!(inValue.getClass().getName().equals("java.lang.String")))
			return inValue;
		String value = (String) inValue;
		// The exact text NULL and the empty string both give null, so the helpers below never
		// receive an empty string.
		if (value.equals("NULL"))
			return null;
		if (value.length() == 0) {
			return null;
		}
		try {
			BigInteger constant;
			// Codes 1 to 8 share getIntegerConstant and then narrow. BigInteger's byteValue,
			// shortValue and intValue keep only the low bits, so "300" with code 2 gives the Byte
			// 44.
			if (inType == 1) {
				constant = getIntegerConstant(value);
				o = new UnsignedInt8(constant.shortValue());
			} else if (inType == 2) {
				constant = getIntegerConstant(value);
				o = new Byte(constant.byteValue());
			} else if (inType == 3) {
				constant = getIntegerConstant(value);
				o = new UnsignedInt16(constant.intValue());
			} else if (inType == 4) {
				constant = getIntegerConstant(value);
				o = new Short(constant.shortValue());
			} else if (inType == 5) {
				constant = getIntegerConstant(value);
				o = new UnsignedInt32(constant.longValue());
			} else if (inType == 6) {
				constant = getIntegerConstant(value);
				o = new Integer(constant.intValue());
			} else if (inType == 7) {
				constant = getIntegerConstant(value);
				o = new UnsignedInt64(constant);
			} else if (inType == 8) {
				constant = getIntegerConstant(value);
				o = new Long(constant.longValue());
			} else if (inType == 12) {
				o = new Double(value);
			} else if (inType == 11) {
				o = new Float(value);
			} else if (inType == 14) {
				o = getCharacterConstant(value);
			} else if (inType == 9) {
				o = value;
			} else if (inType == 10) {
				// Boolean(String) is true only for "true" in any case; other text such as "yes"
				// gives false, not an error.
				o = new Boolean(value);
			} else if (inType == 13) {
				o = new CIMDateTime(value);
			} else {
				throw new CIMException("CIM_ERR_INVALID_PARAMETER",
						"(1)Property value cast error, need type " + inType
								+ " from String " + value + " val="
								+ inValue.toString() + " len="
								+ value.length());
			}

		} catch (IllegalArgumentException iea) {
			// NumberFormatException from BigInteger, Double or Float is an
			// IllegalArgumentException, so malformed numbers end up here and are rethrown.
			iea.printStackTrace();

			throw new CIMException("CIM_ERR_INVALID_PARAMETER",
					"(2)Property value cast error, need type " + inType
							+ " from String " + value + " val="
							+ inValue.toString() + " len=" + value.length());
		}

		return o;
	}

	/**
	 * Worked examples: "-0x1F" loses its sign and prefix and is re-signed as "-1F", which in radix
	 * 16 is -31. "101b" keeps "101", which in radix 2 is 5. "017" in radix 8 is 15. "42" stays
	 * decimal.
	 */
	private static BigInteger getIntegerConstant(String value) {
		boolean negative = false;
		int radix = 10;
		if (value.charAt(0) == '+') {
			value = value.substring(1);
		} else if (value.charAt(0) == '-') {
			value = value.substring(1);
			negative = true;
		}int index = 0;
		if (value.startsWith("0x") || value.startsWith("0X")) {
			value = value.substring(2);
			radix = 16;
		} else if (((index = value.indexOf('b')) >= 0)
				|| ((index = value.indexOf('B')) >= 0)) {
			value = value.substring(0, index);
			radix = 2;
		} else if (value.startsWith("0")) {
			radix = 8;
		}
		if (negative)
			value = "-" + value;
		return new BigInteger(value.trim(), radix);
	}

	/**
	 * Text not starting with a backslash yields its first char, so "abc" gives 'a'. Escapes are
	 * matched ignoring case, so "\N" is also a newline. An unknown escape such as "\q" yields the
	 * backslash itself.
	 */
	private static Character getCharacterConstant(String value) {
		if (value.charAt(0) != '\\')
			return new Character(value.charAt(0));
		if (value.equalsIgnoreCase("\\b"))
			return new Character('\b');
		if (value.equalsIgnoreCase("\\t"))
			return new Character('\t');
		if (value.equalsIgnoreCase("\\n"))
			return new Character('\n');
		if (value.equalsIgnoreCase("\\f"))
			return new Character('\f');
		if (value.equalsIgnoreCase("\\r"))
			return new Character('\r');
		if (value.equalsIgnoreCase("\\\""))
			return new Character('"');
		if (value.equalsIgnoreCase("\\'"))
			return new Character('\'');
		if (value.equalsIgnoreCase("\\\\")) {
			return new Character('\\');
		}

		return new Character(value.charAt(0));
	}
}
