/*
 * Checks text as a 0x-prefixed hex or decimal integer within a bit limit and returns it as a
 * decimal string. It also formats such decimal strings back as decimal or upper-case hex. validate
 * records in currentUnits which form the input used. display reads currentUnits, or forcedUnits
 * when set, so output follows the form of the last validated input. compareTo validates both
 * strings and compares their numeric values.
 */
package com.microchip.core.util;

import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HexValidator extends AValidator implements IValidatorComparator {

    /**
     * Group 1 holds only the digits, without the 0x prefix; validate lower-cases the input first,
     * so "0X1F" matches too.
     */
    protected static final String HEX_REGEX = "0x([\\da-fA-F]+)";
    /**
     * The sign is outside this group, so decimalPattern wraps the whole expression again to keep
     * the sign in its group 1: "-5" yields "-5", not "5".
     */
    protected static final String DECIMAL_REGEX = "[+-]?(\\d+)";
    protected static final Pattern hexPattern = Pattern.compile("^\\s*" + HEX_REGEX + "\\s*$");
    // Group 1 is the whole signed number
    protected static final Pattern decimalPattern = Pattern.compile("^\\s*(" + DECIMAL_REGEX + ")\\s*$");
    /**
     * When null, display uses the units recorded by the last validate call.
     */
    protected Units forcedUnits;
    protected Units currentUnits = Units.HEX;
    /**
     * Stays -1 until display has returned a string once.
     */
    protected int caretPosition = -1;
    /**
     * The maximum number of bits allowed in this field.
     */
    protected Integer validBitCount = 2;

    private static final Logger LOGGER = Logger.getLogger(HexValidator.class.getName()); 

    public HexValidator() {
        super();
    }

    public HexValidator(Integer validBitSize) {
        super();
        validBitCount = validBitSize;
    }

    /**
     * A null string keeps the default of 2; a non-numeric string is logged and the
     * NumberFormatException is thrown again.
     */
    public HexValidator(String validBitSize) {
        super();

        if (validBitSize != null) {
            try {
                validBitCount = Integer.parseInt(validBitSize);

        } catch (NumberFormatException ex) {

            LOGGER.log(Level.SEVERE, String.format("Bit Count Bad. Use default value."+ex));
            throw new NumberFormatException("Bit Count Bad. Use default value."+ex);


        }

    }

}

    
    @Override
    public String validate(String input) {
        // Case is ignored; hex digits are matched as lower case
        input = input.toLowerCase();

        // Test for hex 
        Matcher hexMatcher = hexPattern.matcher(input);
        if (hexMatcher.matches()) {
            // Units are set before the bit check, so a rejected input still changes how display
            // formats later values.
            currentUnits = Units.HEX;
            // Example: "0x1F" parses to 31 with bitLength 5; with a limit of 8 this returns "31",
            // and with the default 2 it returns null.
            BigInteger integer = new BigInteger(hexMatcher.group(1), 16);
            if (integer.bitLength() > validBitCount) {
                
                LOGGER.log(Level.FINE, String.format( "Input " + integer + "has too many bits (" + validBitCount + "): " + integer.bitCount()));
                return null;
            }
            return integer.toString();
        }

        // Test for decimal
        Matcher decimalMatcher = decimalPattern.matcher(input);
        if (decimalMatcher.matches()) {
            currentUnits = Units.DECIMAL;
            // Group 1 keeps the sign, so "-5" becomes -5 with bitLength 3.
            BigInteger integer = new BigInteger(decimalMatcher.group(1));
            if (integer.bitLength() > validBitCount) {
                
                LOGGER.log(Level.FINE, String.format("Input " + integer + "has too many bits (" + validBitCount + "): "+ integer.bitCount()));
                return null;
            }
            return integer.toString();
        }

        // Empty, blank and malformed text all end here with null.
        LOGGER.log(Level.FINE, String.format("Input was not an unsigned decimal or hexadecimal number: \"%s\"", input));
        return null;
    }

    @Override
    public String display(String value) {
    	if (value == null) return null;
        String displayString;

        // Override the Units with the forced Units
        if (forcedUnits != null) {
            // This overwrites currentUnits itself, so after the forced units are cleared the
            // display keeps them until the next validate.
            currentUnits = forcedUnits;
        }
        try {
            switch (currentUnits) {
                case DECIMAL:
                    // value must be a decimal string, the form validate returns.
                    BigInteger integer = new BigInteger(value);
                    displayString = integer.toString();
                    break;
                case HEX:
                    integer = new BigInteger(value);
                    // 31 gives "0x1F"; a negative value such as -5 gives "0x-5".
                    displayString = "0x" + integer.toString(16).toUpperCase();
                    break;
                default:
                    LOGGER.log(Level.FINE, String.format( "Unexpected units: " + forcedUnits.name()));
                    displayString = value;
                    break;
            }
        } catch (NumberFormatException ex) {
            displayString = value;
            LOGGER.log(Level.SEVERE, String.format( "Invalid Value ("+value+") used for hexadecimal field."+ex),ex);
            throw new NumberFormatException("Invalid Value ("+value+") used for hexadecimal field."+ex);
        }

        // For "0x1F" the caret lands at 4, just past the last character.
        caretPosition = displayString.length();

        return displayString;
    }

    /**
     * @return the caret position at the end of the last displayed string, or -1 if nothing was displayed yet.
     */
    @Override
    public int positionCaret() {
        return caretPosition;
    }

    @Override
    public Integer compareTo(String s1, String s2) {
        // Both calls change currentUnits as a side effect, leaving it at the form of s2; "0x10"
        // against "16" compares as 0.
        String n1 = validate(s1);
        String n2 = validate(s2);

        if (n1 == null)
            return null;
        if (n2 == null)
            return null;

        BigInteger d1 = new BigInteger(n1);
        BigInteger d2 = new BigInteger(n2);

        return d1.compareTo(d2);
    }

    /**
     * Force the units to a certain one.
     */
    public void setUnits(Units units) {
        forcedUnits = units;
    }

    /**
     * Supported display units: hexadecimal and decimal.
     */
    public enum Units {

        DECIMAL, HEX,
    };

    public void setValidCount(Integer bitSize) {
        validBitCount = bitSize;
    }
}
