/*
 * Maps the two stream encodings to the integer codes they carry, with nativeOf doing the reverse
 * lookup by scanning the entries in declaration order. Lookup never returns null, because unknown
 * codes yield H264.
 */
package com.melsatra.sdk.camera.service.preview;

import com.melsatra.sdk.camera.core.model.BaseEnum;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StreamEncodeType implements BaseEnum {

    H264(0),
    H265(1);

    private final int nativeValue;

    public static final Companion Companion = new Companion(null);
    /**
     * Built from values() once the constants exist, so getEntries and nativeOf share one ordered
     * list.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    StreamEncodeType(int i2) {
        this.nativeValue = i2;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Falls back to H264 when no entry has the given native value.
        public final StreamEncodeType nativeOf(int i) {
            Object obj;
            Iterator iterator = StreamEncodeType.getEntries().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    obj = null;
                    break;
                }
                obj = iterator.next();
                // Stops at the first entry whose code matches; obj stays null only if the loop
                // runs out.
                if (((StreamEncodeType) obj).getNativeValue() == i) {
                    break;
                }
            }
            StreamEncodeType streamEncodeType = (StreamEncodeType) obj;
            // For example, nativeOf(1) gives H265, while nativeOf(7) finds nothing and gives H264.
            return streamEncodeType == null ? StreamEncodeType.H264 : streamEncodeType;
        }
    }

    @Override
    public int getNativeValue() {
        return this.nativeValue;
    }
}
