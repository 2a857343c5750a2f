/*
 * Single-method callback interface that hands one String value to its implementer.
 */
package com.renvaren.dmd2launcher.Roadbook.Interfaces;

public interface DialogSet {
    void DialogSetDo(String Value);
}
