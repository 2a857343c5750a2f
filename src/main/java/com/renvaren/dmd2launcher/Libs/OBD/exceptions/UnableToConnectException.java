/*
 * Response error carrying the fixed reply text "UNABLE TO CONNECT" into ResponseException; the
 * class holds no further state or logic.
 */
package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * <p>UnableToConnectException class.</p>
 *
 */
public class UnableToConnectException extends ResponseException {
    /**
     * <p>Constructor for UnableToConnectException.</p>
     */
    public UnableToConnectException() {
        super("UNABLE TO CONNECT");
    }
}
