/*
 * Decides, from a keyword check, whether submitEntry runs at once or only through a matches
 * dialog. The keyword and payload captured at construction are passed unchanged to submitEntry on
 * every path.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows a warning with the flagged keywords before submitting; submits
 * directly when nothing was flagged or the check failed.
 */
public class JoinPromptCallback implements HubApiService.KeywordCheckCallback {
    public final String keyword;
    public final JSONObject payload;
    public final HubController.EventFormListener listener;

    public JoinPromptCallback(HubController.EventFormListener listener, String keyword, JSONObject payload) {
        this.keyword = keyword;
        this.payload = payload;
        this.listener = listener;
    }

    @Override
    public void onKeywords(final List<String> keywords, final String message) {
        if (!keywords.isEmpty()) {
            // An empty server message falls back to the localized warning text.
            String body = message.isEmpty() ? HubController.getAppContext(listener.controller).getString(ResourceIds2.keywordWarningMessage) : message;
            // Here submission happens only through the dialog's action, not directly.
            HubController.showMatchesDialog(listener.controller, HubController.getAppContext(listener.controller).getString(ResourceIds2.keywordWarningTitle),
                    body,keywords,  -19712, () -> HubController.submitEntry(listener.controller, keyword, payload));
        } else {
            HubController.submitEntry(listener.controller, keyword, payload);
        }
    }

    /**
     * A failed check does not block submission; the entry is sent as if nothing had been flagged.
     */
    @Override public void onError(String error) {
        HubController.submitEntry(listener.controller, keyword, payload);
    }
}
