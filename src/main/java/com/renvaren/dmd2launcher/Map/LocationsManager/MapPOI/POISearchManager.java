/*
 * Supplies the map's point-of-interest setup and manages the one POI search dialog.
 * getAutoLoadPOIs builds a fresh list of POI types on each call. getPoiCategories builds its
 * category list once and then keeps returning that cached list. Every name string in the first
 * list also appears verbatim in the second, but they are separate literals, so renaming one copy
 * leaves the other as it was. toggle creates a PoiSearchDialog when needed and shows it at a
 * location, and closeRoot, nullifyRoot and destroy each drop it again. The destroyed flag, once
 * set by destroy or close, stops toggle from building another dialog.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Of the interface methods, backToRoot, closeMyLocation and showMyLocations have empty bodies
 * here. nullifyRoot and closeRoot act on the single dialog reference.
 */
public class POISearchManager implements PoiInterface{
    /**
     * Provides the Android context for toasts, strings and drawables, the map preferences passed
     * to each POIsTypes, and the dialogs container given to the search dialog. It is set once in
     * the constructor and never replaced.
     */
    private final MapInstance mapInstance;
    /**
     * Holds at most one dialog at a time. It is created by the first valid toggle after a reset
     * and reused by later toggles. Null means no dialog is held, which is exactly what
     * isPoiVisible reports.
     */
    private PoiSearchDialog poiSearchDialog;
    /**
     * Lazy cache for getPoiCategories. It is null until that method's first call and is never
     * reset afterwards, so it lives as long as the manager.
     */
    private List<PoiCategory> poiCategories;

    // Set once destroy() has run; later toggle() and destroy() calls do nothing
    private volatile boolean destroyed = false;

