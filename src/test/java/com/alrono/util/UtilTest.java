/*
 * Pins down by example how Util formats number strings for display and how StringUtil reads
 * backslash-u escapes and tells ASCII text; each test feeds fixed inputs and compares the exact
 * output strings.
 */
package com.alrono.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {
    Util util = new Util();

    @Test
    public void separateGroupsThousands() {
        assertEquals("1,234,567", util.separate("1234567"));
        assertEquals("-1,234.56", util.separate("-1234.56"));
        assertEquals("999", util.separate("999"));
        // Zero and null both give the placeholder "--" instead of a number.
        assertEquals("--", util.separate("0"));
        assertEquals("--", util.separate(null));
    }

    @Test
    public void offsetMovesThePointAndCutsTheDecimals() {
        assertEquals("1,234.56", util.offset("123456", 2, 2));
        // The extra false argument turns off the thousands grouping that the three-argument form
        // applies.
        assertEquals("1234.5", util.offset("123456", 2, 1, false));
        // Missing digits become leading zeros: 5 moved three places is 0.005, and the limit of
        // four decimals adds no trailing zero.
        assertEquals("0.005", util.offset("5", 3, 4));
        // The shift gives -123.45, and zero decimals keeps only -123.
        assertEquals("-123", util.offset("-12345", 2, 0));
        assertEquals("--", util.offset("0", 2, 2));
    }

    @Test
    public void reductionDropsLeadingZerosAndAZeroFraction() {
        assertEquals("7.50", util.reduction("007.50"));
        assertEquals("12", util.reduction("0012.00"));
    }

    @Test
    public void converStringPutsTheLastDigitsAfterThePoint() {
        assertEquals("123.45", util.converString(12345));
        assertEquals("0.05", util.converString(5));
        assertEquals("-0.05", util.converString(-5));
        assertEquals("0.12", util.converString(12));
        assertEquals("0", util.converString(0));
        // The float overload differs from the int one: 12345f gives 1.2345, not 123.45.
        assertEquals("1.2345", util.converString(12345f));
    }

    @Test
    public void cutKeepsDigitsAfterTheSeparator() {
        assertEquals("3.14", util.cut("3.14159", ".", 2));
        assertEquals("3", util.cut("3.14159", ".", 0));
        assertEquals("3.1", util.cut("3.1", ".", 2));
        assertEquals("314", util.cut("314", ".", 2));
    }

    @Test
    public void stringUtilConvertsEscapesAndTellsAscii() {
        assertEquals("caf\u00e9 \u4e2d", StringUtil.convertUnicode("caf\\u00e9 \\u4e2d"));
        // An escape whose four characters aren't all hex digits stays in the text as written.
        assertEquals("bad \\u00zz", StringUtil.convertUnicode("bad \\u00zz"));
        assertTrue(StringUtil.isAscii("abc 123"));
        assertFalse(StringUtil.isAscii("caf\u00e9"));
        assertTrue(StringUtil.isAsciiNoNumbers("a1"));
        // Digits alone don't count, while one letter next to a digit does.
        assertFalse(StringUtil.isAsciiNoNumbers("123"));
        assertFalse(StringUtil.isAsciiNoNumbers("caf\u00e9"));
    }
}
