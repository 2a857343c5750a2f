/*
 * Builds a settings screen, entirely in code, for the media stream volume, a stored
 * navigation-voice volume and a speed-dependent volume feature. The constructor builds the view
 * tree through buildLayout and hooks attach and detach, so a broadcast receiver for system volume
 * changes is registered only while the screen is on a window. Each broadcast for the music stream,
 * or with no stream type, pulls the live volume back into the slider. The media slider writes
 * straight to AudioManager, and the voice slider writes to profile-scoped SharedPreferences. The
 * speed-volume toggle and steppers write to SpeedVolumePrefs, and after each write the extras
 * section is rebuilt from freshly loaded settings. Theme colours are read once per build into
 * fields that every widget and drawn icon uses, so reset rebuilds the whole tree while run2 only
 * resyncs values.
 */
package com.renvaren.dmdplayground.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.audio.SpeedVolumePrefs;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ScopedDotUtil;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.utils.SettingsAction;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeToggle;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UnitUtils;

import androidx.core.content.ContextCompat;

/**
 * The host shows the tree returned by getRootView and talks back through Listener; reset rebuilds
 * everything, while run2 keeps the widgets and reloads their values.
 */
public class AudioSettingsView implements SettingsAction, Resettable {

    /**
     * Host callbacks, each guarded by a null check at its call site. onNavVoiceVolumeChanged
     * carries the 0–1 value and fires only for user drags. onChanged fires after any speed-volume
     * setting has been written, before the extras section is rebuilt.
     */
    public interface Listener {
        void onBack();
        void onNavVoiceVolumeChanged(float value);
        void onTestVoice();
        void onChanged();
    }

    public final Context context;
    public final AudioManager audioManager;
    public final FrameLayout rootLayout;
    /**
     * May be null, since it is set after construction. Until it is set, the sliders and steppers
     * still save their values, but back, test-voice and change notifications do nothing.
     */
    public Listener listener;

    /**
     * Progress is the raw music-stream index from 0 to the stream maximum, not a percent.
     * buildLayout replaces this field on every rebuild, and refreshVolume null-checks it.
     */
    public SeekBar volumeSeekBar;
    public TextView volumeValueText;

    /**
     * Progress is a percent from 0 to 100 of the stored 0–1 voice volume.
     */
    public SeekBar navVoiceSeekBar;
    public TextView navVoiceValueText;

    /**
     * Holds the speed-volume section that rebuildExtras empties and refills. It stays null until
     * buildLayout creates it, and rebuildExtras returns early in that case.
     */
    public LinearLayout extrasContainer;

    /**
     * All colour fields are filled by loadThemeColors before any widget or icon is built, and are
     * read at creation time. Views built earlier keep their old colours until the next
     * buildLayout.
     */
    public int textColor;
    public int subtextColor;
    public int accentColor;
    public int buttonColor;
    public int backgroundColor;
    public int cardColor;
    public int trackColor;

    /**
     * Pairs registerVolumeReceiver with unregisterVolumeReceiver. It prevents a second
     * registration on a repeated attach and skips unregistering a receiver that never registered.
     */
    public boolean receiverRegistered = false;

    public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (intent == null) return;

            // Yields -1 when the broadcast carries no stream type; the check below treats that as
            // possibly the music stream.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);

