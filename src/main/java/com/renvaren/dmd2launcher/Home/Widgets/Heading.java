/*
 * Shows a compass image that rotates opposite to the reported heading, plus a heading text, in a
 * full or a short roadbook layout chosen at construction. onResume registers the widget with the
 * location module for heading callbacks and onPause removes it, with the inherited isResumed flag
 * guarding both. Each callback runs in a runMultiThread task that is skipped while the previous
 * one of its kind is pending. The numeric heading is also limited to one rotation per second,
 * animated the shorter way round from the last angle, and all view changes are posted to the main
 * thread handler.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.LocationHandling.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.concurrent.Future;

public class Heading extends Widget implements HeadingInterface {
    private final heading_ui_mode ui_mode;
    private final AppCompatImageView compass_back;
    /**
     * Image cached at construction so that loadView can restore it after destroyView clears it.
     */
    private final Drawable compass_drawable;
    private final AppCompatTextView heading_degree_text;

    private final ModulesController modulesController;

    private final View container;
    private final View inflatedLayoutView;

    /**
     * Time of the last applied rotation, used to limit rotations to about one per second; set to 0
     * by destroyView so the next heading applies at once.
     */
    private long lastUpdate = 0;
    private Future<?> notifyHeadingFloat;
    private Future<?> notifyHeadingString;
    /**
     * Angle the image was last rotated to; each new animation starts from it.
     */
    float prev_image_rotation = 0f;

    public Heading(final ModulesController modulesController, final View container, final heading_ui_mode ui_mode) {
        this.modulesController = modulesController;
        this.ui_mode = ui_mode;

        this.container = container;

        // roadbook_short gets the roadbook layout, and every other mode gets the full layout.
        if (ui_mode == heading_ui_mode.roadbook_short) {
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_heading_roadbook, (ViewGroup) container, false);
        } else {
            inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_heading_full, (ViewGroup) container, false);
        }

        compass_back = inflatedLayoutView.findViewById(R.id.compass_back);
        heading_degree_text = inflatedLayoutView.findViewById(R.id.heading_degree_text);
        compass_drawable = compass_back != null ? compass_back.getDrawable() : null;
    }

    @Override
    public void loadView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        if (compass_back != null) {
            modulesController.getMainThreadHandler().post(() -> compass_back.setImageDrawable(compass_drawable));
        }
        onResume();
    }

    @Override
    public void destroyView() {
        try {
            if (notifyHeadingFloat != null && !notifyHeadingFloat.isDone() && !notifyHeadingFloat.isCancelled()) {
                notifyHeadingFloat.cancel(false);
            }
        } catch (Exception ignored) {
        }

        notifyHeadingFloat = null;

        try {
            if (notifyHeadingString != null && !notifyHeadingString.isDone() && !notifyHeadingString.isCancelled()) {
                notifyHeadingString.cancel(false);
            }
        } catch (Exception ignored) {
        }

        notifyHeadingString = null;

        try {
            // Clearing the views is posted to the main thread, while the fields below are reset
            // immediately.
            modulesController.getMainThreadHandler().post(() -> {
                try {
                    if (compass_back != null) {
                        compass_back.clearAnimation();
                        compass_back.setImageDrawable(null);
                        compass_back.setTag(null);
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (heading_degree_text != null) {
                        heading_degree_text.setText(null);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }

        // Reset so that after a reload the next heading applies at once and animates from 0.
        prev_image_rotation = 0f;
        lastUpdate = 0;

        try {
            if (inflatedLayoutView != null && inflatedLayoutView.getParent() instanceof ViewGroup) {
                ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void removeView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            modulesController.getLocationDMD().interfaceRemoveHeading(this);
        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            modulesController.getLocationDMD().interfaceAddHeading(this);
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_heading_title);
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType) {
    }

    @Override
    public void enterControllerLockedMode() {
    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void notifyHeadingFloat(final float heading) {
        // Dropped while paused or while a previous rotation task is still pending.
        if (isResumed && (notifyHeadingFloat == null || notifyHeadingFloat.isDone())) {
            notifyHeadingFloat = modulesController.runMultiThread(() -> {
                // Applies only if more than 999 ms have passed since the last rotation; the image
                // turns by the negated heading, opposite to the direction of travel.
                if (isResumed && (System.currentTimeMillis() - lastUpdate) > 999) {
                    UpdateRotation(-heading);
                    lastUpdate = System.currentTimeMillis();
                }
            });
        }
    }

    private void UpdateRotation(final float up_rot) {
        // An unchanged angle is skipped, so the same reading does not restart the animation.
        if (compass_back != null && up_rot != prev_image_rotation) {

            RotateAnimation up_anim;

            // Picks the shorter way round. From -350 to -10, 350 minus 10 is 340, which is over
            // 180, so it animates from -350 to -370 (20 degrees) instead of 340 degrees back; the
            // next branch mirrors this, taking -10 to -350 as -370 to -350.
            if (Math.abs(prev_image_rotation) > Math.abs(up_rot) && (Math.abs(prev_image_rotation) - Math.abs(up_rot)) > 180) {
                // Pivot type 1 with 0.5 on both axes turns the image about its own center.
                up_anim = new RotateAnimation(prev_image_rotation, up_rot + (-360), 1, 0.5f, 1, 0.5f);
            } else if (Math.abs(up_rot) - Math.abs(prev_image_rotation) > 180) {
                up_anim = new RotateAnimation(prev_image_rotation + (-360), up_rot, 1, 0.5f, 1, 0.5f);
            } else {
                up_anim = new RotateAnimation(prev_image_rotation, up_rot, 1, 0.5f, 1, 0.5f);
            }

            // 900 ms stays under the one-second throttle, so one turn normally ends before the
            // next begins; fillAfter keeps the end angle once it finishes.
            up_anim.setDuration(900);
            up_anim.setFillAfter(true);
            up_anim.setFillEnabled(true);

            final RotateAnimation finalUp_anim = up_anim;

            modulesController.getMainThreadHandler().post(() -> compass_back.startAnimation(finalUp_anim));
            // Stores the unshifted target; a -360 shifted end shows the same orientation, so the
            // next animation starts from a visually matching angle.
            prev_image_rotation = up_rot;
        }
    }

    @Override
    public void notifyHeadingString(final String heading) {
        // Text updates are not throttled in time; only a still-pending text task causes a value to
        // be dropped.
        if (isResumed && (notifyHeadingString == null || notifyHeadingString.isDone())) {
            notifyHeadingString = modulesController.runMultiThread(() -> {
                if (isResumed && heading_degree_text != null) {
                    // The short roadbook mode shows the number without the degree sign.
                    if (ui_mode == heading_ui_mode.roadbook_short) {
                        final String val = heading.replace("°", "");
                        if (!heading_degree_text.getText().equals(val)) modulesController.getMainThreadHandler().post(() -> heading_degree_text.setText(val));
                    } else {
                        if (!heading_degree_text.getText().equals(heading)) modulesController.getMainThreadHandler().post(() -> heading_degree_text.setText(heading));
                    }
                }
            });
        }
    }

    public enum heading_ui_mode {
        full,
        roadbook_short
    }
}
