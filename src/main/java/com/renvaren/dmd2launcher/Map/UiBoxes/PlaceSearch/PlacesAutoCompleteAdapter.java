/*
 * Backs the place-search result list with Google Places autocomplete. The Filter calls
 * getPredictions on the filter's worker thread; it biases the request to the union of loaded
 * offline map bounds that contain the current location, waits up to 60 seconds for the response,
 * and maps predictions to PlaceAutocomplete items, which are then sorted by distance.
 * publishResults swaps that list in and refreshes the view. Tapping a row marks it selected,
 * restyles it and the previously tapped row, fetches the place's id, name, location and address,
 * and hands the Place to the ClickListener. One session token is created lazily and reused for
 * every query of this adapter.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.PlaceSearch;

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

import androidx.annotation.NonNull;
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

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public class PlacesAutoCompleteAdapter extends RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder> implements Filterable {
    private final PlacesClient placesClient;
    private final MapInstance mapInstance;
    /**
     * Sent as the request origin, which is what lets predictions carry a distance; it is fixed at
     * construction, unlike mapInstance.location, which drives the bounds bias.
     */
    private final LatLng myLocation;
    /**
     * Span styles passed to the prediction text getters when results are built.
     */
    private final CharacterStyle STYLE_BOLD;
    private final CharacterStyle STYLE_NORMAL;
    private final Context mContext;

    private ClickListener clickListener;
    /**
     * The row tapped last, kept so its background can be reset when another row is tapped.
     */
    private LinearLayout previousMRow;
    /**
     * Replaced as a whole in publishResults, never edited in place.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();
    /**
     * Created on the first query and never reset in this class, so all later queries share the
     * same session.
     */
    private AutocompleteSessionToken token = null;


    /**
     * Adapter position of the selected row; -1 means nothing is selected, so no row matches it in
     * onBindViewHolder.
     */
    private int selectedPos = -1;

    public PlacesAutoCompleteAdapter(Context context, PlacesClient placesClient, LatLng location, MapInstance mapInstance) {
        mContext = context;
        STYLE_BOLD = new StyleSpan(Typeface.BOLD);
        STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);
        this.placesClient = placesClient;
        myLocation=location;
        this.mapInstance=mapInstance;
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
                // A null constraint leaves the results with null values and a count of 0, so
                // publishResults keeps the old list.
                if (constraint != null) {
                    // This runs off the UI thread; for example distances 0, 500 and 120 end up
                    // ordered 120, 500, 0.
                    ArrayList<PlaceAutocomplete> predictions = getPredictions(constraint);
                    // Predictions without a distance are stored as 0, so they are sorted as the
                    // farthest and end up last.
                    predictions.sort(Comparator.comparingDouble(autocomplete-> autocomplete.distanceMeters == 0 ? Double.MAX_VALUE : autocomplete.distanceMeters));
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The new list is swapped in here on the UI thread, then the view is refreshed.
                if (results.values != null) {
                    //noinspection unchecked
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                }
                // Called even when no new list was published, which simply redraws the current
                // rows.
                notifyDataSetChanged();
            }
        };
    }

    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {

        final ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

        if (token==null){
            token = AutocompleteSessionToken.newInstance();
        }
        // Bias the search towards the loaded offline maps that contain the current location
        BoundingBox boundingBox =null;

        // Only sources whose map info has a non-null comment and whose bounds contain the current
        // location count. Each match widens the box; for example boxes at latitudes 40 to 42 and
        // 41 to 44, both containing 41.5, merge into 40 to 44.
        if (mapInstance.getSourceManager().getMapFileTileSources()!=null){
            for(MapFileTileSource source : mapInstance.getSourceManager().getMapFileTileSources()){
                if (source.getMapInfo().comment !=null) {
                    if (source.getMapInfo().boundingBox.contains(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()))) {
                        if (boundingBox==null) {
                            boundingBox=source.getMapInfo().boundingBox;
                        }else{
                            boundingBox = boundingBox.extendBoundingBox(source.getMapInfo().boundingBox);
                        }

                    }
                }
            }
        }

        FindAutocompletePredictionsRequest request;
        // The bias rectangle runs from the south-west corner (minimum latitude and longitude) to
        // the north-east corner (maximum ones); with no matching map the request carries only the
        // origin.
        if (boundingBox!=null){
            LatLng ne = new LatLng(boundingBox.getMaxLatitude(),boundingBox.getMaxLongitude());
            LatLng sw = new LatLng(boundingBox.getMinLatitude(),boundingBox.getMinLongitude());
            request = FindAutocompletePredictionsRequest.builder()
                    .setLocationBias(RectangularBounds.newInstance(sw,ne))
                    .setOrigin(myLocation)
                    .setSessionToken(token)
                    .setQuery(constraint.toString())
                    .build();
        }else{
            request = FindAutocompletePredictionsRequest.builder()
                    .setOrigin(myLocation)
                    .setSessionToken(token)
                    .setQuery(constraint.toString())
                    .build();
        }



        // Tasks.await blocks the calling thread, so this must run off the main thread, as it does
        // inside performFiltering.
        Task<FindAutocompletePredictionsResponse> autocompletePredictions=placesClient.findAutocompletePredictions(request);
        try
        {
        Tasks.await(autocompletePredictions, 60, TimeUnit.SECONDS);
        }
        catch (ExecutionException | InterruptedException | TimeoutException e)
        {
        // A failure, interruption or timeout is only printed; the task then reports not
        // successful, and an empty list is returned.
        e.printStackTrace();
        }

        if (autocompletePredictions.isSuccessful())
        {
        FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = autocompletePredictions.getResult();

            if (findAutocompletePredictionsResponse!=null) {

            List<AutocompletePrediction> predictions = findAutocompletePredictionsResponse.getAutocompletePredictions();

                for (AutocompletePrediction prediction : predictions) {

                    // getDistanceMeters returns a nullable Integer; a null is stored as 0, which
                    // both the sort and the distance text treat as unknown.
                    if (prediction.getDistanceMeters() != null) {
                        // The primary text becomes area, shown in the name view, and the full text
                        // becomes address, shown in the details view.
                        resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                                prediction.getPrimaryText(STYLE_NORMAL).toString(),
                                prediction.getFullText(STYLE_BOLD).toString(),
                                prediction.getDistanceMeters()));
                    } else {
                        resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                                prediction.getPrimaryText(STYLE_NORMAL).toString(),
                                prediction.getFullText(STYLE_BOLD).toString(),
                                0));
                    }
                }

            }


        }

        return resultList;
    }

    @NonNull
    @Override
    public PredictionHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.map_place_search_line, viewGroup, false);
        return new PredictionHolder(convertView);
    }

    @Override
    public void onBindViewHolder(PredictionHolder mPredictionHolder, final int i) {
        mPredictionHolder.address.setText(mResultList.get(i).address);
        mPredictionHolder.area.setText(mResultList.get(i).area);
        mPredictionHolder.itemView.setSelected(selectedPos ==i);
        mPredictionHolder.poiDistance.setText(Conversions.distanceFromMetersToString(mResultList.get(i).distanceMeters,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
        // A zero distance counts as unknown, so the text set just above is cleared.
        if (mResultList.get(i).distanceMeters==0){
            mPredictionHolder.poiDistance.setText("");
        }

        // Height and padding are read before the background changes because setting a drawable
        // background can replace the view's padding; both are reapplied right after.
        int HeightEG = mPredictionHolder.mRow.getMeasuredHeight();
        int paddingLeft=mPredictionHolder.mRow.getPaddingLeft();
        int paddingTop=mPredictionHolder.mRow.getPaddingTop();
        int paddingRigth=mPredictionHolder.mRow.getPaddingRight();
        int paddingBottom=mPredictionHolder.mRow.getPaddingBottom();

        mPredictionHolder.mRow.setBackgroundResource(selectedPos ==i?R.drawable.global_box_contour_thin_accent_dark_right_open:R.drawable.global_box_contour_thin_unselected_open_right);
        mPredictionHolder.mRow.setMinimumHeight(HeightEG);
        mPredictionHolder.mRow.setPadding(paddingLeft, paddingTop, paddingRigth, paddingBottom);

    }

    @Override
    public int getItemCount() {
        return mResultList.size();
    }

    /**
     * Returns the row's entry from the current list; the position must be within getItemCount.
     */
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * An inner class rather than a static one, so it can read and update selectedPos, previousMRow
     * and mResultList.
     */
    public class PredictionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView area;
        private final TextView address;
        private final LinearLayout mRow;
        private final TextView poiDistance;


        PredictionHolder(View itemView) {
            super(itemView);
            area = (TextView) itemView.findViewById(R.id.poiName);
            address = (TextView) itemView.findViewById(R.id.details);
            mRow=itemView.findViewById(R.id.poiLine);
            poiDistance=itemView.findViewById(R.id.poiDistance);

            // Only itemView gets this listener, and onClick proceeds only when the clicked view's
            // id is poiLine, so taps act only when the row's root carries that id.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The selection is recorded here without notifying the adapter; the tapped and
            // previous rows are restyled by hand below instead.
            selectedPos = getLayoutPosition();


            if (previousMRow!=null){

                previousMRow.setBackgroundResource(R.drawable.global_box_contour_thin_unselected_open_right);

            }
            // The entry is read by adapter position, while the selection above uses layout
            // position.
            PlaceAutocomplete mPlace = mResultList.get(getAdapterPosition());
            if (v.getId()==R.id.poiLine) {

                // Only the id, display name, location and formatted address are requested. The
                // listeners fire later, so clickListener must be set by then; it is not
                // null-checked.
                FetchPlaceRequest request = FetchPlaceRequest.builder(String.valueOf(mPlace.placeId),
                        Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME,Place.Field.LOCATION,Place.Field.FORMATTED_ADDRESS)).build();

                placesClient.fetchPlace(request).addOnSuccessListener((response)->{
                    Place place = response.getPlace();

                    clickListener.click(place);


                }).addOnFailureListener((exception) ->{
                    // Only ApiException failures are logged; other failures pass silently and the
                    // listener is not called.
                    if (exception instanceof ApiException){
                        Log.v("DMD2","Place Search Exception: "+exception.getMessage());
                    }
                });


                // Same reason as in onBindViewHolder: keep the row's size and padding across the
                // background change.
                int HeightEG = mRow.getMeasuredHeight();
                int paddingLeft=mRow.getPaddingLeft();
                int paddingTop=mRow.getPaddingTop();
                int paddingRigth=mRow.getPaddingRight();
                int paddingBottom=mRow.getPaddingBottom();

                mRow.setBackgroundResource(R.drawable.global_box_contour_thin_accent_dark_right_open);
                mRow.setMinimumHeight(HeightEG);
                mRow.setPadding(paddingLeft,paddingTop,paddingRigth,paddingBottom);

                // The previous row gets this row's height and padding, so rows are taken to share
                // the same dimensions.
                if (previousMRow!=null) {
                    previousMRow.setMinimumHeight(HeightEG);
                    previousMRow.setPadding(paddingLeft, paddingTop, paddingRigth, paddingBottom);
                }

                previousMRow=mRow;
            }

        }

    }

    /**
     * One prediction as shown in the list; a distanceMeters of 0 means unknown, and toString
     * returns the primary text held in area.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence area;
        public CharSequence address;
        public int distanceMeters;

        PlaceAutocomplete(CharSequence placeId, CharSequence area, CharSequence address, int distanceMeters ) {
            this.placeId = placeId;
            this.area = area;
            this.address = address;
            this.distanceMeters=distanceMeters;
        }

        @NonNull
        @Override
        public String toString() {
            return area.toString();
        }

    }

    /**
     * Receives the Place fetched after a row is tapped, with the fields requested in onClick.
     */
    public interface ClickListener {
        void click(Place place);
    }
}
