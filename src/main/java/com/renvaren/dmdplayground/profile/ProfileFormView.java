/*
 * Shows a full-screen scrim overlay holding a centered card where a profile's name, vehicle and
 * photo are entered, then saved to or deleted from ProfileManager. The constructor builds the view
 * tree once. buildView then finds the avatar and text fields by tag after buildLayout creates
 * them, and save, setAvatar and reset rely on those references. Tapping the scrim or Cancel, or
 * deleting, calls the Listener's onDismiss. Save checks the name, writes the profile and any
 * pending avatar, then calls onSaved. Tapping the avatar asks the Listener for a photo, which
 * comes back through setAvatar. reset rebuilds the whole tree with current theme colors and
 * carries over the typed text and the chosen avatar.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.DialogManager;

/**
 * Centered inline form card for creating or editing a profile.
 */
public class ProfileFormView implements Resettable {

    /**
     * Callbacks to the host; every call site checks listener for null first, so with no listener
     * set the taps simply do nothing.
     */
    public interface Listener {
        void onSaved(int profileId);

        void onPhotoRequested(int profileId);

        void onDismiss();
    }

    public final Context context;
    /**
     * Shared ProfileManager from getInstance; reading the profile for display, saving, photo
     * storage and wiping all go through it.
     */
    public final ProfileManager store;
    /**
     * Slot id of the profile being edited; passed unchanged to every Listener callback, store call
     * and avatar render.
     */
    public final int profileId;
    /**
     * Overlay container that owns the card; returned by getView and refilled in place by buildView
     * on each reset.
     */
    public final FrameLayout root;

    public Listener listener;
    /**
     * Theme-resolved colors, reloaded by loadColors at the start of every buildView, so a reset
     * picks up theme changes.
     */
    public int panelColor;
    public int fieldColor;
    public int hintColor;
    public int textColor;
    public int labelColor;
    public int accentColor;
    public int strokeColor;
    /**
     * Assigned from the tag lookup in buildView and replaced with fresh views on every rebuild.
     */
    public EditText nameField;
    public EditText vehicleField;
    public ImageView avatarView;
    /**
     * Photo picked through setAvatar and not yet saved; while null, save keeps the stored photo
     * path instead.
     */
    public Bitmap avatarBitmap;

    public ProfileFormView(Context context, int profileId) {
        this.context = context;
        this.store = ProfileManager.getInstance(context);
        this.profileId = profileId;

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // A clickable root consumes every tap on the scrim outside the card, so nothing beneath
        // the overlay receives it.
        root.setClickable(true);
        root.setOnClickListener(v -> {
            if (listener != null) listener.onDismiss();
        });

        buildView();
    }

    /**
     * Colors load first because buildLayout reads them. Old children are removed so a reset
     * replaces the card rather than stacking a second one.
     */
    private void buildView() {
        loadColors();
        root.removeAllViews();
        root.setBackgroundColor(DialogManager.scrimColor());

        // The result is dereferenced in buildLayout without a null check, so getProfile must
        // return a Profile for any slot id used here.
        Profile profile = store.getProfile(profileId);
        LinearLayout formCard = buildLayout(profile);

        // Size and center the card within the overlay
        int width = Math.min(DisplayUtils.getScaledPx(420),
                context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.getScaledPx(48));
        // If getScaledPx(420) is 420 and getScaledPx(48) is 48, a 400 px wide display gives
        // min(420, 352) = 352. The card thus keeps a margin on narrow screens and caps its width
        // on wide ones.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                width, FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        formCard.setLayoutParams(cardLp);

        root.addView(formCard);

        // These lookups depend on the tags set in buildLayout. If a tag changes there but not
        // here, the field stays null and save throws on it.
        avatarView = (ImageView) formCard.findViewWithTag("avatar");
        nameField = (EditText) formCard.findViewWithTag("name");
        vehicleField = (EditText) formCard.findViewWithTag("vehicle");
    }

