/*
 * Callback contract relaying activity lifecycle steps, back presses and key events to an
 * implementer.
 */
package com.renvaren.dmdplayground.utils;

import android.view.KeyEvent;

public interface KeyHandler {
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onBackPressed();

    boolean onKeyEvent(KeyEvent event);
}
