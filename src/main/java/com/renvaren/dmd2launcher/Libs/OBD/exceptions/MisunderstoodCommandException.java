/*
 * Response error for the adapter reply "?", a single-character text passed to ResponseException;
 * no other state or behaviour is added.
 */
package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * <p>MisunderstoodCommandException class.</p>
 *
 */
public class MisunderstoodCommandException extends ResponseException {

    /**
     * <p>Constructor for MisunderstoodCommandException.</p>
     */
    public MisunderstoodCommandException() {
        super("?");
    }

}
