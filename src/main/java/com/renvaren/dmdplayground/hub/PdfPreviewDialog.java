package com.renvaren.dmdplayground.hub;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.roadbook.PdfRoadbookView;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.io.File;

/**
 * Fullscreen dialog used to view a PDF attachment. A placeholder text is
 * shown until the file is loaded; the PDF view is then added below it and
 * the page counter in the header is updated as pages change.
 */
public abstract class PdfPreviewDialog {

    /**
     * Returns without showing anything when the attachment is null or not a PDF.
     */
    public static void showPdfDialog(Context ctx, Attachment attachment) {
        if (attachment == null || !attachment.isPdf()) return;

        Dialog dialog = DialogHelper.createFullscreenDialog(ctx, ThemeUtils.getAltAccentColor());

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ThemeUtils.getAltAccentColor());

        // One-element holder the header helper can fill with its page indicator view; the lambdas
        // below read it and check it for null.
        final TextView[] pageIndicatorRef = new TextView[1];
        LinearLayout header = DialogHelper.createHeaderRow(
                ctx, attachment.getName(), null, dialog::dismiss, pageIndicatorRef);
        root.addView(header);

        // FrameLayout host for the placeholder + the lazy PDF view.
        FrameLayout host = new FrameLayout(ctx);
        root.addView(host, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Placeholder shown until the file resolves (hidden once the
        // PdfRoadbookView is added).
        TextView placeholder = new TextView(ctx);
        placeholder.setTextColor(ThemeUtils.getTextSecondaryColor());
        placeholder.setTextSize(DisplayUtils.applyScale(16f));
        placeholder.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(DisplayUtils.getScaledPx(24), 0, DisplayUtils.getScaledPx(24), 0);
        placeholder.setText(ResourceIds2.pdfLoading);
        host.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // The dismiss listener flips this so callbacks delivered after
        // the dialog was closed do nothing.
        final boolean[] alive = {true};
        dialog.setOnDismissListener(d -> alive[0] = false);
        DialogHelper.showDialog(dialog, root);

        GpxAttachmentCache.getInstance(ctx).loadAttachment(
                attachment, false, new GpxAttachmentCache.FileCallback() {
                    @Override
                    public void onLoaded(File file) {
                        if (!alive[0]) return;

                        PdfRoadbookView pv = new PdfRoadbookView(ctx);
                        pv.setPageListener((pageIndex, pageCount) -> {
                            if (pageIndicatorRef[0] == null) return;
                            pageIndicatorRef[0].setText(
                                    ctx.getString(ResourceIds2.pdfPageCounter, pageIndex + 1, pageCount));
                            pageIndicatorRef[0].setVisibility(View.VISIBLE);
                        });
                        pv.setLoadErrorListener(error -> {
                            if (!alive[0]) return;
                            // Loading failed: drop the view, show the error
                            // text again and delete the cached file.
                            host.removeView(pv);
                            placeholder.setText(ResourceIds2.pdfLoadFailed);
                            placeholder.setVisibility(View.VISIBLE);
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        });
                        // Inserted at index 0, below the placeholder, so the placeholder still
                        // draws on top when a load error shows it again.
                        host.addView(pv, 0, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        placeholder.setVisibility(View.GONE);
                        // The view is attached and the placeholder hidden before loading starts,
                        // so a load error can remove the view and reveal the text.
                        pv.setDocument(file, 0);
                    }

                    @Override
                    public void onError(String message) {
                        if (!alive[0]) return;
                        // No PDF view was added on this path, so the placeholder is still visible
                        // and only its text changes.
                        placeholder.setText(ResourceIds2.pdfLoadFailed);
                    }
                });
    }
}
