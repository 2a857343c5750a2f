/*
 * Turns maintenance items and their MaintenanceStatus into display strings: titles, km and date
 * readings, and a width used to size a label column. All wording comes from ResourceIds2 string
 * resources, distances go through UnitUtils, and dates use the locale's medium DateFormat.
 */
package com.renvaren.dmdplayground.devices.maintenance;

import android.content.Context;
import android.graphics.Paint;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shared wording for maintenance items and their status.
 */
public abstract class MaintenanceText {

    public static int labelRes(MaintenanceItem.ItemType type) {
        // Each built-in type has its own label; SERVICE falls to the default branch, and a null
        // type throws NullPointerException.
        switch (type) {
            case OIL_CHANGE:  return ResourceIds2.labelOilChange;
            case OIL_FILTER:  return ResourceIds2.labelOilFilter;
            case CHAIN_LUBE:  return ResourceIds2.labelChainLube;
            case CHAIN_KIT:   return ResourceIds2.labelChainKit;
            case TYRE_FRONT:  return ResourceIds2.labelTyreFront;
            case TYRE_REAR:   return ResourceIds2.labelTyreRear;
            case BRAKE_FLUID: return ResourceIds2.labelBrakeFluid;
            case AIR_FILTER:  return ResourceIds2.labelAirFilter;
            default:          return ResourceIds2.labelService;
        }
    }

    /** Display title: custom name > built-in label > default title. */
    public static String itemTitle(Context context, MaintenanceItem item) {
        // A name that is only whitespace counts as absent; names are shown trimmed.
        if (item.name != null && !item.name.trim().isEmpty()) return item.name.trim();
        MaintenanceItem.ItemType type = item.itemType();
        if (type != null) return context.getString(labelRes(type));
        return context.getString(ResourceIds2.defaultItemTitle);
    }

    public static String formatKm(Context context, double km) {
        // Zero counts as km left; a negative value is shown as a positive overrun, so -120 is
        // passed as 120 to kmOverFormat.
        if (km >= 0) return context.getString(ResourceIds2.kmLeftFormat, UnitUtils.formatDistanceText(km));
        return context.getString(ResourceIds2.kmOverFormat, UnitUtils.formatDistanceText(-km));
    }

    public static String formatDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    /** Status text for one item: the km reading, else the date, else the no-limit text. */
    public static String statusText(Context context, MaintenanceStatus status) {
        // Unlike summaryText, only one reading is returned, and km takes precedence whenever it is
        // shown.
        if (status.showsKm()) return formatKm(context, status.kmLeft);
        if (status.showsDate()) {
            // daysLeft is Integer.MAX_VALUE only without a date, which showsDate already excludes.
            int resId = status.daysLeft < 0 ? ResourceIds2.overdueDateFormat : ResourceIds2.dueDateFormat;
            return context.getString(resId, formatDate(status.dueMillis));
        }
        return context.getString(ResourceIds2.noLimitText);
    }

    /** Width of the longest label, capped at maxPx. */
    public static int maxLabelWidth(Context context, Paint paint, int maxPx) {
        // Starts from the short oil label and takes the widest built-in label; custom names are
        // not measured, so a TextView sized this way ellipsizes long ones.
        float max = paint.measureText(context.getString(ResourceIds2.oilShortLabel));
        for (MaintenanceItem.ItemType type : MaintenanceItem.ItemType.values()) {
            max = Math.max(max, paint.measureText(context.getString(labelRes(type))));
        }
        // The width is rounded up to whole pixels and then capped at maxPx.
        return Math.min(maxPx, (int) Math.ceil(max));
    }

    /** Km and date readings joined, or the no-limit text. */
    public static String summaryText(Context context, MaintenanceStatus status) {
        StringBuilder sb = new StringBuilder();
        if (status.showsKm()) sb.append(formatKm(context, status.kmLeft));
        if (status.showsDate()) {
            // The separator is added only when a km reading came first.
            if (sb.length() > 0) sb.append(" \u00b7 ");
            String when = formatDate(status.dueMillis);
            int resId = status.daysLeft < 0 ? ResourceIds2.overdueDateFormat : ResourceIds2.dueDateFormat;
            sb.append(context.getString(resId, when));
        }
        // Reached only when neither reading is shown, for example for an item with no limits.
        if (sb.length() == 0) sb.append(context.getString(ResourceIds2.noLimitText));
        return sb.toString();
    }
}
