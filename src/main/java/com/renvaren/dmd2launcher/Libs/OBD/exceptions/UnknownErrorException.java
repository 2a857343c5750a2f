/*
 * Response error with the generic fixed text "ERROR" passed to ResponseException; it defines no
 * fields or methods beyond its constructor.
 */
package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * <p>UnknownErrorException class.</p>
 *
 */
public class UnknownErrorException extends ResponseException {

    /**
     * <p>Constructor for UnknownErrorException.</p>
     */
    public UnknownErrorException() {
        super("ERROR");
    }

}