            // Changes to other streams, such as ring or alarm, are ignored because only the music
            // stream is shown.
            if (streamType == -1 || streamType == AudioManager.STREAM_MUSIC) {
                refreshVolume();
            }
        }
    };

    /**
     * The view tree is built eagerly, but the receiver waits for attach, so a screen that is built
     * and never shown holds no registration.
     */
    public AudioSettingsView(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.rootLayout = new FrameLayout(context);
        this.rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        buildLayout();
        // Refreshing on attach catches volume changes made while the screen was off-window, when
        // no receiver was listening.
        rootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                registerVolumeReceiver();
                refreshVolume();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregisterVolumeReceiver();
            }
        });
    }

    public View getRootView() {
        return rootLayout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Re-reads the music stream into the slider and label. setProgress fires the slider listener
     * with fromUser false, so the label updates but nothing is written back to AudioManager; this
     * stops a volume broadcast from looping into another volume change.
     */
    public void refreshVolume() {
        if (audioManager == null || volumeSeekBar == null) {
            return;
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A maximum of at least 1 keeps the bar at one step or more. The percent below still uses
        // the raw maximum, so a maximum of 0 shows 0%.
        volumeSeekBar.setMax(Math.max(1, maxVolume));
        volumeSeekBar.setProgress(currentVolume);

        if (volumeValueText != null) {
            volumeValueText.setText(formatPercentText(calcVolumePercent(currentVolume, maxVolume)));
        }
    }

    /**
     * Can run more than once because reset calls it. removeAllViews drops the old tree, and the
     * slider, label and extras fields are reassigned to the new widgets.
     */
    private void buildLayout() {
        // Colours must be loaded first, because every widget and bitmap icon built below reads the
        // colour fields when it is created.
        loadThemeColors();

        rootLayout.removeAllViews();
        rootLayout.setBackgroundColor(backgroundColor);

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mainContainer.addView(createHeaderLayout());

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        // A height of 0 with weight 1 gives the scroll view all the vertical space left under the
        // header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f));
        // Stretches the content to at least the viewport height, so the background fills the
        // screen when the rows are short.
        scrollView.setFillViewport(true);

        LinearLayout scrollContent = new LinearLayout(context);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setPadding(
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getPadding(),
                DisplayUtils.getScaledPx(16));

        scrollContent.addView(createVolumeRow());
        scrollContent.addView(createNavVoiceRow());

        extrasContainer = new LinearLayout(context);
        extrasContainer.setOrientation(LinearLayout.VERTICAL);
        scrollContent.addView(extrasContainer);
        // Must come after extrasContainer is assigned and attached to scrollContent; otherwise
        // rebuildExtras returns without adding anything.
        rebuildExtras();

        scrollView.addView(scrollContent);
        mainContainer.addView(scrollView);

        rootLayout.addView(mainContainer);

        ScopedDotUtil.hideDot(rootLayout);
    }

    /**
     * Each colour pairs a fixed default with the current theme value, and
     * ThemeManager.resolveColor decides between them.
     */
    private void loadThemeColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        textColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        subtextColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        buttonColor = ThemeManager.resolveColor(0xFF005A80, ThemeManager.getButtonColor());
        trackColor = ThemeManager.resolveColor(0x40FFFFFF, ThemeManager.getDisabledColor());
    }

    /**
     * The back button and the whole bar both call onBack, so a tap anywhere on the header leaves
     * the screen.
     */
    private LinearLayout createHeaderLayout() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(createBackIcon());
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        header.addView(backButton);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.ActivityName_audio);
        titleText.setTextColor(textColor);
        titleText.setTextSize(DisplayUtils.applyScale(18.0f));
        titleText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(titleText);
        titleText.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        header.addView(titleText);

        header.setClickable(true);
        header.setOnClickListener(v -> {
            if (listener != null) listener.onBack();
        });
        DisplayUtils.attachPressFeedback(header);

        return header;
    }

    /**
     * The volume card has an icon, a title, a live percent, a description and a slider bound
     * directly to the music stream.
     */
    public final LinearLayout createVolumeRow() {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        rowLayout.setLayoutParams(rowParams);

        LinearLayout cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12));
        cardLayout.setBackground(createCardBackground());

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        ImageView volumeIconView = new ImageView(context);
        volumeIconView.setImageDrawable(createVolumeIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(32),
                DisplayUtils.getScaledPx(32));
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
        volumeIconView.setLayoutParams(iconParams);
        top.addView(volumeIconView);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.an_label_volume);
        titleText.setTextColor(textColor);
        titleText.setTextSize(DisplayUtils.applyScale(18.0f));
        titleText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(titleText);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));
        top.addView(titleText);

        // Without an audio service the row still builds, with a maximum of 15 and a current value
        // of 0, so it shows 0% and an empty bar. User moves are then not applied to any stream.
        int maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
        int currentVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;

        volumeValueText = new TextView(context);
        volumeValueText.setText(formatPercentText(calcVolumePercent(currentVolume, maxVolume)));
        volumeValueText.setTextColor(accentColor);
        volumeValueText.setTextSize(DisplayUtils.applyScale(16.0f));
        volumeValueText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(volumeValueText);
        top.addView(volumeValueText);

        cardLayout.addView(top);

        TextView descriptionText = new TextView(context);
        descriptionText.setText(R.string.an_desc_volume);
        descriptionText.setTextColor(subtextColor);
        descriptionText.setTextSize(DisplayUtils.applyScale(15.0f));
        descriptionText.setTypeface(getLightTypeface());
        FontLoader.applyTextFlags(descriptionText);

        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(8));
        descriptionText.setLayoutParams(descParams);
        cardLayout.addView(descriptionText);

        volumeSeekBar = new SeekBar(context);
        volumeSeekBar.setMax(Math.max(1, maxVolume));
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setMinimumHeight(DisplayUtils.getScaledPx(48));
        volumeSeekBar.setPadding(
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8));
        volumeSeekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
        volumeSeekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        volumeSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int max = seekBar.getMax();
                volumeValueText.setText(formatPercentText(calcVolumePercent(progress, max)));

                if (fromUser && audioManager != null) {
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            progress,
                            AudioManager.FLAG_PLAY_SOUND);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        cardLayout.addView(volumeSeekBar);
        rowLayout.addView(cardLayout);
        return rowLayout;
    }

    /**
     * The voice card is like the volume card, but its slider maps to a stored float, and it adds a
     * test button that defers to the host.
     */
    public final LinearLayout createNavVoiceRow() {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, DisplayUtils.getScaledPx(8));
        rowLayout.setLayoutParams(rowParams);

        LinearLayout cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12));
        cardLayout.setBackground(createCardBackground());

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        ImageView speakerIconView = new ImageView(context);
        speakerIconView.setImageDrawable(createSpeakerIcon());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(32),
                DisplayUtils.getScaledPx(32));
        iconParams.setMargins(0, 0, DisplayUtils.getScaledPx(12), 0);
        speakerIconView.setLayoutParams(iconParams);
        top.addView(speakerIconView);

        TextView titleText = new TextView(context);
        titleText.setText(R.string.an_label_nav_voice);
        titleText.setTextColor(textColor);
        titleText.setTextSize(DisplayUtils.applyScale(18.0f));
        titleText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(titleText);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));
        top.addView(titleText);

        float initialVolume = getNavVoiceVolume();
        // Converts the stored 0–1 value to a slider percent. For example, 0.734 gives round(73.4)
        // = 73.
        int initialPercent = Math.round(initialVolume * 100.0f);

        navVoiceValueText = new TextView(context);
        navVoiceValueText.setText(formatPercentText(initialPercent));
        navVoiceValueText.setTextColor(accentColor);
        navVoiceValueText.setTextSize(DisplayUtils.applyScale(16.0f));
        navVoiceValueText.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(navVoiceValueText);
        top.addView(navVoiceValueText);

        cardLayout.addView(top);

        TextView descriptionText = new TextView(context);
        descriptionText.setText(R.string.an_desc_nav_voice);
        descriptionText.setTextColor(subtextColor);
        descriptionText.setTextSize(DisplayUtils.applyScale(15.0f));
        descriptionText.setTypeface(getLightTypeface());
        FontLoader.applyTextFlags(descriptionText);

        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.setMargins(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(8));
        descriptionText.setLayoutParams(descParams);
        cardLayout.addView(descriptionText);

        navVoiceSeekBar = new SeekBar(context);
        // A maximum of 100 makes progress read directly as a percent; the listener divides by 100
        // to get back to 0–1.
        navVoiceSeekBar.setMax(100);
        navVoiceSeekBar.setProgress(initialPercent);
        navVoiceSeekBar.setMinimumHeight(DisplayUtils.getScaledPx(48));
        navVoiceSeekBar.setPadding(
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(8));
        navVoiceSeekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
        navVoiceSeekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
        navVoiceSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(trackColor));

        navVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 45 gives 0.45 saved and reported, while the label shows
                // 45.
                float volume = progress / 100.0f;
                navVoiceValueText.setText(formatPercentText(progress));

                // Only user drags save and notify. run2 sets progress programmatically, which
                // updates the label without rewriting the preference.
                if (fromUser) {
                    saveNavVoiceVolume(volume);
                    if (listener != null) {
                        listener.onNavVoiceVolumeChanged(volume);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        cardLayout.addView(navVoiceSeekBar);

        TextView testVoiceButton = new TextView(context);
        testVoiceButton.setText(R.string.an_id_test_voice);
        testVoiceButton.setTextColor(textColor);
        testVoiceButton.setTextSize(DisplayUtils.applyScale(16.0f));
        testVoiceButton.setTypeface(getRegularTypeface());
        FontLoader.applyTextFlags(testVoiceButton);
        testVoiceButton.setGravity(Gravity.CENTER);
        testVoiceButton.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(10));
        testVoiceButton.setBackground(createRoundedButtonBackground());

        LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        testParams.setMargins(0, DisplayUtils.getScaledPx(8), 0, 0);
        testParams.gravity = Gravity.END;
        testVoiceButton.setLayoutParams(testParams);
        testVoiceButton.setClickable(true);
        // Only forwards the tap; nothing is played here, and without a listener the button does
        // nothing.
        testVoiceButton.setOnClickListener(v -> {
            if (listener != null) listener.onTestVoice();
        });
        DisplayUtils.attachPressFeedback(testVoiceButton);
        cardLayout.addView(testVoiceButton);

        rowLayout.addView(cardLayout);
        return rowLayout;
    }

    /**
     * Clamps to the 0–1 range and writes under the active profile's key. apply updates the
     * in-memory preferences at once and writes to disk in the background, so an immediate
     * getNavVoiceVolume sees the new value.
     */
    public final void saveNavVoiceVolume(float volume) {
        if (volume < 0f) volume = 0f;
        if (volume > 1f) volume = 1f;

        SharedPreferences prefs = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        prefs.edit().putFloat(profileKey("nav_voice_volume"), volume).apply();
    }

    /**
     * Lookup order: first the active profile's scoped key. If that is missing, the unscoped key is
     * used, but only when shouldUseLegacyVoicePref allows it. Otherwise the value is 1.0. The
     * result is clamped to 0–1 either way, so an out-of-range stored value still reads as valid.
     */
    public final float getNavVoiceVolume() {
        SharedPreferences prefs = context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        String key = profileKey("nav_voice_volume");

        float value;
        if (prefs.contains(key)) {
            value = prefs.getFloat(key, 1.0f);
        } else if (shouldUseLegacyVoicePref()
                && prefs.contains("nav_voice_volume")) {
            value = prefs.getFloat("nav_voice_volume", 1.0f);
        } else {
            value = 1.0f;
        }

        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Reloads SpeedVolumePrefs on every call and rebuilds the section from scratch. The toggle row
     * is always present; the stepper card appears only when the feature is enabled.
     */
    public final void rebuildExtras() {
        if (extrasContainer == null) {
            return;
        }

        extrasContainer.removeAllViews();

        SpeedVolumePrefs.SpeedVolumeSettings cfg =
                SpeedVolumePrefs.loadSettings(context);

        ThemeToggle toggle =
                new ThemeToggle(context, cfg.enabled);

        // Saving then rebuilding makes the stepper card appear or disappear to match the new
        // toggle state.
        toggle.setListener(enabled -> {
            SpeedVolumePrefs.setEnabled(context, enabled);
            notifyAndRefresh();
        });

        extrasContainer.addView(
                SettingsRowFactory.createActionRowWithSpacing(
                        context,
                        context.getString(R.string.an_title_speed_relative_volume),
                        context.getString(R.string.an_desc_speed_relative_volume),
                        createSpeakerIcon(),
                        toggle,
                        DisplayUtils.getScaledPx(8)
                ));

        // When the feature is disabled, the section ends after the toggle row, and none of the
        // steppers exist.
        if (!cfg.enabled) {
            return;
        }

        LinearLayout stepperCard =
                new LinearLayout(context);

        stepperCard.setOrientation(
                LinearLayout.VERTICAL);

        stepperCard.setPadding(
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(4),
                DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(12));

        stepperCard.setBackground(
                createCardBackground());

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        cardParams.setMargins(
                0,
                DisplayUtils.getScaledPx(8),
                0,
                DisplayUtils.getScaledPx(8));

        stepperCard.setLayoutParams(
                cardParams);

        // The stepper lambdas capture cfg as loaded in this build. Each press computes from that
        // snapshot, so the rebuild in notifyAndRefresh is what lets the next press start from the
        // saved value. Without it, repeated presses would keep writing the same neighbouring step.
        stepperCard.addView(
                createStepperRow(
                        R.string.an_title_speed_volume_start,
                        R.string.an_desc_speed_volume_start,
                        UnitUtils.formatSpeedWithUnit(
                                cfg.startKmh),
                        () -> {
                            SpeedVolumePrefs.setStartKmh(
                                    context,
                                    roundVolumeStep(
                                            cfg.startKmh,
                                            -1));

                            notifyAndRefresh();
                        },
                        () -> {
                            SpeedVolumePrefs.setStartKmh(
                                    context,
                                    roundVolumeStep(
                                            cfg.startKmh,
                                            +1));

                            notifyAndRefresh();
                        }));

        stepperCard.addView(
                createStepperRow(
                        R.string.an_title_speed_volume_full,
                        R.string.an_desc_speed_volume_full,
                        UnitUtils.formatSpeedWithUnit(
                                cfg.fullKmh),
                        () -> {
                            SpeedVolumePrefs.setFullKmh(
                                    context,
                                    roundVolumeStep(
                                            cfg.fullKmh,
                                            -1));

                            notifyAndRefresh();
                        },
                        () -> {
                            SpeedVolumePrefs.setFullKmh(
                                    context,
                                    roundVolumeStep(
                                            cfg.fullKmh,
                                            +1));

                            notifyAndRefresh();
                        }));

        // The label is the maxRaise integer put into a string resource format; the steppers below
        // change it by 1 per press.
        stepperCard.addView(
                createStepperRow(
                        R.string.an_title_speed_volume_max_raise,
                        R.string.an_desc_speed_volume_max_raise,
                        context.getString(
                                R.string.speed_volume_max_raise_value,
                                cfg.maxRaise),
                        () -> {
                            // This code enforces no range; the value written is the loaded value
                            // minus or plus one.
                            SpeedVolumePrefs.setMaxRaise(
                                    context,
                                    cfg.maxRaise - 1);

                            notifyAndRefresh();
                        },
                        () -> {
                            SpeedVolumePrefs.setMaxRaise(
                                    context,
                                    cfg.maxRaise + 1);

                            notifyAndRefresh();
                        }));

        extrasContainer.addView(
                stepperCard);
    }

    /**
     * Builds a title, a description and a right-aligned minus, value, plus control. The row never
     * updates its own value text, so the runnables must lead to a rebuild, as notifyAndRefresh
     * does, for the new value to show.
     */
    public final LinearLayout createStepperRow(
            int titleRes,
            int descRes,
            String valueText,
            Runnable onMinus,
            Runnable onPlus) {

        LinearLayout row =
                new LinearLayout(context);

        row.setOrientation(
                LinearLayout.VERTICAL);

        row.setPadding(
                0,
                DisplayUtils.getScaledPx(8),
                0,
                0);

        TextView title =
                new TextView(context);

        title.setText(titleRes);

        title.setTextColor(
                textColor);

        title.setTextSize(
                DisplayUtils.applyScale(16.0f));

        title.setTypeface(
                getRegularTypeface());

        FontLoader.applyTextFlags(
                title);

        row.addView(title);

        TextView desc =
                new TextView(context);

        desc.setText(descRes);

        desc.setTextColor(
                subtextColor);

        desc.setTextSize(
                DisplayUtils.applyScale(15.0f));

        desc.setTypeface(
                getLightTypeface());

        FontLoader.applyTextFlags(
                desc);

        row.addView(desc);

        LinearLayout controls =
                new LinearLayout(context);

        controls.setOrientation(
                LinearLayout.HORIZONTAL);

        controls.setGravity(
                Gravity.END | Gravity.CENTER_VERTICAL);

        controls.setPadding(
                0,
                DisplayUtils.getScaledPx(6),
                0,
                0);

        // The glyph is a minus sign, and the content-description resource gives the button its
        // spoken name.
        controls.addView(
                createTextButton(
                        "−",
                        R.string.ac_speed_volume_decrease,
                        onMinus));

        TextView value =
                new TextView(context);

        value.setText(valueText);

        value.setTextColor(
                accentColor);

        value.setTextSize(
                DisplayUtils.applyScale(16.0f));

        value.setTypeface(
                getRegularTypeface());

        FontLoader.applyTextFlags(
                value);

        value.setGravity(
                Gravity.CENTER);

        // A fixed minimum width keeps the plus and minus buttons in place as the value text
        // changes length, for example between two-digit and three-digit speeds.
        value.setMinWidth(
                DisplayUtils.getScaledPx(96));

        controls.addView(value);

        controls.addView(
                createTextButton(
                        "+",
                        R.string.ac_speed_volume_increase,
                        onPlus));

        row.addView(controls);

        return row;
    }

    /**
     * Makes a rounded, tappable text button that runs the action on click. Its minimum width and
     * height both come from TintHelper.getButtonHeight, so the button is at least square at that
     * size.
     */
    public final TextView createTextButton(
            String text,
            int descriptionRes,
            Runnable action) {

        TextView button =
                new TextView(context);

        button.setText(text);

        button.setContentDescription(
                context.getString(
                        descriptionRes));

        button.setTextColor(
                textColor);

        button.setTextSize(
                DisplayUtils.applyScale(20.0f));

        button.setTypeface(
                getRegularTypeface());

        FontLoader.applyTextFlags(
                button);

        button.setGravity(
                Gravity.CENTER);

        int size =
                TintHelper.getButtonHeight();

        button.setMinWidth(size);

        button.setMinHeight(size);

        button.setBackground(
                createRoundedButtonBackground());

        button.setClickable(true);

        button.setOnClickListener(
                v -> action.run());

        DisplayUtils.attachPressFeedback(
                button);

        return button;
    }

    /**
     * Notifies the host first, then rebuilds the extras section. The rebuild is posted, not run
     * inline, because the caller is a click or toggle handler on a view inside extrasContainer;
     * removing that view while its handler is still running is avoided by deferring to the next UI
     * loop pass.
     */
    public final void notifyAndRefresh() {
        if (listener != null) {
            listener.onChanged();
        }

        extrasContainer.post(this::rebuildExtras);
    }

    // Snaps the speed to a multiple of 5 in the display unit, then moves it by delta steps of 5.
    public static float roundVolumeStep(
            float current,
            int delta) {

        // The factor converts one stored km/h unit into the displayed speed unit, so the rounding
        // happens on display values.
        double unitFactor =
                UnitUtils.getInstance()
                        .toSpeedValue(1.0);

        // With a factor of 1, a current value of 52 and delta +1: 52/5 = 10.4 rounds to 10, giving
        // 50 + 5 = 55. With delta -1 the result is 45, and from 55 with +1 it is 60. This code
        // sets no lower bound, so 0 with delta -1 gives -5.
        return (float)(
                (Math.round(current * unitFactor / 5.0) * 5L +
                        delta * 5) /
                        unitFactor);
    }

    /**
     * Rounds to the nearest percent; for example, 7 of 15 is 46.67, which shows as 47. A maximum
     * of 0 or less returns 0 instead of dividing by zero.
     */
    public final int calcVolumePercent(int currentVolume, int maxVolume) {
        if (maxVolume <= 0) {
            return 0;
        }
        return Math.round((currentVolume * 100f) / maxVolume);
    }

    /**
     * Puts the number into the app's percent format resource, so the layout of the sign follows
     * the locale's string.
     */
    public final String formatPercentText(int percent) {
        return context.getString(R.string.an_format_percent, percent);
    }

    /**
     * ContextCompat.registerReceiver requires an explicit exported flag. If registration throws,
     * the failure is logged and the flag stays false, so the next attach tries again.
     */
    public final void registerVolumeReceiver() {
        if (receiverRegistered) {
            return;
        }

        try {
            ContextCompat.registerReceiver(
                    context,
                    volumeReceiver,
                    new IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                    ContextCompat.RECEIVER_EXPORTED);
            receiverRegistered = true;
        } catch (RuntimeException e) {
            Log.w("AudioSettings", "Volume receiver not registered", e);
        }
    }

    /**
     * The flag is cleared before the call, so even if unregistering throws, the state reads as
     * unregistered and a later attach can register again. Exceptions here are swallowed.
     */
    public final void unregisterVolumeReceiver() {
        if (!receiverRegistered) {
            return;
        }

        receiverRegistered = false;

        try {
            context.unregisterReceiver(volumeReceiver);
        } catch (RuntimeException ignored) {
        }
    }

    // The first profile may still read the unscoped key.
    private boolean shouldUseLegacyVoicePref() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /**
     * Both the save and the read of the voice volume go through this method, so they always hit
     * the same profile-scoped key for the active profile.
     */
    private String profileKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    @Override
    public String getTitle() { return "app_settings_audio"; }

    @Override
    public void run2() {

        if (navVoiceSeekBar != null) {
            float volume = getNavVoiceVolume();
            int percent = Math.round(volume * 100.0f);
            navVoiceSeekBar.setProgress(percent);
            if (navVoiceValueText != null) {
                navVoiceValueText.setText(formatPercentText(percent));
            }
        }

        refreshVolume();

        rebuildExtras();
    }

    @Override
    public void reset() {
        // Rebuilds the whole tree, which is the only path that picks up new theme colours.
        // rootLayout stays the same object, so its attach listener and any receiver registration
        // carry over.
        buildLayout();
    }

    /**
     * A new drawable on each call gives every button its own background instance with the current
     * button colour and an 8-unit corner radius.
     */
    private GradientDrawable createRoundedButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(buttonColor);
        drawable.setCornerRadius(DisplayUtils.getScaledPx(8));
        return drawable;
    }

    /**
     * Card backgrounds use the current card colour and a larger 12-unit radius than the buttons.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(cardColor);
        drawable.setCornerRadius(DisplayUtils.getScaledPx(12));
        return drawable;
    }

    private Typeface getRegularTypeface() {
        return FontLoader.getDefaultTypeface(context);
    }

    private Typeface getLightTypeface() {
        return FontLoader.getDefaultRegular(context);
    }

    /**
     * Draws a left-pointing chevron into a bitmap using the current text colour. With iconSize 28,
     * arr is 8.4, giving points at (18.2, 5.6), (9.8, 14) and (18.2, 22.4).
     */
    private Drawable createBackIcon() {
        int iconSize = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = iconSize / 2f;
        float cy = iconSize / 2f;
        float arr = iconSize * 0.30f;

        Path arrow = new Path();
        arrow.moveTo(cx + arr * 0.5f, cy - arr);
        arrow.lineTo(cx - arr * 0.5f, cy);
        arrow.lineTo(cx + arr * 0.5f, cy + arr);
        canvas.drawPath(arrow, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a speaker body as a closed six-point outline, then two 90-degree arcs that sweep from
     * -45 to 45 degrees. Because Android measures angles clockwise from 3 o'clock, both arcs face
     * right and are centred vertically. The colour is fixed into the bitmap when it is drawn.
     */
    private Drawable createSpeakerIcon() {
        int iconSize = DisplayUtils.getScaledPx(32);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float s = iconSize;
        float cy = s / 2f;

        float left = s * 0.10f;
        float mid = s * 0.30f;
        float right = s * 0.55f;
        float far = s * 0.78f;
        float top = cy - s * 0.13f;
        float bottom = cy + s * 0.13f;

        Path speaker = new Path();
        speaker.moveTo(left, top);
        speaker.lineTo(mid, top);
        speaker.lineTo(right, s * 0.18f);
        speaker.lineTo(right, s * 0.82f);
        speaker.lineTo(mid, bottom);
        speaker.lineTo(left, bottom);
        speaker.close();
        canvas.drawPath(speaker, paint);

        canvas.drawArc(s * 0.60f, mid, far, s * 0.70f, -45f, 90f, false, paint);

        canvas.drawArc(s * 0.66f, s * 0.20f, s * 0.92f, s * 0.80f, -45f, 90f, false, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws a stem at x = 0.55s from y = 0.18s to 0.72s, then a diagonal from the stem top to
     * (0.82s, 0.30s). It then switches to fill and draws an oval spanning x 0.30s–0.58s and y
     * 0.62s–0.82s, all in the accent colour.
     */
    public final Drawable createVolumeIcon() {
        int iconSize = DisplayUtils.getScaledPx(32);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float s = iconSize;
        float cx = s * 0.55f;
        float top = s * 0.18f;
        float bottom = s * 0.72f;
        float left = s * 0.30f;
        float right = s * 0.82f;

        canvas.drawLine(cx, top, cx, bottom, paint);
        canvas.drawLine(cx, top, right, left, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(left, s * 0.62f, s * 0.58f, right, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
