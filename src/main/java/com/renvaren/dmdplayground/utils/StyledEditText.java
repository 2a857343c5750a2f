package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/** A text field in the app's body font and the current theme's text, hint and field colours. */
public class StyledEditText extends EditText {

    public StyledEditText(Context context) {
        this(context, null);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    /** Repaints the field in the current theme. */
    public void applyStyle() {
        setTypeface(FontLoader.getDefaultRegular(getContext()));
        FontLoader.applyTextFlags(this);
        setTextColor(AppTheme.textPrimary());
        setHintTextColor(AppTheme.textMuted());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setBackground(ThemeUtils.createOutlinedBackground(8));
        int h = UiStyles.dp(12), v = UiStyles.dp(10);
        setPadding(h, v, h, v);
    }
}
