package com.renvaren.dmdplayground.hub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds views on the hub's screens for their tests: the first one, depth first, that matches. */
public final class ViewSearch {

    private ViewSearch() { }

    public static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text view (of the type given) whose whole text is {@code text}, case aside. */
    public static <T extends TextView> T text(View root, String text, Class<T> type) {
        return type.cast(first(root, v -> type.isInstance(v) && ((TextView) v).getText().toString().equalsIgnoreCase(text)));
    }

    public static TextView text(View root, String text) {
        return text(root, text, TextView.class);
    }
}
