/*
 * Checks that ChineseNumberUtil turns Chinese numerals into ints and back, including the 零 that
 * fills the empty tens place of 105.
 */
package com.renvolor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Spoken channel numbers rest on these conversions. */
public class ChineseNumberUtilTest {
	@Test
	public void convertsBothWays() {
		assertEquals(25, ChineseNumberUtil.chineseToInt("二十五"));
		assertEquals(105, ChineseNumberUtil.chineseToInt("一百零五"));
		assertEquals("一百零五", ChineseNumberUtil.intToChinese(105));
		// Ten is written without a leading 一, so the output is not a plain digit-for-unit
		// spelling.
		assertEquals("十", ChineseNumberUtil.intToChinese(10));
		assertEquals("零", ChineseNumberUtil.intToChinese(0));
	}
}
