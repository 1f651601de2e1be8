/*
 * Checks HexValidator over three behaviours. It accepts a 0x-prefixed hex or plain decimal number
 * that fits the given bit count and returns it as decimal text, or null otherwise. Its display
 * writes a value in the units of the last validated input unless units were set. Its compareTo
 * gives null when either side fails validation.
 */
package com.microchip.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HexValidatorTest {

    @Test
    void hexAndDecimalWithinTheBitCount() {
        HexValidator validator = new HexValidator(8);
        assertEquals("31", validator.validate("0x1F"));
        assertEquals("255", validator.validate(" 255 "));
        // With 8 bits the largest value is 255, so 0x100 (256) is refused, just as the decimal 256
        // is.
        assertNull(validator.validate("0x100"));
        assertNull(validator.validate("256"));
        assertNull(validator.validate("0xZZ"));
        // Without the 0x prefix the text is taken as decimal, so "ff" is refused.
        assertNull(validator.validate("ff"));
        assertNull(validator.validate("50%"));
    }

    @Test
    void displayFollowsTheLastInputUnlessUnitsAreSet() {
        HexValidator validator = new HexValidator(16);
        validator.validate("0x10");
        assertEquals("0xFF", validator.display("255"));
        // The caret lands at 4, the length of "0xFF".
        assertEquals(4, validator.positionCaret());
        validator.validate("10");
        assertEquals("255", validator.display("255"));
        validator.setUnits(HexValidator.Units.HEX);
        assertEquals("0xFF", validator.display("255"));
    }

    @Test
    void compareToIsNullWhenEitherSideIsInvalid() {
        HexValidator validator = new HexValidator(16);
        assertEquals(0, validator.compareTo("0x10", "16"));
        assertEquals(-1, validator.compareTo("1", "0x2"));
        assertNull(validator.compareTo("0x10", "0xZZ"));
        assertNull(validator.compareTo("0xZZ", "1"));
    }
}
