/*
 * Groups int values into public static fields so other code reads them by field name. The first
 * block assigns integer literals directly; the second copies values from the generated R.string
 * and R.plurals classes when StringIds is initialized. No field is final, so each read goes to the
 * field at run time and any code can reassign it.
 */
package com.renvaren.dmdplayground;

public abstract class StringIds {
    /**
     * Literal values: they stay as written even if the generated R class changes, unlike the block
     * below.
     */
    public static int res7f13001a = 2131755034;
    public static int res7f13001b = 2131755035;
    public static int res7f13001c = 2131755036;
    public static int res7f13001d = 2131755037;
    public static int res7f13001e = 2131755038;
    public static int res7f13001f = 2131755039;
    public static int res7f130020 = 2131755040;
    public static int res7f130021 = 2131755041;
    public static int res7f130022 = 2131755042;
    public static int res7f130023 = 2131755043;
    public static int res7f130024 = 2131755044;
    public static int res7f130025 = 2131755045;
    public static int res7f130026 = 2131755046;
    public static int res7f130027 = 2131755047;
    public static int res7f130029 = 2131755049;
    public static int res7f13002b = 2131755051;
    public static int res7f13002c = 2131755052;
    public static int res7f13002d = 2131755053;
    public static int res7f13002e = 2131755054;
    public static int res7f13002f = 2131755055;
    public static int res7f130030 = 2131755056;
    public static int res7f130031 = 2131755057;
    public static int res7f130032 = 2131755058;
    public static int res7f130033 = 2131755059;
    public static int res7f130034 = 2131755060;
    public static int res7f130035 = 2131755061;
    /**
     * Declaration order is not sorted by name; order does not affect any value, since each field
     * is initialized from its own literal.
     */
    public static int res7f130000 = 2131755008;
    public static int res7f130036 = 2131755062;
    public static int res7f130001 = 2131755009;
    public static int res7f130037 = 2131755063;
    public static int res7f130002 = 2131755010;
    public static int res7f130003 = 2131755011;
    public static int res7f130004 = 2131755012;
    public static int res7f130005 = 2131755013;
    public static int res7f130006 = 2131755014;
    public static int res7f130007 = 2131755015;
    public static int res7f130008 = 2131755016;
    public static int res7f130009 = 2131755017;
    public static int res7f13000a = 2131755018;
    public static int res7f13000b = 2131755019;
    public static int res7f13000c = 2131755020;
    public static int res7f13000d = 2131755021;
    public static int res7f13000e = 2131755022;
    public static int res7f13000f = 2131755023;
    public static int res7f130010 = 2131755024;
    public static int res7f130011 = 2131755025;
    public static int res7f130012 = 2131755026;
    public static int res7f130013 = 2131755027;
    public static int res7f130014 = 2131755028;
    public static int res7f130015 = 2131755029;
    public static int res7f130016 = 2131755030;
    public static int res7f130017 = 2131755031;
    public static int res7f130018 = 2131755032;
    public static int res7f130019 = 2131755033;

    /** Texts read by name (res/values/strings_resource_ids.xml, sid_*). */
    public static int battery_alert_summary = R.string.sid_battery_alert_summary;
    /**
     * Each field below holds the id generated for the sid_ entry of the same name, so renaming the
     * resource changes only the right-hand side.
     */
    public static int battery_alert_title = R.string.sid_battery_alert_title;
    public static int battery_alerts_footer = R.string.sid_battery_alerts_footer;
    public static int battery_alerts_header = R.string.sid_battery_alerts_header;
    public static int battery_warning_summary = R.string.sid_battery_warning_summary;
    /**
     * The _premium fields are separate ids; nothing in this class chooses between a text and its
     * _premium variant.
     */
    public static int battery_warning_summary_premium = R.string.sid_battery_warning_summary_premium;
    /**
     * Fields in this block are listed in alphabetical order of name, ignoring case, with R.string
     * and R.plurals entries mixed in one sequence.
     */
    public static int bluetoothPermissionDenied = R.string.sid_bluetoothPermissionDenied;
    public static int cameraUnavailable = R.string.sid_cameraUnavailable;
    public static int conversionEmpty = R.string.sid_conversionEmpty;
    public static int conversionFailed = R.string.sid_conversionFailed;
    public static int conversionNetworkLinkOnly = R.string.sid_conversionNetworkLinkOnly;
    public static int coolant_alert_summary = R.string.sid_coolant_alert_summary;
    public static int coolant_alert_title = R.string.sid_coolant_alert_title;
    public static int coolant_alerts_footer = R.string.sid_coolant_alerts_footer;
    public static int coolant_alerts_header = R.string.sid_coolant_alerts_header;
    /**
     * coolant_limit_range and coolant_limit_title have no battery counterparts in this class,
     * while the alert, alerts and warning groups exist for both.
     */
    public static int coolant_limit_range = R.string.sid_coolant_limit_range;
    public static int coolant_limit_title = R.string.sid_coolant_limit_title;
    public static int coolant_warning_summary = R.string.sid_coolant_warning_summary;
    public static int coolant_warning_summary_premium = R.string.sid_coolant_warning_summary_premium;
    public static int geoPdfPromptMessage = R.string.sid_geoPdfPromptMessage;
    public static int geoPdfPromptNegative = R.string.sid_geoPdfPromptNegative;
    public static int geoPdfPromptPositive = R.string.sid_geoPdfPromptPositive;
    public static int geoPdfPromptTitle = R.string.sid_geoPdfPromptTitle;
    public static int imageTooLarge = R.string.sid_imageTooLarge;
    public static int importFailed = R.string.sid_importFailed;
    public static int importSucceeded = R.string.sid_importSucceeded;
    public static int noPickerAvailable = R.string.sid_noPickerAvailable;
    /**
     * A plurals id, not a string id: load it with Resources.getQuantityString and a quantity,
     * since getString is for R.string ids.
     */
    public static int pendingCount = R.plurals.sid_pendingCount;
    public static int roadbookImportFailed = R.string.sid_roadbookImportFailed;
    public static int sound_alert_summary = R.string.sid_sound_alert_summary;
    public static int sound_alert_title = R.string.sid_sound_alert_title;
    /**
     * Also a plurals id, so it likewise needs getQuantityString and a quantity.
     */
    public static int stringIdSmallH = R.plurals.sid_stringIdSmallH;
    /**
     * warning_title has a _premium variant, like the battery and coolant warning summaries.
     */
    public static int warning_title = R.string.sid_warning_title;
    public static int warning_title_premium = R.string.sid_warning_title_premium;
}
