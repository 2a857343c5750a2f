/*
 * Manages place search for one MapInstance, which supplies the context, preferences, database,
 * dialog container, map view and worker threads. It builds two fixed catalogs of POI definitions:
 * the auto-load types and the search categories. It also opens and closes the PoiRoot search box
 * and the MyLocationsRoot list, passing itself to both as their PoiInterface so they can call back
 * to close or switch boxes. Saved locations go from the Room DAO through loadLocationsToMap on a
 * worker thread into addPinToMap, which draws one labelled bitmap per location onto a lazily
 * created ItemizedLayer. Tapping a pin reopens the locations list at that pin's index. A volatile
 * destroyed flag is set once by destroy, and the methods that check it, including background tasks
 * already queued, stop doing work from then on.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.UiBoxes.MyLocations.MyLocationsRoot;
import com.renvaren.dmd2launcher.Map.UiBoxes.PoiSearch.PoiCategory;
import com.renvaren.dmd2launcher.Map.UiBoxes.PoiSearch.PoiInterface;
import com.renvaren.dmd2launcher.Map.UiBoxes.PoiSearch.PoiRoot;
import com.renvaren.dmd2launcher.R;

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
 * After destroy the flag is never cleared, so toggle, the two show methods and pin loading all
 * return early for the rest of this object's life.
 */
public class POISearch implements PoiInterface {
    /**
     * Set once in the constructor and used by every method for context, resources, preferences,
     * database access, dialogs and the map view.
     */
    private final MapInstance mapInstance;
    /**
     * Volatile because destroy writes it while tasks queued by loadLocationsToMap read it on
     * another thread; those tasks check it both before and after the database query.
     */
    private volatile boolean destroyed;
    /**
     * Created on the first toggle and reused. closeRoot, nullifyRoot and destroy set it to null,
     * while closeMyLocation and saveMyLocation close the box but keep this reference.
     */
    private PoiRoot poiRoot;
    /**
     * Filled once by getPoiCategories and never rebuilt, so labels and drawables resolved on the
     * first call stay in use even if resources would later resolve differently.
     */
    private List<PoiCategory> poiCategories;
    /**
     * Created on demand by the show methods and set to null whenever it is closed, so each reopen
     * after a close builds a new instance.
     */
    private MyLocationsRoot myLocationsRoot = null;

    /**
     * Only stores the instance; no box, category list or marker layer exists until first use.
     */
    public POISearch(MapInstance mapInstance) {
        this.destroyed = false;
        this.mapInstance = mapInstance;
    }

