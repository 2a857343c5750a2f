/*
 * Builds, on each call, two fresh lists of settings-search records from ResourceIds2 ids. The
 * first list is a tree of settings screens keyed by slash-separated path strings, and the second
 * is a flat list of searchable entries that point back into that tree by the same path strings.
 * createSearchGroups links each screen to its parent by repeating the parent's exact path string,
 * with null marking a root. createSearchItems attaches each entry to one screen path and may add a
 * key string and a final int. Every path used by createSearchItems is spelled exactly like a path
 * created in createSearchGroups, so the two lists stay consistent only if both are edited
 * together; the methods share no state and can be called in either order.
 */
package com.renvaren.dmdplayground.settingssearch;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, with no fields and only two static methods as members, so it cannot be instantiated
 * with new directly and carries no state between calls; every call to either method rebuilds its
 * data from the literals below.
 */
public abstract class SettingsSearchData {

    // Settings screens: path, parent path, title, section icon, description, required feature key.
    public static List<SearchIndex.SettingEntry> createSearchGroups() {
        // Returns a new mutable ArrayList on every call, filled in source order with 81
        // SettingEntry records; nothing is cached, so a caller that sorts or removes entries
        // changes only its own copy. Each record's second argument is either null, marking one of
        // the five roots (map, global, home, roadbook, devices), or the exact path of another
        // record here, and every non-root path begins with its parent's path followed by a slash.
        // The order is not parent-first: devices is added last, after its seven children, so
        // resolving a parent means looking it up by path over the whole list, not relying on it
        // appearing earlier.
        List<SearchIndex.SettingEntry> groups = new ArrayList<>();
        // The map root is the first record. With home and roadbook it is one of only three records
        // that pass a nonzero fourth argument; the other two roots, global and devices, pass 0
        // there, as does every child record. Its own children come much further down, after the
        // global, home, roadbook and devices blocks.
        groups.add(new SearchIndex.SettingEntry("map", null, ResourceIds2.Hd0, ResourceIds2.VP0, ResourceIds2.WP0, null));
        // Root with a null parent, a 0 fourth argument and a nonzero fifth argument; every record
        // from here through open_source has global as an ancestor, either directly or through
        // global/localization or global/display.
        groups.add(new SearchIndex.SettingEntry("global", null, ResourceIds2.RP0, 0, ResourceIds2.SP0, null));
        // A direct child: the parent argument is the root path copied verbatim. A parent string
        // that differs by even one character, such as a trailing slash or a different case, would
        // match no path in this list.
        groups.add(new SearchIndex.SettingEntry("global/theme", "global", ResourceIds2.G0, 0, ResourceIds2.H0, null));
        // An intermediate node that is a child of global and the parent of the language and
        // voice_language records on the next two lines. Renaming its path means changing three
        // strings here, plus every createSearchItems entry whose path starts with
        // global/localization.
        groups.add(new SearchIndex.SettingEntry("global/localization", "global", ResourceIds2.s0, 0, ResourceIds2.t0, null));
        // Worked chain: global/localization/language names global/localization as its parent,
        // which names global, whose parent is null, so this record sits three levels deep. It
        // passes 0 in both the fourth and fifth slots, unlike its parent, which supplies a nonzero
        // fifth argument.
        groups.add(new SearchIndex.SettingEntry("global/localization/language", "global/localization", ResourceIds2.o0, 0, 0, null));
        // Its title id Q41 is reused in createSearchItems as the title of an entry filed under
        // global/localization rather than under this path, paired there with K41; the entry
        // actually filed at this path uses M41 and L41.
        groups.add(new SearchIndex.SettingEntry("global/localization/voice_language", "global/localization", ResourceIds2.Q41, 0, 0, null));
        // Parent of the five leaf records that follow. No createSearchItems entry uses the path
        // global/display itself, so this screen appears in the items list only through its
        // children's paths.
        groups.add(new SearchIndex.SettingEntry("global/display", "global", ResourceIds2.m0, 0, ResourceIds2.n0, null));
        // The only display child here with a nonzero fifth argument; menu_bar_size, accent_color,
        // font and orientation_lock all pass 0 in that slot.
        groups.add(new SearchIndex.SettingEntry("global/display/display_scale", "global/display", ResourceIds2.fa, 0, ResourceIds2.ka, null));
        groups.add(new SearchIndex.SettingEntry("global/display/menu_bar_size", "global/display", ResourceIds2.re0, 0, 0, null));
        groups.add(new SearchIndex.SettingEntry("global/display/accent_color", "global/display", ResourceIds2.a, 0, 0, null));
        groups.add(new SearchIndex.SettingEntry("global/display/font", "global/display", ResourceIds2.Vc, 0, 0, null));
        groups.add(new SearchIndex.SettingEntry("global/display/orientation_lock", "global/display", ResourceIds2.Zr0, 0, 0, null));
        // Back to a direct child of global after the display subtree. Position in the list only
        // groups records visually; the parent link comes solely from the second argument, so
        // moving this line elsewhere would not change its parent.
        groups.add(new SearchIndex.SettingEntry("global/background_activity", "global", ResourceIds2.i0, 0, ResourceIds2.j0, null));
        groups.add(new SearchIndex.SettingEntry("global/menu_speedo", "global", ResourceIds2.w0, 0, ResourceIds2.x0, null));
        groups.add(new SearchIndex.SettingEntry("global/app_sections", "global", ResourceIds2.E0, 0, ResourceIds2.F0, null));
        groups.add(new SearchIndex.SettingEntry("global/auto_profile", "global", ResourceIds2.g0, 0, ResourceIds2.h0, null));
        groups.add(new SearchIndex.SettingEntry("global/audio", "global", ResourceIds2.e0, 0, ResourceIds2.f0, null));
        // No createSearchItems entry uses this path, so this screen has no searchable entries
        // filed beneath it in this file and can only be found through its own record.
        groups.add(new SearchIndex.SettingEntry("global/notification_apps", "global", ResourceIds2.y0, 0, ResourceIds2.z0, null));
        groups.add(new SearchIndex.SettingEntry("global/license", "global", ResourceIds2.q0, 0, ResourceIds2.r0, null));
        // One of eight records here with a non-null sixth argument; the others are
        // devices/device_buttons, remote_dmd, remote_generic, fuel, maintenance, alarms and
        // map/second_map. Both entries filed under global/apk_notice in createSearchItems pass
        // null in their own key slot, so the key is set only on the screen record.
        groups.add(new SearchIndex.SettingEntry("global/apk_notice", "global", ResourceIds2.c0, 0, ResourceIds2.d0, "apk_notice"));
        groups.add(new SearchIndex.SettingEntry("global/report_issue", "global", ResourceIds2.C0, 0, ResourceIds2.D0, null));
        groups.add(new SearchIndex.SettingEntry("global/map_data", "global", ResourceIds2.u0, 0, ResourceIds2.v0, null));
        groups.add(new SearchIndex.SettingEntry("global/open_source", "global", ResourceIds2.A0, 0, ResourceIds2.B0, null));
        // Second root with a nonzero fourth argument, following the same shape as map: title id,
        // fourth id, fifth id and a null key. Its one child record, home/cluster, is on the next
        // line.
        groups.add(new SearchIndex.SettingEntry("home", null, ResourceIds2.mq, ResourceIds2.TP0, ResourceIds2.UP0, null));
        // Neither Go nor Eo is reused in createSearchItems; the three entries filed under
        // home/cluster there bring their own id pairs.
        groups.add(new SearchIndex.SettingEntry("home/cluster", "home", ResourceIds2.Go, 0, ResourceIds2.Eo, null));
        // Third and last root with a nonzero fourth argument. Roadbook has no child records, so
        // every roadbook entry in createSearchItems is filed at this single path, including the
        // block whose last argument is cL0.
        groups.add(new SearchIndex.SettingEntry("roadbook", null, ResourceIds2.EL0, ResourceIds2.XP0, ResourceIds2.YP0, null));
        // Children of devices start here, although the devices root itself is only added as the
        // final record; while the list is being built, the parent string devices names a record
        // that is not yet in it.
        groups.add(new SearchIndex.SettingEntry("devices/arrange", "devices", ResourceIds2.S5, 0, 0, null));
        // The key manage_buttons and the path segment device_buttons are independent literals, so
        // renaming one leaves the other unchanged. The four createSearchItems entries under this
        // path pass null as their key.
        groups.add(new SearchIndex.SettingEntry("devices/device_buttons", "devices", ResourceIds2.G5, 0, 0, "manage_buttons"));
        // This record and the next differ in title, description and key (dmd_remote versus
        // generic_remote), yet createSearchItems files the identical id pairs qD0 with rD0 and oD0
        // with pD0 under both paths, so those two entries exist once for each screen.
        groups.add(new SearchIndex.SettingEntry("devices/remote_dmd", "devices", ResourceIds2.Q8, 0, ResourceIds2.R8, "dmd_remote"));
        groups.add(new SearchIndex.SettingEntry("devices/remote_generic", "devices", ResourceIds2.z6, 0, ResourceIds2.A6, "generic_remote"));
        // The key fuel_sim is also set on one map/overlays entry in createSearchItems, while the
        // six entries filed under devices/fuel itself pass null as their key.
        groups.add(new SearchIndex.SettingEntry("devices/fuel", "devices", ResourceIds2.x6, 0, ResourceIds2.y6, "fuel_sim"));
        // The key maintenance happens to equal the last path segment, as with apk_notice, fuel_sim
        // and second_map; the other keyed device records use keys that do not match their segment,
        // so no rule ties the two together.
        groups.add(new SearchIndex.SettingEntry("devices/maintenance", "devices", ResourceIds2.U7, 0, ResourceIds2.V7, "maintenance"));
        // The key obd_alarms appears nowhere in createSearchItems; all six devices/alarms entries
        // there pass null in their key slot.
        groups.add(new SearchIndex.SettingEntry("devices/alarms", "devices", ResourceIds2.J31, 0, ResourceIds2.I31, "obd_alarms"));
        // Resumes the map subtree: map was added first, and all of its children come after the
        // global, home, roadbook and devices child blocks. map/offline_maps/download on the next
        // line is the first third-level record under map.
        groups.add(new SearchIndex.SettingEntry("map/offline_maps", "map", ResourceIds2.zd0, 0, ResourceIds2.Bd0, null));
        groups.add(new SearchIndex.SettingEntry("map/offline_maps/download", "map/offline_maps", ResourceIds2.ro0, 0, 0, null));
        // Its title id V70 reappears as the title of the only createSearchItems entry under
        // map/language, which passes 0 as its second id, so the screen and its single entry share
        // a title id.
        groups.add(new SearchIndex.SettingEntry("map/language", "map", ResourceIds2.V70, 0, ResourceIds2.W70, null));
        groups.add(new SearchIndex.SettingEntry("map/trips", "map", ResourceIds2.Id0, 0, ResourceIds2.Jd0, null));
        // Parent of six leaf records: theme, scale, roads, pois, labels and legend. Like
        // global/display, it has no createSearchItems entries at its own path.
        groups.add(new SearchIndex.SettingEntry("map/setup", "map", ResourceIds2.Kd0, 0, ResourceIds2.Ld0, null));
        // The last segment, theme, also ends global/theme. The full path strings differ and so do
        // their parents, so these are two distinct records; its title Nd0 is reused as the first
        // entry title under this path in createSearchItems.
        groups.add(new SearchIndex.SettingEntry("map/setup/theme", "map/setup", ResourceIds2.Nd0, 0, ResourceIds2.Rd0, null));
        groups.add(new SearchIndex.SettingEntry("map/setup/scale", "map/setup", ResourceIds2.ed0, 0, ResourceIds2.fd0, null));
        groups.add(new SearchIndex.SettingEntry("map/setup/roads", "map/setup", ResourceIds2.Nc0, 0, ResourceIds2.Xc0, null));
        groups.add(new SearchIndex.SettingEntry("map/setup/pois", "map/setup", ResourceIds2.Gc0, 0, ResourceIds2.Hc0, null));
        groups.add(new SearchIndex.SettingEntry("map/setup/labels", "map/setup", ResourceIds2.O70, 0, ResourceIds2.P70, null));
        // Listed after labels here, while in createSearchItems the legend entries come before
        // roads; the order of entries in one list does not follow the order of the other.
        groups.add(new SearchIndex.SettingEntry("map/setup/legend", "map/setup", ResourceIds2.r80, 0, ResourceIds2.X70, null));
        groups.add(new SearchIndex.SettingEntry("map/auto_poi", "map", ResourceIds2.L1, 0, ResourceIds2.s1, null));
        groups.add(new SearchIndex.SettingEntry("map/my_locations", "map", ResourceIds2.Yg0, 0, ResourceIds2.Xg0, null));
        groups.add(new SearchIndex.SettingEntry("map/riding_groups", "map", ResourceIds2.Fd0, 0, ResourceIds2.Gd0, null));
        // The key second_map is repeated on all ten createSearchItems entries under map/second_map
        // and on one map/overlays entry, making it the only key that appears on both a screen
        // record and entries filed at that screen.
        groups.add(new SearchIndex.SettingEntry("map/second_map", "map", ResourceIds2.oP0, 0, ResourceIds2.mP0, "second_map"));
        // Parent of auto_zoom. One of its own createSearchItems entries carries the key
        // screen_zoom, the only use of that string in this file.
        groups.add(new SearchIndex.SettingEntry("map/ui_controls", "map", ResourceIds2.w80, 0, ResourceIds2.d90, null));
        // Its title G80 is reused as the title of the first auto_zoom entry in createSearchItems,
        // paired there with I80 rather than with this record's fifth argument V80.
        groups.add(new SearchIndex.SettingEntry("map/ui_controls/auto_zoom", "map/ui_controls", ResourceIds2.G80, 0, ResourceIds2.V80, null));
        // A direct child of map with no child records. Its 40 createSearchItems entries form the
        // second-largest block for one path and carry five different keys: second_map, camera,
        // bmw_box, dmd_tpms and fuel_sim.
        groups.add(new SearchIndex.SettingEntry("map/overlays", "map", ResourceIds2.Dd0, 0, ResourceIds2.Ed0, null));
        // Parent of five leaves: line_appearance, pins, progress_card, files_only and rerouting.
        // No createSearchItems entry uses map/gpx_nav itself.
        groups.add(new SearchIndex.SettingEntry("map/gpx_nav", "map", ResourceIds2.wd0, 0, ResourceIds2.xd0, null));
        groups.add(new SearchIndex.SettingEntry("map/gpx_nav/line_appearance", "map/gpx_nav", ResourceIds2.Bf, 0, ResourceIds2.Cf, null));
        groups.add(new SearchIndex.SettingEntry("map/gpx_nav/pins", "map/gpx_nav", ResourceIds2.Df, 0, ResourceIds2.Ef, null));
        groups.add(new SearchIndex.SettingEntry("map/gpx_nav/progress_card", "map/gpx_nav", ResourceIds2.Ff, 0, ResourceIds2.Gf, null));
        groups.add(new SearchIndex.SettingEntry("map/gpx_nav/files_only", "map/gpx_nav", ResourceIds2.zf, 0, ResourceIds2.Af, null));
        // Its title Nk is reused as the title of the first rerouting entry in createSearchItems,
        // which passes 0 as its second id.
        groups.add(new SearchIndex.SettingEntry("map/gpx_nav/rerouting", "map/gpx_nav", ResourceIds2.Nk, 0, ResourceIds2.Ok, null));
        // No createSearchItems entry uses map/recorder itself; the entries for this subtree are
        // filed under its three children, auto_record, recording_line and privacy_zone.
        groups.add(new SearchIndex.SettingEntry("map/recorder", "map", ResourceIds2.yd0, 0, ResourceIds2.Ji, null));
        groups.add(new SearchIndex.SettingEntry("map/recorder/auto_record", "map/recorder", ResourceIds2.Qh, 0, ResourceIds2.Ph, null));
        groups.add(new SearchIndex.SettingEntry("map/recorder/recording_line", "map/recorder", ResourceIds2.Ai, 0, ResourceIds2.zi, null));
        groups.add(new SearchIndex.SettingEntry("map/recorder/privacy_zone", "map/recorder", ResourceIds2.nA0, 0, ResourceIds2.dA0, null));
        // Has no child records; all 43 of its createSearchItems entries sit at this one path, the
        // largest block for any path in the file.
        groups.add(new SearchIndex.SettingEntry("map/online_layers", "map", ResourceIds2.u, 0, ResourceIds2.Cd0, null));
        // Parent of the nine leaves that follow. It also has one createSearchItems entry at its
        // own path, S51 with T51, placed among the entries of its children rather than before
        // them.
        groups.add(new SearchIndex.SettingEntry("map/warnings", "map", ResourceIds2.G61, 0, ResourceIds2.H51, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/navigation", "map/warnings", ResourceIds2.H61, 0, ResourceIds2.R51, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/speed_limit", "map/warnings", ResourceIds2.n61, 0, ResourceIds2.o61, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/user_speed", "map/warnings", ResourceIds2.I61, 0, ResourceIds2.J61, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/speed_cameras", "map/warnings", ResourceIds2.j61, 0, ResourceIds2.k61, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/rider_reports", "map/warnings", ResourceIds2.WF0, 0, ResourceIds2.U51, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/route_weather", "map/warnings", ResourceIds2.h61, 0, ResourceIds2.d61, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/away_from_track", "map/warnings", ResourceIds2.qm, 0, ResourceIds2.rm, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/wrong_direction", "map/warnings", ResourceIds2.Tm, 0, ResourceIds2.Um, null));
        groups.add(new SearchIndex.SettingEntry("map/warnings/waypoint_proximity", "map/warnings", ResourceIds2.Gm, 0, ResourceIds2.Hm, null));
        // Parent of six region records. No createSearchItems entry uses this path directly, and
        // every entry under the six regions passes 0 as its second id.
        groups.add(new SearchIndex.SettingEntry("map/country_modules", "map", ResourceIds2.td0, 0, ResourceIds2.ud0, null));
        groups.add(new SearchIndex.SettingEntry("map/country_modules/portugal", "map/country_modules", ResourceIds2.D4, 0, ResourceIds2.E4, null));
        groups.add(new SearchIndex.SettingEntry("map/country_modules/catalunya", "map/country_modules", ResourceIds2.x4, 0, ResourceIds2.y4, null));
        groups.add(new SearchIndex.SettingEntry("map/country_modules/valencia", "map/country_modules", ResourceIds2.G4, 0, ResourceIds2.H4, null));
        groups.add(new SearchIndex.SettingEntry("map/country_modules/nsw", "map/country_modules", ResourceIds2.B4, 0, ResourceIds2.C4, null));
        groups.add(new SearchIndex.SettingEntry("map/country_modules/vic", "map/country_modules", ResourceIds2.I4, 0, ResourceIds2.J4, null));
        groups.add(new SearchIndex.SettingEntry("map/country_modules/france", "map/country_modules", ResourceIds2.z4, 0, ResourceIds2.A4, null));
        // The last map child. Its createSearchItems block contains four of the five entries in the
        // file keyed debug; the fifth belongs to global/license.
        groups.add(new SearchIndex.SettingEntry("map/improve_map", "map", ResourceIds2.WT, 0, ResourceIds2.zS, null));
        // The devices root is added last, after its seven children above. It passes 0 in the
        // fourth and fifth slots and a null key, which makes it the only root whose title is its
        // sole nonzero id.
        groups.add(new SearchIndex.SettingEntry("devices", null, ResourceIds2.i9, 0, 0, null));
        // The list is returned unwrapped, so callers receive it mutable; a second call builds a
        // separate list of newly constructed SettingEntry objects.
        return groups;
    }