    /**
     * Each call pairs a fixed ARGB value with the current theme's color; strokeColor serves both
     * the Delete button and the empty-name error border.
     */
    private void loadColors() {
        panelColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getCardColor());
        fieldColor = ThemeManager.resolveColor(0xFF252535, ThemeManager.getDividerColor());
        hintColor = ThemeManager.resolveColor(0x66FFFFFF, ThemeManager.getHintColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0x99FFFFFF, ThemeManager.getSecondaryTextColor());
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        strokeColor = ThemeManager.resolveColor(0xFFFF5722, ThemeManager.getRedColor());
    }

    /**
     * Adds the card's children top to bottom: title, avatar, hint, name and vehicle fields, then
     * the button row.
     */
    public final LinearLayout buildLayout(Profile profile) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClickable(true); // prevent taps from passing through to scrim

        int padding = DisplayUtils.getScaledPx(24);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(DialogManager.createPanelBackground());

        // isConfigured decides edit versus create: it picks the title text, the avatar source, and
        // whether Delete appears in the button row.
        boolean existing = profile.isConfigured();

        // Title
        TextView title = new TextView(context);
        title.setText(existing ? context.getString(R.string.profile_edit_title) : context.getString(R.string.profile_create_title));
        title.setTextColor(textColor);
        title.setTextSize(DisplayUtils.applyScale(20));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        // Avatar (tappable)
        int avatarSize = DisplayUtils.getScaledPx(120);
        Bitmap avatarbitmap;
        ImageView avatar = new ImageView(context);
        avatar.setTag("avatar");
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        previewLp.gravity = Gravity.CENTER_HORIZONTAL;
        previewLp.setMargins(0, DisplayUtils.getScaledPx(16), 0, DisplayUtils.getScaledPx(8));
        avatar.setLayoutParams(previewLp);
        avatar.setClickable(true);
        DisplayUtils.attachPressFeedback(avatar);
        // Photo picking is left to the listener; the chosen image arrives later through setAvatar.
        avatar.setOnClickListener(v -> {
            if (listener != null) listener.onPhotoRequested(profileId);
        });

        // An existing profile shows its stored photo as a circle, or its initials when
        // loadProfilePhoto2 returns null. A new profile shows the add placeholder instead.
        if (existing) {
            Bitmap photo = store.loadProfilePhoto2(profileId);
            if (photo != null) {
                avatarbitmap = AvatarRenderer.createCircleBitmap(photo, avatarSize, profileId, false);
            }else {
                avatarbitmap = AvatarRenderer.createInitialsBitmap(context, profile.getInitials(), profileId, avatarSize, false);
            }
        }else
        {
            avatarbitmap = AvatarRenderer.createAddBitmap(context, avatarSize);
        }
        avatar.setImageBitmap(avatarbitmap);

        layout.addView(avatar);

        TextView avatarHint = new TextView(context);
        avatarHint.setText(R.string.profile_edit_tap_to_change);
        avatarHint.setTextColor(labelColor);
        avatarHint.setTextSize(DisplayUtils.applyScale(15));
        avatarHint.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(avatarHint);
        avatarHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams avatarHintLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        avatarHintLp.setMargins(0, 0, 0, DisplayUtils.getScaledPx(16));
        avatarHint.setLayoutParams(avatarHintLp);
        layout.addView(avatarHint);

        // Name field
        layout.addView(createLabel(context.getString(R.string.profile_edit_name)));
        // Prefills with the stored name; a null value leaves the field empty so the hint shows.
        EditText name = createInputField(context.getString(R.string.profile_edit_name_hint), profile.getName());
        name.setTag("name");
        layout.addView(name);

        // Vehicle field
        layout.addView(createLabel(context.getString(R.string.profile_edit_vehicle)));
        EditText vehicle = createInputField(context.getString(R.string.profile_edit_vehicle_hint), profile.getVehicle());
        vehicle.setTag("vehicle");
        layout.addView(vehicle);

        // Buttons
        layout.addView(createButtonRow(profile));

        return layout;
    }

    public final TextView createLabel(String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(labelColor);
        label.setTextSize(DisplayUtils.applyScale(15));
        label.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(4));
        label.setLayoutParams(lp);
        return label;
    }

    /**
     * Builds a single-line text field with sentence capitalization and a rounded fieldColor
     * background, filled with value when it is non-null.
     */
    public final EditText createInputField(String hint, String value) {
        StyledEditText editText = new StyledEditText(context);
        editText.setTextColor(textColor);
        editText.setHintTextColor(hintColor);
        editText.setTextSize(DisplayUtils.applyScale(16));
        editText.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(editText);
        editText.setHint(hint);
        if (value != null) editText.setText(value);
        editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setMaxLines(1);
        editText.setBackground(null);
        editText.setPadding(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(10));

        // save rebuilds this same rounded fieldColor background, adding a strokeColor border, to
        // flag an empty name.
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(fieldColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        editText.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(lp);
        return editText;
    }

    /**
     * Lays out Cancel, an optional Delete, a weighted spacer and Save, so Save always sits at the
     * right edge.
     */
    public final LinearLayout createButtonRow(Profile profile) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.setMargins(0, DisplayUtils.getScaledPx(24), 0, 0);
        row.setLayoutParams(rowLp);

        // Cancel button
        TextView cancel = createButton(context.getString(R.string.common_cancel), labelColor, false);
        cancel.setOnClickListener(v -> {
            if (listener != null) listener.onDismiss();
        });
        row.addView(cancel);

        // Delete button (existing profiles only)
        if (profile.isConfigured()) {
            View spacer = new View(context);
            // A fixed 12-scaled-px gap separates Cancel from Delete.
            spacer.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.getScaledPx(12), 1));
            row.addView(spacer);

            TextView delete = createButton(context.getString(R.string.profile_delete), strokeColor, false);
            delete.setOnClickListener(v -> deleteProfile());
            row.addView(delete);
        }

        // Spacer
        View spacer = new View(context);
        // A zero width with weight 1 takes all leftover row width, which pushes Save to the far
        // right.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        row.addView(spacer);

        // Save button
        TextView save = createButton(context.getString(R.string.profile_edit_save), accentColor, true);
        save.setOnClickListener(v -> save());
        row.addView(save);

        return row;
    }

    /**
     * Filled buttons get a solid fill in color with black text. Outlined ones get a transparent
     * fill, a 1-scaled-px stroke and text in color.
     */
    public final TextView createButton(String label, int color, boolean filled) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(filled ? 0xFF000000 : color);
        button.setTextSize(DisplayUtils.applyScale(15));
        button.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(10));

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        if (filled) {
            bg.setColor(color);
        } else {
            bg.setColor(0x00000000);
            bg.setStroke(DisplayUtils.getScaledPx(1), color);
        }
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        button.setBackground(bg);

        button.setClickable(true);
        DisplayUtils.attachPressFeedback(button);

        return button;
    }

    /**
     * Trims both fields. An empty name marks the name field with an error border, focuses it and
     * returns without saving. Otherwise it writes a new Profile and any picked photo, then
     * notifies the listener.
     */
    private void save() {
        String name = "";
        if (nameField.getText() != null)
            name = nameField.getText().toString().trim();
        String vehicle = "";
        if (vehicleField.getText() != null)
            vehicle = vehicleField.getText().toString().trim();

        // For example, input of "   " trims to "" and is rejected here, the same as an empty
        // field.
        if (name.isEmpty()) {
            android.graphics.drawable.GradientDrawable errBg =
                    new android.graphics.drawable.GradientDrawable();
            errBg.setColor(fieldColor);
            errBg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
            errBg.setCornerRadius(DisplayUtils.getScaledPx(8));
            nameField.setBackground(errBg);
            nameField.requestFocus();
            return;
        }

        // The Profile is built fresh from the slot id, not copied from the stored one, so only
        // name, vehicle and photo path are set here.
        Profile profile = new Profile(profileId);
        profile.setName(name);
        // An empty vehicle leaves the new Profile's vehicle unset rather than setting it to "".
        if (!vehicle.isEmpty()) profile.setVehicle(vehicle);

        // With no newly picked avatar, the stored photo path is copied so the new Profile still
        // points at the existing photo.
        if (avatarBitmap == null) {
            Profile existing = store.getProfile(profileId);
            if (existing.getPhotoPath() != null) profile.setPhotoPath(existing.getPhotoPath());
        }

        // The profile is written before the photo, and savePhoto runs only when setAvatar supplied
        // a bitmap.
        store.saveProfile(profile);
        if (avatarBitmap != null)
            store.savePhoto(profileId, avatarBitmap);

        // onSaved fires right after both store calls return.
        if (listener != null) listener.onSaved(profileId);
    }

    /**
     * Marks the slot deleted for sync only when peekInstance returns a manager. It then starts an
     * asynchronous wipe with a null callback and dismisses at once, without waiting for the wipe.
     */
    public final void deleteProfile() {
        ProfileSyncManager sync = ProfileSyncManager.peekInstance();
        if (sync != null)
            sync.markSlotDeleted(profileId);
        store.wipeSlotAsync(profileId, null);
        if (listener != null) listener.onDismiss();
    }

    /**
     * Sets the avatar bitmap from a photo selection; a null bitmap is ignored.
     */
    public void setAvatar(Bitmap bitmap) {
        if (bitmap == null) return;
        // Kept even when avatarView is still null, so save and reset can still use the picked
        // photo.
        this.avatarBitmap = bitmap;
        if (avatarView != null) {
            // Matches the 120-scaled-px avatar size used in buildLayout, so the redrawn circle
            // fits the same view.
            int size = DisplayUtils.getScaledPx(120);
            Bitmap circle = AvatarRenderer.createCircleBitmap(bitmap, size, profileId, false);
            avatarView.setImageBitmap(circle);
        }
    }

    /**
     * Returns the root view of this ProfileFormView.
     */
    public View getView() {
        return root;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void reset() {
        // Capture current input text before rebuild
        Editable nameText = nameField != null ? nameField.getText() : null;
        // buildView replaces both EditTexts, so their current text must be read before the
        // rebuild.
        Editable vehicleText = vehicleField != null ? vehicleField.getText() : null;
        buildView();
        // Restore input values
        if (nameText != null && nameField != null) {
            nameField.setText(nameText);
            // Moves the cursor to the end of the restored name.
            nameField.setSelection(nameField.getText().length());
        }
        if (vehicleText != null && vehicleField != null)
            vehicleField.setText(vehicleText);

        // Restore avatar if one was set
        if (avatarBitmap != null && avatarView != null) {
            int size = DisplayUtils.getScaledPx(120);
            Bitmap circle = AvatarRenderer.createCircleBitmap(avatarBitmap, size, profileId, false);
            avatarView.setImageBitmap(circle);
        }
    }
}
