package com.microchip.core.util;

/**
 * Orders two inputs by their validated values.
 */
public interface IValidatorComparator {

    /**
     * @return below, at or above zero as s1 is less than, equal to or greater than s2, or null if
     * either side is invalid
     */
    public Integer compareTo(String s1, String s2);
}
