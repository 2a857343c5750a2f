/*
 * Debounces search-box edits. Each edit cancels the pending update and schedules a new one 400 ms
 * later on the main thread. That update trims the text, stores it as the manager's filter (null
 * when blank) and reopens the current folder so the filter takes effect.
 */
package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/** Applies the search filter 400 ms after the last edit. */
public class SearchTextWatcher implements TextWatcher {
    public final HubGpxManager manager;
    public final Handler handler;
    public Runnable pendingRunnable;

    public SearchTextWatcher(HubGpxManager manager) {
        this.manager = manager;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);
        // An edit made while the manager's loading flag is set only clears the flag and schedules
        // nothing, so that change never becomes a filter.
        if (HubGpxManager.isLoading(manager)) {
            HubGpxManager.setLoading(manager, false);
            return;
        }
        pendingRunnable = () -> {
            // The text is read when the runnable fires, so it reflects the latest edit.
            String q = editable.toString().trim();
            HubGpxManager.setFilterText(manager, q.isEmpty() ? null : q);
            manager.openFolder(HubGpxManager.currentFolderName(manager));
        };
        handler.postDelayed(pendingRunnable, 400);
    }
}
