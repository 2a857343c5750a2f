/*
 * Shows Android moderation dialogs for another user's content and sends the chosen action to the
 * Hub API. showContentMenu offers two choices: one opens the report dialog and the other opens the
 * block dialog. Reports send a reason key picked by the list position, and blocks call blockUser
 * and run the caller's callback only on success. Both submit paths call the static apiService
 * directly, so setApiService must run before either button is pressed.
 */
package com.renvaren.dmdplayground.hub;

import android.app.AlertDialog;
import android.content.Context;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.utils.AppTheme;

public class ContentModerationHelper {
    private static final int COLOR_BG = 0xFF1C1C2E;
    private static final int COLOR_ACCENT = 0xFF00B4FF;
    private static final int COLOR_RED = 0xFFEF4444;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xB3FFFFFF;

    /**
     * All three builders use this so dialogs follow the app's light or dark setting.
     */
    private static int dialogTheme() {
        return AppTheme.isLight()
                ? android.R.style.Theme_DeviceDefault_Light_Dialog
                : android.R.style.Theme_DeviceDefault_Dialog;
    }

    private static final String[] REPORT_REASONS = {
            "Inappropriate Content",
            "Spam or Advertising",
            "Copyright Violation",
            "Misinformation",
            "Offensive or Hateful",
            "Harassment or Bullying",
            "Other"
    };

    private static final String[] REPORT_REASON_KEYS = {
            "inappropriate", "spam", "copyright", "misinformation",
            "offensive", "harassment", "other"
    };

    /**
     * Shared by every dialog in this class; it is read when a button is pressed, not when the
     * dialog is built.
     */
    private static HubApiService apiService;

    public static void setApiService(HubApiService service) {
        apiService = service;
    }

    public static void showContentMenu(Context context, String contentId, String contentType,
                                        String userHandle, String userName, boolean isOwner,
                                        Runnable onBlocked) {
        // Don't show menu for own content
        if (isOwner) return;

        // Item order matters: which == 0 reports and which == 1 blocks in the listener below.
        String[] options = {"Report Content", "Block " + userName};

        AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme());
        builder.setItems(options, (d, which) -> {
            if (which == 0) {
                showReportDialog(context, contentId, contentType);
            } else if (which == 1) {
                showBlockDialog(context, userHandle, userName, onBlocked);
            }
        });
        builder.show();
    }

    public static void showReportDialog(Context context, String contentId, String contentType) {
        // One-element array so the choice lambda can write a value the Submit lambda reads; -1
        // matches the initial unchecked state at 324.
        final int[] selectedReason = {-1};

        AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme());
        builder.setTitle("Report Content");
        builder.setSingleChoiceItems(REPORT_REASONS, -1, (d, which) -> {
            selectedReason[0] = which;
        });
        builder.setPositiveButton("Submit", (d, which) -> {
            int idx = selectedReason[0];
            // With no reason chosen, only a toast is shown and nothing is sent.
            if (idx < 0) {
                DMDApplication.popToast("Please select a reason");
                return;
            }

            String reason = REPORT_REASON_KEYS[idx];
            apiService.reportContent(contentId, contentType, reason, "", new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String json) {
                    DMDApplication.popToast("Report submitted. Thank you!");
                }

                @Override
                public void onError(String error) {
                    // Uses the server's error text when present, otherwise a generic message.
                    DMDApplication.popToast(error != null && !error.isEmpty() ? error : "Failed to submit report");
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    public static void showBlockDialog(Context context, String userHandle, String userName,
                                        Runnable onBlocked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme());
        builder.setTitle("Block " + userName + "?");
        builder.setMessage("They won't be able to see your content and you won't see theirs. They won't be notified.");
        builder.setPositiveButton("Block", (d, which) -> {
            apiService.blockUser(userHandle, "User blocked from app", new HubApiService.StringCallback() {
                @Override
                public void onSuccess(String json) {
                    DMDApplication.popToast(userName + " has been blocked");
                    // Runs only after the block request succeeds; a null callback is skipped.
                    if (onBlocked != null) onBlocked.run();
                }

                @Override
                public void onError(String error) {
                    DMDApplication.popToast("Failed to block user");
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