    // Searchable settings entries: screen path, title, summary, required feature key, extra label.
    public static List<SearchIndex.SettingAlias> createSearchItems() {
        // Builds a new ArrayList of 549 SettingAlias records, in source order, on every call. The
        // first argument is a path that must match a createSearchGroups path character for
        // character, and every path used here does. The second is always a ResourceIds2 field, the
        // third an id or the literal 0, and the fourth null or a key string. The fifth is 0 except
        // in one roadbook block that passes cL0. The same id or id pair can appear under several
        // paths, and the entries for one path need not be contiguous.
        List<SearchIndex.SettingAlias> items = new ArrayList<>();
        // The first global entry carries the key sideload, the only use of that string in the
        // file; the second global entry, on the next line, passes null.
        items.add(new SearchIndex.SettingAlias("global", ResourceIds2.J0, ResourceIds2.M0, "sideload", 0));
        items.add(new SearchIndex.SettingAlias("global", ResourceIds2.NU0, ResourceIds2.MU0, null, 0));
        // Every entry passes all five arguments. Where no second id is wanted, the literal 0 is
        // passed, as the display and font blocks further down do, and a missing key is an explicit
        // null.
        items.add(new SearchIndex.SettingAlias("global/theme", ResourceIds2.mT0, ResourceIds2.nT0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/theme", ResourceIds2.kT0, ResourceIds2.lT0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/theme", ResourceIds2.iT0, ResourceIds2.jT0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/theme", ResourceIds2.gT0, ResourceIds2.hT0, null, 0));
        // Thirteen consecutive entries filed at global/localization itself rather than under its
        // language or voice_language children. A fourteenth entry at the same path follows after
        // the single language entry below.
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.b60, ResourceIds2.c60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.Z50, ResourceIds2.a60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.S50, ResourceIds2.T50, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.Q50, ResourceIds2.R50, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.l60, ResourceIds2.m60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.n60, ResourceIds2.o60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.U50, ResourceIds2.V50, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.X50, ResourceIds2.Y50, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.e60, ResourceIds2.f60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.i60, ResourceIds2.j60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.g60, ResourceIds2.h60, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.N50, ResourceIds2.O50, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.L50, ResourceIds2.M50, null, 0));
        // The only entry under global/localization/language. It sits between localization entries,
        // which does not affect which screen it belongs to, because each entry names its path
        // explicitly.
        items.add(new SearchIndex.SettingAlias("global/localization/language", ResourceIds2.V, ResourceIds2.W, null, 0));
        // Filed under the parent path global/localization but titled with Q41, the same id
        // createSearchGroups uses as the title of the voice_language record. The next entry, with
        // M41 and L41, is the one actually filed under voice_language.
        items.add(new SearchIndex.SettingAlias("global/localization", ResourceIds2.Q41, ResourceIds2.K41, null, 0));
        items.add(new SearchIndex.SettingAlias("global/localization/voice_language", ResourceIds2.M41, ResourceIds2.L41, null, 0));
        // display_scale gets a single entry with 0 as its second id, like every entry in the
        // display child blocks from here through orientation_lock.
        items.add(new SearchIndex.SettingAlias("global/display/display_scale", ResourceIds2.ga, 0, null, 0));
        // Three menu_bar_size entries that differ only in title id; repeated paths are kept as
        // separate records, one per add call, and are not merged.
        items.add(new SearchIndex.SettingAlias("global/display/menu_bar_size", ResourceIds2.xe0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/menu_bar_size", ResourceIds2.ve0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/menu_bar_size", ResourceIds2.ue0, 0, null, 0));
        // Eight entries at the same path that differ only in their title id, each with 0 as the
        // second id and a null key.
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.d, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.c, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.f, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.b, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.h, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.j, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.g, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/accent_color", ResourceIds2.k, 0, null, 0));
        // Twenty-five entries under global/display/font, the longest run at any display path, all
        // with 0 as the second id and a null key.
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Ac, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Dc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Gc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Sc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Lc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Mc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Nc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Oc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Pc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Jc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Kc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Bc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Cc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Qc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Rc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Hc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Ic, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.yc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Ec, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Fc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.wc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.xc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.vc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Tc, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/font", ResourceIds2.Uc, 0, null, 0));
        // Five orientation_lock entries, again title-only. This closes the display children before
        // the entries go back to direct children of global.
        items.add(new SearchIndex.SettingAlias("global/display/orientation_lock", ResourceIds2.ds0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/orientation_lock", ResourceIds2.as0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/orientation_lock", ResourceIds2.cs0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/orientation_lock", ResourceIds2.Vr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/display/orientation_lock", ResourceIds2.bs0, 0, null, 0));
        // From here the entries supply a second id again: each of the eight background_activity
        // entries pairs its title with its own distinct second id.
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.S2, ResourceIds2.R2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.J2, ResourceIds2.I2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.H2, ResourceIds2.G2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.U2, ResourceIds2.T2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.N2, ResourceIds2.M2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.L2, ResourceIds2.K2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.P2, ResourceIds2.O2, null, 0));
        items.add(new SearchIndex.SettingAlias("global/background_activity", ResourceIds2.x2, ResourceIds2.w2, null, 0));
        // Seventeen menu_speedo entries: the first eleven pass 0 as the second id, and the last of
        // those carries the key bmw_tpms; the remaining six pass a nonzero second id and a null
        // key.
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Ne0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Pe0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Fe0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Ge0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.He0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Me0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Ke0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Le0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Oe0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Ie0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Je0, 0, "bmw_tpms", 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.We0, ResourceIds2.Xe0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Ue0, ResourceIds2.Ve0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.af0, ResourceIds2.bf0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Se0, ResourceIds2.Te0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.cf0, ResourceIds2.df0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/menu_speedo", ResourceIds2.Ye0, ResourceIds2.Ze0, null, 0));
        // Four app_sections entries, each pairing a title with its own second id.
        items.add(new SearchIndex.SettingAlias("global/app_sections", ResourceIds2.JP0, ResourceIds2.IP0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/app_sections", ResourceIds2.MP0, ResourceIds2.LP0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/app_sections", ResourceIds2.HP0, ResourceIds2.GP0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/app_sections", ResourceIds2.PP0, ResourceIds2.OP0, null, 0));
        // Both auto_profile entries share the second id T1 while their titles differ (Y1 and Z1),
        // so one second id can back more than one entry.
        items.add(new SearchIndex.SettingAlias("global/auto_profile", ResourceIds2.Y1, ResourceIds2.T1, null, 0));
        items.add(new SearchIndex.SettingAlias("global/auto_profile", ResourceIds2.Z1, ResourceIds2.T1, null, 0));
        // Three audio entries, each with a title and a second id.
        items.add(new SearchIndex.SettingAlias("global/audio", ResourceIds2.P0, ResourceIds2.Q0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/audio", ResourceIds2.l1, ResourceIds2.m1, null, 0));
        items.add(new SearchIndex.SettingAlias("global/audio", ResourceIds2.b1, ResourceIds2.R0, null, 0));
        // Both license entries carry a key, dmd_hardware on the first and debug on the second.
        // Apart from map/second_map, it is the only path where every entry is keyed.
        items.add(new SearchIndex.SettingAlias("global/license", ResourceIds2.SY, ResourceIds2.IY, "dmd_hardware", 0));
        items.add(new SearchIndex.SettingAlias("global/license", ResourceIds2.DY, 0, "debug", 0));
        // The next four paths, apk_notice, report_issue, map_data and open_source, get exactly two
        // entries each, all with 0 as the second id and a null key.
        items.add(new SearchIndex.SettingAlias("global/apk_notice", ResourceIds2.T, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/apk_notice", ResourceIds2.Q, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/report_issue", ResourceIds2.OE0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/report_issue", ResourceIds2.EE0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/map_data", ResourceIds2.G70, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/map_data", ResourceIds2.E70, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/open_source", ResourceIds2.Tr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("global/open_source", ResourceIds2.Sr0, 0, null, 0));
        // The home entries are split into two runs around the three home/cluster entries. Only the
        // first argument attaches an entry to a screen, not its position in the list.
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Mo, ResourceIds2.Lo, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.lq, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.kq, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.jq, 0, null, 0));
        // Three entries under the home/cluster child, each with its own id pair; none reuses the
        // cluster record's title or description ids.
        items.add(new SearchIndex.SettingAlias("home/cluster", ResourceIds2.Bo, ResourceIds2.Ao, null, 0));
        items.add(new SearchIndex.SettingAlias("home/cluster", ResourceIds2.Io, ResourceIds2.Ho, null, 0));
        items.add(new SearchIndex.SettingAlias("home/cluster", ResourceIds2.zo, ResourceIds2.yo, null, 0));
        // The second run at home: seventeen more entries, each with a title and a distinct second
        // id, for twenty-one at this path in all.
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.yp, ResourceIds2.zp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Fp, ResourceIds2.Gp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Rp, ResourceIds2.Sp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Lp, ResourceIds2.Mp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Jp, ResourceIds2.Kp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.fq, ResourceIds2.gq, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Vp, ResourceIds2.Wp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Zp, ResourceIds2.aq, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Tp, ResourceIds2.Up, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.dq, ResourceIds2.eq, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Cp, ResourceIds2.Dp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Xp, ResourceIds2.Yp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Hp, ResourceIds2.Ip, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.wp, ResourceIds2.xp, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.Np, ResourceIds2.Op, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.hq, ResourceIds2.iq, null, 0));
        items.add(new SearchIndex.SettingAlias("home", ResourceIds2.bq, ResourceIds2.cq, null, 0));
        // Begins the first run of twenty-six roadbook entries. After four device-remote entries, a
        // second run of eleven follows, for 37 at this path in all.
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.FL0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.ML0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.VK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.TK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.WJ0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.DK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.AJ0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.sJ0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.zK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.wK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.BK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.vK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.CK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.xK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.AK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.yK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.uK0, 0, null, 0));
        // From here the run mixes entries with and without a second id; whether 0 is passed is
        // decided entry by entry, not per path.
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.bJ0, ResourceIds2.dJ0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.FJ0, ResourceIds2.IJ0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.wL0, ResourceIds2.yL0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.eJ0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.aJ0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.EK0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.tJ0, ResourceIds2.uJ0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.tL0, ResourceIds2.uL0, null, 0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.FK0, ResourceIds2.GK0, null, 0));
        // The same two id pairs are filed under devices/remote_dmd and then under
        // devices/remote_generic, giving four records. Editing one pair here does not update its
        // twin at the other path.
        items.add(new SearchIndex.SettingAlias("devices/remote_dmd", ResourceIds2.qD0, ResourceIds2.rD0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/remote_dmd", ResourceIds2.oD0, ResourceIds2.pD0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/remote_generic", ResourceIds2.qD0, ResourceIds2.rD0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/remote_generic", ResourceIds2.oD0, ResourceIds2.pD0, null, 0));
        // Eleven roadbook entries, all with 0 as the second id and the same cL0 as the fifth
        // argument. They are the only entries in the file whose last argument is nonzero; every
        // other entry passes 0 in that slot.
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.RI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.QI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.OI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.MI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.NI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.LI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.TI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.SI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.KI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.PI0, 0, null, ResourceIds2.cL0));
        items.add(new SearchIndex.SettingAlias("roadbook", ResourceIds2.UI0, 0, null, ResourceIds2.cL0));
        // Device entries pass null keys even where their screen record in createSearchGroups has a
        // key, such as manage_buttons for device_buttons below.
        items.add(new SearchIndex.SettingAlias("devices/arrange", ResourceIds2.R5, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/device_buttons", ResourceIds2.B5, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/device_buttons", ResourceIds2.C5, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/device_buttons", ResourceIds2.E5, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/device_buttons", ResourceIds2.D5, 0, null, 0));
        // Six fuel entries. I51, a title here, titles eight entries across seven paths, each time
        // with a different second id. The Em and Fm pair used here recurs unchanged at three
        // map/warnings paths.
        items.add(new SearchIndex.SettingAlias("devices/fuel", ResourceIds2.De, ResourceIds2.Ee, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/fuel", ResourceIds2.se, ResourceIds2.te, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/fuel", ResourceIds2.Be, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/fuel", ResourceIds2.xe, ResourceIds2.ye, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/fuel", ResourceIds2.I51, ResourceIds2.L51, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/fuel", ResourceIds2.Em, ResourceIds2.Fm, null, 0));
        // Three maintenance entries; only the last supplies a second id.
        items.add(new SearchIndex.SettingAlias("devices/maintenance", ResourceIds2.Z60, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/maintenance", ResourceIds2.B60, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/maintenance", ResourceIds2.f70, ResourceIds2.g70, null, 0));
        // One entry at map/offline_maps and two under its download child, the only third-level map
        // path with entries this early in the list.
        items.add(new SearchIndex.SettingAlias("map/offline_maps", ResourceIds2.fp0, ResourceIds2.Oo0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/offline_maps/download", ResourceIds2.Xa, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/offline_maps/download", ResourceIds2.Oa, 0, null, 0));
        // The single map/language entry, whose title V70 is the same id its screen record uses as
        // a title.
        items.add(new SearchIndex.SettingAlias("map/language", ResourceIds2.V70, 0, null, 0));
        // The first theme entry again reuses its screen's title id, Nd0. The second pairs M70 with
        // N70.
        items.add(new SearchIndex.SettingAlias("map/setup/theme", ResourceIds2.Nd0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/theme", ResourceIds2.M70, ResourceIds2.N70, null, 0));
        // Three map/setup/scale entries; the third passes 0 as its second id.
        items.add(new SearchIndex.SettingAlias("map/setup/scale", ResourceIds2.gd0, ResourceIds2.hd0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/scale", ResourceIds2.ld0, ResourceIds2.md0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/scale", ResourceIds2.jd0, 0, null, 0));
        // These map/trips entries come after the setup/theme and setup/scale ones and before
        // setup/legend, so entries for sibling screens are interleaved rather than grouped by
        // parent.
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.qX0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.sX0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.oX0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.rX0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.tX0, ResourceIds2.yX0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.RW0, ResourceIds2.SW0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.WW0, ResourceIds2.VW0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/trips", ResourceIds2.J21, ResourceIds2.H21, null, 0));
        // Two legend entries, then six roads entries, all title-only with a null key.
        items.add(new SearchIndex.SettingAlias("map/setup/legend", ResourceIds2.a80, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/legend", ResourceIds2.b80, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/roads", ResourceIds2.RH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/roads", ResourceIds2.SH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/roads", ResourceIds2.VH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/roads", ResourceIds2.TH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/roads", ResourceIds2.UH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/roads", ResourceIds2.bd0, 0, null, 0));
        // Thirteen pois entries. Jc0, the last title here, is also the last title in the labels
        // block that follows, so one id is filed under two sibling screens.
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Bx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Ax0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.wx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Cx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Gx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Fx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Hx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.zx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Ex0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Dx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.xx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.yx0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/pois", ResourceIds2.Jc0, 0, null, 0));
        // Eight labels entries, all with 0 as the second id, ending with the same Jc0 used in the
        // pois block.
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.DX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.FX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.GX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.HX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.CX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.EX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.BX, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/setup/labels", ResourceIds2.Jc0, 0, null, 0));
        // Five auto_poi entries; all but the first supply a second id.
        items.add(new SearchIndex.SettingAlias("map/auto_poi", ResourceIds2.t1, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/auto_poi", ResourceIds2.I1, ResourceIds2.J1, null, 0));
        items.add(new SearchIndex.SettingAlias("map/auto_poi", ResourceIds2.w1, ResourceIds2.y1, null, 0));
        items.add(new SearchIndex.SettingAlias("map/auto_poi", ResourceIds2.u1, ResourceIds2.v1, null, 0));
        items.add(new SearchIndex.SettingAlias("map/auto_poi", ResourceIds2.z1, ResourceIds2.A1, null, 0));
        // Six my_locations entries: three with id pairs, then three title-only.
        items.add(new SearchIndex.SettingAlias("map/my_locations", ResourceIds2.bh0, ResourceIds2.ch0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/my_locations", ResourceIds2.dh0, ResourceIds2.eh0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/my_locations", ResourceIds2.Zg0, ResourceIds2.ah0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/my_locations", ResourceIds2.Ug0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/my_locations", ResourceIds2.Tg0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/my_locations", ResourceIds2.Wg0, 0, null, 0));
        // Nine riding_groups entries. I51 and R61 appear here as titles paired with second ids
        // used only in this block. R61 also titles entries under speed_limit, user_speed,
        // speed_cameras and devices/alarms.
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.xH0, ResourceIds2.yH0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.wH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.GH0, ResourceIds2.HH0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.FH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.AH0, ResourceIds2.BH0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.KH0, ResourceIds2.LH0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.JH0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.I51, ResourceIds2.zH0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/riding_groups", ResourceIds2.R61, ResourceIds2.NH0, null, 0));
        // Ten map/second_map entries, each repeating the key second_map that its screen record
        // also carries.
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.ZO0, ResourceIds2.aP0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.VO0, ResourceIds2.WO0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.RO0, ResourceIds2.SO0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.TO0, ResourceIds2.UO0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.PO0, ResourceIds2.QO0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.rP0, ResourceIds2.sP0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.iP0, ResourceIds2.jP0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.yP0, ResourceIds2.zP0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.wP0, ResourceIds2.xP0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/second_map", ResourceIds2.uP0, ResourceIds2.vP0, "second_map", 0));
        // Ten ui_controls entries. Only the second one carries a key, screen_zoom; the rest pass
        // null.
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.o90, ResourceIds2.p90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.i90, ResourceIds2.j90, "screen_zoom", 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.q90, ResourceIds2.r90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.B80, ResourceIds2.C80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.g90, ResourceIds2.h90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.e90, ResourceIds2.f90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.I90, ResourceIds2.J90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.s90, ResourceIds2.t90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.m90, ResourceIds2.n90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls", ResourceIds2.k90, ResourceIds2.l90, null, 0));
        // Ten auto_zoom entries, the first reusing the screen's title id G80 with a different
        // second id, I80.
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.G80, ResourceIds2.I80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.J80, ResourceIds2.K80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.Z80, ResourceIds2.a90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.P80, ResourceIds2.Q80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.D80, ResourceIds2.E80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.N80, ResourceIds2.O80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.x90, ResourceIds2.y90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.z90, ResourceIds2.B90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.C90, ResourceIds2.D90, null, 0));
        items.add(new SearchIndex.SettingAlias("map/ui_controls/auto_zoom", ResourceIds2.R80, ResourceIds2.U80, null, 0));
        // The 40 overlays entries start here, all with 0 as the second id. Keys appear only on
        // eight of them, so the rest pass null.
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Ja0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.RB0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Ka0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.qa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.oa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.pa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Sa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Ia0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.ra0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Qa0, 0, null, 0));
        // Two consecutive overlays entries with different keys, second_map and then camera; each
        // entry carries at most one key string.
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Ta0, 0, "second_map", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Pa0, 0, "camera", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.sb0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.rb0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.pb0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.qb0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Xa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Wa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.O90, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.P90, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.M90, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.L90, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Z90, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.aa0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.La0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Ma0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.ja0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.ka0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Y90, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Ra0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Na0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.va0, 0, null, 0));
        // Six entries share the key bmw_box. One dmd_tpms entry and one fuel_sim entry follow and
        // close the overlays block.
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.T90, 0, "bmw_box", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.S90, 0, "bmw_box", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.R90, 0, "bmw_box", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.Q90, 0, "bmw_box", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.U90, 0, "bmw_box", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.V90, 0, "bmw_box", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.ba0, 0, "dmd_tpms", 0));
        items.add(new SearchIndex.SettingAlias("map/overlays", ResourceIds2.ca0, 0, "fuel_sim", 0));
        // Ten line_appearance entries. nf, the last title here, is also the last title in the pins
        // block below.
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.mf, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.lf, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.gf, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.ff, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.Pk, ResourceIds2.Qk, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.lm, ResourceIds2.mm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.nm, ResourceIds2.om, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.Qj, ResourceIds2.Rj, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.th, ResourceIds2.uh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/line_appearance", ResourceIds2.nf, 0, null, 0));
        // Twelve pins entries, mixing id pairs with title-only entries.
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.Eh, ResourceIds2.Fh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.Rk, ResourceIds2.Sk, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.eg, ResourceIds2.fg, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.Dh, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.gl, ResourceIds2.Yk, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.jm, ResourceIds2.km, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.cl, ResourceIds2.dl, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.Gh, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.Tk, ResourceIds2.Uk, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.kf, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.hf, ResourceIds2.jf, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/pins", ResourceIds2.nf, 0, null, 0));
        // Five progress_card entries, each with a second id.
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/progress_card", ResourceIds2.Kh, ResourceIds2.Lh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/progress_card", ResourceIds2.lh, ResourceIds2.mh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/progress_card", ResourceIds2.jh, ResourceIds2.kh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/progress_card", ResourceIds2.Zf, ResourceIds2.ag, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/progress_card", ResourceIds2.FF0, ResourceIds2.DF0, null, 0));
        // Thirteen files_only entries; four of them pass 0 as the second id.
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.Kl, ResourceIds2.Ll, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.kW0, ResourceIds2.nW0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.qW0, ResourceIds2.rW0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.sW0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.lW0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.WV0, ResourceIds2.XV0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.YV0, ResourceIds2.ZV0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.Rf, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.yh, ResourceIds2.zh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.wh, ResourceIds2.xh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.Mg, ResourceIds2.Ng, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.Og, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/files_only", ResourceIds2.rf, ResourceIds2.sf, null, 0));
        // Six rerouting entries. The first reuses its screen's title id Nk with 0 as its second
        // id.
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/rerouting", ResourceIds2.Nk, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/rerouting", ResourceIds2.tj, ResourceIds2.uj, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/rerouting", ResourceIds2.Fj, ResourceIds2.Dj, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/rerouting", ResourceIds2.Mj, ResourceIds2.Lj, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/rerouting", ResourceIds2.sj, ResourceIds2.pj, null, 0));
        items.add(new SearchIndex.SettingAlias("map/gpx_nav/rerouting", ResourceIds2.Cj, ResourceIds2.xj, null, 0));
        // Six auto_record entries; only the first has a second id.
        items.add(new SearchIndex.SettingAlias("map/recorder/auto_record", ResourceIds2.Nh, ResourceIds2.Oh, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/auto_record", ResourceIds2.mi, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/auto_record", ResourceIds2.Qi, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/auto_record", ResourceIds2.k2, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/auto_record", ResourceIds2.ri, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/auto_record", ResourceIds2.Wh, 0, null, 0));
        // Four recording_line entries, followed by three privacy_zone entries.
        items.add(new SearchIndex.SettingAlias("map/recorder/recording_line", ResourceIds2.gi, ResourceIds2.hi, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/recording_line", ResourceIds2.ei, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/recording_line", ResourceIds2.ki, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/recording_line", ResourceIds2.ji, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/privacy_zone", ResourceIds2.hA0, ResourceIds2.iA0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/privacy_zone", ResourceIds2.eA0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/recorder/privacy_zone", ResourceIds2.mA0, 0, null, 0));
        // The 43 online_layers entries start here. Only this first entry and the Lq0 entry pass a
        // second id; all the others pass 0.
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.x80, ResourceIds2.y80, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.tr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.nr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.er0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Ir0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Er0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Op0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.or0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.br0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.jr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Hr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Gr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.lr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.kr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Lq0, ResourceIds2.cq0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Bq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.bq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Xp0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Kq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Up0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Gq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Hq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.dq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.xq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.hq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Eq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Aq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Dq0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Jr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Kr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Dp0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Pp0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.qT0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.pT0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Lr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.qr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Mr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Fr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.gr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Cp0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.hr0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.Mp0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/online_layers", ResourceIds2.fo0, 0, null, 0));
        // Four navigation warnings. The last one is I51 paired with J51, a pairing unique to this
        // path.
        items.add(new SearchIndex.SettingAlias("map/warnings/navigation", ResourceIds2.O51, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/navigation", ResourceIds2.P51, ResourceIds2.Q51, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/navigation", ResourceIds2.M51, ResourceIds2.N51, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/navigation", ResourceIds2.I51, ResourceIds2.J51, null, 0));
        // Five speed_limit entries. Their first title, l61, is also the first title under
        // speed_cameras.
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_limit", ResourceIds2.l61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_limit", ResourceIds2.q61, ResourceIds2.r61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_limit", ResourceIds2.p61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_limit", ResourceIds2.I51, ResourceIds2.m61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_limit", ResourceIds2.R61, ResourceIds2.S61, null, 0));
        // Six user_speed entries, all with 0 as the second id, including I51 and R61, which are
        // given a second id at every other path where they appear.
        items.add(new SearchIndex.SettingAlias("map/warnings/user_speed", ResourceIds2.N61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/user_speed", ResourceIds2.K61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/user_speed", ResourceIds2.M61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/user_speed", ResourceIds2.I51, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/user_speed", ResourceIds2.R61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/user_speed", ResourceIds2.O61, 0, null, 0));
        // Nine speed_cameras entries, sharing I51 and R61 as titles with other warning paths but
        // pairing them with second ids of their own.
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.l61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.A61, ResourceIds2.B61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.z61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.I51, ResourceIds2.t61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.R61, ResourceIds2.F61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.u61, ResourceIds2.v61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.C61, ResourceIds2.D61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.x61, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/speed_cameras", ResourceIds2.y61, ResourceIds2.w61, null, 0));
        // The one entry filed at map/warnings itself, placed between the speed_cameras and
        // rider_reports entries of its children.
        items.add(new SearchIndex.SettingAlias("map/warnings", ResourceIds2.S51, ResourceIds2.T51, null, 0));
        // Four rider_reports entries, followed by two route_weather entries.
        items.add(new SearchIndex.SettingAlias("map/warnings/rider_reports", ResourceIds2.V51, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/rider_reports", ResourceIds2.Z51, ResourceIds2.a61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/rider_reports", ResourceIds2.Y51, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/rider_reports", ResourceIds2.W51, ResourceIds2.X51, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/route_weather", ResourceIds2.e61, ResourceIds2.f61, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/route_weather", ResourceIds2.b61, ResourceIds2.c61, null, 0));
        // Six devices/alarms entries placed among map/warnings entries. I51 titles two of them at
        // this same path with different second ids, A51 and r4, so path and title together do not
        // identify an entry uniquely.
        items.add(new SearchIndex.SettingAlias("devices/alarms", ResourceIds2.y51, ResourceIds2.z51, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/alarms", ResourceIds2.I51, ResourceIds2.A51, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/alarms", ResourceIds2.R61, ResourceIds2.E51, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/alarms", ResourceIds2.p4, ResourceIds2.q4, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/alarms", ResourceIds2.t4, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("devices/alarms", ResourceIds2.I51, ResourceIds2.r4, null, 0));
        // Seven away_from_track entries. The last five, from Am through Cm with Dm, are repeated
        // identically as the whole wrong_direction block below.
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.Bm, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.wm, ResourceIds2.tf, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.Am, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.um, ResourceIds2.vm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.sm, ResourceIds2.tm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.Em, ResourceIds2.Fm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/away_from_track", ResourceIds2.Cm, ResourceIds2.Dm, null, 0));
        // Five wrong_direction entries, each an exact copy of an away_from_track entry apart from
        // the path, so a change to one block does not carry over to the other.
        items.add(new SearchIndex.SettingAlias("map/warnings/wrong_direction", ResourceIds2.Am, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/wrong_direction", ResourceIds2.um, ResourceIds2.vm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/wrong_direction", ResourceIds2.sm, ResourceIds2.tm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/wrong_direction", ResourceIds2.Em, ResourceIds2.Fm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/wrong_direction", ResourceIds2.Cm, ResourceIds2.Dm, null, 0));
        // Seven waypoint_proximity entries. The sm with tm and Em with Fm pairs are shared with
        // the two previous warning blocks.
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.Jm, ResourceIds2.Km, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.Im, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.sm, ResourceIds2.tm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.Em, ResourceIds2.Fm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.Rm, ResourceIds2.Sm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.Lm, ResourceIds2.Pm, null, 0));
        items.add(new SearchIndex.SettingAlias("map/warnings/waypoint_proximity", ResourceIds2.Mm, ResourceIds2.Nm, null, 0));
        // Fourteen Portugal entries, all title-only with a null key, as is every country-module
        // entry through France.
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.uz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.mz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.sz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.fz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.iz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.yz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.kz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.tz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.qz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.oz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.pz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.jz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.hz0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/portugal", ResourceIds2.wz0, 0, null, 0));
        // Seven Catalunya entries, then seven Valencia entries.
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.G3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.D3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.J3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.F3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.x3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.z3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/catalunya", ResourceIds2.A3, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.h31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.d31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.j31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.f31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.g31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.Z21, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/valencia", ResourceIds2.a31, 0, null, 0));
        // Five NSW entries, then six VIC entries.
        items.add(new SearchIndex.SettingAlias("map/country_modules/nsw", ResourceIds2.Zl0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/nsw", ResourceIds2.Wl0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/nsw", ResourceIds2.bm0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/nsw", ResourceIds2.Yl0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/nsw", ResourceIds2.Tl0, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/vic", ResourceIds2.T31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/vic", ResourceIds2.Q31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/vic", ResourceIds2.V31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/vic", ResourceIds2.S31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/vic", ResourceIds2.N31, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/vic", ResourceIds2.M31, 0, null, 0));
        // Twelve France entries, closing the country-module blocks.
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Qd, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Md, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Od, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Jd, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Ud, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.pe, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.ee, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.ae, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.ke, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Pd, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Id, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/country_modules/france", ResourceIds2.Sd, 0, null, 0));
        // Seventeen improve_map entries. The first thirteen pass a null key, and the last four
        // pass debug.
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.tP, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.uP, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.sP, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.NS, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.PS, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.eU, ResourceIds2.dU, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.bQ, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.cQ, ResourceIds2.aQ, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.tQ, ResourceIds2.qQ, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.mQ, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.qU, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.yP, 0, null, 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.MP, ResourceIds2.LP, null, 0));
        // These four debug-keyed entries, with the license entry earlier, are the file's only uses
        // of that key.
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.TT, 0, "debug", 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.QT, ResourceIds2.PT, "debug", 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.ST, ResourceIds2.RT, "debug", 0));
        items.add(new SearchIndex.SettingAlias("map/improve_map", ResourceIds2.OT, ResourceIds2.NT, "debug", 0));
        // Returned unwrapped and mutable, like the screen list; every call builds new SettingAlias
        // objects.
        return items;
    }
}
