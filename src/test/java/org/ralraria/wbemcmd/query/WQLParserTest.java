/*
 * Builds parsers with WQLParser.make and checks that malformed text is rejected, the FROM class is
 * read, and the select list and WHERE clause work on one hand-made instance. Flag and Size hold
 * MOF text with a data type, so WHERE compares them by that type and not as strings.
 */
package org.ralraria.wbemcmd.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMValue;

/**
 * Parse errors and the parts of WQL that execQuery's tests do not reach: the FROM class, a
 * missing WHERE, precedence, and values still held as MOF text.
 */
public class WQLParserTest {

    @Test
    void malformedQueriesAreInvalidQuery() {
        String[] bad = {
            "", "select", "select * CIM_X", "select * from", "delete from CIM_X",
            "select * from CIM_X where", "select * from CIM_X where A = 'open",
            "select * from CIM_X where (A = 1", "select * from CIM_X where A == 1",
            "select * from CIM_X where A = 1 B = 2", "select a, from CIM_X", "select * from CIM_X; x"
        };
        // Every bad query, the empty one and trailing text after a full query included, must throw
        // CIMException with id CIM_ERR_INVALID_QUERY.
        for (int i = 0; i < bad.length; i++) {
            String q = bad[i];
            CIMException e = assertThrows(CIMException.class, () -> WQLParser.make(q), q);
            assertEquals("CIM_ERR_INVALID_QUERY", e.getID(), q);
        }
    }

    @Test
    void fromClassSelectListAndConditions() throws Exception {
        WQLParser wp = WQLParser.make("Select * from CIM_ManagedElement");
        assertEquals("CIM_ManagedElement", wp.getClassName());
        // With select * there is no select list.
        assertNull(wp.getSelectList());

        CIMClass cc = new CIMClass();
        cc.setName("T");
        CIMInstance ci = cc.newInstance();
        ci.setProperty("Name", new CIMValue("x"));
        ci.setProperty("Flag", new CIMValue("TRUE", new CIMDataType(10)));
        ci.setProperty("Size", new CIMValue("0x1F", new CIMDataType(5)));
        // With no WHERE the parser still gives a clause, and it accepts the instance.
        assertTrue(wp.getWhereClause().apply(ci));

        // NOT binds tighter than AND, AND tighter than OR; MOF text compares by its type
        assertTrue(where("Name = 'y' AND Size = 1 OR Flag = true", ci));
        assertFalse(where("Name = 'y' AND (Size = 1 OR Flag = true)", ci));
        // Size is 0x1F, which is 31, so >= 31.0 and < 32 both hold, and NOT Name = "y" is true.
        assertTrue(where("NOT Name = \"y\" AND Size >= 31.0 AND Size < 32", ci));
        // Flag is TRUE, so neither <> TRUE nor < true holds.
        assertFalse(where("Flag <> TRUE OR Flag < true", ci));

        wp = WQLParser.make("SELECT Name, Size FROM T WHERE Flag = TRUE");
        // apply returns a new instance with only Name and Size; ci keeps all three properties.
        CIMInstance sel = wp.getSelectList().apply(ci);
        assertEquals(2, sel.getProperties().size());
        assertEquals(3, ci.getProperties().size());
    }

    /**
     * Wraps a condition in a full query on T and applies its WHERE clause to the instance.
     */
    private static boolean where(String cond, CIMInstance ci) throws CIMException {
        return WQLParser.make("select * from T where " + cond).getWhereClause().apply(ci);
    }
}
