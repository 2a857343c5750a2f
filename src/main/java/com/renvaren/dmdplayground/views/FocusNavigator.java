package com.renvaren.dmdplayground.views;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Hardware-key (remote controller, D-pad) navigation inside overlays and dialogs: the newest
 * registered overlay owns the keys; arrows move the focus among its focusable views, centre/enter
 * clicks the focused view and back dismisses the overlay. Dialog windows don't pass through the
 * activity's key dispatch, so their keys are offered to the key interceptors first.
 */
public final class FocusNavigator {

    private FocusNavigator() {}

    private static final class Entry {
        final View root;
        final Runnable onDismiss;
        final Dialog dialog;

        Entry(View root, Runnable onDismiss, Dialog dialog) {
            this.root = root;
            this.onDismiss = onDismiss;
            this.dialog = dialog;
        }
    }

    private static final List<Entry> stack = new ArrayList<>();
    private static final List<Predicate<KeyEvent>> interceptors = new CopyOnWriteArrayList<>();

    public static void addKeyInterceptor(Predicate<KeyEvent> interceptor) {
        if (interceptor != null && !interceptors.contains(interceptor)) interceptors.add(interceptor);
    }

    public static void removeKeyInterceptor(Predicate<KeyEvent> interceptor) {
        interceptors.remove(interceptor);
    }

    /** An overlay view; onDismiss (or removing it from its parent when null) runs on back. */
    public static void register(View overlay, Runnable onDismiss) {
        if (overlay == null) return;
        push(new Entry(overlay, onDismiss, null));
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregister(v);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    /** A dialog whose content is navigated; onDismiss (or dialog.dismiss() when null) runs on back. */
    public static void registerDialog(Dialog dialog, View content, Runnable onDismiss) {
        if (dialog == null || content == null) return;
        push(new Entry(content, onDismiss, dialog));
        dialog.setOnKeyListener((d, keyCode, event) -> {
            for (Predicate<KeyEvent> interceptor : interceptors) {
                if (interceptor.test(event)) return true;
            }
            return dispatchKey(event);
        });
        dialog.setOnDismissListener(d -> unregister(content));
    }

    /** The activity goes: the dialogs still open close with it and leave the stack. */
    public static void dismissDialogs() {
        List<Entry> open;
        synchronized (stack) { open = new ArrayList<>(stack); }
        for (Entry e : open) if (e.dialog != null) { unregister(e.root); e.dialog.dismiss(); }
    }

    public static void unregister(View root) {
        synchronized (stack) {
            stack.removeIf(e -> e.root == root);
        }
    }

    /** Whether an overlay or dialog currently owns the keys. */
    public static boolean isActive() {
        return top() != null;
    }

    /** Handles a key for the newest overlay; false when none is registered or the key isn't a navigation key. */
    public static boolean dispatchKey(KeyEvent event) {
        Entry entry = top();
        if (entry == null || event == null) return false;
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    View focused = entry.root.findFocus();
                    if (focused != null) focused.performClick();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (event.getAction() == KeyEvent.ACTION_UP) dismiss(entry);
                return true;
            default:
                return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) moveFocus(entry.root, direction);
        return true;
    }

    private static void moveFocus(View root, int direction) {
        View focused = root.findFocus();
        View next = focused != null ? focused.focusSearch(direction) : null;
        // Focus stays inside the overlay: a search that leaves it starts again from its first view.
        if (next == null || !isInside(root, next)) {
            if (focused == null) root.requestFocus(View.FOCUS_DOWN);
            return;
        }
        next.requestFocus(direction);
    }

    private static boolean isInside(View root, View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == root) return true;
        }
        return false;
    }

    private static void dismiss(Entry entry) {
        unregister(entry.root);
        if (entry.onDismiss != null) {
            entry.onDismiss.run();
        } else if (entry.dialog != null) {
            entry.dialog.dismiss();
        } else if (entry.root.getParent() instanceof ViewGroup) {
            ((ViewGroup) entry.root.getParent()).removeView(entry.root);
        }
    }

    private static void push(Entry entry) {
        synchronized (stack) {
            stack.removeIf(e -> e.root == entry.root);
            stack.add(entry);
        }
        if (entry.root instanceof ViewGroup) {
            ((ViewGroup) entry.root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        entry.root.post(() -> {
            if (entry.root.findFocus() == null) entry.root.requestFocus(View.FOCUS_DOWN);
        });
    }

    private static Entry top() {
        synchronized (stack) {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
    }
}
