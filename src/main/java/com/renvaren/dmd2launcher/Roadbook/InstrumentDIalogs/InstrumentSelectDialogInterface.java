/*
 * Callback the instrument selector uses to ask for one slot to be reloaded.
 */
package com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs;

public interface InstrumentSelectDialogInterface {
    void reloadInstrument(int instrumentNumber);
}
