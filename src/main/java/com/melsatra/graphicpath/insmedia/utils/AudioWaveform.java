/*
 * Pulls a smoothed waveform envelope out of an audio source through a native object. Each public
 * constructor builds that native object with createNativeWrap, hands the returned handle to the
 * private constructor to register under the tag "AudioWaveform", and then copies its arguments
 * into the fields. Results are read back through the native getters.
 */
package com.melsatra.graphicpath.insmedia.utils;

import com.melsatra.graphicpath.insmedia.InsMediaLibsLoader;
import com.melsatra.insbase.nativeref.NativeObjectRef;

import java.util.Vector;

/**
 * 实现音频波形获取，获取的波形经过滤波平滑处理包络。
 * access: AudioWaveform aw = new AudioWaveform(audio_url, sample_per_second);
 * result: Vector<Vector<Float>> result = aw.GetOutData();
 */

public class AudioWaveform extends NativeObjectRef {

    static {
        // The native library is loaded when the class is initialized, so it is in place before
        // createNativeWrap first runs.
        InsMediaLibsLoader.load();
    }

    private int mSamplePerSecond = 10;
    private boolean mIsMid = true;
    private int mChannelNums = 1;
    private String mUrl;

    /**
     * @param url
     * @param sample_per_sec : 每秒取样点数
     */
    public AudioWaveform(String url, int sample_per_sec) {
        // The short form passes is_mid true and one channel, the same values as the field
        // defaults.
        this(createNativeWrap(url, sample_per_sec, true, 1));
        mUrl = url;
        mSamplePerSecond = sample_per_sec;
    }

    /**
     * @param url
     * @param sample_per_sec : 每秒取样点数
     * @param is_mid
     * @param channel_nums : 通道数
     */
    public AudioWaveform(String url, int sample_per_sec, boolean is_mid, int channel_nums) {
        this(createNativeWrap(url, sample_per_sec, is_mid, channel_nums));
        mUrl = url;
        mSamplePerSecond = sample_per_sec;
        mIsMid = is_mid;
        mChannelNums = channel_nums;
    }

    private static native long createNativeWrap(String url, int sample_per_sec, boolean is_mid, int channel_nums);

    private AudioWaveform(long nativePtr) {
        super(nativePtr, "AudioWaveform");
    }

    public native String WaveformFilter();
    public native Vector<Vector<Float>> GetOutData();
    public native long GetOutSampleNums();
}
