/*
 * Static helpers that fill, show and dismiss dialog overlays and animate button presses with YoYo.
 * setupDialog fills icon, title and message and hides the inner box. showDialog attaches the
 * overlay and zooms the box in, and closeDialog zooms it out and detaches the overlay when that
 * animation ends. normalizeText tidies message strings.
 */
package com.renvaren.dmd2launcher.Dialogs;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class DialogHelper {

    public static ConstraintLayout setupDialog(
            View inflatedView,
            Drawable icon,
            String title,
            String message,
            boolean darkBackground
            ) {

        // Background config
        if (!darkBackground) {
            // Without a dark background the backdrop turns transparent; with one, the layout's own
            // background stays.
            inflatedView.findViewById(R.id.dialog_back)
                    .setBackgroundColor(ContextCompat.getColor(inflatedView.getContext(), R.color.transparent));
        }

        // Fill texts
        ((AppCompatImageView) inflatedView.findViewById(R.id.dialog_icon)).setImageDrawable(icon);
        ((AppCompatTextView) inflatedView.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) inflatedView.findViewById(R.id.dialog_message)).setText(message);

        // Dialog box container
        ConstraintLayout dialogBox = inflatedView.findViewById(R.id.dialog_box);
        // Stays hidden until showDialog makes it visible together with its ZoomIn.
        dialogBox.setVisibility(View.INVISIBLE);
        return dialogBox;
    }


    /**
     * Inserts the inflated dialog into the container and plays ZoomIn only on the inner box.
     */
    public static void showDialog(
            ConstraintLayout viewContainer,
            View inflatedView,
            ConstraintLayout dialogBox) {
        if (viewContainer == null || inflatedView == null) {
            return;
        }

        viewContainer.addView(inflatedView);

        // Animates only dialog_box; overlay appears instantly
        inflatedView.post(() -> {
            // Posted so it runs after the current UI-thread work, once the overlay has been added
            // to the container.
            if (dialogBox != null) {
                YoYo.with(Techniques.ZoomIn)
                        .duration(150)
                        .repeat(0)
                        .playOn(dialogBox);
                dialogBox.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Plays ZoomOut only on the inner box and then removes the overlay from the container.
     */
    public static void closeDialog(
            ConstraintLayout viewContainer,
            View inflatedView,
            ConstraintLayout dialogBox) {

        // The overlay stays in the container until ZoomOut ends, about 150 ms after the call.
        YoYo.AnimatorCallback onEnd = animator -> {
            if (viewContainer != null && inflatedView != null) {
                viewContainer.removeView(inflatedView);
            }
        };

        if (dialogBox == null) {
            // Fallback: no animation
            if (viewContainer != null && inflatedView != null) {
                viewContainer.removeView(inflatedView);
            }
            return;
        }

        YoYo.with(Techniques.ZoomOut)
                .duration(150)
                .onEnd(onEnd)
                .repeat(0)
                .playOn(dialogBox);
    }

    /**
     * Press animation for the button container (animates the whole container, not children).
     */
    public static void singleButtonPress(
            Runnable buttonAction,
            ConstraintLayout buttonContainer) {
        // Callbacks are built in reverse order of use: ZoomOut (100 ms), then ZoomIn (100 ms),
        // then buttonAction, so the action starts about 200 ms after the press.
        YoYo.AnimatorCallback next = animator -> buttonAction.run();
        YoYo.AnimatorCallback next2 = animator -> YoYo.with(Techniques.ZoomIn)
                .duration(100)
                .onEnd(next)
                .repeat(0)
                .playOn(buttonContainer);

        YoYo.with(Techniques.ZoomOut)
                .duration(100)
                .onEnd(next2)
                .repeat(0)
                .playOn(buttonContainer);
    }
    public static String normalizeText(String input) {
        if (input == null) return "";
        // Null gives "". Each pair of spaces becomes one, so four spaces become two. Each newline
        // followed by a space is dropped along with that space. Whitespace running from a line
        // start to a line end is then removed. Example: "a  b\n c" becomes "a b\n c" and then "a
        // bc".
        return input.replace("  "," ").replace("\n ", "").replaceAll("(?m)^\\s+$", "");
    }

}
