/*
 * An ArrayAdapter over location records that binds the title, description, photo thumbnail,
 * category pin and a show/hide toggle to each row. A record whose title, icon and description all
 * equal "Back" is drawn as a back row and tagged so that it is never reused for a normal record.
 * Tapping the toggle flips the record's showOnMap flag in memory and swaps the icon. It then
 * queues the same change on the database writer through DbInstance and calls
 * FileBrowserInterface.ReloadUserLocation so the map can redraw the visible locations.
 */
package com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.R;

import java.util.List;
import java.util.Objects;

public class LocationsBrowser extends ArrayAdapter<EntityLocations> {

    private final int mResource;
    /**
     * Receives ReloadUserLocation after each show-on-map toggle.
     */
    private final FileBrowserInterface browserInterface;


    public LocationsBrowser(Context context, int resource, List<EntityLocations> objects, FileBrowserInterface browserInterface) {
        super(context, resource, objects);
        mResource = resource;
        this.browserInterface = browserInterface;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Reuses the recycled row when the list supplies one, unless it was bound as the back row,
        // and inflates otherwise.
        if (convertView == null || convertView.getTag() != null) {
            convertView = View.inflate(getContext(), mResource, null);
        }

        ImageView location_photo = convertView.findViewById(R.id.location_photo);
        ImageView location_pin = convertView.findViewById(R.id.location_pin);
        TextView location_title = convertView.findViewById(R.id.location_title);
        TextView location_description = convertView.findViewById(R.id.location_description);
        ImageView location_show_on_map = convertView.findViewById(R.id.location_show_on_map);
        ConstraintLayout location_photo_background = convertView.findViewById(R.id.location_photo_box);

        // The back row is a sentinel record that must have all three fields set to "Back"; a real
        // location matching only one or two of them is shown normally.
        if(this.getItem(position).getTitle().equals("Back") && this.getItem(position).getIcon().equals("Back") && this.getItem(position).getDescription().equals("Back")){

            // The tag is set because this branch hides the description, pin and toggle, and the
            // normal branch never makes them visible again, so the null-tag check above discards
            // such rows instead of reusing them.
            convertView.setTag(Boolean.TRUE);
            location_title.setText(convertView.getContext().getString(R.string.back));
            location_description.setVisibility(View.GONE);
            location_pin.setVisibility(View.GONE);
            location_show_on_map.setVisibility(View.INVISIBLE);

            location_photo_background.setBackground(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.gpx_pin_invisible));
            location_photo.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_back_filebrowser));
            location_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }else{

            location_title.setText(this.getItem(position).getTitle());
            location_description.setText(this.getItem(position).getDescription());

            // An empty photo path shows the default image; any other path is read as its thumbnail
            // file.
            if(this.getItem(position).getPhoto().equals("")){

                location_photo.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(),R.drawable.ic_image_default));
                location_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            }else{
                // The thumbnail path is derived by replacing ".jpg" with "_thumb.jpg", for example
                // "/photos/p1.jpg" becomes "/photos/p1_thumb.jpg"; every ".jpg" in the path is
                // replaced. If the file cannot be decoded, decodeFile returns null and the image
                // is cleared.
                location_photo.setImageBitmap(BitmapFactory.decodeFile(this.getItem(position).getPhoto().replace(".jpg", "_thumb.jpg")));
            }

            // The category string stored as the record's icon selects the pin drawable through
            // GPXTools.ReturnDrawableWaypoint.
            location_pin.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(), GPXTools.ReturnDrawableWaypoint(this.getItem(position).getIcon())));

            if(this.getItem(position).getShowOnMap()){
                location_show_on_map.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(),R.drawable.ic_show));

            }else{
                location_show_on_map.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(),R.drawable.ic_hide));
            }

            // The listener is replaced on every bind, so a recycled row always acts on the current
            // position, and it reads the record again when clicked.
            location_show_on_map.setOnClickListener(v -> {

                // The in-memory flag and the icon change at once, and the database update is
                // handed to the writer's execute. The id is copied into a local long for the
                // lambda.
                if(Objects.requireNonNull(getItem(position)).getShowOnMap()){

                    location_show_on_map.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(),R.drawable.ic_hide));
                    Objects.requireNonNull(getItem(position)).setShowOnMap(false);
                    long id = Objects.requireNonNull(getItem(position)).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getLocationsDb().updateShowOnMap(false,id));

                }else{

                    Objects.requireNonNull(getItem(position)).setShowOnMap(true);
                    location_show_on_map.setImageDrawable(AppCompatResources.getDrawable(location_photo.getContext(),R.drawable.ic_show));
                    long id = Objects.requireNonNull(getItem(position)).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getLocationsDb().updateShowOnMap(true,id));

                }

                // Called after either branch so the map reflects the new flag.
                browserInterface.ReloadUserLocation();

            });

        }

        return convertView;

    }



}
