/*
 * Normalizes lists of YouTube link strings and provides an editable on-screen list of them. The
 * static helpers read the list from a JSON object or a JSON string and serialize it back, running
 * every result through distinctTrimmed, which trims, drops blanks and duplicates and caps the list
 * at five. TextInputList builds a column of removable EditText rows below a caller-supplied first
 * input, with an add button after them. Its getTexts output goes through the same distinctTrimmed
 * rule, so the editor and the stored data share one five-item limit.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers and UI for gpx metadata string lists (youtube links).
 */
public abstract class HubListUtils {

    /**
     * Input of exactly 11 word characters or hyphens is treated as a bare video id and expanded to
     * a watch URL; anything else is returned trimmed, and null stays null.
     */
    public static String toYoutubeUrl(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        if (trimmed.matches("[\\w-]{11}")) {
            return "https://www.youtube.com/watch?v=" + trimmed;
        }
        return trimmed;
    }

    /**
     * Returns null when the object or its youtubes array is missing, so callers can tell absent
     * from empty; JSON-null entries are skipped before deduplication.
     */
    public static List<String> optYoutubeList(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONArray arr = json.optJSONArray("youtubes");
        if (arr == null) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            if (!arr.isNull(i)) {
                items.add(arr.optString(i, ""));
            }
        }
        return distinctTrimmed(items);
    }

    /**
     * Keeps first occurrences in input order after trimming, drops null and blank items and stops
     * at five; e.g. [" a", "a", "", "b"] gives [a, b]. A null input gives an empty list.
     */
    public static List<String> distinctTrimmed(List<String> values) {
        List<String> out = new ArrayList<>();
        if (values == null) {
            return out;
        }
        for (String item : values) {
            if (item == null) {
                continue;
            }
            String trimmed = item.trim();
            if (trimmed.isEmpty() || out.contains(trimmed)) {
                continue;
            }
            out.add(trimmed);
            if (out.size() >= 5) {
                break;
            }
        }
        return out;
    }

    /**
     * Null stays null, so an absent list is not written out as an empty array.
     */
    public static String toJsonArray(List<String> list) {
        if (list == null) {
            return null;
        }
        return new JSONArray(distinctTrimmed(list)).toString();
    }

    /**
     * Null or empty text and malformed JSON all give null, and valid arrays go through
     * distinctTrimmed.
     */
    public static List<String> parseJsonStringList(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONArray arr = new JSONArray(json);
            List<String> items = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                items.add(arr.optString(i, ""));
            }
            return distinctTrimmed(items);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A non-null list wins even when it is empty; only null falls back to the single legacy value.
     */
    public static List<String> listOrDefault(List<String> list, String legacy) {
        if (list != null) {
            return distinctTrimmed(list);
        }
        List<String> out = new ArrayList<>();
        if (legacy != null && !legacy.trim().isEmpty()) {
            out.add(legacy.trim());
        }
        return out;
    }

    public interface InputFactory {
        EditText createInput(String initialText);
    }

    /**
     * Dynamic list of extra inputs plus an add button inside a LinearLayout.
     */
    public static final class TextInputList {
        /**
         * Holds only the extra rows, not firstInput, so the five-item count is inputs.size() + 1.
         */
        public final List<EditText> inputs = new ArrayList<>();
        public final Context context;
        public final LinearLayout container;
        public final TextView addButton;
        public final EditText firstInput;
        public final InputFactory inputFactory;
        public final int removeColor;
        public final int textColor;

        /**
         * The container is added to parent before the add button, so new rows appear above it. The
         * value at index 0 is skipped because it belongs to firstInput, and each later distinct
         * value gets its own row.
         */
        public TextInputList(Context context, LinearLayout parent, EditText firstInput,
                             List<String> initial, InputFactory inputFactory, int removeColor, int textColor) {
            this.context = context;
            this.firstInput = firstInput;
            this.inputFactory = inputFactory;
            this.removeColor = removeColor;
            this.textColor = textColor;

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(containerParams);
            parent.addView(container);

            addButton = new TextView(context);
            addButton.setText(context.getString(ResourceIds2.listAddButton));
            addButton.setTextColor(textColor);
            addButton.setTextSize(DisplayUtils.applyScale(16f));
            addButton.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(addButton);
            addButton.setGravity(Gravity.CENTER_VERTICAL);
            addButton.setMinHeight(DisplayUtils.getScaledPx(44));
            addButton.setPadding(DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(6),
                    DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(6));
            addButton.setClickable(true);
            DisplayUtils.attachPressFeedback(addButton);
            // When the list is full, addInputField returns the last existing input, so
            // requestFocus never receives null.
            addButton.setOnClickListener(v -> addInputField("").requestFocus());
            parent.addView(addButton);

            List<String> values = distinctTrimmed(initial);
            for (int i = 1; i < values.size(); i++) {
                addInputField(values.get(i));
            }
            // This call is needed when initial holds at most one value, since addInputField then
            // never ran to set visibility and hints.
            refreshAddButtonAndHints();
        }

        public final EditText addInputField(String value) {
            // With firstInput counted, at most four extra rows exist; at the cap the last existing
            // input is returned instead of a new one.
            if (inputs.size() + 1 >= 5) {
                return inputs.get(inputs.size() - 1);
            }

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = DisplayUtils.getScaledPx(8);
            row.setLayoutParams(rowParams);

            EditText editText = inputFactory.createInput(value);
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            editText.setLayoutParams(inputParams);
            row.addView(editText);

            TextView removeButton = new TextView(context);
            removeButton.setText("\u2715");
            removeButton.setTextColor(removeColor);
            removeButton.setTextSize(DisplayUtils.applyScale(18f));
            removeButton.setTypeface(FontLoader.getDefaultRegular(context), Typeface.NORMAL);
            removeButton.setGravity(Gravity.CENTER);
            removeButton.setContentDescription(context.getString(ResourceIds2.listRemoveButton));
            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                    DisplayUtils.getScaledPx(48), DisplayUtils.getScaledPx(48));
            removeParams.leftMargin = DisplayUtils.getScaledPx(6);
            removeButton.setLayoutParams(removeParams);
            removeButton.setClickable(true);
            DisplayUtils.attachPressFeedback(removeButton);
            // Removes both the row view and the tracked EditText, then renumbers the hints and may
            // show the add button again.
            removeButton.setOnClickListener(v -> {
                container.removeView(row);
                inputs.remove(editText);
                refreshAddButtonAndHints();
            });
            row.addView(removeButton);

            container.addView(row);
            inputs.add(editText);
            refreshAddButtonAndHints();
            return editText;
        }

        /**
         * Hints start at 2 because firstInput is item 1; e.g. two extra rows get 2 and 3. The add
         * button hides once five items exist.
         */
        public final void refreshAddButtonAndHints() {
            addButton.setVisibility(inputs.size() + 1 < 5
                    ? View.VISIBLE : View.GONE);
            for (int i = 0; i < inputs.size(); i++) {
                inputs.get(i).setHint(context.getString(ResourceIds2.listItemHint, i + 2));
            }
        }

        /**
         * firstInput's text is added first, so it stays first after deduplication; blank and
         * repeated entries are dropped.
         */
        public List<String> getTexts() {
            List<String> values = new ArrayList<>();
            values.add(firstInput.getText().toString());
            for (EditText input : inputs) {
                values.add(input.getText().toString());
            }
            return distinctTrimmed(values);
        }
    }
}