    /**
     * Builds a fresh list on every call, so each caller gets new POIsTypes objects with freshly
     * resolved icons and labels. Each entry gets an icon, a localized label, a type value, an
     * order number, the map preferences object and its exact search strings. The final boolean is
     * true only for the gas, restaurant and accommodation entries.
     */
    public List<POIsTypes> getAutoLoadPOIs() {
        List<POIsTypes> list = new ArrayList<>();
        // Search strings are English and German text joined by " / ", and getPoiCategories uses
        // the same literals for the same places, for example "Fuel Stations / Tankstellen" here
        // and in its fuel category.
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_gas_station),  mapInstance.getContext().getString(R.string.map_layers_poi_gas),POIsTypes.types.gas, 1,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Fuel Stations / Tankstellen"

        ),true));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_food),  mapInstance.getContext().getString(R.string.map_layers_poi_restaurant),POIsTypes.types.restaurant, 2,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Restaurant / Restaurant",
                "Fast Food / Selbstbedienung Rest."

        ),true));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_coffe_bar),  mapInstance.getContext().getString(R.string.map_layers_poi_cafe_and_Pub),POIsTypes.types.caffe, 3,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Cafes / Kaffeehäuser",
                "Pubs / Pubs",
                "Bar / Bars",
                "Biergarten / Biergarten"

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_lodging_hotel),  mapInstance.getContext().getString(R.string.map_layers_poi_accommodation),POIsTypes.types.accommodation, 4,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Hotel,Guest Houses / Hotel,Pension",
                "Hostel / Herberge",
                "Chalets / Ferienhäuser",
                "Apartments / Ferienwohnungen",
                "Wilderness Huts / Schutzhütte",
                "Alpine Huts / Berghütten"
        ),true));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_convinience_store),  mapInstance.getContext().getString(R.string.map_layers_poi_supermarket),POIsTypes.types.convenience_store, 5,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Tobacco Shops / Trafiken",
                "Supermarkets / Supermärkte",
                "Marketplace / Wochenmärkte",
                "Dep.Store,Mall / Warenhaus,EKZ",
                "Convenience / Lebensmittel-Laden"

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_campground),  mapInstance.getContext().getString(R.string.map_layers_poi_camping),POIsTypes.types.camping, 6,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Camping Sites / Campingplätze"

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_attraction),  mapInstance.getContext().getString(R.string.map_layers_poi_view_point),POIsTypes.types.view_point, 7,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Viewpoint / Aussichtspunkt"
        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_bike_repair),  mapInstance.getContext().getString(R.string.map_layers_poi_moto_repair),POIsTypes.types.motorcycle_repair, 8,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Motorcycle Repair / Motorradwerkst."

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_car_repair),  mapInstance.getContext().getString(R.string.map_layers_poi_car_repair),POIsTypes.types.car_repair, 9,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Car Repair / Autowerkst."

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_parking),  mapInstance.getContext().getString(R.string.map_layers_poi_parking_place),POIsTypes.types.parking_place, 10,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Entrances Underground Parking / Einfahrt Parkgaragen",
                "Parking / Parkgarage",
                "Parking / Parkplätze",
                "Parking / Parkhaus",
                "Parking / Tiefgarage"

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_museum_tourist),  mapInstance.getContext().getString(R.string.map_layers_poi_historic),POIsTypes.types.historic, 11,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Ruins / Ruinen",
                "Fort / Festungen",
                "Monuments / Gedenkstätten",
                "Battlefields / Schlachtfelder",
                "Lighthouses / Leuchttürme",
                "Castles / Burgen, Schlösser",
                "Archaeological Sites / Ausgrabungsstätten",
                "Mines abandoned / Mine aufgelassen",
                "Memorials / Denkmäler"
        ),false));
        // This entry reuses the POIsTypes.types.historic value with its own order number 12, its
        // own icon, label and strings.
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_natural_park),  mapInstance.getContext().getString(R.string.map_layers_poi_natural),POIsTypes.types.historic, 12,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Natural Swimming Area / Naturbadeplatz",
                "Nature Reserves / Naturschutzgebiete",
                "Springs / Quellen",
                "Cave / Höhle"
        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_hospital),  mapInstance.getContext().getString(R.string.map_layers_poi_hospital),POIsTypes.types.hospital, 13,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Hospital / Krankenhäuser"

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_water_drink_refill),  mapInstance.getContext().getString(R.string.map_layers_poi_water),POIsTypes.types.drink_water, 14,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Drinking water / Trinkwasser"

        ),false));
        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_rv_parking),  mapInstance.getContext().getString(R.string.map_layers_poi_rv_park),POIsTypes.types.rv_parking, 15,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Caravan Sites / WOMO Stellplätze"

        ),false));

        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_police),  mapInstance.getContext().getString(R.string.map_layers_poi_border_control),POIsTypes.types.border_control, 16,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Border Controls / Grenzposten"

        ),false));

        list.add(new POIsTypes(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_picnic_rest),  mapInstance.getContext().getString(R.string.map_layers_picnic_area),POIsTypes.types.pic_nic_area, 17,mapInstance.getPreferencesManagerMap().getMapPreferences(), List.of(
                "Picnic Places / Picknickplätze"

        ),false));



        // Orders 1 to 17 are added in ascending order, so this sort leaves the list as built and
        // only matters if an order number is edited. List.sort is stable, so two entries with
        // equal order keep their insertion order.
        list.sort(Comparator.comparingInt(POIsTypes::getOrder));
        return list;
    }

    public void resetAutoPOI(){
    }

    /**
     * Builds the list on the first call and returns that same mutable ArrayList on every later
     * call, so any change a caller makes to it is seen by all later callers. Each PoiCategory gets
     * its search strings, a localized name, an icon and a boolean, and categories appear in the
     * returned list in the order they are added below.
     */
    public List<PoiCategory> getPoiCategories(){
        if(poiCategories ==null){
            poiCategories = new ArrayList<>();

            // The first category, at index 0 of the list, carries the single string "Online
            // Address" instead of POI type strings and uses the address icon.
            List<String> searchString = new ArrayList<>();
            searchString.add("Online Address");
            PoiCategory poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_place_search_cat_name),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_address),false
            );
            poiCategories.add(poiCategory);

            // Fuel Stations
            searchString = new ArrayList<>();
            searchString.add("Fuel Stations / Tankstellen");
            // Fuel passes false as its flag, as do the address, moto repair, car repair, hospital
            // and pharmacy categories; every other category passes true.
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_fuel),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_fuel),false
            );
            poiCategories.add(poiCategory);

            // Hotels
            searchString = new ArrayList<>();
            // These six strings are the same as the accommodation entry in getAutoLoadPOIs.
            searchString.add("Hotel,Guest Houses / Hotel,Pension");
            searchString.add("Hostel / Herberge");
            searchString.add("Chalets / Ferienhäuser");
            searchString.add("Apartments / Ferienwohnungen");
            searchString.add("Wilderness Huts / Schutzhütte");
            searchString.add("Alpine Huts / Berghütten");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_accommodation),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_hotel),true
            );
            poiCategories.add(poiCategory);


            // Restaurant
            searchString = new ArrayList<>();
            searchString.add("Restaurant / Restaurant");
            searchString.add("Fast Food / Selbstbedienung Rest.");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_restaurants),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_restaurant),true
            );
            poiCategories.add(poiCategory);

            // Cafes & Pubs
            searchString = new ArrayList<>();
            searchString.add("Cafes / Kaffeehäuser");
            searchString.add("Pubs / Pubs");
            searchString.add("Bar / Bars");
            searchString.add("Biergarten / Biergarten");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_cafe),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_cafe),true
            );
            poiCategories.add(poiCategory);


            // Shops
            searchString = new ArrayList<>();
            // Five of these eight strings match the convenience-store entry in getAutoLoadPOIs;
            // mobile phones, opticians and hardware appear only here.
            searchString.add("Tobacco Shops / Trafiken");
            searchString.add("Mobile Phones / Handy-Shops");
            searchString.add("Optician Shops / Optiker");
            searchString.add("Supermarkets / Supermärkte");
            searchString.add("Marketplace / Wochenmärkte");
            searchString.add("Dep.Store,Mall / Warenhaus,EKZ");
            searchString.add("Convenience / Lebensmittel-Laden");
            searchString.add("Hardware,DIY / Eisenwaren,DIY");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_shop),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_supermarket),true
            );
            poiCategories.add(poiCategory);

            // Moto Repair
            searchString = new ArrayList<>();
            searchString.add("Motorcycle Repair / Motorradwerkst.");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_moto_repair),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_moto_repair),false
            );
            poiCategories.add(poiCategory);

            // Car Repair
            searchString = new ArrayList<>();
            searchString.add("Car Repair / Autowerkst.");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_car_repair),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_car_repair),false
            );
            poiCategories.add(poiCategory);

            // Parking Place
            searchString = new ArrayList<>();
            // These five strings match the parking entry in getAutoLoadPOIs exactly, including the
            // three entries that share the "Parking /" prefix.
            searchString.add("Entrances Underground Parking / Einfahrt Parkgaragen");
            searchString.add("Parking / Parkgarage");
            searchString.add("Parking / Parkplätze");
            searchString.add("Parking / Parkhaus");
            searchString.add("Parking / Tiefgarage");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_parking),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_parking),true
            );
            poiCategories.add(poiCategory);

            // Car Rental & Car Wash
            searchString = new ArrayList<>();
            searchString.add("Car Rental / Autovermietungen");
            searchString.add("Car Wash / Autowaschanlagen");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_rental),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_rental),true
            );
            poiCategories.add(poiCategory);


            // Charging
            searchString = new ArrayList<>();
            searchString.add("EV Charging / E-Ladestationen");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_charging),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_ev_charge),true
            );
            poiCategories.add(poiCategory);

            // Money
            searchString = new ArrayList<>();
            searchString.add("Banks / Banken");
            searchString.add("ATMs and Cashpoints / Bankomaten");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_money),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_bank),true
            );
            poiCategories.add(poiCategory);

            // WC + Water
            searchString = new ArrayList<>();
            searchString.add("Toilets / Toiletten");
            // This string is also the whole drinking-water entry of getAutoLoadPOIs.
            searchString.add("Drinking water / Trinkwasser");
            searchString.add("Water Fill Up / Wasser-Füllstationen");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_wc_water),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_toilets),true
            );
            poiCategories.add(poiCategory);

            // Camping
            searchString = new ArrayList<>();
            // Camping sites and caravan sites are separate entries in getAutoLoadPOIs but share
            // this one category.
            searchString.add("Camping Sites / Campingplätze");
            searchString.add("Caravan Sites / WOMO Stellplätze");
            searchString.add("Public Grills / Grillplätze");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_camping),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_camping),true
            );
            poiCategories.add(poiCategory);

            // Recreation
            searchString = new ArrayList<>();
            searchString.add("Parks / Parkanlagen");
            searchString.add("Gardens / Gärten");
            searchString.add("Picnic Places / Picknickplätze");
            searchString.add("Rest Areas / Rastplätze");
            // The same string is also listed under Natural Places, so that place type belongs to
            // two categories.
            searchString.add("Natural Swimming Area / Naturbadeplatz");
            searchString.add("Playgrounds / Kinderspielplätze");

            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_recreation),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_recreation),true
            );
            poiCategories.add(poiCategory);


            // Natural Places
            searchString = new ArrayList<>();
            searchString.add("Natural Swimming Area / Naturbadeplatz");
            searchString.add("Peaks / Gipfel");
            searchString.add("Nature Reserves / Naturschutzgebiete");
            searchString.add("Springs / Quellen");
            searchString.add("Cave / Höhle");

            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_natural_places),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_natural_place),true
            );
            poiCategories.add(poiCategory);

            // Hospital
            searchString = new ArrayList<>();
            searchString.add("Hospital / Krankenhäuser");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_hospital),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_hospital),false
            );
            poiCategories.add(poiCategory);

            // Pharmacy
            searchString = new ArrayList<>();
            searchString.add("Pharmacy / Apotheken");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_pharmacy),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbols_pharmacy),false
            );
            poiCategories.add(poiCategory);

            // Tourism
            searchString = new ArrayList<>();
            // Tourism also lists "Viewpoint / Aussichtspunkt" and "Ruins / Ruinen"; ruins are
            // listed again under historical places.
            searchString.add("Church, Mosque, Temple, Basilika / Kirchen, Tempel, etc..");
            searchString.add("Marinas / Jachthäfen");
            searchString.add("Theme Parks / Themenparks");
            searchString.add("Artwork / Kunstwerk");
            searchString.add("Zoo / Zoo");
            searchString.add("Museums / Museen");
            searchString.add("Viewpoint / Aussichtspunkt");
            searchString.add("Attractions / Sehenswürdigkeiten");
            searchString.add("Ruins / Ruinen");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_tourism),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_tourism),true
            );
            poiCategories.add(poiCategory);

            // HistoricalPlaces
            searchString = new ArrayList<>();
            // These thirteen strings include all nine of the historic entry in getAutoLoadPOIs,
            // plus city gates, boundary stones, wayside crosses and wrecks.
            searchString.add("Ruins / Ruinen");
            searchString.add("City Gates / Stadttore");
            searchString.add("Boundary Stones / Hist.Grenzsteine");
            searchString.add("Wayside Crosses / Wegkreuze");
            searchString.add("Fort / Festungen");
            searchString.add("Monuments / Gedenkstätten");
            searchString.add("Battlefields / Schlachtfelder");
            searchString.add("Lighthouses / Leuchttürme");
            searchString.add("Castles / Burgen, Schlösser");
            searchString.add("Wrecks / Schiffswracks");
            searchString.add("Archaeological Sites / Ausgrabungsstätten");
            searchString.add("Mines abandoned / Mine aufgelassen");
            searchString.add("Memorials / Denkmäler");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_historic),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_castle),true
            );
            poiCategories.add(poiCategory);

            // TransportStops
            searchString = new ArrayList<>();
            searchString.add("Airport Helipads / Helikopter Landeplätze");
            searchString.add("Bus Stations / Busbahnhöfe");
            searchString.add("Bus Stops / Bus Haltestellen");
            searchString.add("Taxi Stands / Taxistandplätze");
            searchString.add("Underground Station Entrance / U-Bahn Stationseingänge");
            searchString.add("Tram Stop / Strassenbahn Haltestellen");
            searchString.add("Railway Stations / Bahnhöfe");
            searchString.add("Airports / Flughäfen");
            searchString.add("Ferry Terminal / Fährenanleger");
            searchString.add("Railway Stations Small / Bahn Haltestationen");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_pub_transport),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_bus_station),true
            );
            poiCategories.add(poiCategory);

            // Entertainment
            searchString = new ArrayList<>();
            searchString.add("Theatre / Theater");
            searchString.add("Stadiums / Stadien");
            searchString.add("Nightclubs (Dancing) / Nachtclub");
            searchString.add("Summer toboggan / Sommerrodelbahn");
            searchString.add("Dancing Places / Tanzsäle");
            searchString.add("Cinemas / Kino");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_pub_entertainment),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_theatre),true
            );
            poiCategories.add(poiCategory);

            // Government
            searchString = new ArrayList<>();
            // Border controls are their own entry in getAutoLoadPOIs but are grouped with other
            // offices in this category.
            searchString.add("Border Controls / Grenzposten");
            searchString.add("Townhall / Rathaus");
            searchString.add("Police Station / Polizeistationen");
            searchString.add("Government Offices / Ämter");
            searchString.add("Community Centers / Bürgerhäuser");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_pub_government),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_police),true
            );
            poiCategories.add(poiCategory);

            // Cities
            searchString = new ArrayList<>();
            searchString.add("Island / Insel");
            searchString.add("City / Großstadt");
            searchString.add("Village / Dorf");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_pub_cities),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_embassy),true
            );
            poiCategories.add(poiCategory);

            // Communications
            searchString = new ArrayList<>();
            searchString.add("Public Telephone / Öffentliche Telefone");
            searchString.add("Post Office / Postämter");
            searchString.add("Emergency Phone / Not-Telefone");
            poiCategory = new PoiCategory(
                    searchString,mapInstance.getContext().getString(R.string.map_poi_cat_pub_communications),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_telephone),true
            );
            poiCategories.add(poiCategory);

        }
        // On later calls the if block is skipped and the cached list comes back unchanged.
        return poiCategories;
    }


    /**
     * Returns null before the first toggle and after closeRoot, nullifyRoot or destroy has cleared
     * the field.
     */
    public PoiRoot getPoiRootDialog(){
        return poiRoot;
    }

    /**
     * Each call that passes the checks shows the box at geoPoint; nothing in this method hides an
     * open box.
     */
    public void toggle(GeoPoint geoPoint){
        if(destroyed){
            return;
        }

        // Exact equality on both coordinates, so only the point (0, 0) is treated as having no
        // location yet; any other value, however near, goes on to show the box.
        if(geoPoint.getLatitude() == 0 && geoPoint.getLongitude() == 0){
            Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
            return;
        }

        // Reuses an existing box, so state inside PoiRoot survives between calls until the field
        // is cleared.
        if(poiRoot == null){
            poiRoot = new PoiRoot(mapInstance, mapInstance.getDialogsContainer(),this);
        }
        poiRoot.show(geoPoint);
    }

    @Override
    public void nullifyRoot() {
        if(poiRoot!=null){
            poiRoot = null;
        }
    }

    @Override
    public void closeRoot() {
        if(poiRoot!=null){
            if(poiRoot.searchByNameDialog!=null){
                poiRoot.searchByNameDialog.close();
                poiRoot.searchByNameDialog = null;
            }
            // Passes false here, where closeMyLocation and destroy pass true.
            poiRoot.closeBox(false);
            poiRoot = null;
        }
    }

    @Override
    public void backToRoot() {

    }

    /**
     * Reports only whether a PoiRoot reference is held. Because closeMyLocation(true) and
     * saveMyLocation close the box without clearing the field, this can still return true after
     * those calls.
     */
    public boolean isPoiVisible() {
        return poiRoot != null;
    }

    @Override
    public void showMyLocations() {
        if(destroyed){
            return;
        }
        if(myLocationsRoot == null){
            myLocationsRoot = new MyLocationsRoot(mapInstance, mapInstance.getDialogsContainer(),this);
        }
        myLocationsRoot.show(0);
    }
    /**
     * Reached from the pin tap listener with the tapped pin's position in the marker layer. That
     * position counts only locations that had showOnMap set, in the order loadLocationsToMap added
     * them.
     */
    public void showMyLocationsWithSelection(int index){
        if(destroyed){
            return;
        }
        if(myLocationsRoot == null){
            myLocationsRoot = new MyLocationsRoot(mapInstance, mapInstance.getDialogsContainer(),this);
        }
        myLocationsRoot.show(index);
    }

    @Override
    public void closeMyLocation(boolean closeRoot) {
        if(myLocationsRoot!=null){
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
        if(closeRoot){
            if(poiRoot!=null){
                poiRoot.closeBox(true);
            }
        }
    }

    @Override
    public void saveMyLocation() {
        if(poiRoot!=null){
            poiRoot.closeBox(false);
        }
        if(myLocationsRoot !=null){
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
        if(mapInstance.location!=null){
            // Copies the current device coordinates into a new GeoPoint and opens the save dialog
            // with an empty title and description.
            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()),"","");
        }
    }

    /**
     * Created lazily by getWaypointItemizedMarkers and set back to null only by destroy.
     */
    private ItemizedLayer myLocationsOnMap;

    /**
     * Builds the layer once, with a green-flag symbol as its default, an empty item list and the
     * tap listener, and registers it through the source manager. Later calls return the same
     * layer.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (myLocationsOnMap == null) {
            Drawable drawable = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag);
            Bitmap markerBitmap = GpxUtils.drawableToBitmap(drawable);
            AndroidBitmap androidBitmap = new AndroidBitmap(markerBitmap);

            // BOTTOM_CENTER places the bottom middle of the bitmap on the coordinate, so the tip
            // of the pin marks the location. Each pin added by addPinToMap sets its own symbol
            // instead of this default.
            MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            ItemizedLayer.OnItemGestureListener<MarkerInterface> listener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    // The index is the item's position in this layer, not its position among all
                    // stored locations.
                    showMyLocationsWithSelection(index);
                    return false;
                }
                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            };
            myLocationsOnMap = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, listener);
            mapInstance.getSourceManager().addLayer(myLocationsOnMap);
        }
        return myLocationsOnMap;
    }

    /**
     * Queues the whole reload on mapInstance's single-thread runner, so the database query and
     * bitmap work stay off the calling thread.
     */
    public void loadLocationsToMap() {
        mapInstance.runInSingleThread_1(() -> {
            if (destroyed) return;
            // Removes old pins first so that repeated calls do not stack duplicate markers.
            // Failures from either step are ignored so the reload still goes on.
            if(myLocationsOnMap!=null){
                try{
                    myLocationsOnMap.removeAllItems();
                }catch (Exception ignore){

                }
                try{
                    myLocationsOnMap.update();
                }catch (Exception ignore){

                }
            }

            // Reads every stored location. The query runs between the two destroyed checks because
            // destroy can happen while it is running.
            List<EntityLocations> list = mapInstance.getDatabase().daoEntityLocations().getAllLocations();

            // If destroy ran during the query, no pins are added to a layer that destroy has
            // already removed.
            if (destroyed) return;
            // With no stored locations the layer is left empty after the clearing above.
            if (list == null || list.isEmpty()) return;

            for (EntityLocations locations : list) {
                // Only locations flagged for display get a pin. If the layer does not exist yet,
                // the first addPinToMap call creates it on this worker thread.
                if (locations.getShowOnMap()) {
                    addPinToMap(locations);
                }
            }
        });
    }
    /**
     * Returns quietly when destroyed, when no layer has been built yet, or when the map view is
     * missing.
     */
    public void setMyLocationsOrder() {
        if (destroyed) return;
        if(myLocationsOnMap==null) return;
        if(mapInstance == null) return;
        if(mapInstance.getMapView() == null) return;
        try{
            // Removes the layer and adds it back, which appends it after the layers added since,
            // so it draws above them. Either step may fail without affecting the other.
            mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
        }catch (Exception ignore){

        }
        try{
            mapInstance.getMapView().map().layers().add(myLocationsOnMap);
        }catch (Exception ignore){

        }

    }


    /**
     * Returns null, empty or shorter input unchanged, and otherwise the first maxLength characters
     * plus "...". With maxLength 17, "Grand Hotel Central Station" (27 characters) becomes "Grand
     * Hotel Centr...". A title of exactly 17 characters is also cut and gains "...", since the
     * check is strictly less than.
     */
    private String getSafeSubstring(String input, int maxLength) {
        if (TextUtils.isEmpty(input) || input.length() < maxLength) return input;
        return input.substring(0, maxLength) + "...";
    }

    /**
     * Builds one marker bitmap in three steps (icon, icon with text, scaling by the user's
     * waypoint size) and adds it to the shared layer. loadLocationsToMap calls it on the worker
     * thread.
     */
    private void addPinToMap(EntityLocations entityLocation) {
        if (destroyed) return;

        // Pin ikon a drawable-ból
        String customSymbol = Objects.requireNonNullElse(entityLocation.getSymbol(), "other");
        // A null symbol falls back to "other" before GpxUtils turns the symbol name into a
        // drawable resource id.
        int drawableRes = GpxUtils.ReturnDrawableWaypointUser(customSymbol);
        Drawable drawable = AppCompatResources.getDrawable(mapInstance.getContext(), drawableRes);
        Bitmap markerBitmap = GpxUtils.drawableToBitmap(drawable);

        // Méretezés DPI szerint
        int pinSize = (int) (90 * MapInstance.DPIScaled);
        // Forces the icon to a square; for example, DPIScaled 2.0 gives 90 * 2.0 = 180, so a 180
        // by 180 pixel icon before the label is added.
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, pinSize, pinSize, true);

        // Rövidítés szöveg
        String shortText = getSafeSubstring(entityLocation.getTitle(), 17);
        // The label is cut by getSafeSubstring to 17 characters plus "...", and the font scales
        // with the same factor as the icon; DPIScaled 2.0 gives 34 * 2.0 = 68.
        float fontSize = 34 * MapInstance.DPIScaled;

        // Szöveges bitmap
        Bitmap markerBitmapComplete = GpxUtils.textAsBitmap(mapInstance.getContext(), markerBitmap, shortText, fontSize);

        // Waypoint méret szorzása
        int fullWidth = (int) (markerBitmapComplete.getWidth() * mapInstance.getPreferencesManagerMap().getWaypointSize());
        // Both sides are multiplied by the waypoint size and truncated to int. For example, a 200
        // by 250 bitmap at size 1.5 becomes 300 by 375. A size small enough to truncate a side to
        // 0 makes Bitmap.createScaledBitmap throw IllegalArgumentException.
        int fullHeight = (int) (markerBitmapComplete.getHeight() * mapInstance.getPreferencesManagerMap().getWaypointSize());
        markerBitmapComplete = Bitmap.createScaledBitmap(markerBitmapComplete, fullWidth, fullHeight, true);

        // Marker létrehozása
        AndroidBitmap androidBitmap = new AndroidBitmap(markerBitmapComplete);
        MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        // The marker keeps the full, untruncated title and the description; only the drawn label
        // is shortened.
        MarkerItem markerItem = new MarkerItem(entityLocation.getTitle(), entityLocation.getDescription(),
                new GeoPoint(entityLocation.getLatitude(), entityLocation.getLongitude()));
        markerItem.setMarker(markerSymbol);

        // Pin hozzáadás
        getWaypointItemizedMarkers().addItem(markerItem);
        // The update runs after every single pin, so a reload of n visible locations updates the
        // layer n times.
        getWaypointItemizedMarkers().update();
    }


    /**
     * Sets the flag on the passed entity at once, then persists it and reloads the pins on the
     * database write executor.
     */
    public void setMyPlaceVisible(EntityLocations entityLocations, boolean selected) {
        entityLocations.setShowOnMap(selected);
        mapInstance.getDatabase().databaseWriteExecutor.execute(()->{
            // The write finishes before loadLocationsToMap queues its own query, because both run
            // one after the other in this task, so the reload reads the new flag.
            mapInstance.getDatabase().daoEntityLocations().updateShowOnMap(entityLocations.getId(),selected);
            // This call builds the layer if it does not exist yet. loadLocationsToMap clears the
            // layer again on its own thread before adding pins.
            getWaypointItemizedMarkers().removeAllItems();
            loadLocationsToMap();
        });
    }

    /**
     * Runs its teardown once; later calls return at once because the flag stays set.
     */
    public void destroy() {
        if (destroyed) return;
        // The flag is set before any teardown, so background reloads already queued bail out at
        // their next check.
        destroyed = true;

        // Each teardown step has its own try block, so one failure does not skip the later steps,
        // and each field is set to null whether or not its step succeeded.
        try {
            if (poiRoot != null) {
                try {
                    if (poiRoot.searchByNameDialog != null) {
                        poiRoot.searchByNameDialog.close();
                        poiRoot.searchByNameDialog = null;
                    }
                } catch (Exception ignore) {}
                // Passes true, as closeMyLocation(true) does, while closeRoot passes false.
                poiRoot.closeBox(true);
            }
        } catch (Exception ignore) {}
        poiRoot = null;

        try {
            if (myLocationsRoot != null) {
                myLocationsRoot.closeBox();
            }
        } catch (Exception ignore) {}
        myLocationsRoot = null;

        try {
            if (myLocationsOnMap != null) {
                try {
                    myLocationsOnMap.removeAllItems();
                } catch (Exception ignore) {}
                try {
                    myLocationsOnMap.update();
                } catch (Exception ignore) {}

                // Unlike setMyLocationsOrder, this removes the layer straight from the map's layer
                // list after emptying it; it is only attempted when a map view is still present.
                if (mapInstance != null && mapInstance.getMapView() != null) {
                    mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
                }
            }
        } catch (Exception ignore) {}
        myLocationsOnMap = null;

    }

    /**
     * Delegates to destroy, so it has the same one-time teardown and leaves the object inert in
     * the same way.
     */
    public void close() {
        destroy();
    }

}
