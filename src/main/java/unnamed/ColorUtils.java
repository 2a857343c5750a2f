package unnamed;

public abstract class ColorUtils {

  /**
   * Scales the dimensions to the requested width and/or height (keeping the aspect ratio when
   * only one is given), then applies the percentage.
   */
  public static float[] scaledDimensions(
      float origWidth, float origHeight, float scale,
      int requestedWidth, int requestedHeight, int percentage) {
    float width = origWidth * scale;
    float height = origHeight * scale;
    // Taken from the original size, so 200x100 gives 2, and a requested width of 50 yields a
    // height of 25. A zero height gives Infinity or NaN.
    float aspectRatio = origWidth / origHeight;

    if (requestedWidth != 0) {
      if (requestedHeight != 0) {
        width = requestedWidth;
        height = requestedHeight;
      } else {
        height = requestedWidth / aspectRatio;
        width = requestedWidth;
      }
    } else if (requestedHeight != 0) {
      width = requestedHeight * aspectRatio;
      height = requestedHeight;
    }
    // Applied last, after any requested size; for example, 50 halves both values.
    if (percentage != 100) {
      float factor = percentage / 100f;
      width *= factor;
      height *= factor;
    }
    return new float[]{width, height};
  }

  /** Alpha component of an ARGB color in [0,255]. */
  public static int alphaOf(int color) {
    // The mask drops the sign extension of the shift, so 0x80FF0000 gives 128.
    return (color >> 24) & 0xFF;
  }
}
