/*
 * findFocusable starts a fresh list, and addFocusable fills it depth-first with each parent before
 * its children, so the result follows the tree's child order.
 */
package com.renvaren.dmdplayground.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the visible, focusable views of a view hierarchy in traversal order, skipping text fields.
 */
public abstract class FocusableViews {

    public static List<View> findFocusable(View root) {
        List<View> views = new ArrayList<>();
        addFocusable(root, views);
        return views;
    }

    public static void addFocusable(View view, List<View> out) {
        // A view that is not VISIBLE ends the walk for its whole subtree, even where its children
        // are visible.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof EditText) {
                return;
            }
            // A focusable group is added before its children are visited, so a container and its
            // focusable children can both appear.
            if (view.isFocusable()) {
                out.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    addFocusable(group.getChildAt(i), out);
                }
            }
        }
    }
}
