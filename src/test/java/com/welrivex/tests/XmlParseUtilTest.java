/*
 * Tests XmlParseUtil lookups by a path of element names that begins with the root element. Each
 * result must be null for a path not starting at the root, a missing child, malformed or blank
 * XML, an empty path, or an empty or absent attribute name.
 */
package com.welrivex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrivex.frm.util.xmlparse.XmlParseUtil;

import org.junit.Test;

public class XmlParseUtilTest
{
    private static final String XML = "<cfg><db port=\"5432\"><name>pt</name></db></cfg>";

    @Test
    public void findsNodesValuesAndAttributesAlongThePath()
    {
        // The path names the root itself first, then each child down to the target.
        assertEquals("name", XmlParseUtil.getNode(XML, new String[] { "cfg", "db", "name" }).getName());
        assertEquals("pt", XmlParseUtil.getNodeValue(XML, new String[] { "cfg", "db", "name" }));
        assertEquals("5432", XmlParseUtil.getAttribute(XML, new String[] { "cfg", "db" }, "port"));
    }

    @Test
    public void givesNullOnWrongInput()
    {
        // "db" is not the root, so the path fails at its first step.
        assertNull(XmlParseUtil.getNode(XML, new String[] { "db" }));
        assertNull(XmlParseUtil.getNodeValue(XML, new String[] { "cfg", "user" }));
        // The unclosed db element makes the document malformed, which gives null rather than an
        // exception.
        assertNull(XmlParseUtil.getNode("<cfg><db></cfg>", new String[] { "cfg" }));
        assertNull(XmlParseUtil.getNode(" ", new String[] { "cfg" }));
        assertNull(XmlParseUtil.getNode(XML, new String[0]));
        assertNull(XmlParseUtil.getAttribute(XML, new String[] { "cfg", "db" }, ""));
        assertNull(XmlParseUtil.getAttribute(XML, new String[] { "cfg", "db" }, "host"));
    }
}
