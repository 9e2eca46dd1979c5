/*
 * Pins how the fmsx cheat parses: valid codes come back normalised, and invalid ones keep the
 * input exactly.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MSXCheatTest {
    /**
     * The given text is the assertion message, so a failure names the case.
     */
    private static void assertCheat(String given, boolean valid, String code) {
        MSXCheat cheat = new MSXCheat(given);
        assertEquals(given, valid, cheat.valid);
        assertEquals(given, code, cheat.code);
    }

    @Test
    public void validCodesComeBackUpperCasedWithoutSpaces() {
        assertCheat("  c000-3f ", true, "C000-3F");
        assertCheat("0001c000-00ff", true, "0001C000-00FF");
        // The editor's placeholder is expected to parse as "0000-00".
        assertCheat("NEW-CHEAT", true, "0000-00");
    }

    @Test
    public void malformedCodesAreInvalidAndKeptAsGiven() {
        assertCheat(" c000-3", false, " c000-3");
        assertCheat("0101C000-00FF", false, "0101C000-00FF");
        assertCheat("C000-03F", false, "C000-03F");
    }
}
