package unnamed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * GraphicsFactory subclass whose images skip the upload of an already-recycled bitmap and
 * which applies an optional process-wide {@link Typeface} in
 * {@link SafeTypefaceProvider.StyledTypefaceSpan} to the built-in font families.
 *
 * <p>{@link #install()} registers this factory; subsequent {@link #setTypeface(Typeface)}
 * calls take effect on later font selections.
 */
public final class SafeTypefaceProvider extends GraphicsFactory {

  /**
   * Volatile so a typeface set on one thread is seen by font selections on other threads; null
   * keeps the default behaviour.
   */
  public static volatile Typeface typeface;

  /** Typeface applied to the built-in font families, or null for the default behaviour. */
  public static Typeface getTypeface() { return typeface; }

  /**
   * Register an instance of this factory with {@link GraphicsFactory}.
   */
  public static void install() {
    GraphicsFactory.register(new SafeTypefaceProvider());
    Log.i("UploadSafeGraphics", "installed");
  }

  public static void setTypeface(Typeface value) {
    typeface = value;
  }

  @Override public Shape createShape() { return new SimpleShape(); }
  /**
   * Returns the styled subclass so the process-wide typeface reaches font selection.
   */
  @Override public LineCap createLineCap() { return new StyledTypefaceSpan(); }

  @Override public ImageSource createBlankImage(int maxDim, int glThreshold, int count) {
    // Each image factory wraps its result so that uploads of a recycled bitmap are skipped.
    return RecycleSafeBitmap.wrap(new BitmapSymbolSource(maxDim, glThreshold, count));
  }

  @Override public ImageSource createImage(InputStream in) {
    return RecycleSafeBitmap.wrap(new BitmapSymbolSource(in));
  }

  @Override public ImageSource createScaledImage(InputStream in, int maxDim, int glThreshold, int count) {
    return RecycleSafeBitmap.wrap(new BitmapSymbolSource(in, maxDim, glThreshold, count));
  }

  @Override public ImageSource createResourceImage(InputStream in, int w, int h, int count) throws IOException {
    return RecycleSafeBitmap.wrap(new StreamBitmapSource(in, w, h, count));
  }

  @Override public ImageSource createImageFromPath(String path, String exif, ImageContext transform,
                                         int w, int h, int size, Transformer xform) throws IOException {
    return loadImageFromPath(path, exif, transform, w, h, size, xform);
  }

  public static final class StyledTypefaceSpan extends RouteSession {
    @Override public void applyTypeface(LineCap.FontFamily family, LineCap.FontStyle style) {
      // Read once so that a concurrent setTypeface cannot change the value between the null check
      // and its use.
      Typeface user = getTypeface();
      if (user == null) {
        super.applyTypeface(family, style);
        return;
      }
      // Only these five built-in families take the user typeface; any other family keeps the base
      // behaviour.
      switch (family) {
        case SANS_SERIF:
        case DEFAULT:
        case DEFAULT_BOLD:
        case SERIF:
        case MONOSPACE:
          // Keeps the user face and applies bold or italic from the requested style.
          paint.setTypeface(Typeface.create(user, toTypefaceStyle(style)));
          return;
        default:
          super.applyTypeface(family, style);
      }
    }

    /**
     * Any style not listed here maps to NORMAL.
     */
    public static int toTypefaceStyle(LineCap.FontStyle style) {
      switch (style) {
        case BOLD:        return Typeface.BOLD;
        case ITALIC:      return Typeface.ITALIC;
        case BOLD_ITALIC: return Typeface.BOLD_ITALIC;
        default:          return Typeface.NORMAL;
      }
    }
  }

  /**
   * {@link BitmapSymbolSource} that skips the upload of an already-recycled bitmap.
   */
  public static final class RecycleSafeBitmap extends BitmapSymbolSource {

    /**
     * Shared by all instances; it only drives the throttled logging below.
     */
    public static int skipCount = 0;

    public RecycleSafeBitmap(Bitmap bitmap) {
      super(bitmap);
    }

    /** Counts a skipped upload; logs only when the count reaches a power of two. */
    public static void noteSkippedUpload() {
      int previous = skipCount;
      int n = previous + 1;
      skipCount = n;
      // True exactly when n is a power of two: 3&4 is 0, so it logs at 4, while 4&5 is 4, so it
      // stays silent at 5. At n=1, 0&1 is 0, so the first skip is logged.
      if ((previous & n) == 0) {
        Log.d("UploadSafeGraphics", "skipped upload of a recycled bitmap (" + n + " so far)");
      }
    }

    public static RecycleSafeBitmap wrap(BitmapSymbolSource source) {
      // Builds the new instance from the source's bitmap alone.
      return new RecycleSafeBitmap(source.bitmap);
    }

    @Override
    public synchronized void refresh() {
      super.refresh();
    }

    @Override
    public synchronized void upload(boolean force) {
      // Read once, so the same bitmap is both checked and uploaded; a null or recycled one is
      // counted and skipped.
      Bitmap current = bitmap;
      if (current == null || current.isRecycled()) {
        noteSkippedUpload();
        return;
      }
      super.upload(force);
    }

    @Override
    public synchronized void allocate(int w, int h) {
      super.allocate(w, h);
    }
  }
}
