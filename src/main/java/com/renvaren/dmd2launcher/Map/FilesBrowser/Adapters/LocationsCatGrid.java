/*
 * An ArrayAdapter over waypoint category names for a grid. Each cell gets a minimum height that
 * depends on the screen size held in MainActivity, a pin icon from GPXTools.ReturnDrawableWaypoint
 * and a translated title from GPXTools.TranslateWaypointCat, all looked up by the category string
 * at that position.
 */
package com.renvaren.dmd2launcher.Map.FilesBrowser.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class LocationsCatGrid extends ArrayAdapter<String> {


    /**
     * The same list handed to the superclass; cells read their category from it by position.
     */
    private final List<String> Categories;
    private final int mResource;

    public LocationsCatGrid(Context context,  int resource, List<String> objects) {
        super(context, resource, objects);
        Categories = objects;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(getContext(), mResource, null);
        }

        ConstraintLayout location_main = convertView.findViewById(R.id.cat_grid_entry);
        // In landscape (height less than width) a cell takes a quarter of the screen height,
        // otherwise a sixth, using integer division; for example 720 gives 180 and 1920 gives 320.
        if(MainActivity.Sheight < MainActivity.Swidth){
            location_main.setMinHeight(MainActivity.Sheight/4);
        }else{
            location_main.setMinHeight(MainActivity.Sheight/6);
        }

        ImageView cat_icon = convertView.findViewById(R.id.cat_icon);
        cat_icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), GPXTools.ReturnDrawableWaypoint(Categories.get(position))));

        TextView cat_title = convertView.findViewById(R.id.cat_title);
        cat_title.setText(GPXTools.TranslateWaypointCat(getContext(),Categories.get(position)));

        return convertView;

    }


}
