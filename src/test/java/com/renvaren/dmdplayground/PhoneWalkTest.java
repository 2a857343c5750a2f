package com.renvaren.dmdplayground;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmd2launcher.StartScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The v4 start on a phone of 360 by 740 dp, walked by touch: the first-run tour, the tabs and the map's
 *  toolbar and buttons. Each control that a screen newly shows must have a size, lie on the screen (or in
 *  something that scrolls) and be the view that a touch at its middle reaches; each screen is saved as
 *  target/start/phone_*.png. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w360dp-h740dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneWalkTest {

    private final List<String> faults = new ArrayList<>();
    private final Set<View> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void everyControlWithinReachOfTheStartCanBeTouched() throws Exception {
        Parameters.THREADED_INIT = true;
        standin.server.TestServer.start();
        try {
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                idle();
                MapScreen screen = c.get().moduleManager;
                touch(c, "tour", s -> button(c, R.string.tour_continue));
                touch(c, "setup", s -> button(c, R.string.tour_finish));
                seen.clear();   // the tour covered the map: its controls are checked now
                check(c, "map");
                for (View tab : screen.bottomNav.buttons) touch(c, "tab " + ((TextView) tab).getText(), s -> tab);
            }
            List<Function<MapScreen, View>> mapButtons = List.of(s -> s.mapToolbar.locateButton,
                    s -> s.mapToolbar.compassButton, s -> s.mapToolbar.layersButton, s -> s.mapToolbar.modeButton,
                    s -> s.onlineLayersButton.getView());
            for (int i = 0; i < mapButtons.size(); i++) {
                try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                    idle();
                    check(c, "map");
                    touch(c, "map button " + i, mapButtons.get(i));
                }
            }
        } finally {
            standin.server.TestServer.stop();
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View button(ActivityController<MainActivity> c, int label) {
        String text = c.get().getString(label);
        List<View> all = new ArrayList<>();
        collect(c.get().getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("no button " + text);
    }

    /** Taps the view by a touch at its middle, then checks what the tap newly shows. */
    private void touch(ActivityController<MainActivity> c, String name, Function<MapScreen, View> find) throws Exception {
        View target = find.apply(c.get().moduleManager);
        Rect shown = new Rect();
        if (!target.isShown() || !target.getGlobalVisibleRect(shown) || reached(target, shown) != target) {
            faults.add(name + ": cannot be touched");
            return;
        }
        long t = SystemClock.uptimeMillis();
        View root = target.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        idle();
        check(c, name);
    }

    /** Every clickable view shown for the first time: not 0 px, on the screen, reached by a touch. */
    private void check(ActivityController<MainActivity> c, String where) throws Exception {
        View root = topWindow();
        StartScreen.save(c.get(), "phone_" + where.replaceAll("[^A-Za-z0-9]", "_"));
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            // Controls only: a clickable backdrop or panel (a quarter of the window or more) is no control.
            if (!v.isClickable() || v instanceof MapView || !seen.add(v)
                    || v instanceof ViewGroup && v.getWidth() * v.getHeight() * 4 >= root.getWidth() * root.getHeight()) continue;
            Rect shown = new Rect();
            v.getGlobalVisibleRect(shown);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            boolean cut = !shown.equals(new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()));
            if (v.getWidth() == 0 || v.getHeight() == 0) faults.add(where + ": 0 px: " + describe(v));
            else if (cut && scrolls(v)) continue;   // scrolled partly out of its list
            else if (cut && (shown.left == 0 || shown.top == 0 || shown.right == root.getWidth() || shown.bottom == root.getHeight()))
                faults.add(where + ": off the screen: " + describe(v));
            else if (shown.width() * 2 < v.getWidth() || shown.height() * 2 < v.getHeight())
                faults.add(where + ": mostly hidden by its parent: " + describe(v));
            else if (!shown.isEmpty() && !reachable(v, reached(v, shown), shown))
                faults.add(where + ": covered: " + describe(v) + " by " + describe(reached(v, shown)));
        }
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static boolean scrolls(View v) {
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent())
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView
                    || p instanceof androidx.recyclerview.widget.RecyclerView || p instanceof androidx.core.widget.NestedScrollView)
                return true;
        return false;
    }

    /** A touch reaches the view, or one of its own parts, or a layer laid over the whole of it on purpose
     *  (a tour, a card, a menu: a clickable view holding all of the control's place). */
    private static boolean reachable(View v, View by, Rect shown) {
        for (View a = by; a != null; a = a.getParent() instanceof View ? (View) a.getParent() : null) {
            if (a == v) return true;
            Rect r = new Rect();
            if (a.isClickable() && a.getGlobalVisibleRect(r) && r.contains(shown)) return true;
        }
        return false;
    }

    /** The view that a touch at the middle of the shown part handles, as the window hands a touch down. */
    private static View reached(View v, Rect shown) {
        return handler(v.getRootView(), shown.exactCenterX(), shown.exactCenterY());
    }

    private static View handler(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View child = g.getChildAt(i);
                float cx = x + g.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + g.getScrollY() - child.getTop() - child.getTranslationY();
                if (cx < 0 || cy < 0 || cx >= child.getWidth() || cy >= child.getHeight()) continue;
                View h = handler(child, cx, cy);
                if (h != null) return h;
            }
        }
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    /** The window on top: a dialog's when one shows, else the activity's. */
    private static View topWindow() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field roots = global.getClass().getDeclaredField("mRoots");
        roots.setAccessible(true);
        List<?> list = (List<?>) roots.get(global);
        Object top = list.get(list.size() - 1);
        return (View) top.getClass().getMethod("getView").invoke(top);
    }

    private static String describe(View v) {
        if (v == null) return "nothing";
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        CharSequence about = v.getContentDescription();
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return v.getClass().getName() + text + (about != null ? " (" + about + ")" : "") + " at " + r;
    }
}
