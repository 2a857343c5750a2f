/*
 * Runs Google Places autocomplete queries through an Android Filter, sorts the predictions by
 * distance from a fixed starting location, and shows them in a RecyclerView. performFiltering runs
 * on the filter's worker thread and blocks in getPredictions until the Places task finishes;
 * publishResults then replaces the whole result list and redraws on the UI thread. A tapped row is
 * highlighted, its full place details are fetched asynchronously and handed to the ClickListener,
 * so setClickListener has to be called before any row can be tapped. The selection is tracked by
 * selectedPos for binding and by previousMRow for clearing the previous highlight.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.GooglePlaceSearch;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GooglePlacesAutoCompleteAdapter extends RecyclerView.Adapter<GooglePlacesAutoCompleteAdapter.PredictionHolder> implements Filterable {


    /**
     * This list is never edited in place; publishResults swaps in a new list and
     * notifyDataSetChanged redraws every row.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();
    private final Context mContext;

    /**
     * These spans are passed to the prediction text getters, but the results are turned into plain
     * strings, so no styling reaches the rows.
     */
    private final CharacterStyle STYLE_BOLD;
    private final CharacterStyle STYLE_NORMAL;
    private final PlacesClient placesClient;
    /**
     * Created on the first query and never reset here, so every query made by this adapter shares
     * one autocomplete session.
     */
    private AutocompleteSessionToken token=null;
    /**
     * Fixed at construction; every query uses it both as the distance origin and as the center of
     * the search bias box.
     */
    private final LatLng myLocation;
    private final MapInstance mapInstance;

    /**
     * -1 means no row is selected; onBindViewHolder compares it with each position to choose the
     * background.
     */
    private int selectedPos = -1;

    /**
     * The row that last received the selected background, so the next tap can switch it back to
     * the unselected look.
     */
    private LinearLayout previousMRow;


    private ClickListener clickListener;

    public GooglePlacesAutoCompleteAdapter(Context context,PlacesClient placesClient, LatLng myLocation, MapInstance mapInstance) {
        mContext=context;
        STYLE_BOLD = new StyleSpan(Typeface.BOLD);
        STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);
        this.placesClient=placesClient;
        this.myLocation=myLocation;
        this.mapInstance=mapInstance;
    }


    public class PredictionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView area;
        private final TextView address;
        private final LinearLayout mRow;
        private final TextView poiDistance;

        PredictionHolder(View itemView) {
            super(itemView);
            area = itemView.findViewById(R.id.poiName);
            address = itemView.findViewById(R.id.details);
            mRow = itemView.findViewById(R.id.poiLine);
            poiDistance= itemView.findViewById(R.id.poiDistance);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // selectedPos is updated before the position check below, so a tap on a stale row
            // still changes which position binds as selected.
            selectedPos = getLayoutPosition();
            if(previousMRow!=null)
            {

                previousMRow.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);

            }

            // The binding position can be -1 while the list is being updated, or out of range just
            // after publishResults swaps in a shorter list; either way the tap is ignored.
            int pos = getBindingAdapterPosition();
            if (pos < 0 || pos>=mResultList.size())
                return;

            PlaceAutocomplete item = mResultList.get(pos);
            // The listener is attached to itemView, so details are fetched only when the inflated
            // line's root view carries the poiLine id.
            if (view.getId() == R.id.poiLine) {
                FetchPlaceRequest request= FetchPlaceRequest.builder(String.valueOf(item.placeId), Arrays.asList(Place.Field.ID,Place.Field.DISPLAY_NAME,Place.Field.LOCATION,Place.Field.FORMATTED_ADDRESS,Place.Field.INTERNATIONAL_PHONE_NUMBER, Place.Field.CURRENT_OPENING_HOURS,Place.Field.WEBSITE_URI,Place.Field.BUSINESS_STATUS,Place.Field.RATING,Place.Field.TYPES)).build();
                // fetchPlace runs asynchronously; on success the Place goes straight to
                // clickListener, which has no null check.
                placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
                    Place place = response.getPlace();
                    clickListener.click(place);
                }).addOnFailureListener((exception) -> {
                    // Only Places API errors are logged; other failures are dropped without any
                    // message.
                    if (exception instanceof ApiException) {
                        Log.v("DMD2","Place Search Exception: "+exception.getMessage());
                    }
                });

                // Setting a background drawable can replace the view's padding, so the measured
                // height and the four paddings are read first and reapplied afterwards to keep the
                // row's size. The left value is stored in paddingRight and the right value in
                // paddingLeft, and setPadding takes them in that same crossed order, so each side
                // gets its own value back.
                int padding=mRow.getMeasuredHeight();
                int paddingRight=mRow.getPaddingLeft();
                int paddingTop=mRow.getPaddingTop();
                int paddingLeft=mRow.getPaddingRight();
                int paddingBottom=mRow.getPaddingBottom();
                mRow.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                mRow.setMinimumHeight(padding);
                mRow.setPadding(paddingRight,paddingTop,paddingLeft,paddingBottom);

                if (previousMRow!=null)
                {
                    // The previous row is given the current row's height and padding, which
                    // matches it as long as all rows share the same layout.
                    previousMRow.setMinimumHeight(padding);
                    previousMRow.setPadding(paddingRight,paddingTop,paddingLeft,paddingBottom);
                }
                previousMRow=mRow;
            }
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old list but still redraws.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> resultList = getPredictions(constraint);
                    // Sorts in ascending order of distance; predictions with no distance were
                    // stored as 0 and therefore come first.
                    resultList.sort(Comparator.comparingDouble(autocomplete -> autocomplete.distanceMeters));
                    results.values = resultList;
                    results.count = resultList.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null)
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Builds a box of about ±radiusKm around center. Example: 50 km at latitude 60° gives deltaLat
     * = 50/111.32 ≈ 0.449° and, with cos 60° = 0.5, deltaLng = 50/55.66 ≈ 0.898°. Longitude
     * degrees get shorter toward the poles, so the longitude span widens as latitude rises, and it
     * stays 0 if the cosine is exactly 0.
     */
    private static RectangularBounds createBoundsAround(LatLng center, double radiusKm) {
        // Approximate degrees latitude per km (constant ~1/111.32)
        double deltaLat = radiusKm / 111.32;

        // Approximate degrees longitude per km (depends on latitude)
        double deltaLng = 0.0;
        double latRad = Math.cos(Math.toRadians(center.latitude));
        if (latRad != 0) deltaLng = radiusKm / (111.32 * latRad);

        LatLng sw = new LatLng(
                center.latitude - deltaLat,
                center.longitude - deltaLng
        );
        LatLng ne = new LatLng(
                center.latitude + deltaLat,
                center.longitude + deltaLng
        );

        return RectangularBounds.newInstance(sw, ne);
    }

    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        final ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

        if (token==null)
            token= AutocompleteSessionToken.newInstance();

        // The 50 km box is used as a location bias, so results outside it can still be returned.
        RectangularBounds bounds=createBoundsAround(myLocation,50.0);


        // Setting an origin lets the service report getDistanceMeters for each prediction; the
        // session token groups these queries for the service.
        FindAutocompletePredictionsRequest request=FindAutocompletePredictionsRequest.builder().setPureServiceAreaBusinessesIncluded(true).setOrigin(myLocation).setLocationBias(bounds).setSessionToken(token).setQuery(constraint.toString()).build();
        Task<FindAutocompletePredictionsResponse> task=placesClient.findAutocompletePredictions(request);
        try {
            // This blocks the filter thread for up to 60 seconds. A timeout, interruption or
            // failure only prints a stack trace, and isSuccessful then returns false, so the
            // method returns an empty list.
            Tasks.await(task, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }
        if (task.isSuccessful()) {
            FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = task.getResult();
            if(findAutocompletePredictionsResponse!=null)
            {
                List<AutocompletePrediction> list=findAutocompletePredictionsResponse.getAutocompletePredictions();
                for (AutocompletePrediction autocompletePrediction : list) {
                    // Missing distances are stored as 0. onBindViewHolder treats 0 as unknown and
                    // leaves the distance text blank, which also happens for a place that really
                    // is 0 m away.
                    if(autocompletePrediction.getDistanceMeters()!=null)
                    {
                        resultList.add(new PlaceAutocomplete(autocompletePrediction.getPlaceId(),
                                autocompletePrediction.getPrimaryText(STYLE_NORMAL).toString(),
                                autocompletePrediction.getFullText(STYLE_BOLD).toString(),autocompletePrediction.getDistanceMeters().intValue()));

                    }
                    else
                    {
                        resultList.add(new PlaceAutocomplete(autocompletePrediction.getPlaceId(),
                                autocompletePrediction.getPrimaryText(STYLE_NORMAL).toString(),
                                autocompletePrediction.getFullText(STYLE_BOLD).toString(),0));
                    }
                }
            }
        }


        return resultList;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public PredictionHolder  onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.map_place_search_line, parent, false);
        PredictionHolder vh = new PredictionHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PredictionHolder holder, final int position) {

        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        if (position >= mResultList.size())
            return;
        PlaceAutocomplete item = mResultList.get(position);
        holder.address.setText(item.address);
        holder.area.setText(item.area);

        // Marks the row selected only when its position matches the last tapped position, since
        // recycled rows may still carry an old state.
        holder.itemView.setSelected(selectedPos == position);
        holder.poiDistance.setText(Conversions.distanceFromMetersToString(item.distanceMeters,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
        if (item.distanceMeters==0)
            holder.poiDistance.setText("");

        // The height and padding are read before the background changes and reapplied afterwards,
        // for the same reason as in onClick.
        int padding=holder.mRow.getMeasuredHeight();
        int paddingRight=holder.mRow.getPaddingLeft();
        int paddingTop=holder.mRow.getPaddingTop();
        int paddingLeft=holder.mRow.getPaddingRight();
        int paddingBottom=holder.mRow.getPaddingBottom();

        if (selectedPos == position) {
            holder.mRow.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
        } else {
            holder.mRow.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);
        }
        holder.mRow.setMinimumHeight(padding);
        holder.mRow.setPadding(paddingRight,paddingTop,paddingLeft,paddingBottom);


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mResultList.size();
    }

    /**
     * There is no bounds check here, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence area;
        public CharSequence address;

        /**
         * Whole meters: the prediction's distance is cut to an int with intValue, and 0 stands for
         * unknown.
         */
        public int distanceMeters;

        PlaceAutocomplete(CharSequence placeId,CharSequence area, CharSequence address,int distanceMeters) {
            this.placeId=placeId;
            this.area = area;
            this.address = address;
            this.distanceMeters=distanceMeters;
        }

        @Override
        public String toString() {
            // Returns the primary text, which is what a text view shows when it renders this item
            // as a string.
            return area.toString();
        }


    }

    /**
     * Receives the fully fetched Place, on the Places task's success callback, once a tapped row's
     * details arrive.
     */
    public interface ClickListener {
        void click( Place place);
    }


}
