package com.renvaren.dmdplayground.home.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Date;

/**
 * The home indicators: clock, phone battery and GPS altitude. While started, the clock and the
 * altitude are read every {@link #TICK_MS} and the battery on each battery broadcast.
 */
public class HomeIndicators implements Lifecycle {

    public static final long TICK_MS = 10_000;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinearLayout root;
    public final TextView clockView;
    public final TextView batteryView;
    public final TextView altitudeView;
    public boolean started;
    public boolean altitudeHidden;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateClock();
            updateAltitude();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            updateBattery(intent);
        }
    };

    public HomeIndicators(Context context) {
        this.context = context;
        root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER);
        clockView = indicator();
        batteryView = indicator();
        altitudeView = indicator();
        setCompact(false);
        reset();
    }

    public final TextView indicator() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        root.addView(view, new LinearLayout.LayoutParams(0, -1, 1f));
        return view;
    }

    public final void updateClock() {
        clockView.setText(DateFormat.getTimeFormat(context).format(new Date()));
    }

    public final void updateBattery(Intent intent) {
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0) return;
        batteryView.setText(Math.round(level * 100f / scale) + "%");
    }

    /** The newest GPS fix with an altitude; the line stays empty without one or without permission. */
    public final void updateAltitude() {
        Location location = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = lm == null ? null : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException noPermission) {
            // no location permission yet
        }
        if (location == null || !location.hasAltitude()) {
            altitudeView.setText("");
            return;
        }
        if (!UnitUtils.isInitialized()) UnitUtils.init(context);
        altitudeView.setText(UnitUtils.formatAltitude(location.getAltitude()));
    }

    public View getRootView() {
        return root;
    }

    public void setAltitudeHidden(boolean hidden) {
        altitudeHidden = hidden;
        altitudeView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /** Compact (landscape) stacks the indicators; otherwise they stand in a row. */
    public void setCompact(boolean compact) {
        root.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).setLayoutParams(compact
                    ? new LinearLayout.LayoutParams(-1, 0, 1f)
                    : new LinearLayout.LayoutParams(0, -1, 1f));
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        setCompact(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /** Starts the readings; a second call while started does nothing. */
    public void onStart() {
        if (started) return;
        started = true;
        updateBattery(context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void onStop() {
        if (!started) return;
        started = false;
        handler.removeCallbacks(tick);
        context.unregisterReceiver(batteryReceiver);
    }

    @Override
    public void reset() {
        int color = ThemeManager.getOnSurfaceColor();
        clockView.setTextColor(color);
        batteryView.setTextColor(color);
        altitudeView.setTextColor(color);
        updateClock();
        updateAltitude();
    }
}
