/*
 * Checks the data type codes: how array and element types map to each other, their names, and
 * shared predefined instances. It also checks how a CIMValue's type follows its Java content, how
 * CIMOMCast turns text into unsigned and datetime values within their ranges, and how CIMException
 * maps IDs to numeric codes. cast() wraps the text as a string CIMValue, casts it to a predefined
 * type and returns the Java object.
 */
package org.ralraria.wbem.cim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.ralraria.wbemcmd.cimom.CIMOMCast;

/**
 * Data type codes and names, typed values read from text, and error codes.
 */
class CIMValueTypesTest {

    @Test
    void dataTypeCodesAndNames() {
        // Among these codes, 3 is uint16, 13 is datetime and 41 is reference, as the checks
        // further down show.
        for (int code : new int[] { 1, 7, 9, 13, 14, 41, 42 }) {
            int array = CIMDataType.findArrayType(code);
            CIMDataType at = CIMDataType.getPredefinedType(array);
            assertTrue(at.isArrayType(), "array of " + code);
            assertFalse(CIMDataType.getPredefinedType(code).isArrayType());
            // findArrayType and findSimpleType undo each other for each listed code.
            assertEquals(code, CIMDataType.findSimpleType(array));
            assertNotEquals(at, CIMDataType.getPredefinedType(code));
            // MineClasses cuts three characters off an array's name to get the element's
            String name = at.toString();
            assertEquals(CIMDataType.getPredefinedType(code).toString(), name.substring(0, name.length() - 3));
            // Unlike toString, convertTypeEnumToString gives the same name for a type and for its
            // array.
            assertEquals(CIMDataType.convertTypeEnumToString(code), CIMDataType.convertTypeEnumToString(array));
        }
        assertEquals("uint16", new CIMDataType(3).toString());
        assertEquals("datetime", CIMDataType.convertTypeEnumToString(13));
        assertEquals("reference", CIMDataType.convertTypeEnumToString(41));
        // Building a type from a class name yields a reference type, code 41.
        CIMDataType ref = new CIMDataType("CIM_System");
        assertEquals(41, ref.getType());
        assertTrue(ref.isReferenceType());
        assertTrue(new CIMDataType(CIMDataType.findArrayType(41)).isReferenceType());
        // getPredefinedType hands back the same object for the same code.
        assertSame(CIMDataType.getPredefinedType(9), CIMDataType.getPredefinedType(9));
        // A type made with new and the predefined one are equal by value, though they are
        // different objects.
        assertEquals(new CIMDataType(42), CIMDataType.getPredefinedType(42));

        // the value's type follows its Java class; MOF arrays hold CIMValues, unwrapped
        Vector v = new Vector();
        v.addElement(new CIMValue("1", CIMDataType.getPredefinedType(5)));
        CIMValue array = new CIMValue(v, new CIMDataType(CIMDataType.findArrayType(5), 1));
        // The element read back is the string "1" itself, not the CIMValue that held it.
        assertEquals("1", ((Vector)array.getValue()).elementAt(0));
        assertTrue(array.isArrayValue());
        assertEquals(41, new CIMValue(new CIMObjectPath("X")).getType().getType());
        // An UnsignedInt16[] value gets the uint16 array type, found from code 3.
        assertEquals(CIMDataType.findArrayType(3), new CIMValue(new UnsignedInt16[] { new UnsignedInt16(1) }).getType().getType());
    }

    @Test
    void unsignedAndDateTimeValuesFromText() throws CIMException {
        // Hexadecimal text is accepted: 0xFF gives 255, the uint8 maximum.
        assertEquals(new UnsignedInt8((short)255), cast("0xFF", 1));
        assertEquals(new UnsignedInt16(65535), cast("65535", 3));
        assertEquals(new UnsignedInt32(4294967295L), cast("4294967295", 5));
        // 18446744073709551615 is 2^64 - 1. The value is compared through toString.
        assertEquals("18446744073709551615", cast("18446744073709551615", 7).toString());
        // Each type accepts its maximum, but -1 and maximum plus one throw CIMException.
        assertThrows(CIMException.class, () -> cast("-1", 1));
        assertThrows(CIMException.class, () -> cast("65536", 3));
        assertThrows(CIMException.class, () -> cast("18446744073709551616", 7));

        // This is the CIM timestamp form: fourteen date and time digits, a dot, six microsecond
        // digits, and a sign with a three-digit offset in minutes. The second form is an interval,
        // which ends in :000.
        String stamp = "20020415123000.000000-300";
        assertEquals(stamp, cast(stamp, 13).toString());
        assertEquals("00000001020304.000005:000", cast("00000001020304.000005:000", 13).toString());
        // The rejected inputs are text too short, month 13, an interval suffix other than 000, and
        // x in place of the offset sign.
        for (String bad : new String[] { "2002", "20021315123000.000000-300", "00000001020304.000005:001",
                                         "20020415123000.000000x300" }) {
            assertThrows(CIMException.class, () -> cast(bad, 13), bad);
        }
    }

    static Object cast(String text, int type) throws CIMException {
        return CIMOMCast.castDataType(new CIMValue(text), CIMDataType.getPredefinedType(type)).getValue();
    }

    @Test
    void exceptionCodes() {
        CIMException known = new CIMException("CIM_ERR_ALREADY_EXISTS", "CIM_Disk");
        // The ID maps to numeric code 11, and toString joins the ID and the message with ": ".
        assertEquals(11, known.getXmlCode(known.getID()));
        assertEquals("CIM_ERR_ALREADY_EXISTS: CIM_Disk", known.toString());
        CIMException unknown = new CIMInstanceException("CIM_ERR_MISSING_KEY", "Key must be provided!");
        // An ID that has no mapping falls back to code 1. The static getXmlCode does the same for
        // arbitrary text.
        assertEquals(1, unknown.getXmlCode(unknown.getID()));
        assertEquals(1, CIMException.getXmlCode("can't find parameterName Name"));
        Exception cause = new IllegalStateException("boom");
        // The constructor that takes an exception keeps it as the cause, the same object.
        assertSame(cause, new CIMException("CIM_ERR_FAILED", cause).getCause());
    }
}
