/*
 * Response error that passes the fixed text "STOPPED" to ResponseException and adds nothing beyond
 * that constructor.
 */
package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

/**
 * <p>StoppedException class.</p>
 *
 */
public class StoppedException extends ResponseException {
    /**
     * <p>Constructor for StoppedException.</p>
     */
    public StoppedException() {
        super("STOPPED");
    }
}
