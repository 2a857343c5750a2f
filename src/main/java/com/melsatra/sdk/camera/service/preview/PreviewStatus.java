/*
 * Lists the preview lifecycle states whose allowed moves isValidPreviewStatusTransition checks;
 * getEntries exposes them in declaration order.
 */
package com.melsatra.sdk.camera.service.preview;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PreviewStatus {

    IDLE,
    OPENING,
    OPENED,
    STOPPING,
    PARAMS_CHANGED;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
