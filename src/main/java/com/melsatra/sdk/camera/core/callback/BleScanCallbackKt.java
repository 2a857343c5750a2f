package com.melsatra.sdk.camera.core.callback;

import unnamed.Handler2;

/**
 * Builds a BleScanCallback by handing a new builder to a configuration block.
 */
public final class BleScanCallbackKt {
   public static final BleScanCallback bleScanCallback(Handler2 block) {
      BleScanCallbackBuilder builder = new BleScanCallbackBuilder();
      // The block configures the builder before it is returned, and the same instance becomes the
      // callback.
      block.invoke(builder);
      return builder;
   }
}
