/*
 * Response error whose fixed text, "BUS INIT... ERROR", is handed to ResponseException as its
 * message.
 */
package com.renvaren.dmd2launcher.Libs.OBD.exceptions;

import com.github.pires.obd.exceptions.ResponseException;

public class BusInitException extends ResponseException {

    /**
     * <p>Constructor for BusInitException.</p>
     */
    public BusInitException() {
        super("BUS INIT... ERROR");
    }

}
