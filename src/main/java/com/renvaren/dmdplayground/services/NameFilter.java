/*
 * Returns the keys of enabled entries whose value is shared with a disabled entry listed in
 * enabledKeys, but with no disabled entry outside that set. The first pass sorts disabled entries'
 * values into two sets, and the second pass picks keys.
 */
package com.renvaren.dmdplayground.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class NameFilter {
    public static List selectEnabledNames(List entries, Set enabledKeys) {
        Set disabledValues = new HashSet();
        Set enabledValues = new HashSet();
        // Entries with a null key or value are skipped in both passes.
        for (NameEntry entry : (List<NameEntry>) entries) {
            if (!entry.enabled && entry.key != null && entry.value != null) {
                if (enabledKeys.contains(entry.key)) {
                    enabledValues.add(entry.value);
                } else {
                    disabledValues.add(entry.value);
                }
            }
        }
        List selected = new ArrayList();
        for (NameEntry entry : (List<NameEntry>) entries) {
            // For example, entries (a,x,off) and (b,x,on) with enabledKeys {a} return [b], but
            // adding (c,x,off) returns nothing.
            if (entry.enabled && entry.key != null && entry.value != null && !enabledKeys.contains(entry.key) && enabledValues.contains(entry.value) && !disabledValues.contains(entry.value)) {
                selected.add(entry.key);
            }
        }
        return selected;
    }

    public static final class NameEntry {
        public final boolean enabled;
        public final String key;
        public final String value;

        public NameEntry(String key, String value, boolean enabled) {
            this.key = key;
            this.value = value;
            this.enabled = enabled;
        }
    }
}
