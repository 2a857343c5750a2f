package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * Unchecked, so response parsing code need not declare it.
 */
public class NonNumericResponseException extends RuntimeException {
    /**
     * <p>Constructor for NonNumericResponseException.</p>
     *
     * @param rawData a {@link java.lang.String} object.
     */
    public NonNumericResponseException(String rawData) {
        super("Error reading response: " + rawData);
    }
}
