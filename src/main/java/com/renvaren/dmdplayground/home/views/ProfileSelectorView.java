package com.renvaren.dmdplayground.home.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.profile.PhotoCallback;
import com.renvaren.dmdplayground.profile.Profile;
import com.renvaren.dmdplayground.profile.ProfileFormView;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * The home profile selector: one button per configured rider profile, the active one marked; a
 * tap switches the active profile through {@link ProfileManager}, a long press edits it in the
 * profile form, a "+" creates one in the first free slot, and the buttons follow every switch or
 * edit while the view is attached.
 */
public class ProfileSelectorView extends LinearLayout implements Lifecycle, ProfileManager.Listener {

    public final ProfileManager profileManager;
    public boolean compact;

    public ProfileSelectorView(Context context) {
        super(context);
        profileManager = ProfileManager.getInstance(context);
        setGravity(Gravity.CENTER);
        setVertical(false);
    }

    public final void build() {
        removeAllViews();
        int active = profileManager.getActiveSlot();
        boolean vertical = getOrientation() == VERTICAL;
        boolean freeShown = false;
        for (int slot = 0; slot < profileManager.slots.length; slot++) {
            Profile profile = profileManager.getProfile(slot);
            boolean configured = profile != null && profile.isConfigured();
            // The first free slot shows a "+" that opens the profile form for it.
            if (!configured && freeShown) continue;
            freeShown |= !configured;
            final int target = slot;
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(!configured ? "+" : compact || !profile.hasName() ? profile.getInitials() : profile.getName());
            button.setSelected(slot == active);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(DisplayUtils.getScaledPx(8));
            int fill = slot == active ? ThemeManager.getPrimaryColor() : ThemeManager.getButtonColor();
            background.setColor(fill);
            button.setBackground(background);
            // The theme's text where it reads on the fill (4.5:1), else dark ink: white on the light
            // accents (the blue #00B4FF gives 2.3:1) does not read.
            int text = ThemeManager.getOnSurfaceColor();
            button.setTextColor(ColorUtils.calculateContrast(text, fill) >= 4.5 ? text : 0xFF08101A);
            button.setOnClickListener(v -> {
                if (configured) profileManager.setActiveSlot(target);
                else openForm(target);
            });
            button.setOnLongClickListener(v -> openForm(target));
            LayoutParams params = vertical ? new LayoutParams(-1, 0, 1f) : new LayoutParams(0, -1, 1f);
            int gap = DisplayUtils.getScaledPx(4);
            params.setMargins(gap, gap, gap, gap);
            addView(button, params);
        }
    }

    /**
     * Opens the rider profile form of the slot over the activity's content (a long press on a profile, or
     * the "+"); saving or dismissing closes it, and its avatar asks the activity's photo picker.
     */
    public final boolean openForm(int slot) {
        if (!(getContext() instanceof Activity)) return false;
        FrameLayout host = ((Activity) getContext()).findViewById(android.R.id.content);
        ProfileFormView form = new ProfileFormView(getContext(), slot);
        form.setListener(new ProfileFormView.Listener() {
            @Override
            public void onSaved(int profileId) {
                host.removeView(form.getView());
                build();
            }

            @Override
            public void onPhotoRequested(int profileId) {
                if (!(getContext() instanceof MainActivity)) return;
                ((MainActivity) getContext()).launchProfilePhotoPicker(new PhotoCallback() {
                    @Override public void onLoaded(Bitmap bitmap) { form.setAvatar(bitmap); }
                    @Override public void onEmpty() { }
                });
            }

            @Override
            public void onDismiss() {
                host.removeView(form.getView());
            }
        });
        host.addView(form.getView());
        return true;
    }

    /** Compact buttons show initials only. */
    public void setCompact(boolean compact) {
        this.compact = compact;
        build();
    }

    public void setVertical(boolean vertical) {
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        build();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        build();
    }

    @Override
    public void reset() {
        build();
    }

    @Override
    public void onActiveProfileChanged(int previousSlot, int newSlot) {
        post(this::build);
    }

    @Override
    public void onProfileEdited(int slot) {
        post(this::build);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        profileManager.addListener(this);
        build();
    }

    @Override
    protected void onDetachedFromWindow() {
        profileManager.removeListener(this);
        super.onDetachedFromWindow();
    }
}
