/*
 * Finishes a dismiss animation for the update dialog container. It then either hides the panel or
 * places a replacement content view in the container with the requested visibility. The finished
 * flag lets the end handler do its work only once, even if onAnimationEnd fires again. Any
 * exception during the view swap is logged rather than thrown out of the animator callback.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DismissAnimationListener extends AnimatorListenerAdapter {
    public final FrameLayout container;
    public final View content;
    public final int visibility;
    public final MapScreen mapScreen;
    public boolean finished = false;

    public DismissAnimationListener(MapScreen mapScreen, FrameLayout container, View content, int visibility) {
        this.mapScreen = mapScreen;
        this.container = container;
        this.content = content;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (finished) return;
        finished = true;
        try {
            container.removeAllViews();
            // A null content means nothing replaces the dialog; the panel is hidden, and the
            // update dialog state is cleared and reset only in the runnable given to hidePanel.
            if (content == null) {
                panelLayout(mapScreen).hidePanel(container, () -> {
                    clearUpdateDialogState(mapScreen);
                    resetUpdateDialog(mapScreen);
                });
                return;
            }
            // A view can have only one parent, and addView throws if content is still attached
            // elsewhere, so it is detached first.
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            container.addView(content);
            container.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                applyUpdateLayout(mapScreen, updateSnapshot(mapScreen));
            }
        } catch (Exception e) {
            Log.w("ModulesManager", "dismissUpdateDialog cleanup failed", e);
        }
    }
}
