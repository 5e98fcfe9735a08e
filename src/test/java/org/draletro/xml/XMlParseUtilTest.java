/*
 * Checks that findText returns one value per slash-separated path, and returns null for the whole
 * call on unclosed XML or on a document carrying a DOCTYPE.
 */
package org.draletro.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMlParseUtilTest
{
    @Test
    public void findTextGivesEachPathsValue()
    {
        String[] values = XMlParseUtil.findText(XMlParseUtil.sampleXml, new String[] {
            "Body/UNI_BSS/UNI_HEAD/NONE", "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_CODE",
            "Body/UNI_BSS/UNI_HEAD/RESPONSE/RSP_DESC"});
        // The NONE path matches no element, so its slot is null while the others still resolve.
        assertArrayEquals(new String[] {null, "00021", "用户已经存在套餐"}, values);
    }

    @Test
    public void malformedXmlAndDoctypeGiveNull()
    {
        String[] path = {"a"};
        assertNull(XMlParseUtil.findText("<r><a>1</a>", path));
        assertNull(XMlParseUtil.findText("<!DOCTYPE r [<!ENTITY e \"x\">]><r><a>&e;</a></r>", path));
        assertArrayEquals(new String[] {"1"}, XMlParseUtil.findText("<r><a>1</a></r>", path));
    }
}