    /**
     * Only stores the instance. Strings, drawables and preferences are resolved later, when the
     * list methods or toggle run.
     */
    public POISearchManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Builds a new list on every call, so each caller gets its own list and labels and drawables
     * are re-read from the current context each time. Each entry gets an icon, a localized label,
     * a type, an order from 1 to 18, the map preferences and the category names it covers. The
     * final flag is true only for the fuel, restaurant and accommodation entries.
     */
    public List<POIsTypes> getAutoLoadPOIs() {
        var poisList = new ArrayList<POIsTypes>();
        // This single name is also the whole name list of the fuel category in getPoiCategories.
        // The two methods repeat the same strings rather than sharing them.
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_gas_station),
                mapInstance.getContext().getString(R.string.map_layers_poi_gas),
                POIsTypes.types.gas,
                1,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Fuel Stations / Tankstellen"),
                true));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_food),
                mapInstance.getContext().getString(R.string.map_layers_poi_restaurant),
                POIsTypes.types.restaurant,
                2,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Restaurant / Restaurant",
                        "Fast Food / Selbstbedienung Rest."),
                true));
        // One entry can cover several names; here four drink-related names share a single type.
        // The grouping is not identical to getPoiCategories, whose shop category holds eight names
        // against the five in the store entry below.
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_coffe_bar),
                mapInstance.getContext().getString(R.string.map_layers_poi_cafe_and_Pub),
                POIsTypes.types.caffe,
                3,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Cafes / Kaffeehäuser",
                        "Pubs / Pubs",
                        "Bar / Bars",
                        "Biergarten / Biergarten"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_lodging_hotel),
                mapInstance.getContext().getString(R.string.map_layers_poi_accommodation),
                POIsTypes.types.accommodation,
                4,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Hotel,Guest Houses / Hotel,Pension",
                        "Hostel / Herberge",
                        "Chalets / Ferienhäuser",
                        "Apartments / Ferienwohnungen",
                        "Wilderness Huts / Schutzhütte",
                        "Alpine Huts / Berghütten"),
                true));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_convinience_store),
                mapInstance.getContext().getString(R.string.map_layers_poi_supermarket),
                POIsTypes.types.convenience_store,
                5,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Tobacco Shops / Trafiken",
                        "Supermarkets / Supermärkte",
                        "Marketplace / Wochenmärkte",
                        "Dep.Store,Mall / Warenhaus,EKZ",
                        "Convenience / Lebensmittel-Laden"),
                false));
        // Covers campsites only. The camping category in getPoiCategories also includes caravan
        // sites and public grills, and the caravan name gets its own entry further down.
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_campground),
                mapInstance.getContext().getString(R.string.map_layers_poi_camping),
                POIsTypes.types.camping,
                6,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Camping Sites / Campingplätze"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_attraction),
                mapInstance.getContext().getString(R.string.map_layers_poi_view_point),
                POIsTypes.types.view_point,
                7,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Viewpoint / Aussichtspunkt"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_bike_repair),
                mapInstance.getContext().getString(R.string.map_layers_poi_moto_repair),
                POIsTypes.types.motorcycle_repair,
                8,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Motorcycle Repair / Motorradwerkst."),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_car_repair),
                mapInstance.getContext().getString(R.string.map_layers_poi_car_repair),
                POIsTypes.types.car_repair,
                9,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Car Repair / Autowerkst."),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_parking),
                mapInstance.getContext().getString(R.string.map_layers_poi_parking_place),
                POIsTypes.types.parking_place,
                10,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Entrances Underground Parking / Einfahrt Parkgaragen",
                        "Parking / Parkgarage",
                        "Parking / Parkplätze",
                        "Parking / Parkhaus",
                        "Parking / Tiefgarage"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_museum_tourist),
                mapInstance.getContext().getString(R.string.map_layers_poi_historic),
                POIsTypes.types.historic,
                11,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Ruins / Ruinen",
                        "Fort / Festungen",
                        "Monuments / Gedenkstätten",
                        "Battlefields / Schlachtfelder",
                        "Lighthouses / Leuchttürme",
                        "Castles / Burgen, Schlösser",
                        "Archaeological Sites / Ausgrabungsstätten"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_natural_park),
                mapInstance.getContext().getString(R.string.map_layers_poi_natural),
                POIsTypes.types.historic,
                12,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Nature Reserves / Naturschutzgebiete",
                        "Springs / Quellen",
                        "Cave / Höhle"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_hospital),
                mapInstance.getContext().getString(R.string.map_layers_poi_hospital),
                POIsTypes.types.hospital,
                13,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Hospital / Krankenhäuser"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_water_drink_refill),
                mapInstance.getContext().getString(R.string.map_layers_poi_water),
                POIsTypes.types.drink_water,
                14,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Drinking water / Trinkwasser"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_rv_parking),
                mapInstance.getContext().getString(R.string.map_layers_poi_rv_park),
                POIsTypes.types.rv_parking,
                15,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Caravan Sites / WOMO Stellplätze"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_police),
                mapInstance.getContext().getString(R.string.map_layers_poi_border_control),
                POIsTypes.types.border_control,
                16,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Border Controls / Grenzposten"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_picnic_rest),
                mapInstance.getContext().getString(R.string.map_layers_picnic_area),
                POIsTypes.types.pic_nic_area,
                17,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Picnic Places / Picknickplätze"),
                false));
        poisList.add(new POIsTypes(
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_poi_beach_swim),
                mapInstance.getContext().getString(R.string.map_layers_swimming),
                POIsTypes.types.swimming,
                18,
                mapInstance.getPreferencesManagerMap().getMapPreferences(),
                List.of("Natural Swimming Area / Naturbadeplatz"),
                false));

        // Entries are added with orders 1 to 18 in ascending sequence, so if getOrder returns the
        // value passed in, this sort leaves the list as built. It only matters when an entry is
        // added out of sequence. List.sort is stable, so two entries with equal orders keep their
        // insertion order.
        poisList.sort(Comparator.comparingInt(POIsTypes::getOrder));
        return poisList;
    }

    /**
     * After the first call this returns the same mutable list, so anything a caller adds or
     * removes is seen by every later caller. Titles and icons are resolved from the context on the
     * first call only, so a later locale or theme change does not show up until a new manager is
     * created.
     */
    public List<PoiCategory> getPoiCategories() {
        // The field is assigned the empty list before any category is added, so it is already
        // non-null while the build below is still running.
        if (poiCategories == null) {
            poiCategories = new ArrayList<>();
            var gas = new ArrayList<String>();
            gas.add("Fuel Stations / Tankstellen");
            // Each PoiCategory takes its names list, a localized title, an icon and a flag. The
            // flag is false for the fuel, motorcycle repair, car repair, hospital and pharmacy
            // categories and true for all others. Categories keep the order in which they are
            // added here.
            poiCategories.add(new PoiCategory(
                    gas,
                    mapInstance.getContext().getString(R.string.map_poi_cat_fuel),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_fuel),
                    false
            ));
            var accommodation = new ArrayList<String>();
            accommodation.add("Hotel,Guest Houses / Hotel,Pension");
            accommodation.add("Hostel / Herberge");
            accommodation.add("Chalets / Ferienhäuser");
            accommodation.add("Apartments / Ferienwohnungen");
            accommodation.add("Wilderness Huts / Schutzhütte");
            accommodation.add("Alpine Huts / Berghütten");
            poiCategories.add(new PoiCategory(
                    accommodation,
                    mapInstance.getContext().getString(R.string.map_poi_cat_accommodation),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_hotel),
                    true
            ));
            var restaurant = new ArrayList<String>();
            restaurant.add("Restaurant / Restaurant");
            restaurant.add("Fast Food / Selbstbedienung Rest.");
            poiCategories.add(new PoiCategory(
                    restaurant,
                    mapInstance.getContext().getString(R.string.map_poi_cat_restaurants),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_restaurant),
                    true
            ));
            var caffe = new ArrayList<String>();
            caffe.add("Cafes / Kaffeehäuser");
            caffe.add("Pubs / Pubs");
            caffe.add("Bar / Bars");
            caffe.add("Biergarten / Biergarten");
            poiCategories.add(new PoiCategory(
                    caffe,
                    mapInstance.getContext().getString(R.string.map_poi_cat_cafe),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_cafe),
                    true
            ));
            // This shop group is wider than the store entry in getAutoLoadPOIs: it adds mobile
            // phone, optician and hardware shops, which appear in no auto-load entry.
            var convenienceStore = new ArrayList<String>();
            convenienceStore.add("Tobacco Shops / Trafiken");
            convenienceStore.add("Mobile Phones / Handy-Shops");
            convenienceStore.add("Optician Shops / Optiker");
            convenienceStore.add("Supermarkets / Supermärkte");
            convenienceStore.add("Marketplace / Wochenmärkte");
            convenienceStore.add("Dep.Store,Mall / Warenhaus,EKZ");
            convenienceStore.add("Convenience / Lebensmittel-Laden");
            convenienceStore.add("Hardware,DIY / Eisenwaren,DIY");
            poiCategories.add(new PoiCategory(
                    convenienceStore,
                    mapInstance.getContext().getString(R.string.map_poi_cat_shop),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_supermarket),
                    true
            ));
            var motoRepair = new ArrayList<String>();
            motoRepair.add("Motorcycle Repair / Motorradwerkst.");
            poiCategories.add(new PoiCategory(
                    motoRepair,
                    mapInstance.getContext().getString(R.string.map_poi_cat_moto_repair),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_moto_repair),
                    false
            ));
            var carRepair = new ArrayList<String>();
            carRepair.add("Car Repair / Autowerkst.");
            poiCategories.add(new PoiCategory(
                    carRepair,
                    mapInstance.getContext().getString(R.string.map_poi_cat_car_repair),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_car_repair),
                    false
            ));
            var parking = new ArrayList<String>();
            parking.add("Entrances Underground Parking / Einfahrt Parkgaragen");
            parking.add("Parking / Parkgarage");
            parking.add("Parking / Parkplätze");
            parking.add("Parking / Parkhaus");
            parking.add("Parking / Tiefgarage");
            poiCategories.add(new PoiCategory(
                    parking,
                    mapInstance.getContext().getString(R.string.map_poi_cat_parking),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_parking),
                    true
            ));
            var carRental = new ArrayList<String>();
            carRental.add("Car Rental / Autovermietungen");
            carRental.add("Car Wash / Autowaschanlagen");
            poiCategories.add(new PoiCategory(
                    carRental,
                    mapInstance.getContext().getString(R.string.map_poi_cat_rental),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_rental),
                    true
            ));
            var carCharging = new ArrayList<String>();
            carCharging.add("EV Charging / E-Ladestationen");
            poiCategories.add(new PoiCategory(
                    carCharging,
                    mapInstance.getContext().getString(R.string.map_poi_cat_charging),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_ev_charge),
                    true
            ));
            var banks = new ArrayList<String>();
            banks.add("Banks / Banken");
            banks.add("ATMs and Cashpoints / Bankomaten");
            poiCategories.add(new PoiCategory(
                    banks,
                    mapInstance.getContext().getString(R.string.map_poi_cat_money),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_bank),
                    true
            ));
            var wcWater = new ArrayList<String>();
            wcWater.add("Toilets / Toiletten");
            wcWater.add("Drinking water / Trinkwasser");
            wcWater.add("Water Fill Up / Wasser-Füllstationen");
            poiCategories.add(new PoiCategory(
                    wcWater,
                    mapInstance.getContext().getString(R.string.map_poi_cat_wc_water),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_toilets),
                    true
            ));
            var camping = new ArrayList<String>();
            camping.add("Camping Sites / Campingplätze");
            camping.add("Caravan Sites / WOMO Stellplätze");
            camping.add("Public Grills / Grillplätze");
            poiCategories.add(new PoiCategory(
                    camping,
                    mapInstance.getContext().getString(R.string.map_poi_cat_camping),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_camping),
                    true
            ));
            var recreation = new ArrayList<String>();
            recreation.add("Parks / Parkanlagen");
            recreation.add("Gardens / Gärten");
            recreation.add("Picnic Places / Picknickplätze");
            recreation.add("Rest Areas / Rastplätze");
            recreation.add("Natural Swimming Area / Naturbadeplatz");
            recreation.add("Playgrounds / Kinderspielplätze");
            // The name lists are not disjoint: "Natural Swimming Area / Naturbadeplatz" appears
            // both in this recreation group and in the natural places group below.
            poiCategories.add(new PoiCategory(
                    recreation,
                    mapInstance.getContext().getString(R.string.map_poi_cat_recreation),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_recreation),
                    true
            ));
            var naturalPlaces = new ArrayList<String>();
            naturalPlaces.add("Natural Swimming Area / Naturbadeplatz");
            naturalPlaces.add("Peaks / Gipfel");
            naturalPlaces.add("Nature Reserves / Naturschutzgebiete");
            naturalPlaces.add("Springs / Quellen");
            naturalPlaces.add("Cave / Höhle");
            poiCategories.add(new PoiCategory(
                    naturalPlaces,
                    mapInstance.getContext().getString(R.string.map_poi_cat_natural_places),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_natural_place),
                    true
            ));
            var hospital = new ArrayList<String>();
            hospital.add("Hospital / Krankenhäuser");
            poiCategories.add(new PoiCategory(
                    hospital,
                    mapInstance.getContext().getString(R.string.map_poi_cat_hospital),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_hospital),
                    false
            ));
            var pharmacy = new ArrayList<String>();
            pharmacy.add("Pharmacy / Apotheken");
            poiCategories.add(new PoiCategory(
                    pharmacy,
                    mapInstance.getContext().getString(R.string.map_poi_cat_pharmacy),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbols_pharmacy),
                    false
            ));
            var tourism = new ArrayList<String>();
            tourism.add("Church, Mosque, Temple, Basilika / Kirchen, Tempel, etc..");
            tourism.add("Marinas / Jachthäfen");
            tourism.add("Theme Parks / Themenparks");
            tourism.add("Artwork / Kunstwerk");
            tourism.add("Zoo / Zoo");
            tourism.add("Museums / Museen");
            tourism.add("Viewpoint / Aussichtspunkt");
            tourism.add("Attractions / Sehenswürdigkeiten");
            tourism.add("Ruins / Ruinen");
            poiCategories.add(new PoiCategory(
                    tourism,
                    mapInstance.getContext().getString(R.string.map_poi_cat_tourism),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_tourism),
                    true
            ));
            // "Ruins / Ruinen" is in both this historic group and the tourism group above, so
            // removing it from one still leaves it in the other.
            var historic = new ArrayList<String>();
            historic.add("Ruins / Ruinen");
            historic.add("City Gates / Stadttore");
            historic.add("Boundary Stones / Hist.Grenzsteine");
            historic.add("Wayside Crosses / Wegkreuze");
            historic.add("Fort / Festungen");
            historic.add("Monuments / Gedenkstätten");
            historic.add("Battlefields / Schlachtfelder");
            historic.add("Lighthouses / Leuchttürme");
            historic.add("Castles / Burgen, Schlösser");
            historic.add("Wrecks / Schiffswracks");
            historic.add("Archaeological Sites / Ausgrabungsstätten");
            historic.add("Mines abandoned / Mine aufgelassen");
            historic.add("Memorials / Denkmäler");
            poiCategories.add(new PoiCategory(
                    historic,
                    mapInstance.getContext().getString(R.string.map_poi_cat_historic),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_castle),
                    true
            ));
            var publicTransport = new ArrayList<String>();
            publicTransport.add("Airport Helipads / Helikopter Landeplätze");
            publicTransport.add("Bus Stations / Busbahnhöfe");
            publicTransport.add("Bus Stops / Bus Haltestellen");
            publicTransport.add("Taxi Stands / Taxistandplätze");
            publicTransport.add("Underground Station Entrance / U-Bahn Stationseingänge");
            publicTransport.add("Tram Stop / Strassenbahn Haltestellen");
            publicTransport.add("Railway Stations / Bahnhöfe");
            publicTransport.add("Airports / Flughäfen");
            publicTransport.add("Ferry Terminal / Fährenanleger");
            publicTransport.add("Railway Stations Small / Bahn Haltestationen");
            poiCategories.add(new PoiCategory(
                    publicTransport,
                    mapInstance.getContext().getString(R.string.map_poi_cat_pub_transport),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_bus_station),
                    true
            ));
            var publicEntertainment = new ArrayList<String>();
            publicEntertainment.add("Theatre / Theater");
            publicEntertainment.add("Stadiums / Stadien");
            publicEntertainment.add("Nightclubs (Dancing) / Nachtclub");
            publicEntertainment.add("Summer toboggan / Sommerrodelbahn");
            publicEntertainment.add("Dancing Places / Tanzsäle");
            publicEntertainment.add("Cinemas / Kino");
            poiCategories.add(new PoiCategory(
                    publicEntertainment,
                    mapInstance.getContext().getString(R.string.map_poi_cat_pub_entertainment),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_theatre),
                    true
            ));
            var publicGovernment = new ArrayList<String>();
            publicGovernment.add("Border Controls / Grenzposten");
            publicGovernment.add("Townhall / Rathaus");
            publicGovernment.add("Police Station / Polizeistationen");
            publicGovernment.add("Government Offices / Ämter");
            publicGovernment.add("Community Centers / Bürgerhäuser");
            poiCategories.add(new PoiCategory(
                    publicGovernment,
                    mapInstance.getContext().getString(R.string.map_poi_cat_pub_government),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_police),
                    true
            ));
            var publicCities = new ArrayList<String>();
            publicCities.add("Island / Insel");
            publicCities.add("City / Großstadt");
            publicCities.add("Village / Dorf");
            poiCategories.add(new PoiCategory(
                    publicCities,
                    mapInstance.getContext().getString(R.string.map_poi_cat_pub_cities),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_embassy),
                    true
            ));
            var publicCommunications = new ArrayList<String>();
            publicCommunications.add("Public Telephone / Öffentliche Telefone");
            publicCommunications.add("Post Office / Postämter");
            publicCommunications.add("Emergency Phone / Not-Telefone");
            poiCategories.add(new PoiCategory(
                    publicCommunications,
                    mapInstance.getContext().getString(R.string.map_poi_cat_pub_communications),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.symbol_telephone),
                    true
            ));
        }
        // On every call after the first, the cached list comes back directly without touching the
        // context.
        return poiCategories;
    }

    /**
     * Leaves both poiSearchDialog and the destroyed flag unchanged.
     */
    @Override
    public void backToRoot() {
        // No-op
    }

    @Override
    public void closeMyLocation(boolean all) {
        // No-op: POISearchManager does not manage "My Locations" dialogs.
    }

    public void resetAutoPOI() {
        // No-op
    }

    /**
     * Returns null when no dialog has been created since the last closeRoot, nullifyRoot or
     * destroy, so callers must check the result before using it.
     */
    public PoiSearchDialog getPoiRootDialog(){
        return poiSearchDialog;
    }

    /**
     * location must be non-null, because its coordinates are read before anything else. Each
     * accepted call shows the dialog at the given point, building it first if the field is null.
     * The same dialog instance is reused across calls until one of the reset methods drops it.
     */
    public void toggle(GeoPoint location) {
        // Ignore any calls after destroy
        if (destroyed) return;

        // Exactly (0, 0) is treated as having no position yet. GeoPoint(0.0, 0.0) shows the toast
        // and returns without creating a dialog. Points like (0.0, 12.5) or (47.1, 0.0) pass,
        // because both coordinates must be zero to be rejected. Any existing dialog is left as it
        // is.
        if ((location.getLatitude()==0)&&(location.getLongitude()==0)){
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
            return;
        }

        // No dialog exists until the first valid location arrives. After any reset, the next valid
        // toggle builds a fresh instance instead of reusing the closed one.
        if (poiSearchDialog == null) {
            poiSearchDialog = new PoiSearchDialog(mapInstance, mapInstance.getDialogsContainer(), this);
        }
        // Runs on every valid toggle, even when the dialog already existed, so each new location
        // is passed to the same instance.
        poiSearchDialog.show(location);
    }

    @Override
    public void nullifyRoot() {
        // Only the reference is dropped: closeBox is not called and searchByNameDialog is not
        // closed by this method. Afterwards isPoiVisible returns false and the next valid toggle
        // builds a new dialog.
        if (poiSearchDialog != null) {
            poiSearchDialog = null;
        }
    }

    /**
     * Closes the nested by-name dialog first, then the root dialog, and clears both references.
     * Unlike destroy, it leaves destroyed false, so a later toggle can open a new dialog. Any
     * exception from close or closeBox reaches the caller, and poiSearchDialog then stays set.
     */
    @Override
    public void closeRoot() {
        if (poiSearchDialog != null) {
            if (poiSearchDialog.searchByNameDialog != null) {
                poiSearchDialog.searchByNameDialog.close();
                poiSearchDialog.searchByNameDialog = null;
            }
            poiSearchDialog.closeBox();
            poiSearchDialog = null;
        }
    }

    @Override
    public void showMyLocations() {
        // No-op: POISearchManager does not maintain "My Locations"
    }

    /**
     * Reports whether a dialog reference is held, not whether anything is on screen. It turns true
     * on the first valid toggle and stays true until closeRoot, nullifyRoot or destroy clears the
     * field. A (0, 0) location never makes it true.
     */
    public boolean isPoiVisible() {
        return poiSearchDialog != null;
    }

    /**
     * Calling this twice is harmless: the second call returns at once. After it runs, the manager
     * stays inert for good, because nothing sets destroyed back to false. To close the dialog and
     * still allow reopening, closeRoot is the method that does that.
     */
    public void destroy() {
        // Mark as destroyed first so later calls are ignored
        if (destroyed) return;
        // Set before any closing work, so the flag is true even if a close below throws.
        destroyed = true;

        // There are two levels of try. The inner one lets closeBox still run when closing the
        // nested dialog throws. The outer one catches a failure from closeBox, so an Exception
        // from either close does not reach the caller.
        try {
            if (poiSearchDialog != null) {
                // Close nested dialogs defensively
                try {
                    // If close throws here, searchByNameDialog keeps its value on the root dialog,
                    // but the root reference is still dropped in finally.
                    if (poiSearchDialog.searchByNameDialog != null) {
                        poiSearchDialog.searchByNameDialog.close();
                        poiSearchDialog.searchByNameDialog = null;
                    }
                } catch (Exception ignored) {
                }

                // Close the root dialog
                poiSearchDialog.closeBox();
            }
        } catch (Exception ignored) {
            // Errors while closing are ignored
        } finally {
            // Runs both on success and after a caught exception. So whenever destroy returns
            // normally, isPoiVisible is false and getPoiRootDialog returns null.
            poiSearchDialog = null;
            // destroyed stays true so toggle() does not re-create the dialog
        }
    }

    /**
     * Has the same effect as destroy, including the lasting block on toggle. This differs from
     * closeRoot, which closes the dialog but lets the manager open another one.
     */
    public void close() {
        destroy();
    }
}
