package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.PoiManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.List;

/**
 * The POI slots' card on the map panel: one row per slot with a result (slot icon, the nearest
 * place's name and its distance); hidden while no slot has one.
 */
public class AutoPoiCard extends LinearLayout implements PoiManager.ResultListener {

    public AutoPoiCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = DisplayUtils.getScaledPx(6);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1A1A2E);
        bg.setCornerRadius(pad);
        setBackground(bg);
        setVisibility(GONE);
    }

    @Override
    public void onResults(List<PoiManager.SlotGroup> slotGroups, List<PoiManager.PoiResult> rawResults,
                          PoiManager.SearchMode mode) {
        removeAllViews();
        int icon = DisplayUtils.getScaledPx(20);
        for (PoiManager.SlotGroup group : slotGroups) {
            if (group.first == null) continue;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(getContext());
            image.setImageResource(PoiManager.getSlotIcon(group.slot));
            row.addView(image, new LayoutParams(icon, icon));
            TextView text = new TextView(getContext());
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setPadding(DisplayUtils.getScaledPx(6), 0, 0, 0);
            text.setText(group.first.name + "  " + UnitUtils.formatDistance(group.first.distance / 1000.0));
            row.addView(text);
            addView(row);
        }
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }
}
