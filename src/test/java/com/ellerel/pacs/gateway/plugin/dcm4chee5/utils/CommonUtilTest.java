/*
 * Pins the helper rules the search rests on; each helper gives an empty string rather than
 * throwing on input it cannot handle.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The date, time, version and encoding rules that the search rests on.
 */
public class CommonUtilTest {

    @Test
    public void reformatsDatesAndTimesAndGivesEmptyForWhatDoesNotParse() {
        assertEquals("2024.03.11", CommonUtil.reFormatDate("20240311", "yyyyMMdd", "yyyy.MM.dd"));
        // Input that does not fit the source pattern gives an empty string, as does an impossible
        // hour such as 25.
        assertEquals("", CommonUtil.reFormatDate("2024-03-11", "yyyyMMdd", "yyyy.MM.dd"));
        assertEquals("101500", CommonUtil.reFormatTime("101500", "HHmmss", "HHmmss"));
        assertEquals("", CommonUtil.reFormatTime("25:00", "HHmmss", "HHmmss"));
    }

    @Test
    public void removesMillisecondsFromDateTimes() {
        assertEquals("2024-03-11 10:20:00", CommonUtil.removeDateTimeMilliseconds("2024-03-11 10:20:00.123"));
        // Dots become dashes and a fraction of any length is dropped; null gives empty.
        assertEquals("2024-03-11 10:20:00", CommonUtil.removeDateTimeMilliseconds("2024.03.11 10:20:00.5"));
        assertEquals("2024-03-11 10:20:00", CommonUtil.removeDateTimeMilliseconds("2024-03-11 10:20:00"));
        assertEquals("", CommonUtil.removeDateTimeMilliseconds(null));
    }

    @Test
    public void comparesVersionsByNumber() {
        // True when the second version is at least the first, compared part by part as numbers:
        // 5.10 beats 5.7, 5.6.1 does not, and empty fails.
        assertTrue(CommonUtil.v2HigherEqualThenV1("5.7", "5.7"));
        assertTrue(CommonUtil.v2HigherEqualThenV1("5.7", "5.10"));
        assertFalse(CommonUtil.v2HigherEqualThenV1("5.7", "5.6.1"));
        assertFalse(CommonUtil.v2HigherEqualThenV1("5.7", ""));
    }

    @Test
    public void encodesOnlyBetweenDifferentEncodings() {
        // Text becomes bytes in the first charset and is read back in the second; an empty or
        // unknown first charset leaves it unchanged.
        assertEquals("Müller", CommonUtil.getEncoded("MÃ¼ller", "ISO-8859-1", "UTF-8"));
        assertEquals("MÃ¼ller", CommonUtil.getEncoded("Müller", "UTF-8", "ISO-8859-1"));
        assertEquals("Müller", CommonUtil.getEncoded("Müller", "", "UTF-8"));
        assertEquals("Müller", CommonUtil.getEncoded("Müller", "no-such-encoding", "UTF-8"));
        assertEquals("", CommonUtil.getEncoded(null, "ISO-8859-1", "UTF-8"));
    }

    @Test
    public void combinesOnlyItemsNotListedYet() {
        // The second item is appended unless it already appears as a whole item, so CT is still
        // added after CT1.
        assertEquals("CT1, CT", CommonUtil.combineItems("CT1", "CT"));
        assertEquals("CT, MR", CommonUtil.combineItems("CT, MR", "MR"));
    }
}
