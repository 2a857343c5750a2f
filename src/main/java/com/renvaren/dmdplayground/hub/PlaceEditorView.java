package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place editor in the hub's frame: a place's name, description, main category, coordinates,
 * two photo slots and whether it is public. Its form goes to the {@link FormListener}: the typed
 * coordinates and the category as they change, a tapped photo slot, the submitted form, going back.
 */
public class PlaceEditorView {

    /** What the editor hands on (the controller's HubEventListener). */
    public interface FormListener {
        void onCoordinatesPickRequested();
        void onCoordinatesChanged(double latitude, double longitude);
        void onMainCategoryChanged(String mainCategory);
        void onPhotoSlotClicked(int index);
        void onSubmit(String title, JSONObject form);
        void onSaveRequested();
        void onBackRequested();
    }

    private final Context context;
    private final FormListener listener;
    private final ScrollView root;
    private final EditText title;
    private final EditText description;
    private final Spinner category;
    private final EditText latitude;
    private final EditText longitude;
    private final CheckBox isPublic;
    private final ImageView[] slots = new ImageView[2];
    private final Bitmap[] photos = new Bitmap[2];
    private final List<String> categories = new ArrayList<>();

    public PlaceEditorView(Context context, Place place, FormListener listener) {
        this.context = context;
        this.listener = listener;
        root = new ScrollView(context);
        root.setBackgroundColor(AppTheme.surface());
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column);
        title = field(column, R.string.place_editor_title, place.getTitle());
        description = field(column, R.string.place_editor_description, place.getDescription());
        categories.addAll(Arrays.asList(HubLocationCategories.PUBLIC));
        categories.addAll(Arrays.asList(HubLocationCategories.PRIVATE));
        List<String> labels = new ArrayList<>();
        for (String value : categories) {
            int label = HubLocationCategories.labelRes(value);
            labels.add(label != 0 ? context.getString(label) : value);
        }
        category = new Spinner(context);
        category.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels));
        int current = categories.indexOf(HubLocationCategories.canonical(place.getRawMainCategory()));
        if (current >= 0) category.setSelection(current);
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onMainCategoryChanged(categories.get(position));
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        column.addView(category);
        latitude = field(column, R.string.place_editor_latitude, String.format(Locale.US, "%.6f", place.getLatitude()));
        longitude = field(column, R.string.place_editor_longitude, String.format(Locale.US, "%.6f", place.getLongitude()));
        TextWatcher coordinates = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                double[] point = coordinates();
                if (point != null) listener.onCoordinatesChanged(point[0], point[1]);
            }
        };
        latitude.addTextChangedListener(coordinates);
        longitude.addTextChangedListener(coordinates);
        LinearLayout photoRow = new LinearLayout(context);
        for (int i = 0; i < slots.length; i++) {
            int index = i;
            slots[i] = new ImageView(context);
            slots[i].setBackgroundColor(AppTheme.textSecondary());
            slots[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            slots[i].setContentDescription(context.getString(R.string.place_editor_photo, i + 1));
            slots[i].setOnClickListener(v -> listener.onPhotoSlotClicked(index));
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(DisplayUtils.getScaledPx(96), DisplayUtils.getScaledPx(72));
            size.setMargins(DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8), 0, 0);
            photoRow.addView(slots[i], size);
        }
        column.addView(photoRow);
        isPublic = new CheckBox(context);
        isPublic.setText(R.string.place_editor_public);
        isPublic.setTextColor(AppTheme.textPrimary());
        isPublic.setChecked(place.isPublic());
        column.addView(isPublic);
        column.addView(action(R.string.quick_save_save, v -> submit()));
        column.addView(action(android.R.string.cancel, v -> listener.onBackRequested()));
    }

    public View getView() { return root; }

    /** A picked photo in its slot. */
    public void setPhoto(int index, Bitmap bitmap) {
        photos[index] = bitmap;
        slots[index].setImageBitmap(bitmap);
    }

    /** The photo in a slot, or null. */
    public Bitmap getPhoto(int index) { return photos[index]; }

    /** The form goes on once it has a name and readable coordinates. */
    private void submit() {
        String name = title.getText().toString().trim();
        double[] point = coordinates();
        if (name.isEmpty() || point == null) {
            com.renvaren.dmdplayground.DMDApplication.showToast(context.getString(R.string.place_editor_incomplete));
            return;
        }
        JSONObject form = new JSONObject();
        try {
            form.put("description", description.getText().toString().trim());
            form.put("main_category", categories.get(category.getSelectedItemPosition()));
            form.put("latitude", point[0]);
            form.put("longitude", point[1]);
            form.put("public", isPublic.isChecked());
        } catch (JSONException e) {
            return;
        }
        listener.onSubmit(name, form);
    }

    /** The typed coordinates, or null while they are no valid latitude and longitude. */
    private double[] coordinates() {
        try {
            double lat = Double.parseDouble(latitude.getText().toString().trim());
            double lon = Double.parseDouble(longitude.getText().toString().trim());
            return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] {lat, lon} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private EditText field(LinearLayout column, int hint, String value) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setText(value);
        field.setTextColor(AppTheme.textPrimary());
        column.addView(field);
        return field;
    }

    private TextView action(int label, View.OnClickListener click) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextColor(0xFF00B4FF);
        int pad = DisplayUtils.getScaledPx(12);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(click);
        return view;
    }
}
