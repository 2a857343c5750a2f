/*
 * Opens the place-search and saved-locations boxes over the map, holds the fixed POI catalogs, and
 * draws saved locations as map pins. The search box and the saved-locations box are created on
 * first use, then kept until the close or nullify callbacks drop them. Both receive this object as
 * their PoiInterface, so they call back here to close each other or to open the save dialog. Saved
 * locations flow from the Room database, on its write executor, to the main thread, where each one
 * is rendered into a bitmap marker on one lazily created marker layer. The two catalog getters
 * build their lists once and return the same cached list on later calls.
 */
package com.renvaren.dmd2_map.UiBoxes;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityLocations;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.POIsTypes;
import com.renvaren.dmd2_map.UiBoxes.MyLocations.MyLocationsRoot;
import com.renvaren.dmd2_map.UiBoxes.PoiSearch.PoiCategory;
import com.renvaren.dmd2_map.UiBoxes.PoiSearch.PoiInterface;
import com.renvaren.dmd2_map.UiBoxes.PoiSearch.PoiRoot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Implements PoiInterface so that the boxes it creates can call back into it to close, reopen or
 * hand off to one another.
 */
public class POISearch implements PoiInterface {

    /**
     * Created by toggle on first use and set back to null by nullifyRoot, so the next toggle
     * builds a fresh search box.
     */
    private PoiRoot poiRoot;
    /**
     * Set by showMyLocations or showMyLocationsWithSelection, and reset to null whenever the box
     * is closed through closeMyLocation or saveMyLocation.
     */
    private MyLocationsRoot myLocationsRoot=null;
    private final MapInstance mapInstance;
    /**
     * Cache filled on the first getPoiCategories call and returned unchanged afterwards.
     */
    private List<PoiCategory> poiCategories;
    /**
     * Parent view group passed to every box this class creates, so they all attach to the same
     * container.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Marker layer for saved locations; stays null until the first pin is added and is then reused
     * for every later reload.
     */
    private ItemizedLayer myLocationsOnMap;

    /**
     * Only stores its arguments; no box, layer or catalog is built until a method first needs it.
     */
    public POISearch(MapInstance instance, ViewGroup root){
        mapInstance =instance;
        toAttachBoxes=root;
    }

    /**
     * Lazy cache for getAutoLoadPOIs; null means the list has not been built yet.
     */
    private List<POIsTypes> autoPoiEntries;

