package com.renvaren.dmdplayground.hub;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Called when the search text changes; runs the search after a short delay.
 */
public class SearchTextWatcher implements TextWatcher {
    public final EditText searchField;
    public final HubController controller;

    public SearchTextWatcher(HubController controller, EditText searchField) {
        this.searchField = searchField;
        this.controller = controller;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Edits from any field other than the one HubController.getSearchField returns are ignored.
        if (searchField != HubController.getSearchField(controller)) return;

        // Surrounding spaces are trimmed, so "  abc " searches for "abc".
        String query = s.toString().trim();

        // Cancel the pending search and schedule a new one after a short delay.
        if (HubController.getPendingSearch(controller) != null) HubController.getSearchField(controller).removeCallbacks(HubController.getPendingSearch(controller));

        HubController.setPendingSearch(controller, () -> {
            // An empty query is stored as null.
            String effective = query.isEmpty() ? null : query;
            String current = HubController.getSearchText(controller);
            boolean same = (effective == null ? current == null : effective.equals(current));
            // No reload happens when the query equals the current search text, or when it is empty
            // and no search text is set.
            if (same) return;

            HubController.setSearchText(controller, effective);
            HubController.reloadSearchResults(controller);
        });
        // The posted runnable waits 400 ms, and the next change removes it before posting again.
        HubController.getSearchField(controller).postDelayed(HubController.getPendingSearch(controller), 400);
    }
}
