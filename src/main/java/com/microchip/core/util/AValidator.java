package com.microchip.core.util;

/**
 * Base of the field validators.
 */
public abstract class AValidator implements IValidator {
}
