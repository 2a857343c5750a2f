package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

/**
 * <p>UnknownErrorException class.</p>
 *
 */
public class UnknownErrorException extends ResponseException {

    /**
     * <p>Constructor for UnknownErrorException.</p>
     */
    public UnknownErrorException() {
        // Catch-all for the adapter's plain error reply text.
        super("ERROR");
    }

}
