/*
 * Response error built with the fixed text "NO DATA" for ResponseException; it adds no fields or
 * methods of its own.
 */
package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * <p>NoDataException class.</p>
 *
 */
public class NoDataException extends ResponseException {
    /**
     * <p>Constructor for NoDataException.</p>
     */
    public NoDataException() {
        super("NO DATA");
    }
}
