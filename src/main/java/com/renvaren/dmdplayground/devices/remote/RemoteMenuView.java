package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.map.second.MapViewPrefs;
import com.renvaren.dmdplayground.utils.AppTheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The remote's quick-action menu: the profile's shown actions (its order, less the hidden actions
 * and families), the fixed actions and one record action per saved camera, under their family
 * titles. Each row shows the action's label and state; a tap, or the remote's enter on the
 * focused row, runs the action through the provider and shows the label it answers.
 */
public class RemoteMenuView {

    /** Runs the menu's actions and tells their state. */
    public interface MenuStateProvider {
        String performAction(String key);
        boolean isActionAvailable(String key);
        boolean isActionSupported(String key);
        String getActionState(String key);
    }

    private static final DeviceStore.DeviceType[] CAMERA_TYPES = {DeviceStore.DeviceType.INSTA360_CAMERA,
            DeviceStore.DeviceType.GOPRO_CAMERA, DeviceStore.DeviceType.DJI_CAMERA};

    public final Context context;
    public final MenuStateProvider provider;
    public final QuickActionStore store;
    public final ScrollView root;
    public final LinearLayout list;
    /** The state label of each row, by action key, in menu order. */
    public final Map<String, TextView> states = new LinkedHashMap<>();
    public final Map<String, View> rows = new LinkedHashMap<>();

    public RemoteMenuView(Context context, MenuStateProvider provider) {
        this.context = context;
        this.provider = provider;
        this.store = new QuickActionStore(context);
        root = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        build();
    }

    public View getView() {
        return root;
    }

    /** The keys of the menu: shown, fixed and camera actions the provider supports and can run now. */
    public final List<String> menuKeys() {
        List<String> keys = QuickActionStore.filterActions(store.getShownActions(),
                MapViewPrefs.hasEnoughMemory(), QuickActionStore.isWiredDevicesInstalled(context));
        Set<String> hidden = store.getHiddenActions();
        for (String key : QuickActionStore.getFixedActions()) if (!hidden.contains(key)) keys.add(key);
        DeviceStore devices = new DeviceStore(context);
        for (DeviceStore.DeviceType type : CAMERA_TYPES) {
            for (DeviceStore.SavedDevice camera : devices.findAllByType(type)) {
                keys.add(QuickActionStore.toCameraRecordKey(camera.address));
            }
        }
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            if (provider.isActionSupported(key) && provider.isActionAvailable(key)) out.add(key);
        }
        return out;
    }

    public final void build() {
        list.removeAllViews();
        states.clear();
        rows.clear();
        List<String> keys = menuKeys();
        Set<String> hiddenFamilies = store.getHiddenFamilies();
        for (String family : store.getFamilyOrder()) {
            if (hiddenFamilies.contains(family)) continue;
            List<String> entries = new ArrayList<>();
            for (String key : keys) if (family.equals(RemoteButtonMap.groupOf(key))) entries.add(key);
            if (entries.isEmpty()) continue;
            TextView title = text(context.getString(RemoteButtonMap.groupTitleRes(family)), 14);
            title.setTextColor(RemoteButtonMap.groupDescRes(family));
            list.addView(title);
            for (String key : store.sortByFamilyOrder(family, entries)) list.addView(row(key));
        }
    }

    public final View row(String key) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setFocusable(true);
        row.setClickable(true);
        TextView label = text(QuickActionStore.getDisplayLabel(key, context), 18);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView state = text(provider.getActionState(key), 16);
        state.setTextColor(AppTheme.accentText());
        row.addView(state);
        row.setOnClickListener(v -> run(key));
        states.put(key, state);
        rows.put(key, row);
        return row;
    }

    /** Runs one action; a non-empty answer replaces the row's state. */
    public String run(String key) {
        String answer = provider.performAction(key);
        TextView state = states.get(key);
        if (state != null && answer != null && !answer.isEmpty()) state.setText(answer);
        return answer;
    }

    /** The first row takes the focus, so the remote's keys move through the menu. */
    public void focusFirst() {
        if (!rows.isEmpty()) rows.values().iterator().next().requestFocus();
    }

    private TextView text(String s, float sp) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(AppTheme.textPrimary());
        tv.setPadding(dp(8), dp(6), dp(8), dp(6));
        return tv;
    }

    private int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }
}
