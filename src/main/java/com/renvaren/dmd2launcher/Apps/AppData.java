/*
 * Holds one installed app's package name, icon, label, notification database entry, and install
 * and update times in final fields, with null checks at construction. Static comparators sort
 * lists of these by label, by package name without a common leading segment, or by install or
 * update time, and each one places null elements after all others. Natural ordering uses the label
 * comparator, while equality and hashing use only the package name.
 */
package com.renvaren.dmd2launcher.Apps;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.RoomDB.EntityApps;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class AppData implements Comparable<AppData> {

    // --- String ordering ---------------------------------------------------
    private final static Collator LABEL_COLLATOR = Collator.getInstance(Locale.getDefault());

    static {
        // One collator is shared by every label comparison, so this setting applies to all of
        // them.
        LABEL_COLLATOR.setStrength(Collator.PRIMARY); // ignore case/diacritics
    }

    // ======================================================================
    // ============================= COMPARATORS ============================
    // ======================================================================

    public static final Comparator<AppData> BY_LABEL =
            (a, b) -> {
                if (a == b) return 0;
                // A null element counts as larger, so nulls sort to the end.
                if (a == null) return 1;
                if (b == null) return -1;
                return LABEL_COLLATOR.compare(a.getLabel(), b.getLabel());
            };

    /**
     * Example: "com.foo.bar" gives the key "foo.bar". When keys tie, as with "com.foo" and
     * "org.foo", the full names decide, so "com.foo" comes first.
     */
    public static final Comparator<AppData> BY_PACKAGE_SANS_TLD = (a, b) -> {
        if (a == b) return 0;
        if (a == null) return 1;
        if (b == null) return -1;

        String ka = normalizePackage(a.getPackageName());
        String kb = normalizePackage(b.getPackageName());

        int byKey = ka.compareToIgnoreCase(kb);
        return (byKey != 0) ? byKey : a.getPackageName().compareToIgnoreCase(b.getPackageName());
    };

    public static final Comparator<AppData> BY_INSTALL_DATE_ASC =
            (a, b) -> {
                if (a == b) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                // Long.compare avoids the overflow that subtracting two timestamps could cause.
                return Long.compare(a.getInstallDate(), b.getInstallDate());
            };

    @NonNull
    private static String normalizePackage(@NonNull String label) {
        String s = label.toLowerCase(Locale.ROOT);

        int dot = s.indexOf('.');
        // A name with no dot, or one that starts with a dot, stays as it is, and only the first
        // segment is ever removed.
        if (dot > 0) {
            String head = s.substring(0, dot);

            // Only these listed leading segments are removed. Any other first segment stays in the
            // key.
            switch (head) {
                case "com":
                case "org":
                case "net":
                case "io":
                case "app":
                case "dev":
                case "ru":
                    s = s.substring(dot + 1);
                    break;
            }
        }
        return s;
    }

    /**
     * Nulls go to the ascending comparator so they still sort last. Only non-null pairs are
     * reversed.
     */
    public static final Comparator<AppData> BY_INSTALL_DATE_DESC =
            (a, b) -> (a == null || b == null) ? BY_INSTALL_DATE_ASC.compare(a, b) : Long.compare(b.getInstallDate(), a.getInstallDate());

    public static final Comparator<AppData> BY_UPDATE_DATE_ASC =
            (a, b) -> {
                if (a == b) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                return Long.compare(a.getUpdateDate(), b.getUpdateDate());
            };

    /**
     * This mirrors the install-date descending order. Null handling is taken from the ascending
     * update comparator.
     */
    public static final Comparator<AppData> BY_UPDATE_DATE_DESC =
            (a, b) -> (a == null || b == null) ? BY_UPDATE_DATE_ASC.compare(a, b) : Long.compare(b.getUpdateDate(), a.getUpdateDate());

    // ======================================================================
    // ======================= INSTANCE DATA ================================
    // ======================================================================

    private final String packageName;
    private final Drawable icon;
    private final String label;
    private final EntityApps notificationApp;
    private final long installDate;
    private final long updateDate;

    public AppData(
            @NonNull String packageName,
            @NonNull Drawable icon,
            @NonNull String label,
            @NonNull EntityApps notificationApp,
            long installDate,
            long updateDate
    ) {
        // Each argument that is null throws a NullPointerException whose message is the field
        // name.
        this.packageName = Objects.requireNonNull(packageName, "packageName");
        this.icon = Objects.requireNonNull(icon, "icon");
        this.label = Objects.requireNonNull(label, "label");
        this.notificationApp = Objects.requireNonNull(notificationApp, "notificationApp");
        this.installDate = installDate;
        this.updateDate = updateDate;
    }

    // ======================================================================
    // =========================== GETTERS ==================================
    // ======================================================================

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public EntityApps getNotificationDbEntry() {
        return notificationApp;
    }

    public long getInstallDate() {
        return installDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    // ======================================================================
    // ====================== EQUALITY / ORDERING ===========================
    // ======================================================================

    @Override
    public int compareTo(@NonNull AppData o) {
        // Labels that differ only in case or accents compare as 0 here, even for apps with
        // different packages.
        return BY_LABEL.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppData)) return false;
        AppData other = (AppData) o;
        // The label, icon and dates are ignored, so two entries for the same package are equal.
        return packageName.equals(other.packageName);
    }

    @Override
    public int hashCode() {
        // Hashing uses the same field as equals, so equal entries always share a hash.
        return packageName.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // The icon and notification entry are left out of this text.
        return "AppData{" +
                "package='" + packageName + '\'' +
                ", label='" + label + '\'' +
                ", install=" + installDate +
                ", update=" + updateDate +
                '}';
    }
}
