/*
 * Static native queries that set the FFmpeg log level and report what the device's hardware
 * encoders and decoders support.
 */
package com.melsatra.graphicpath.insmedia.utils;

public class CodecUtils {

    /**
     * These plain int codes go to SetFFmpegLogLevel and rise from TRACE at 0 to ERROR at 5.
     */
    public class FFmpegLogLevel {
        public static final int TRACE = 0;
        public static final int DEBUG = 1;
        public static final int VERBOSE = 2;
        public static final int INFO = 3;
        public static final int WARN = 4;
        public static final int ERROR = 5;
    }

    public static native void SetFFmpegLogLevel(int level);

    // hardware encoder's capability
    public static native boolean isHardwareEncoderSupport10bit();

    public static native boolean isHardwareEncoderSupportHLG();
    
    public static native boolean isEncoderSupportDolbyVision84();
    
    public static native boolean isMediacodecEncodingSupport709();

    /**
     * The answer depends on the given width, height and mime string together.
     */
    public static native boolean isMediacodecEncodingSupportResolution(int width, int height, String mime);

    public static native boolean isMediacodecDecoderSupportMaxImage8();
}