    /**
     * Builds the POI types offered for automatic loading, then returns the cached list on every
     * later call. Each entry carries an icon, a localized label, a type value, a sort order, the
     * map preferences object and the category strings it covers. The category strings are the same
     * strings used by the matching entries of getPoiCategories.
     */
    public List<POIsTypes> getAutoLoadPOIs(){
        if(autoPoiEntries==null){
            autoPoiEntries =new ArrayList<>();
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_gas_station),mapInstance.getContext().getString(R.string.map_layers_poi_gas),POIsTypes.types.gas,1,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Fuel Stations / Tankstellen")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_food),mapInstance.getContext().getString(R.string.map_layers_poi_restaurant),POIsTypes.types.restaurant,2,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Restaurant / Restaurant","Fast Food / Selbstbedienung Rest.")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_coffe_bar),mapInstance.getContext().getString(R.string.map_layers_poi_cafe_and_Pub),POIsTypes.types.caffe,3,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Cafes / Kaffeehäuser","Pubs / Pubs","Bar / Bars","Biergarten / Biergarten")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_lodging_hotel),mapInstance.getContext().getString(R.string.map_layers_poi_accommodation),POIsTypes.types.accommodation,4,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Hotel,Guest Houses / Hotel,Pension","Hostel / Herberge","Chalets / Ferienhäuser","Apartments / Ferienwohnungen","Wilderness Huts / Schutzhütte","Alpine Huts / Berghütten")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_convinience_store),mapInstance.getContext().getString(R.string.map_layers_poi_supermarket),POIsTypes.types.convenience_store,5,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Tobacco Shops / Trafiken","Mobile Phones / Handy-Shops","Optician Shops / Optiker","Supermarkets / Supermärkte","Marketplace / Wochenmärkte","Dep.Store,Mall / Warenhaus,EKZ","Convenience / Lebensmittel-Laden","Hardware,DIY / Eisenwaren,DIY")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_campground),mapInstance.getContext().getString(R.string.map_layers_poi_camping),POIsTypes.types.camping,6,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Camping Sites / Campingplätze")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_attraction),mapInstance.getContext().getString(R.string.map_layers_poi_view_point),POIsTypes.types.view_point,7,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Viewpoint / Aussichtspunkt")));

            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_bike_repair),mapInstance.getContext().getString(R.string.map_layers_poi_moto_repair),POIsTypes.types.motorcycle_repair,8,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Motorcycle Repair / Motorradwerkst.")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_car_repair),mapInstance.getContext().getString(R.string.map_layers_poi_car_repair),POIsTypes.types.car_repair,9,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Car Repair / Autowerkst.")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_parking),mapInstance.getContext().getString(R.string.map_layers_poi_parking_place),POIsTypes.types.parking_place,10,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Entrances Underground Parking / Einfahrt Parkgaragen","Parking / Parkgarage","Parking / Parkplätze","Parking / Parkhaus","Parking / Tiefgarage")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_museum_tourist),mapInstance.getContext().getString(R.string.map_layers_poi_historic),POIsTypes.types.historic,11,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Ruins / Ruinen","City Gates / Stadttore","Boundary Stones / Hist.Grenzsteine","Wayside Crosses / Wegkreuze","Fort / Festungen","Monuments / Gedenkstätten","Battlefields / Schlachtfelder","Lighthouses / Leuchttürme","Castles / Burgen, Schlösser","Wrecks / Schiffswracks","Archaeological Sites / Ausgrabungsstätten","Mines abandoned / Mine aufgelassen","Memorials / Denkmäler")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_natural_park),mapInstance.getContext().getString(R.string.map_layers_poi_natural),POIsTypes.types.historic,12,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Natural Swimming Area / Naturbadeplatz","Nature Reserves / Naturschutzgebiete","Springs / Quellen","Cave / Höhle")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_hospital),mapInstance.getContext().getString(R.string.map_layers_poi_hospital),POIsTypes.types.hospital,13,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Hospital / Krankenhäuser")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_water_drink_refill),mapInstance.getContext().getString(R.string.map_layers_poi_water),POIsTypes.types.drink_water,14,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Drinking water / Trinkwasser")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_rv_parking),mapInstance.getContext().getString(R.string.map_layers_poi_rv_park),POIsTypes.types.rv_parking,15,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Caravan Sites / WOMO Stellplätze")));
            autoPoiEntries.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_police),mapInstance.getContext().getString(R.string.map_layers_poi_border_control),POIsTypes.types.border_control,16,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of("Border Controls / Grenzposten")));

            // Sorts by the order value rather than insertion order. The entries are added with
            // orders 1 to 16 in sequence, so this changes nothing today, but an entry added later
            // with a lower order value would move ahead of the others.
            autoPoiEntries.sort(Comparator.comparingInt(POIsTypes::getOrder));
        }
        return autoPoiEntries;
    }

    /**
     * Builds the categories shown in the search box once and caches them. Each category has its
     * own list of category strings, a localized name, an icon and a boolean flag, and the list
     * keeps the order in which they are added here.
     */
    public List<PoiCategory> getPoiCategories(){
        if(poiCategories ==null){
            poiCategories =new ArrayList<>();

            //On line
            List<String> types = new ArrayList<>();
            types.add("Online Address");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_place_search_cat_name), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.global_icon_address), false)));

            //On line search
            types = new ArrayList<>();
            types.add("TypeName");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_search_name), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.global_icon_search), false)));


            //Fuel
            types = new ArrayList<>();
            types.add("Fuel Stations / Tankstellen");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_fuel), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_fuel), false)));

            //Accommodation
            types = new ArrayList<>();
            types.add("Hotel,Guest Houses / Hotel,Pension");
            types.add("Hostel / Herberge");
            types.add("Chalets / Ferienhäuser");
            types.add("Apartments / Ferienwohnungen");
            types.add("Wilderness Huts / Schutzhütte");
            types.add("Alpine Huts / Berghütten");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_accommodation), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_hotel), true)));

            //Restaurants
            types = new ArrayList<>();
            types.add("Restaurant / Restaurant");
            types.add("Fast Food / Selbstbedienung Rest.");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_restaurants), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_restaurant), true)));

            //Cafe
            types = new ArrayList<>();
            types.add("Cafes / Kaffeehäuser");
            types.add("Pubs / Pubs");
            types.add("Bar / Bars");
            types.add("Biergarten / Biergarten");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_cafe), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_cafe), true)));

            //Shops
            types = new ArrayList<>();
            types.add("Tobacco Shops / Trafiken");
            types.add("Mobile Phones / Handy-Shops");
            types.add("Optician Shops / Optiker");
            types.add("Supermarkets / Supermärkte");
            types.add("Marketplace / Wochenmärkte");
            types.add("Dep.Store,Mall / Warenhaus,EKZ");
            types.add("Convenience / Lebensmittel-Laden");
            types.add("Hardware,DIY / Eisenwaren,DIY");
            poiCategories.add((new PoiCategory(types,mapInstance.getContext().getString(R.string.map_poi_cat_shop), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_supermarket), true)));

            //Moto Repair
            types = new ArrayList<>();
            types.add("Motorcycle Repair / Motorradwerkst.");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_moto_repair), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_moto_repair), false)));

            //Car Repair
            types = new ArrayList<>();
            types.add("Car Repair / Autowerkst.");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_car_repair), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_car_repair), false)));

            //Parking
            types = new ArrayList<>();
            types.add("Entrances Underground Parking / Einfahrt Parkgaragen");
            types.add("Parking / Parkgarage");
            types.add("Parking / Parkplätze");
            types.add("Parking / Parkhaus");
            types.add("Parking / Tiefgarage");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_parking), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_parking), true)));

            //Rental
            types = new ArrayList<>();
            types.add("Car Rental / Autovermietungen");
            types.add("Car Wash / Autowaschanlagen");
            types.add("EV Charging / E-Ladestationen");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_rental), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_rental), true)));

            //services
            types = new ArrayList<>();
            types.add("Banks / Banken");
            types.add("ATMs and Cashpoints / Bankomaten");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_money), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_bank), true)));

            //WC/Water
            types = new ArrayList<>();
            types.add("Toilets / Toiletten");
            types.add("Drinking water / Trinkwasser");
            types.add("Water Fill Up / Wasser-Füllstationen");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_wc_water), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_toilets), true)));

            //campings
            types = new ArrayList<>();
            types.add("Camping Sites / Campingplätze");
            types.add("Caravan Sites / WOMO Stellplätze");
            types.add("Public Grills / Grillplätze");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_camping), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_camping), true)));

            //leisure
            types = new ArrayList<>();
            // Some strings appear in more than one category. "Natural Swimming Area /
            // Naturbadeplatz" is in both leisure and natural, and "Ruins / Ruinen" is in both
            // tourism and historic.
            types.add("Parks / Parkanlagen");
            types.add("Gardens / Gärten");
            types.add("Picnic Places / Picknickplätze");
            types.add("Rest Areas / Rastplätze");
            types.add("Natural Swimming Area / Naturbadeplatz");
            types.add("Playgrounds / Kinderspielplätze");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_recreation), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_recreation), true)));

            //natural
            types = new ArrayList<>();
            types.add("Natural Swimming Area / Naturbadeplatz");
            types.add("Peaks / Gipfel");
            types.add("Nature Reserves / Naturschutzgebiete");
            types.add("Springs / Quellen");
            types.add("Cave / Höhle");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_natural_places), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_natural_place), true)));

            //hospital
            types = new ArrayList<>();
            types.add("Hospital / Krankenhäuser");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_hospital), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_hospital), false)));

            //Pharmacy
            types = new ArrayList<>();
            types.add("Pharmacy / Apotheken");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_pharmacy), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbols_pharmacy), false)));

            //tourism
            types = new ArrayList<>();
            types.add("Church, Mosque, Temple, Basilika / Kirchen, Tempel, etc..");
            types.add("Marinas / Jachthäfen");
            types.add("Theme Parks / Themenparks");
            types.add("Artwork / Kunstwerk");
            types.add("Zoo / Zoo");
            types.add("Museums / Museen");
            types.add("Viewpoint / Aussichtspunkt");
            types.add("Attractions / Sehenswürdigkeiten");
            types.add("Ruins / Ruinen");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_tourism), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_tourism), true)));

            //Historic
            types = new ArrayList<>();
            types.add("Ruins / Ruinen");
            types.add("City Gates / Stadttore");
            types.add("Boundary Stones / Hist.Grenzsteine");
            types.add("Wayside Crosses / Wegkreuze");
            types.add("Fort / Festungen");
            types.add("Monuments / Gedenkstätten");
            types.add("Battlefields / Schlachtfelder");
            types.add("Lighthouses / Leuchttürme");
            types.add("Castles / Burgen, Schlösser");
            types.add("Wrecks / Schiffswracks");
            types.add("Archaeological Sites / Ausgrabungsstätten");
            types.add("Mines abandoned / Mine aufgelassen");
            types.add("Memorials / Denkmäler");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_historic), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_castle), true)));

            //pub transport
            types = new ArrayList<>();
            types.add("Airport Helipads / Helikopter Landeplätze");
            types.add("Bus Stations / Busbahnhöfe");
            types.add("Bus Stops / Bus Haltestellen");
            types.add("Taxi Stands / Taxistandplätze");
            types.add("Underground Station Entrance / U-Bahn Stationseingänge");
            types.add("Tram Stop / Strassenbahn Haltestellen");
            types.add("Railway Stations / Bahnhöfe");
            types.add("Airports / Flughäfen");
            types.add("Ferry Terminal / Fährenanleger");
            types.add("Railway Stations Small / Bahn Haltestationen");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_pub_transport), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_bus_station), true)));

            //pub2
            types = new ArrayList<>();
            types.add("Theatre / Theater");
            types.add("Stadiums / Stadien");
            types.add("Nightclubs (Dancing) / Nachtclub");
            types.add("Summer toboggan / Sommerrodelbahn");
            types.add("Dancing Places / Tanzsäle");
            types.add("Cinemas / Kino");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_pub_entertainment), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_theatre), true)));

            //pub3
            types = new ArrayList<>();
            types.add("Border Controls / Grenzposten");
            types.add("Townhall / Rathaus");
            types.add("Police Station / Polizeistationen");
            types.add("Government Offices / Ämter");
            types.add("Community Centers / Bürgerhäuser");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_pub_government), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_police), true)));

            //pub4
            types = new ArrayList<>();
            types.add("Island / Insel");
            types.add("Suburb / Stadtteil");
            types.add("Hamlet / Kleinsiedlung");
            types.add("City / Großstadt");
            types.add("Village / Dorf");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_pub_cities), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_embassy), true)));

            //pub5
            types = new ArrayList<>();
            types.add("Public Telephone / Öffentliche Telefone");
            types.add("Post Office / Postämter");
            types.add("Emergency Phone / Not-Telefone");
            poiCategories.add((new PoiCategory(types, mapInstance.getContext().getString(R.string.map_poi_cat_pub_communications), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.symbol_telephone), true)));


        }
        return poiCategories;
    }

    /**
     * May return null before the first toggle or after nullifyRoot.
     */
    public PoiRoot getPoiRootDialog() {
        return poiRoot;
    }

    /**
     * Opens the search box centred on the given point. Exactly 0,0 is treated as "no location
     * known yet" and only shows a toast. Any other point, even one with a zero latitude alone,
     * opens the box.
     */
    public void toggle(GeoPoint setLocation){
        if(setLocation.getLatitude()==0&& setLocation.getLongitude()==0){
            Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
        }else{
            // Reuses an existing box, so a second toggle just calls show again with the new point.
            if(poiRoot==null){
                poiRoot= new PoiRoot(mapInstance, toAttachBoxes,this);
            }
            poiRoot.show(setLocation);
        }
    }

    @Override
    public void backToRoot() {
    }

    /**
     * Only drops the reference and closes nothing. After this, isPoiVisible returns false and the
     * next toggle creates a new PoiRoot.
     */
    @Override
    public void nullifyRoot() {
        if(poiRoot!=null){
            poiRoot = null;
        }
    }

    /**
     * Closes the box with the false flag but keeps the reference. isPoiVisible stays true until
     * nullifyRoot is called.
     */
    @Override
    public void closeRoot() {
        if(poiRoot!=null){
            poiRoot.closeBox(false);
        }
    }

    /**
     * Reports whether a PoiRoot object exists, not whether its view is currently on screen.
     */
    public boolean isPoiVisible(){
        return poiRoot != null;
    }

    /**
     * Opens the saved-locations box with selection 0. It reuses the existing box if one is already
     * held.
     */
    @Override
    public void showMyLocations() {
        if(myLocationsRoot==null){
            myLocationsRoot=new MyLocationsRoot(mapInstance,toAttachBoxes,this);
        }
        myLocationsRoot.show(0);
    }

    /**
     * Same as showMyLocations but passes a chosen index. The marker tap listener uses this with
     * the tapped marker's position in the layer.
     */
    public void showMyLocationsWithSelection(int select){
        if(myLocationsRoot==null){
            myLocationsRoot=new MyLocationsRoot(mapInstance,toAttachBoxes,this);
        }
        myLocationsRoot.show(select);
    }

    /**
     * Always closes and forgets the saved-locations box. When the flag is true, it also closes the
     * search box with closeBox(true) while keeping its reference.
     */
    @Override
    public void closeMyLocation(boolean gerallClose) {
        if(myLocationsRoot!=null){
            myLocationsRoot.closeBox();
            myLocationsRoot=null;
        }

        if(gerallClose){
            if(poiRoot!=null){
                poiRoot.closeBox(true);
            }
        }
    }

    /**
     * Closes both boxes before opening the save dialog, so the dialog is not stacked on top of
     * them.
     */
    @Override
    public void saveMyLocation() {
        if(poiRoot!=null) {
            poiRoot.closeBox(false);
        }

        if(myLocationsRoot !=null){
            myLocationsRoot.closeBox();
            myLocationsRoot=null;
        }

        // Opens the dialog only when the map has a current location. Otherwise both boxes are
        // closed and nothing else appears. The two empty strings are passed to
        // showSaveLocationDialog as its last two arguments.
        if(mapInstance.location!=null) {
            GeoPoint geoPoint=new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
            mapInstance.getUiManager().showSaveLocationDialog(geoPoint,"","");
        }

    }

    /**
     * Creates the saved-locations layer on first call and registers it once with the source
     * manager. Later calls return the same layer. The green-flag symbol with a bottom-centre
     * hotspot is only the layer's default, because addPinToMap gives every item its own marker.
     */
    private ItemizedLayer getWaypointItemizedMarkers(){
        if(myLocationsOnMap==null) {
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            MarkerSymbol myWaypointSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            myLocationsOnMap = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), myWaypointSymbol, new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The index is the marker's position in the layer's item list, which follows
                    // the order in which pins were added during the last load.
                    showMyLocationsWithSelection(index);

                    // Returning false reports the tap as not consumed by this listener.
                    return false;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
            mapInstance.getSourceManager().addLayer(myLocationsOnMap);
        }
        return myLocationsOnMap;
    }

    /**
     * Reloads every saved location flagged for the map. It clears the layer on the calling thread
     * first, then queries the database on its write executor. If the layer does not exist yet,
     * there is nothing to clear, and the first added pin creates it.
     */
    public void loadLocationsToMap(){
        if(myLocationsOnMap !=null){
            myLocationsOnMap.removeAllItems();
            myLocationsOnMap.update();
        }

        mapInstance.getDatabase().databaseWriteExecutor.execute(()->{
            List<EntityLocations> locationsList=mapInstance.getDatabase().daoEntityLocations().getAllLocations();
            // A null or empty result leaves the layer empty, because the items were already
            // removed above.
            if(locationsList!=null && !locationsList.isEmpty()){
                for(EntityLocations location:locationsList){
                    // Checked for each row, so a map that is destroyed partway through the loop
                    // stops receiving new pin posts.
                    if(!MapInstance.DESTROYED){
                        if(location.getShowOnMap()){
                            // Each pin is built on the main thread, because addPinToMap changes
                            // views and the marker layer. The posts run in query order, which sets
                            // the tap index of each marker.
                            mapInstance.getMainThreadHandler().post(()->addPinToMap(location));
                        }
                    }
                }
            }
        });
    }

    /**
     * Removing the layer and adding it again moves it to the end of the map's layer list, so the
     * pins are drawn above layers added after them. It does nothing until the layer exists.
     */
    public void setMyLocationsOrder(){
        if(myLocationsOnMap!=null){
            mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
            mapInstance.getMapView().map().layers().add(myLocationsOnMap);
        }
    }

    /**
     * Shortens text for pin labels. Null or empty text comes back unchanged. With len 17, a
     * 22-character title becomes its first 17 characters plus "...". A title of exactly 17
     * characters also gets "..." added, because the test is >=. A 10-character title is returned
     * as is.
     */
    private String getSafeSubstring(String text,int len){
        if(!TextUtils.isEmpty(text)) {
            if(text.length() >= len) {
                return text.substring(0, len) + "...";
            }else{
                return text;
            }

        }else{
            return text;
        }
    }

    /**
     * Draws one saved location as a map marker. The shared waypoint view is filled with the
     * truncated title and the location's icon, then copied into a bitmap that becomes this item's
     * marker. The view is reused for every pin, so each snapshot must be taken before the next pin
     * changes the view. Running all calls as sequential main-thread posts keeps them in order.
     */
    private void addPinToMap(EntityLocations gpx){

        if(mapInstance.getWaypointView()!=null){
            AppCompatTextView title = mapInstance.getWaypointView2().findViewById(R.id.title_text2);
            title.setText(getSafeSubstring(gpx.getTitle(), 17));
            title.setVisibility(View.VISIBLE);

            AppCompatImageView mainImg = mapInstance.getWaypointView2().findViewById(R.id.pin_icon_img2);
            // A location with a null symbol falls back to the "other" icon.
            mainImg.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(gpx.getSymbol(),"other"))));

            Bitmap pinText = GpxWaypoint.getBitmapFromView(mapInstance.getWaypointView2());

            AndroidBitmap iconAndroid = new AndroidBitmap(pinText);
            // The left-centre hotspot puts the left edge of the rendered view, vertically centred,
            // on the saved coordinate.
            MarkerSymbol pinSymbol = new MarkerSymbol(iconAndroid, MarkerSymbol.HotspotPlace.LEFT_CENTER,true);
            // The marker keeps the full title and description. Only the drawn label is truncated.
            MarkerItem waypointDBItem=new MarkerItem(gpx.getTitle(), gpx.getDescription(), new GeoPoint(gpx.getLatitude(), gpx.getLongitude()));
            waypointDBItem.setMarker(pinSymbol);
            // The first call here creates and registers the layer. Calling update after each add
            // redraws the layer as each pin arrives.
            getWaypointItemizedMarkers().addItem(waypointDBItem);
            getWaypointItemizedMarkers().update();
        }
    }

    /**
     * Sets the flag on the in-memory entity at once, so the caller sees the new state before the
     * database write finishes.
     */
    public void setMyPlaceVisible(EntityLocations locations,boolean visible){
        locations.setShowOnMap(visible);

        mapInstance.getDatabase().databaseWriteExecutor.execute(()->{
            mapInstance.getDatabase().daoEntityLocations().updateShowOnMap(locations.getId(),visible);
            // The reload is posted to the main thread after the database update, so the reload's
            // query sees the new flag.
            mapInstance.getMainThreadHandler().post(this::loadLocationsToMap);
        });
    }
}
