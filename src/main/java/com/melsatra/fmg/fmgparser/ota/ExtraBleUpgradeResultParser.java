/*
 * Turns a BLE upgrade-result frame into exactly one callback: success, failure with a status code,
 * or parse error.
 */
package com.melsatra.fmg.fmgparser.ota;

public final class ExtraBleUpgradeResultParser {

    public interface IOtaParseCallback {

        void onUpdateSuccess();

        void onUpdateFail(short status);

        void onParserError();

    }

    public static final ExtraBleUpgradeResultParser INSTANCE = new ExtraBleUpgradeResultParser();

    private ExtraBleUpgradeResultParser() {

    }

    public final void parse(byte[] value, IOtaParseCallback callback) {
        if (value == null || value.length < 3) {
            callback.onParserError();
            return;
        }
        // The header must be 6 then 0xFF; the cast lets the comparison match the signed byte value
        // -1.
        if (value[0] != 6 || value[1] != (byte) 0xFF) {
            callback.onParserError();
            return;
        }
        if (value[2] == 0) {
            callback.onUpdateSuccess();
        } else {
            // Sign extension applies: a status byte 0x80 reaches onUpdateFail as -128, while the
            // frame {6, 0xFF, 3} yields 3.
            byte status = value[2];
            callback.onUpdateFail((short) status);
        }
    }
}
