/*
 * Checks the library's JSON wrappers and its PinYin initials. Each lookup is given a default, and
 * the assertions show which missing, null, mistyped or out-of-range reads fall back to it.
 */
package com.norlavex.admin;

import static org.junit.Assert.assertEquals;

import com.lannorix.alib.utils.PinYin;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;

import java.util.Arrays;

import org.junit.Test;

/** Reading JSON through the library's wrappers, and PinYin initials (the contact index rests on them). */
public class JsonAndPinYinTest {

    @Test
    public void objectsAndArraysGiveDefaultsForWhatIsMissingOrWrong() {
        JSimpleJSONObject o = new JSimpleJSONObject("{\"a\":{\"b\":2},\"list\":[{\"x\":1},\"s\"],\"n\":null,\"f\":\"3.5\"}");
        assertEquals(2, o.getJSONObject("a").getInteger("b", -1));
        // A missing key still yields an object, so chained reads need no null check.
        assertEquals(-1, o.getJSONObject("missing").getInteger("b", -1));
        assertEquals("d", o.getString("n", "d"));
        // A numeric string is not read as an integer, though it is parsed as a float.
        assertEquals(-1, o.getInteger("f", -1));
        assertEquals(3.5f, o.getFloat("f", 0), 0);

        JSimpleJSONArray list = o.getJSONArray("list");
        assertEquals(2, list.getSize());
        assertEquals(1, list.getJSONObject(0).getInteger("x", -1));
        // An index past the end also yields an empty object.
        assertEquals(-1, list.getJSONObject(5).getInteger("x", -1));
        // An object value read as an array gives an empty array, and so does unparsable text.
        assertEquals(0, o.getJSONArray("a").getSize());
        assertEquals(0, new JSimpleJSONArray("not json").getSize());
        assertEquals(Arrays.asList("北京", "三亚"), new JSimpleJSONArray("[\"北京\",\"三亚\"]").toStringArray());
    }

    @Test
    public void pinYinHeadCharsOfChineseAndLatinNames() {
        // Chinese characters become lowercase initials, while Latin letters and digits pass
        // through unchanged.
        assertEquals("lm", PinYin.getPinYinHeadChar("李明"));
        assertEquals("zq", PinYin.getPinYinHeadChar("赵强"));
        assertEquals("Anna", PinYin.getPinYinHeadChar("Anna"));
        assertEquals("w5", PinYin.getPinYinHeadChar("王5"));
    }
}
