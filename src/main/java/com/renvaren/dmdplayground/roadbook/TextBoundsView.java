package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that measures, lays out and draws against the glyph ink
 * rather than the font's line box.
 *
 * The width comes from the ink bounds of the current text; the height comes
 * from the ink bounds of the digits "0123456789", so every line measures the
 * same height regardless of its content. The text is drawn centred in the
 * view.
 */
public class TextBoundsView extends AppCompatTextView {


    public TextBoundsView(Context context) {
        super(context);
    }

    /** Ink bounds of the digit alphabet; supplies the vertical extent. */
    public final Rect digitBounds = new Rect();

    /** Ink bounds of the current text; supplies the horizontal extent. */
    public final Rect textBounds  = new Rect();

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Width depends on the text, so a change needs a new measure pass, not only a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        requestLayout();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        String text = getText().toString();  if(text.isEmpty())  return;
        measureBounds();
        int[] layout = computeLayout(textBounds.left, digitBounds.top, textBounds.right, digitBounds.bottom, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        int   width  = layout[0];   int height = layout[1];

        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // drawX assumes the x origin is the ink's left side, so alignment must stay LEFT.
        paint.setTextAlign(Paint.Align.LEFT);
        // Centres the padded rect in the view. When the view is smaller than measured, the offset
        // goes negative.
        float x = layout[2] + (getWidth()  - width)  / 2f;
        float y = layout[3] + (getHeight() - height) / 2f;
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size the view to the glyph ink plus padding.
        measureBounds();
        int[] layout = computeLayout(textBounds.left, digitBounds.top, textBounds.right, digitBounds.bottom, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        int   width  = layout[0];
        int   height = layout[1];

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Returns the height, in pixels, of the digit ink bounds plus vertical padding.
     */
    public int getTextHeight() {
        measureBounds();
        return computeLayout(textBounds.left, digitBounds.top, textBounds.right, digitBounds.bottom, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom())[1];
    }

    /**
     * Returns the width, in pixels, of the text's ink bounds plus horizontal padding.
     */
    public int getTextWidth() {
        measureBounds();
        return computeLayout(textBounds.left, digitBounds.top, textBounds.right, digitBounds.bottom, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom())[0];
    }

    /**
     * Shrink-wrap math shared by onDraw/onMeasure.
     *
     * @return {@code {width, height, drawX, drawY}} — the padded rect size in
     *         pixels, and the baseline origin measured from the top-left of
     *         that rect.
     */
    public static int[] computeLayout(int left, int top, int right, int bottom, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Empty bounds give zero here, so empty text measures as padding only. For example,
        // left=2, right=50 and padding 4+4 give width 56.
        int width  = paddingLeft + paddingRight  + Math.max(0, right  - left);
        int height = paddingTop  + paddingBottom + Math.max(0, bottom - top );
        // The offsets move the ink to the padding edge. With left=2 and paddingLeft=4 the baseline
        // x is 2. Ink top is negative above the baseline, so top=-20 with paddingTop=3 gives
        // baseline y 23.
        return new int[] {width, height, paddingLeft - left, paddingTop - top};
    }

    public final void measureBounds() {
        Paint  paint = getPaint();
        String text  = getText().toString();
        if(text.isEmpty())  textBounds.setEmpty();
        else                paint.getTextBounds(text, 0, text.length(), textBounds);

        // The vertical extent is taken from the digits so every line gets the same height.
        paint.getTextBounds("0123456789", 0, 10, digitBounds);
    }
}
