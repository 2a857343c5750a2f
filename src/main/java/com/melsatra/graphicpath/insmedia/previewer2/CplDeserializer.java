/*
 * Parses a playlist from a URL through a native object and turns the result into a CubePlaylist.
 * The static block loads the render libraries before any native method can run. deserialize talks
 * to the native side in two steps: first it asks for element counts, then it sizes Java arrays
 * from those counts and has native code fill them. It then builds the layer objects and the
 * playlist from those arrays. getPlaylist returns the playlist from the last successful
 * deserialize, or null if that call failed.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import com.melsatra.graphicpath.render.RenderLibsLoader;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class CplDeserializer extends NativeObjectRef {

    static { RenderLibsLoader.load(); }

    public final static int kErrorCplFileIO = -12401;
    public final static int kErrorCplParse  = -12402;


    public CplDeserializer(String mcplUrl, long loadFlags) {
        // The native handle must exist before the superclass constructor runs, so it is created
        // inside this(...). The URL field is set afterwards.
        this(createNativeWrap(mcplUrl, loadFlags));

        this.mcplUrl = mcplUrl;
    }

    public CplDeserializer(String mcplUrl) {
        // Behaves like the two-argument constructor, with the load flags fixed at -2147483648L.
        this(createNativeWrap(mcplUrl, -2147483648L));

        this.mcplUrl = mcplUrl;
    }

    private CplDeserializer(long mNativeWrap) {
        super(mNativeWrap, "CplDeserializer");
    }

    public void Interrupt() {
        // Only forwards to the native object. No Java-side state, including mPlaylist, is touched.
        nativeInterrupt();
    }

    public int deserialize() {
        // Cleared first so that an early error return leaves getPlaylist returning null instead of
        // a playlist from an earlier call.
        mPlaylist = null;

        // Single-element arrays serve as out-parameters. Native code writes one count into index 0
        // of each.
        int[] segCount    = new int[1];
        int[] dsecCount   = new int[1];
        int[] layerCount  = new int[1];
        int[] layer1Count = new int[1];

        int ret = nativeDeserialize(segCount, dsecCount, layerCount, layer1Count);
        // A non-zero native code is returned unchanged and no arrays are allocated.
        if (ret != 0) {
            return ret;
        }

        // Every array is sized from the counts just reported, so native code can fill it exactly.
        // For example, layerCount 3 gives four per-layer arrays of length 3, and layer1Count 0
        // gives four empty arrays.
        String[] uris = new String[segCount[0]];
        String[] secondaryUris = new String[dsecCount[0]];
        String[] name = new String[1];
        int[] type    = new int[1];
        int[] format  = new int[1];
        boolean[] isFisheyeVideo = new boolean[1];
        boolean[] isStitchedVideo = new boolean[1];
        double[]  initDuration = new double[1];
        // widthHeight holds two values and is passed to CubePlaylist as a whole. The other scalar
        // outputs pass only their index 0.
        int[]   widthHeight = new int[2];
        int[]   dataUnitBytes = new int[1];
        int[]   durationHz = new int[1];
        int[]   sliceGridCol = new int[layerCount[0]];
        int[]   sliceGridRow = new int[layerCount[0]];
        float[] resizeRate = new float[layerCount[0]];
        long[]  bitrate = new long[layerCount[0]];
        int[]   projectType1 = new int[layer1Count[0]];
        int[]   width1 = new int[layer1Count[0]];
        int[]   height1 = new int[layer1Count[0]];
        long[]  bitrate1 =  new long[layer1Count[0]];

        // This must follow a successful nativeDeserialize, because the array lengths passed here
        // come from that call.
        nativeGetCubePlaylist(uris, secondaryUris, name, type, format,
                isFisheyeVideo, isStitchedVideo, initDuration, widthHeight,
                dataUnitBytes, durationHz,
                sliceGridCol, sliceGridRow, resizeRate, bitrate,
                projectType1,
                width1, height1, bitrate1);

        // Layers from the first group get only slice grid, resize rate and bitrate. Their other
        // fields keep whatever DynsVideoLayer starts with.
        CubePlaylist.DynsVideoLayer[] layers = new CubePlaylist.DynsVideoLayer[layerCount[0]];
        for (int i = 0; i < layerCount[0]; i++) {
            layers[i] = new CubePlaylist.DynsVideoLayer();
            layers[i].sliceGridCol = sliceGridCol[i];
            layers[i].sliceGridRow = sliceGridRow[i];
            layers[i].resizeRate = resizeRate[i];
            layers[i].bitrate = bitrate[i];
        }

        // Layers from the second group get only project type, width, height and bitrate, read from
        // the arrays suffixed 1.
        CubePlaylist.DynsVideoLayer[] layers1 = new CubePlaylist.DynsVideoLayer[layer1Count[0]];
        for (int i = 0; i < layer1Count[0]; i++) {
            layers1[i] = new CubePlaylist.DynsVideoLayer();
            layers1[i].projectType = projectType1[i];
            layers1[i].width = width1[i];
            layers1[i].height = height1[i];
            layers1[i].bitrate = bitrate1[i];
        }

        mPlaylist = new CubePlaylist(uris, secondaryUris, name[0],
                type[0], format[0],
                isFisheyeVideo[0], isStitchedVideo[0], initDuration[0],
                widthHeight, dataUnitBytes[0], durationHz[0],
                layers, layers1);

        return 0;
    }

    public CubePlaylist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Static, because it has to run before the Java object and its superclass exist.
     */
    private static native long createNativeWrap(String mcplUrl, long loadFlags);
    private native void nativeInterrupt();
    private native int nativeDeserialize(int[] segCount, int[] dsecCount,
                                         int[] layerCount, int[] layer1Count);
    private native void nativeGetCubePlaylist(String[] uris, String[] secondaryUris, String[] name,
                                              int[] type, int[] format,
                                              boolean[] isFisheyeVideo, boolean[] isStitchedVideo,
                                              double[] initDuration,
                                              int[] widthHeight, int[] dataUnitBytes, int[] durationHz,
                                              int[] sliceGridCol, int[] sliceGridRow, float[] resizeRate,
                                              long[] bitrate,
                                              int[] projectType, int[] width1, int[] height1,
                                              long[] bitrate1);

    private String mcplUrl;
    private CubePlaylist mPlaylist;
}
