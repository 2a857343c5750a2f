/*
 * Adapts an Android Paint to the graphics interface used to measure text and to set stroke, fill,
 * shader and typeface state. Each setter converts the library's enums to Paint values through a
 * static switch. An unknown value is reported through FileNames.reportUnknown and maps to null, or
 * to 0 for font style. Bitmap shaders tile by repetition, and the tile size saved when the shader
 * is set is used later to offset the pattern. The copy constructor builds a new Paint from the
 * other adapter's, so later changes to the copy leave the source alone.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.StaticLayout;

public class PaintCanvasAdapter
        implements TextMeasurer {
    /**
     * Scratch rectangle reused by every text bounds call; each call overwrites it.
     */
    public final Rect textBoundsRect = new Rect();
    public final Paint paint;
    /**
     * Size of the last bitmap set as a shader, used as the modulus when shifting that shader.
     */
    public int tileWidth;
    public int tileHeight;

    public PaintCanvasAdapter(TextMeasurer other) {
       // The other measurer must be a PaintCanvasAdapter or the cast throws; its Paint and tile
       // size are copied.
       this.paint = new Paint(((PaintCanvasAdapter) other).paint);
       this.tileWidth = ((PaintCanvasAdapter) other).tileWidth;
       this.tileHeight = ((PaintCanvasAdapter) other).tileHeight;
    }

    public PaintCanvasAdapter() {
        this.paint = new Paint();
        // Antialiasing follows the global showLabels flag as it stands at construction time.
        this.paint.setAntiAlias(MapRenderConfig.showLabels);
        this.paint.setStrokeCap(PaintCanvasAdapter.toPaintCap(Cap.ROUND));
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStyle(PaintCanvasAdapter.toPaintStyle(Style.FILL));
    }

    @Override
    public int getTextWidth(String string) {
        // Truncates the measured float width, so 12.8 becomes 12.
        return (int) this.paint.measureText(string);
    }

    public static Paint.Align toPaintAlign(Align align) {
        // Unknown values are reported and yield null, which the Paint setters then receive.
        switch (align) {
            case CENTER:
                return Paint.Align.CENTER;
            case LEFT:
                return Paint.Align.LEFT;
            case RIGHT:
                return Paint.Align.RIGHT;
            default:
                FileNames.reportUnknown("unknown align: ", align);
                return null;
        }
    }

    public static Paint.Cap toPaintCap(Cap cap) {
        switch (cap) {
            case BUTT:
                return Paint.Cap.BUTT;
            case ROUND:
                return Paint.Cap.ROUND;
            case SQUARE:
                return Paint.Cap.SQUARE;
            default:
                FileNames.reportUnknown("unknown cap: ", cap);
                return null;
        }
    }

    public static Paint.Join toPaintJoin(Join join) {
        switch (join) {
            case BEVEL:
                return Paint.Join.BEVEL;
            case ROUND:
                return Paint.Join.ROUND;
            case MITER:
                return Paint.Join.MITER;
            default:
                FileNames.reportUnknown("unknown join: ", join);
                return null;
        }
    }

    public static Paint.Style toPaintStyle(Style style) {
        switch (style) {
            case FILL:
                return Paint.Style.FILL;
            case STROKE:
                return Paint.Style.STROKE;
            default:
                FileNames.reportUnknown("unknown style: ", style);
                return null;
        }
    }

    public static int scaleForStroke(int n) {
        // One fifth of n, truncated to an int, but never below 1: 10 gives 2 and 3 gives 1.
        return (int) Math.max(1.0, (double) n * 0.2);
    }

    @Override
    public void setTextSize(float f) {
        this.paint.setTextSize(f);
    }

    @Override
    public boolean isTransparent() {
        // Transparent only with no shader and zero alpha; a bitmap shader counts as visible
        // whatever the color.
        return this.paint.getShader() == null && this.paint.getAlpha() == 0;
    }

    @Override
    public float getStrokeWidth() {
        return this.paint.getStrokeWidth();
    }

    @Override
    public void setColor(int n) {
        this.paint.setColor(n);
    }

    @Override
    public void setStyle(Style style) {
        this.paint.setStyle(PaintCanvasAdapter.toPaintStyle(style));
    }

    @Override
    public void setStrokeWidth(float f) {
        this.paint.setStrokeWidth(f);
    }

    @Override
    public void setBitmapShader(Canvas3 canvas) {
        Bitmap bitmap;
        // A null canvas, or one that yields no bitmap, leaves paint and tile size unchanged.
        if (canvas != null && (bitmap = AndroidGraphics.toBitmap(canvas)) != null) {
            this.tileWidth = canvas.getWidth();
            this.tileHeight = canvas.getHeight();
            this.paint.setColor(AndroidGraphics.toColorInt(Color.WHITE));
            Paint paint2 = this.paint;
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint2.setShader(bitmapShader);
        }
    }

    @Override
    public void setStrokeJoin(Join join) {
        this.paint.setStrokeJoin(PaintCanvasAdapter.toPaintJoin(join));
    }

    @Override
    public void setStrokeCap(Cap cap) {
        this.paint.setStrokeCap(PaintCanvasAdapter.toPaintCap(cap));
    }

    @Override
    public void setTextAlign(Align align) {
        this.paint.setTextAlign(PaintCanvasAdapter.toPaintAlign(align));
    }

    // Offsets the tiled shader so the pattern stays aligned with the given origin.
    @Override
    public void setBitmapShaderShift(Point point) {
        Shader shader = this.paint.getShader();
        if (shader != null) {
            // Negated origin modulo the tile size, keeping Java's sign rule: x of 130 with tile
            // width 64 gives -130 % 64 = -2.
            int n = (int) (-point.x) % this.tileWidth;
            int n2 = (int) (-point.y) % this.tileHeight;
            Matrix matrix = new Matrix();
            matrix.setTranslate((float) n, (float) n2);
            shader.setLocalMatrix(matrix);
        }
    }

    @Override
    public TextStyle getTextBounds(String string) {
        this.paint.getTextBounds(string, 0, string.length(), this.textBoundsRect);
        // Copies the bounds into a new TextStyle, since the shared rectangle is overwritten by the
        // next call.
        return new TextStyle(this.textBoundsRect.left, this.textBoundsRect.top, this.textBoundsRect.right, this.textBoundsRect.bottom);
    }

    @Override
    public int getTextHeight(String string) {
        this.paint.getTextBounds(string, 0, string.length(), this.textBoundsRect);
        // Height of the tight bounds of the drawn glyphs, not of the font's line metrics.
        return this.textBoundsRect.height();
    }

    public static int toFontStyle(FontStyle style) {
        switch (style) {
            // Values match the Typeface style constants: 0 normal, 1 bold, 2 italic, 3 bold
            // italic.
            case NORMAL: {
                return 0;
            }
            case ITALIC: {
                return 2;
            }
            case BOLD: {
                return 1;
            }
            case BOLD_ITALIC: {
                return 3;
            }
            default:
                FileNames.reportUnknown("unknown font style: ", style);
                return 0;
        }
    }

    public static int maxLineWidth(StaticLayout layout) {
        // Keeps the widest line across all lines and truncates it; a null layout gives 0.
        double d = 0.0;
        if (layout != null) {
            int lineCount = layout.getLineCount();
            int i = 0;
            while (i < lineCount) {
                double lineWidth = layout.getLineWidth(i);
                if (d < lineWidth) {
                    d = lineWidth;
                }
                ++i;
            }
        }
        return (int) d;
    }

    public static Typeface toTypeface(FontFamily family) {
        switch (family) {
            case DEFAULT:
                return Typeface.DEFAULT;
            case SANS_SERIF:
                return Typeface.SANS_SERIF;
            case MONOSPACE:
                return Typeface.MONOSPACE;
            case SERIF:
                return Typeface.SERIF;
            default:
                FileNames.reportUnknown("unknown font family: ", family);
                return null;
        }
    }

    @Override
    public void setTypeface(FontFamily family, FontStyle style) {
        // Family and style combine into one typeface; an unknown family becomes null before this
        // call.
        this.paint.setTypeface(Typeface.create(PaintCanvasAdapter.toTypeface(family), PaintCanvasAdapter.toFontStyle(style)));
    }

    @Override
    public void setDashPathEffect(float[] fArray) {
        Paint paint2 = this.paint;
        // Null clears any dash effect; a given pattern starts at phase 0.
        DashPathEffect dashPathEffect = fArray != null ? new DashPathEffect(fArray, 0.0f) : null;
        paint2.setPathEffect(dashPathEffect);
    }

    @Override
    public boolean isComplex() {
        // Not complex only when simple strokes are on and the paint is a stroke with no path
        // effect; any other mix counts as complex.
        return !RenderFlags.simpleStrokes || this.paint.getStyle() != Paint.Style.STROKE || this.paint.getPathEffect() != null;
    }

    @Override
    public void setColor(Color color) {
        this.paint.setColor(AndroidGraphics.toColorInt(color));
    }

}
