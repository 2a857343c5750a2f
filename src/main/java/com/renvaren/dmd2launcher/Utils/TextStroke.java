/*
 * Text view that draws each frame twice: first the text outlined in a configurable color and
 * width, then the normal filled text on top. The outline settings come from XML attributes at
 * construction. invalidate is blocked while the outline pass swaps the text color, so those color
 * changes do not schedule more redraws.
 */
package com.renvaren.dmd2launcher.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

public class TextStroke extends AppCompatTextView {
	
	private boolean isDrawing = false;
	private int outline_color;
	private float outline_width;

	public TextStroke(Context context, AttributeSet attrs) {
		super(context, attrs);
		style(context, attrs);
	}

	public TextStroke(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		style(context, attrs);
	}
	
	private void style(final Context context, final AttributeSet attrs){
		{
	        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.outline_settings);
	        try {
	            // Index 0 is the outline color, opaque white by default; index 1 is the width, 6
	            // by default.
	            outline_color  = styledAttrs.getInteger(0, 0xFFFFFFFF);
	            outline_width = styledAttrs.getFloat(1, 6);
	        }
	        finally
	        {
	            styledAttrs.recycle();
	        }
	    }
	}

	@Override
	public void invalidate() {
		// Without this guard, setTextColor inside onDraw would invalidate and request another
		// frame, redrawing without end.
		if (isDrawing)
			return;
		
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (outline_width > 0) {
			isDrawing = true;
			// The stroke is 60% of the configured width; the default 6 gives 3.6.
			float outline_thickness = 		outline_width * 0.6f;

			Paint text_paint = getPaint();
			int original_text_color = getCurrentTextColor();
			text_paint.setStyle(Paint.Style.STROKE);
			text_paint.setStrokeWidth(outline_thickness);
			text_paint.setStrokeCap(Paint.Cap.ROUND);
			setTextColor(outline_color);
			super.onDraw(canvas);

			setTextColor(original_text_color);
			text_paint.setStyle(Paint.Style.FILL);
			text_paint.setStrokeWidth(0);

			// The flag is cleared only after the original color is restored, so that restore also
			// skips invalidation.
			isDrawing = false;
			super.onDraw(canvas);
		} else {
			super.onDraw(canvas);
		}
	}
}
