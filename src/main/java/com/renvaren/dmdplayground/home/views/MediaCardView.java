package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * The home media card: previous, play/pause and next send media keys to the app that holds the
 * media session, and the state line shows whether music is playing.
 */
public class MediaCardView implements Lifecycle {

    /** The state is read again this long after a key, once the player has acted on it. */
    public static final long REFRESH_DELAY_MS = 500;

    public final Context context;
    public final AudioManager audioManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinearLayout root;
    public final TextView stateView;
    public final LinearLayout buttons;
    public final TextView playPauseButton;
    public final Runnable refreshTask = this::refresh;
    public boolean compact;
    public boolean expanded;

    public MediaCardView(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        stateView = new TextView(context);
        stateView.setGravity(Gravity.CENTER);
        root.addView(stateView);
        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button("\u23EE", v -> skipPrevious()), new LinearLayout.LayoutParams(0, -2, 1f));
        playPauseButton = button("\u23EF", v -> togglePlayPause());
        buttons.addView(playPauseButton, new LinearLayout.LayoutParams(0, -2, 1f));
        buttons.addView(button("\u23ED", v -> skipNext()), new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        reset();
    }

    public final TextView button(String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(onClick);
        return view;
    }

    /** Down then up, as a headset button sends it. */
    public final void sendMediaKey(int keyCode) {
        long now = SystemClock.uptimeMillis();
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, REFRESH_DELAY_MS);
    }

    public void togglePlayPause() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public void skipNext() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public void skipPrevious() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public boolean isPlaying() {
        return audioManager.isMusicActive();
    }

    public final void refresh() {
        stateView.setText(isPlaying() ? R.string.home_media_playing : R.string.home_media_paused);
    }

    public View getRootView() {
        return root;
    }

    /** Compact hides the state line, leaving the buttons. */
    public void setCompact(boolean compact) {
        this.compact = compact;
        stateView.setVisibility(compact ? View.GONE : View.VISIBLE);
    }

    /** Expanded (landscape) lays the state line beside the buttons. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        root.setOrientation(expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    /** Reads the state now. */
    public void resume() {
        refresh();
    }

    /** Drops a pending state read. */
    public void pause2() {
        handler.removeCallbacks(refreshTask);
    }

    public void release() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void reset() {
        int color = ThemeManager.getOnSurfaceColor();
        stateView.setTextColor(color);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ((TextView) buttons.getChildAt(i)).setTextColor(color);
        }
        refresh();
    }
}
