package com.microchip.core.util;

/**
 * Checks text typed into a field and formats stored values for display.
 */
public interface IValidator {

    /**
     * @return the canonical value, or null if the input is invalid
     */
    public String validate(String input);

    /**
     * Formats a stored value for showing in the field.
     */
    public String display(String value);

    public int positionCaret();
}
