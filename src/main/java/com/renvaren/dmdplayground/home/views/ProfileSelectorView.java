package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.profile.Profile;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * The home profile selector: one button per configured rider profile, the active one marked; a
 * tap switches the active profile through {@link ProfileManager}, and the buttons follow every
 * switch or edit while the view is attached.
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
        for (int slot = 0; slot < profileManager.slots.length; slot++) {
            Profile profile = profileManager.getProfile(slot);
            if (profile == null || !profile.isConfigured()) continue;
            final int target = slot;
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(compact || !profile.hasName() ? profile.getInitials() : profile.getName());
            button.setSelected(slot == active);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(DisplayUtils.getScaledPx(8));
            background.setColor(slot == active ? ThemeManager.getPrimaryColor() : ThemeManager.getButtonColor());
            button.setBackground(background);
            button.setTextColor(ThemeManager.getOnSurfaceColor());
            button.setOnClickListener(v -> profileManager.setActiveSlot(target));
            LayoutParams params = vertical ? new LayoutParams(-1, 0, 1f) : new LayoutParams(0, -1, 1f);
            int gap = DisplayUtils.getScaledPx(4);
            params.setMargins(gap, gap, gap, gap);
            addView(button, params);
        }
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
