/*
 * Stateless static helpers for the map and GPX features: they turn free-text waypoint symbols,
 * point-of-interest category labels and color names into drawable resource ids or ARGB ints,
 * render drawables and text labels into bitmaps, and compute distances and bounding boxes over
 * GeoPoints. The class holds no fields, so calls share no state and may come in any order. Only a
 * few methods call each other: the icon-taking textAsBitmap hands its result to mergeBitmap,
 * getWaypointTypeBySymbolText searches the list built by getWaypointTypeList, and the Location
 * overload of getBoundingBoxFromTwoPoints converts and delegates to the GeoPoint one.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.backend.canvas.Color;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

public class GpxUtils {
    /**
     * Maps a waypoint symbol name to a drawable resource id by lower-casing it and matching it
     * against exact phrases; several synonyms share one icon, and anything unmatched gets
     * gpx_pin_other. The argument must be non-null, since toLowerCase is called on it directly,
     * and it is not trimmed, so " park" misses the "park" case and falls to the default. Each
     * label from getWaypointTypeList, lower-cased, matches a case here that yields the same icon
     * the list pairs it with, for example "Toll Booth" to gpx_pin_barrier.
     */
    public static int ReturnDrawableWaypointCommunity(String draw) {
        switch (draw.toLowerCase()) {
            case "anchor":
            case "dock":
                return R.drawable.gpx_pin_anchor;
            case "atm":
            case "bank":
            case "money":
                return R.drawable.gpx_pin_bank;
            case "airport":
                return R.drawable.gpx_pin_airport;
            case "amusement park":
                return R.drawable.gpx_pin_amusement_park;
            case "atv":
                return R.drawable.gpx_pin_atv;
            case "barrier":
            case "toll booth":
                return R.drawable.gpx_pin_barrier;
            case "building":
            case "famous building or monument":
            case "museum":
            case "famous building / museum or monument":
            case "civil":
                return R.drawable.gpx_pin_museum;
            case "convenience store":
            case "shopping center":
            case "shopping":
            case "marketplace":
                return R.drawable.gpx_pin_shopping;
            case "bar":
            case "coffee":
                return R.drawable.gpx_pin_coffee;
            case "campground":
                return R.drawable.gpx_pin_camping;
            case "car repair":
                return R.drawable.gpx_pin_repair;
            case "dam":
                return R.drawable.gpx_pin_dam;
            case "danger area":
            case "circle, red":
            case "skull and crossbones":
            case "hazard":
            case "circle red":
                return R.drawable.gpx_pin_circle_red;
            case "cave":
            case "mine":
                return R.drawable.gpx_pin_cave;
            case "church":
                return R.drawable.gpx_pin_church;
            case "contact, smiley":
            case "info":
            case "details":
            case "information":
                return R.drawable.gpx_pin_information;
            case "military":
                return R.drawable.gpx_pin_military;
            case "medical facility":
            case "hospital":
                return R.drawable.gpx_pin_hospital;
            case "drinking water":
            case "water source":
                return R.drawable.gpx_pin_waterdrink;
            case "flag, blue":
            case "blue flag":
                return R.drawable.gpx_pin_blueflag;
            case "flag, green":
            case "green flag":
                return R.drawable.gpx_pin_greenflag;
            case "ferry":
                return R.drawable.gpx_pin_ferry;
            case "gas station":
            case "fuel":
                return R.drawable.gpx_pin_gas_station;
            case "restaurant":
                return R.drawable.gpx_pin_restaurant;
            case "scenic area":
            case "photo":
                return R.drawable.gpx_pin_scenic;
            case "park":
            case "natural park or reserve":
                return R.drawable.gpx_pin_park;
            case "picnic area":
                return R.drawable.gpx_pin_picnic_area;
            case "telephone":
            case "phone or phone signal":
                return R.drawable.gpx_pin_phone;
            case "swimming area":
            case "river or lake":
                return R.drawable.gpx_pin_swim;
            case "fishing":
            case "fishing hot spot facility":
            case "fishing area":
                return R.drawable.gpx_pin_fishing;
            case "parking":
                return R.drawable.gpx_pin_parking;
            case "rv park":
                return R.drawable.gpx_pin_rv_camping;
            // "route_point" is not one of the picker labels; it selects the route point marker
            // rather than a gpx_pin drawable.
            case "route_point":
                return R.drawable.map_route_point;
            case "residence/city/town":
            case "residence":
                return R.drawable.gpx_pin_residential;
            case "lodge":
            case "lodging":
                return R.drawable.gpx_pin_lodging;
            case "pharmacy":
                return R.drawable.gpx_pin_pharmacy;
            case "police":
            case "police station":
                return R.drawable.gpx_pin_police;
            case "start or end":
            case "start":
            case "end":
                return R.drawable.gpx_pin_checkered;
            case "summit":
            case "peak":
                return R.drawable.gpx_pin_summit;
            case "invisible":
                return R.drawable.gpx_pin_invisible;
            case "cemetery":
                return R.drawable.gpx_pin_cemetary;
            case "x":
            case "restricted area":
            case "circle with x":
                return R.drawable.gpx_pin_restricted;
            case "crossing":
                return R.drawable.gpx_pin_crossing;
            case "restrooms":
                return R.drawable.gpx_pin_restrooms;
            case "flag, red":
            case "red flag":
                return R.drawable.gpx_pin_redflag;
            default:
                return R.drawable.gpx_pin_other;
        }
    }

    /**
     * Works like ReturnDrawableWaypointCommunity but with a larger synonym set, an explicit null
     * guard, extra keys prefixed "sp_" that select places_pin drawables, and "highlightedposition"
     * for gpx_pin_blue. The two methods do not always agree: "start" yields gpx_track_start_end
     * here but gpx_pin_checkered there, and words such as "tent" or "hotel" resolve only here.
     */
    public static int ReturnDrawableWaypointUser(String draw) {
        String  param;
        // A switch on a null String throws NullPointerException, so null is replaced first;
        // "default" is not a case label and therefore lands in the default branch, giving
        // gpx_pin_other.
        if (draw==null){
            param = "default";
        }else{
            param = draw.toLowerCase();
        }
        switch (param) {
            case "campground":
            case "camping":
            case "tent":
                return R.drawable.gpx_pin_camping;
            case "anchor":
                return R.drawable.gpx_pin_anchor;
            case "atm":
            case "bank":
            case "money":
                return R.drawable.gpx_pin_bank;
            case "attraction":
            case "amusement":
            case "play":
            case "amusement park":
                return R.drawable.gpx_pin_amusement_park;
            case "atv":
            case "wheel":
            case "4x4":
            case "off-road":
                return R.drawable.gpx_pin_atv;
            case "barrier":
            case "toll":
            case "toll booth":
                return R.drawable.gpx_pin_barrier;
            case "tourist":
            case "museum":
            case "building":
            case "civil":
                return R.drawable.gpx_pin_museum;
            case "convenience store":
            case "market":
            case "shopping center":
            case "shopping":
            case "department store":
            case "store":
                return R.drawable.gpx_pin_shopping;
            case "bar":
            case "coffee":
                return R.drawable.gpx_pin_coffee;
            case "crossroad":
            case "junction":
            case "crossing":
                return R.drawable.gpx_pin_crossing;
            case "church":
            case "pray":
            case "spiritual":
                return R.drawable.gpx_pin_church;
            case "telephone":
            case "phone":
                return R.drawable.gpx_pin_phone;
            case "details":
            case "contact, smiley":
            case "information":
            case "contact":
            case "notice":
                return R.drawable.gpx_pin_information;
            // All start and end spellings share the track start/end drawable here, not the
            // checkered pin the picker pairs with "Start".
            case "flag end":
            case "flag start":
            case "flag, start_end":
            case "start":
            case "end":
            case "finish":
                return R.drawable.gpx_track_start_end;
            case "military":
            case "war":
            case "tank":
            case "troop":
                return R.drawable.gpx_pin_military;
            case "medical":
            case "medical facility":
            case "hospital":
            case "clinic":
                return R.drawable.gpx_pin_hospital;
            case "drinking":
            case "drinking water":
            case "water source":
            case "water":
                return R.drawable.gpx_pin_waterdrink;
            case "flag red":
            case "flag, red":
            case "red flag":
                return R.drawable.gpx_pin_redflag;
            case "flag blue":
            case "flag, blue":
            case "blue flag":
                return R.drawable.gpx_pin_blueflag;
            case "flag, green":
            case "flag green":
            case "green flag":
                return R.drawable.gpx_pin_greenflag;
            case "lodge":
            case "accommodation":
            case "lodging":
            case "hostel":
            case "hotel":
                return R.drawable.gpx_pin_lodging;
            case "ferry":
                return R.drawable.gpx_pin_ferry;
            case "fuel":
            case "gas station":
                return R.drawable.gpx_pin_gas_station;
            case "restaurant":
            case "food":
                return R.drawable.gpx_pin_restaurant;
            case "scenic":
            case "scenic area":
            case "viewpoint":
                return R.drawable.gpx_pin_scenic;
            case "park":
            case "forest":
            case "natural":
            case "trees":
                return R.drawable.gpx_pin_park;
            case "picnic area":
            case "picnic":
                return R.drawable.gpx_pin_picnic_area;
            case "swim":
            case "swimming area":
            case "river":
                return R.drawable.gpx_pin_swim;
            case "fishing area":
            case "fish":
            case "fishing hot spot facility":
            case "fishing":
                return R.drawable.gpx_pin_fishing;
            case "parking":
                return R.drawable.gpx_pin_parking;
            case "route_point":
                return R.drawable.map_route_point;
            case "residence":
            case "residential":
            case "home":
            case "house":
                return R.drawable.gpx_pin_residential;
            case "rv park":
            case "rv camping":
            case "rvcamping":
            case "rv parking":
                return R.drawable.gpx_pin_rv_camping;
            case "tools":
            case "repair":
            case "motorcycle repair":
            case "car repair":
                return R.drawable.gpx_pin_repair;
            case "pharmacy":
            case "medication":
                return R.drawable.gpx_pin_pharmacy;
            case "police":
            case "police station":
                return R.drawable.gpx_pin_police;
            case "airport":
                return R.drawable.gpx_pin_airport;
            case "mountain":
            case "summit":
                return R.drawable.gpx_pin_summit;
            case "invisible":
                return R.drawable.gpx_pin_invisible;
            case "grave":
            case "cemetery":
            case "cemetary":
                return R.drawable.gpx_pin_cemetary;
            case "restricted":
            case "restricted area":
            case "circle with x":
            case "x":
                return R.drawable.gpx_pin_restricted;
            case "restrooms":
            case "wc":
                return R.drawable.gpx_pin_restrooms;
            case "danger area":
            case "circle, red":
            case "skull and crossbones":
            case "red circle":
            case "warning":
            case "hazard":
            case "danger":
            case "circle red":
                return R.drawable.gpx_pin_circle_red;
            // The "sp_" keys are matched after lower-casing like every other case, so "SP_HOME"
            // also resolves to places_pin_home.
            case "sp_green_pin":
                return R.drawable.places_pin_blue_flag;
            case "sp_red_pin":
                return R.drawable.places_pin_red_pin;
            case "sp_shop":
                return R.drawable.places_pin_shop;
            case "sp_home":
                return R.drawable.places_pin_home;
            case "sp_car":
                return R.drawable.places_pin_car;
            case "sp_camera":
                return R.drawable.places_pin_camera;
            case "sp_person":
                return R.drawable.places_pin_person;
            case "sp_picnic":
                return R.drawable.places_pin_picnic;
            case "sp_work":
                return R.drawable.places_pin_work;
            case "sp_lock":
                return R.drawable.places_pin_highway;
            case "sp_fuel":
                return R.drawable.places_pin_fuel;
            case "sp_swim":
                return R.drawable.places_pin_swim;
            case "sp_water":
                return R.drawable.places_pin_water;
            case "sp_coffee":
                return R.drawable.places_pin_coffee;
            case "sp_favorite":
                return R.drawable.places_pin_favorite;
            case "sp_camping":
                return R.drawable.places_pin_camping;
            case "sp_restaurant":
                return R.drawable.places_pin_restaurant;
            case "sp_anchor":
                return R.drawable.places_pin_anchor;
            case "sp_medical":
                return R.drawable.places_pin_medical;
            case "sp_tree":
                return R.drawable.places_pin_tree;
            case "sp_park":
                return R.drawable.places_pin_park;
            case "sp_mountain":
                return R.drawable.places_pin_circular;
            case "sp_tools":
                return R.drawable.places_pin_tools;
            case "sp_mountains":
                return R.drawable.places_pin_mountains;
            case "sp_river":
                return R.drawable.places_pin_river;
            case "sp_forest":
                return R.drawable.places_pin_motorcycle;
            case "sp_fence":
                return R.drawable.places_pin_fence;
            case "highlightedposition":
                return R.drawable.gpx_pin_blue;
            case "cave":
            case "mine":
                return R.drawable.gpx_pin_cave;
            case "dam":
                return R.drawable.gpx_pin_dam;
            default:
                return R.drawable.gpx_pin_other;
        }
    }

    /**
     * Builds a fresh list of 43 picker entries on every call, each pairing an icon id with its
     * display label; the order of the add calls is the order of the returned list, and callers may
     * modify the result without affecting later calls. Every label here also resolves through
     * ReturnDrawableWaypointCommunity to the same icon, so a stored label can be turned back into
     * its pin; ReturnDrawableWaypointUser agrees for all of them except "Start".
     */
    public static List <WaypointTypes> getWaypointTypeList(){
        List<WaypointTypes> waypointTypes = new ArrayList<>();
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_greenflag,"Flag, Green"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_blueflag,"Flag, Blue"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_redflag,"Flag, Red"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_checkered,"Start"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_barrier,"Toll Booth"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_circle_red,"Danger Area"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_restricted,"Restricted Area"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_repair,"Car Repair"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_gas_station,"Gas Station"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_information,"Information"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_parking,"Parking"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_restaurant,"Restaurant"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_coffee,"Bar"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_summit,"Summit"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_lodging,"Lodging"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_museum,"Building"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_camping,"Campground"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_scenic,"Scenic Area"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_atv,"ATV"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_church,"Church"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_fishing,"Fishing Area"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_shopping,"Convenience Store"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_waterdrink,"Drinking Water"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_park,"Park"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_residential,"Residence"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_military,"Military"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_crossing,"Crossing"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_cave,"Cave"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_ferry,"Ferry"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_cemetary,"Cemetery"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_anchor,"Anchor"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_amusement_park,"Amusement Park"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_picnic_area,"Picnic Area"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_bank,"Bank"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_hospital,"Hospital"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_pharmacy,"Pharmacy"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_phone,"Telephone"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_airport,"Airport"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_restrooms,"Restrooms"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_swim,"Swimming Area"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_rv_camping,"RV Park"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_dam,"Dam"));
        waypointTypes.add(new WaypointTypes(R.drawable.gpx_pin_police,"Police"));


        return waypointTypes;
    }

    /**
     * Looks up the picker entry whose label equals the given text, ignoring case and surrounding
     * whitespace. Null or blank input yields a new "Unknown" entry with gpx_pin_other; text that
     * matches no label yields a new gpx_pin_other entry carrying the text exactly as passed,
     * untrimmed. For example "  flag, red " returns the "Flag, Red" entry with gpx_pin_redflag,
     * while "Harbor" returns a gpx_pin_other entry labelled "Harbor".
     */
    static public WaypointTypes getWaypointTypeBySymbolText(String symbolText){
        if (symbolText==null || symbolText.trim().isEmpty()){
            return new WaypointTypes(R.drawable.gpx_pin_other,"Unknown");
        }
        // The list is rebuilt on every call, so each lookup allocates all 43 entries and a
        // matching entry is a new object each time, not shared between calls.
        List<WaypointTypes> waypointTypeList = getWaypointTypeList();

        for (WaypointTypes type : waypointTypeList) {
            // Only the argument is trimmed; labels are compared as stored, and none of them has
            // leading or trailing spaces, so "FLAG, BLUE" and " Flag, Blue" both match.
            if (type.getSymbolText().equalsIgnoreCase(symbolText.trim())) {
                return type;
            }
        }

        return new WaypointTypes(R.drawable.gpx_pin_other,symbolText);
    }

    /**
     * Maps a point-of-interest category label, written as slash-separated name pairs, to a
     * drawable id. Matching is exact and case-sensitive once every space is removed, so "Banks /
     * Banken" becomes "Banks/Banken" and picks ic_poi_atm, while "banks/banken" falls to
     * ic_poi_default. The argument must be non-null because replace is called on it directly.
     */
    static public int ReturnDrawablePOI(String id) {
        // Non-breaking spaces are stripped first, then spaces: after removing double spaces and
        // then single ones no space character remains, which is why the case labels are written
        // without spaces, such as "FuelStations/Tankstellen". Tabs and other whitespace are left
        // in place and would prevent a match.
        id=id.replace("\u00a0","");
        id=id.replace("  ","");
        id=id.replace(" ","");
        switch (id) {
            case "AlpineHuts/Bergh\u00fctten":
            case "Hostel/Herberge":
            case "WildernessHuts/Schutzh\u00fctte":
            case "Hotel,GuestHouses/Hotel,Pension":
            case "Accommodation/Beherbergung":
            case "Apartments/Ferienwohnungen":
            case "Chalets/Ferienh\u00e4user":
                return R.drawable.ic_poi_lodging_hotel;
            case "CampingSites/Campingpl\u00e4tze":
            case "Camping+Picnic/Camping+Picknick":
            case "PublicGrills/Grillpl\u00e4tze":
                return R.drawable.ic_poi_campground;
            case "Springs/Quellen":
            case "NatureReserves/Naturschutzgebiete":
                return R.drawable.ic_poi_natural_park;
            case "Parks/Parkanlagen":
            case "PicnicPlaces/Picknickpl\u00e4tze":
                return R.drawable.ic_poi_picnic_rest;
            case "WaterFillUp/Wasser-F\u00fcllstationen":
            case "Drinkingwater/Trinkwasser":
                return R.drawable.ic_poi_water_drink_refill;
            case "FuelStations/Tankstellen":
                return R.drawable.ic_poi_gas_station;
            case "PostOffice/Post\u00e4mter":
            case "PublicTelephone/\u00d6ffentlicheTelefone":
            case "EmergencyPhone/Not-Telefone":
                return R.drawable.gpx_pin_phone;
            // Punctuation is part of each key, so the input must carry the same commas, periods
            // and ampersands, as in "Confectioneries&Bakeries" or "CarRepair/Autowerkst.".
            case "Church,Mosque,Temple,Basilika/Kirchen,Tempel,etc..":
            case "ArchaeologicalSites/Ausgrabungsst\u00e4tten":
                return R.drawable.ic_poi_museum_tourist;
            case "PoliceStation/Polizeistationen":
                return R.drawable.ic_poi_police;
            case "Toilets/Toiletten":
                return R.drawable.gpx_pin_restrooms;
            case "MotorcycleRepair/Motorradwerkst.":
                return R.drawable.ic_poi_bike_repair;
            case "CarRepair/Autowerkst.":
                return R.drawable.ic_poi_car_repair;
            case "EntrancesUndergroundParking/EinfahrtParkgaragen":
            case "Parking/Parkpl\u00e4tze":
            case "Parking/Parkgarage":
            case "Parking/Parkhaus":
                return R.drawable.ic_poi_parking;
            case "Bar/Bars":
            case "Biergarten/Biergarten":
            case "Pubs/Pubs":
            case "Cafes/Kaffeeh\u00e4user":
            case "Confectioneries&Bakeries":
                return R.drawable.ic_poi_coffe_bar;
            case "Butchers/Seafood/Fleisch/Fisch":
            case "FastFood/SelbstbedienungRest.":
            case "FoodandService/Bewirtung,Lebensmittel":
            case "Restaurant/Restaurant":
                return R.drawable.ic_poi_food;
            case "Supermarkets/Superm\u00e4rkte":
            case "Marketplace/Wochenm\u00e4rkte":
            case "TobaccoShops/Trafiken":
            case "Convenience/Lebensmittel-Laden":
            case "MobilePhones/Handy-Shops":
            case "Dep.Store,Mall/Warenhaus,EKZ":
            case "Hardware,DIY/Eisenwaren,DIY":
            case "OpticianShops/Optiker":
               return R.drawable.ic_poi_convinience_store;
            case "Hospital/Krankenh\u00e4user":
            case "Pharmacy/Apotheken":
                return R.drawable.ic_poi_hospital;
            case "NaturalSwimmingArea/Naturbadeplatz":
            case "Swimming/Schwimmen":
                return R.drawable.ic_poi_beach_swim;
            case "Banks/Banken":
            case "ATMsandCashpoints/Bankomaten":
                return R.drawable.ic_poi_atm;
            case "Airports/Flugh\u00e4fen":
                return R.drawable.gpx_pin_airport;
            case "BorderControls/Grenzposten":
            case "PoliceCheckpoints/Kontrollposten":
                return R.drawable.ic_poi_police;
            case "CaravanSites/WOMOStellpl\u00e4tze":
                return R.drawable.ic_poi_rv_parking;
            case "WaysideCrosses/Wegkreuze":
            case "Battlefields/Schlachtfelder":
            case "CityGates/Stadttore":
            case "Fort/Festungen":
            case "Monuments/Gedenkst\u00e4tten":
            case "Wrecks/Schiffswracks":
            case "Ruins/Ruinen":
            case "BoundaryStones/Hist.Grenzsteine":
            case "Castles/Burgen,Schl\u00f6sser":
            case "Memorials/Denkm\u00e4ler":
            case "Lighthouses/Leuchtt\u00fcrme":
            case "Minesabandoned/Mineaufgelassen":
                return R.drawable.ic_poi_museum_tourist;
            case "Viewpoint/Aussichtspunkt":
            case "Attractions/Sehensw\u00fcrdigkeiten":
                return R.drawable.ic_poi_attraction;
            default:
                return R.drawable.ic_poi_default;
        }
    }

    /**
     * Converts a drawable to a bitmap. A BitmapDrawable that already holds a bitmap is returned as
     * that bitmap at its own size, skipping the scaling below; any other drawable is rendered into
     * a new bitmap whose longer side is 65 px, or into a 1x1 bitmap when it reports no positive
     * intrinsic size.
     */
    static public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // A BitmapDrawable whose bitmap is null falls through and is rendered like any other
            // drawable.
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            // scale the longer side to 65 px, keeping the aspect ratio
            int width = 65;
            int height = 65;
            // Example: an intrinsic 100x50 drawable keeps width 65 and gets height
            // (int)(50*65/100) = 32; a 40x80 one gets width (int)(40*65/80) = 32 and height 65; a
            // square one becomes 65x65. Math.max keeps a very thin drawable at least 1 px wide or
            // tall, since createBitmap rejects a zero dimension.
            if (intrinsicWidth >= intrinsicHeight) {
                height = Math.max(1, (int) (intrinsicHeight * 65.0f / intrinsicWidth));
            } else {
                width = Math.max(1, (int) (intrinsicWidth * 65.0f / intrinsicHeight));
            }
            // Bitmap.Config.RGBA_F16 exists only from API 26, so older devices fall back to
            // ARGB_8888.
            if (Build.VERSION.SDK_INT >= 26) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGBA_F16);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        } else if (Build.VERSION.SDK_INT >= 26) {
            // Drawables without an intrinsic size report a non-positive width or height
            // (ColorDrawable reports -1), so they get a single-pixel bitmap with the same config
            // choice by API level.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGBA_F16);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole bitmap, so the drawable is stretched or shrunk to exactly
        // the computed size when drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Turns a color name into an ARGB int by picking a base color and passing it, with
     * transparency, to Color.fade. Names match exactly and case-sensitively, so "red" or "Light
     * Blue" fall to the default; null, empty and unknown names all give green. Named constants
     * come from the map library's Color class, and the custom names parse fixed hex strings with
     * Color.parseColor on each call.
     */
    static public int GetColorInt(String color,float transparency){
        // Null is tested before equals so equals is never called on null, and both cases become
        // "Green" before the switch because switching on a null String would throw
        // NullPointerException.
        if (color == null || color.equals(""))
            color="Green";
        switch (color) {
            case "Black":
                return Color.fade(Color.BLACK,transparency);
            case "Magenta":
                return Color.fade(Color.MAGENTA,transparency);
            case "Red":
                return Color.fade(Color.RED,transparency);
            case "Blue":
                return Color.fade(Color.BLUE,transparency);
            case "Yellow":
                return Color.fade(Color.YELLOW,transparency);
            case "Dark Red":
                return Color.fade(Color.RED,transparency);
            case "Dark Yellow":
                return Color.fade(Color.YELLOW,transparency);
            case "Green":
                return Color.fade(Color.GREEN,transparency);
            case "Cyan":
                return Color.fade(Color.CYAN,transparency);
            case "White":
                return Color.fade(Color.WHITE,transparency);
            case "Gray":
                return Color.fade(Color.GRAY,transparency);
            case "Dark Gray":
                return Color.fade(Color.DKGRAY,transparency);
            case "Light Gray":
                return Color.fade(Color.LTGRAY,transparency);
            case "Purple":
                return Color.fade(Color.parseColor("#6c42bb"),transparency);
            case "Orange":
                return Color.fade(Color.parseColor("#ff8400"),transparency);
            case "LightBlue": //00b4ff
                return Color.fade(Color.parseColor("#00b4ff"),1);
            case "Accent":
                return Color.fade(Color.parseColor("#14BDFF"),transparency);
            case "AccentDark":
                return Color.fade(Color.parseColor("#005CA5"),transparency);
            case "SpBlue":
                return Color.fade(Color.parseColor("#00a8ff"),transparency);
            case "SpBlue2":
                return Color.fade(Color.parseColor("#007cbc"),transparency);
            case "SpBlue3":
                return Color.fade(Color.parseColor("#70dcff"),transparency);
            case "SpBlue4":
                return Color.fade(Color.parseColor("#0078ff"),transparency);
            case "SpBlue5":
                return Color.fade(Color.parseColor("#0053b0"),transparency);
            case "SpBlue6":
                return Color.fade(Color.parseColor("#7ab9ff"),transparency);
            default:
                return Color.fade(Color.GREEN,transparency);

        }
    }

    /**
     * Stripe variant of GetColorInt with a smaller set of names and different hex shades for some
     * of them; any name outside Red, Blue, Green, Dark Red and the six SpBlue entries, such as
     * "Black" or "Yellow", comes back as green at the given transparency. Null and empty input
     * also give green.
     */
    static public int GetColorIntStripe(String color,float transparency){
        if (color == null || color.equals(""))
            color="Green";
        switch (color) {
            case "Red":
                return Color.fade(Color.parseColor("#c00000"),transparency);
            case "Blue":
                return Color.fade(Color.parseColor("#0084ff"),transparency);
            case "Green":
                return Color.fade(Color.GREEN,transparency);
            case "Dark Red":
                return Color.fade(Color.parseColor("#c00000"),transparency);
            case "SpBlue":
                return Color.fade(Color.parseColor("#008cd4"),transparency);
            case "SpBlue2":
                return Color.fade(Color.parseColor("#006498"),transparency);
            case "SpBlue3":
                return Color.fade(Color.parseColor("#5dbddc"),transparency);
            case "SpBlue4":
                return Color.fade(Color.parseColor("#005fca"),transparency);
            case "SpBlue5":
                return Color.fade(Color.parseColor("#004490"),transparency);
            case "SpBlue6":
                return Color.fade(Color.parseColor("#5f98d7"),transparency);
            default:
                return Color.fade(Color.GREEN,transparency);

        }
    }

    /**
     * Maps a numeric color index to a name: 2 to 10 pick the listed names, and 1, 0, negatives and
     * anything above 10 all give "Green". Every name it can return is a case in GetColorInt, so
     * the pair never hits GetColorInt's default; in GetColorIntStripe only "Red", "Blue" and
     * "Green" of these have their own case, and the rest come out green there.
     */
    static public String getColorString(int colorNumber){
        String result = "Green";
        switch (colorNumber){
            case 2:
                result = "Red";
                break;
            case 3:
                result = "Black";
                break;
            case 4:
                result = "Cyan";
                break;
            case 5:
                result = "Yellow";
                break;
            case 6:
                result = "Magenta";
                break;
            case 7:
                result = "Gray";
                break;
            case 8:
                result = "Dark Gray";
                break;
            case 9:
                result = "Blue";
                break;
            case 10:
                result = "White";
                break;
        }
        return result;
    }

    /**
     * Returns the distance in meters between two points given as degrees plus elevation: the
     * haversine formula gives the great-circle surface distance on a sphere of radius 6371 km,
     * which is converted to meters and combined with the elevation difference by Pythagoras, so
     * elevations are taken as meters. Example: (0, 0, 100) to (1, 0, 100) gives about 111195 m;
     * the same latitude and longitude with elevations 100 and 130 gives 30.
     */
    static public double Distance(double lat1, double lng1,double ele1, double lat2, double lng2,double ele2) {

        double earthRadius = 6371; //kilometers
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // a is the squared half-chord between the points; the longitude term is scaled by the
        // cosines of both latitudes because meridians converge toward the poles.
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // c is the central angle in radians; with a between 0 and 1 it lies between 0 and pi.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // dLat is reused here to hold the surface distance in kilometers; it no longer holds the
        // latitude difference.
        dLat = earthRadius * c;

        // Kilometers are multiplied by 1000 so both legs are in meters before taking the
        // hypotenuse.
        return Math.sqrt(
                Math.pow(dLat * 1000, 2) +
                        Math.pow(ele1-ele2, 2)
        );
    }

    /**
     * Computes the smallest latitude/longitude box containing all points by tracking running
     * minima and maxima, starting from the largest finite doubles so the first point sets all
     * four. Example: (10, 20) and (12, 18) give min lat 10, min lon 18, max lat 12, max lon 20. An
     * empty list reaches the BoundingBox constructor with those untouched starting values, and a
     * null list throws when iterated.
     */
    static public BoundingBox getBoundingBox(List<GeoPoint> geoPoints){
        Double max_lat = -Double.MAX_VALUE;
        Double max_lon = -Double.MAX_VALUE;
        Double min_lon = Double.MAX_VALUE;
        Double min_lat = Double.MAX_VALUE;
        for (GeoPoint geoPoint : geoPoints) {
            if (geoPoint.getLongitude()<min_lon)
                min_lon=geoPoint.getLongitude();
            if (geoPoint.getLongitude()>max_lon)
                max_lon=geoPoint.getLongitude();
            if (geoPoint.getLatitude()>max_lat)
                max_lat=geoPoint.getLatitude();
            if (geoPoint.getLatitude()<min_lat)
                min_lat=geoPoint.getLatitude();
        }
        // Arguments go in the order min latitude, min longitude, max latitude, max longitude, the
        // same order getBoundingBoxFromTwoPoints uses.
        return new BoundingBox(min_lat, min_lon, max_lat, max_lon);
    }

    /**
     * Replaces named HTML character entities for accented Latin letters with plain ASCII letters,
     * drops a few entirely, and then turns every remaining ampersand into a space. Matching is
     * literal and case-sensitive. The ampersand step must stay last, since run earlier it would
     * break every entity before it could match. Example: "Caf&eacute; &amp; Co" becomes "Cafe
     * amp; Co", as &amp; has no rule of its own. The argument must be non-null.
     */
    static public String cleanString(String dirtyString){
        return dirtyString.replace("&Aacute;","A")
                .replace("&Iacute;","I")
                .replace("&Ugrave;","U")
                .replace("&aacute;","a")
                .replace("&iacute;","i")
                .replace("&ugrave;","u")
                .replace("&Acirc;","A")
                .replace("&Icirc;","I")
                .replace("&Uuml;","U")
                .replace("&acirc;","a")
                .replace("&icirc;","i")
                .replace("&uuml;","u")
                .replace("&Agrave;","A")
                .replace("&Igrave;","I")
                .replace("&Ccedil;","C")
                .replace("&agrave;","a")
                .replace("&igrave;","i")
                .replace("&ccedil;","c")
                .replace("&Aring;","A")
                .replace("&Iuml;","I")
                .replace("&Ntilde;","N")
                .replace("&aring;","a")
                .replace("&iuml;","i")
                .replace("&ntilde;","n")
                .replace("&Atilde;","A")
                .replace("&Oacute;","O")
                .replace("&Yacute;","Y")
                .replace("&atilde;","a")
                .replace("&oacute;","o")
                .replace("&yacute;","y")
                .replace("&Auml;","A")
                .replace("&Ocirc;","O")
                .replace("&THORN;","")
                .replace("&auml;","a")
                .replace("&ocirc;","o")
                .replace("&thorn;","")
                .replace("&AElig;","AE")
                .replace("&Ograve;","O")
                .replace("&szlig;","s")
                .replace("&aelig;","ae")
                .replace("&ograve;","o")
                .replace("&Eacute;","E")
                .replace("&Oslash;","")
                .replace("&eacute;","e")
                .replace("&oslash;","")
                .replace("&Ecirc;","E")
                .replace("&Otilde;","O")
                .replace("&ecirc;","e")
                .replace("&otilde;","o")
                .replace("&Egrave;","E")
                .replace("&Ouml;","O")
                .replace("&egrave;","e")
                .replace("&ouml;","o")
                .replace("&Euml;","E")
                .replace("&Uacute;","U")
                .replace("&euml;","e")
                .replace("&uacute;","u")
                .replace("&ETH;","")
                .replace("&Ucirc;","U")
                .replace("&eth;","e")
                .replace("&ucirc;","u")
                .replace("&zdot;","z")
                .replace("&Zdot;","Z")
                .replace("&"," ");
    }

    /**
     * Renders text as a white label with a black outline and stacks it above bmp: the text is
     * padded with a space on each side, drawn into a bitmap sized to fit it, and mergeBitmap
     * centers label and icon horizontally with the label on top. The font resource is loaded
     * through ResourcesCompat on every call, so context must be able to resolve it.
     */
    static public Bitmap textAsBitmap(Context context,Bitmap bmp, String text, float textSize) {
        text= " "+text+" ";
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        Typeface typefaceExtraBold = ResourcesCompat.getFont(context, R.font.boldfont);
        textPaint.setTypeface(typefaceExtraBold);
        textPaint.setTextAlign(Paint.Align.LEFT);


        Paint textStroke = new Paint();
        textStroke.setStyle(Paint.Style.STROKE);
        textStroke.setTextSize(textSize);
        textStroke.setStrokeWidth(4);
        textStroke.setTypeface(typefaceExtraBold);
        textStroke.setColor(Color.BLACK);
        textStroke.setTextAlign(Paint.Align.LEFT);
        // The stroke paint, unlike the fill paint, is created without ANTI_ALIAS_FLAG and carries
        // a black shadow of radius 1 with no offset.
        textStroke.setShadowLayer(1f + 0, 0.0f, 0.0f, Color.BLACK);

        // Drawing at y = -ascent places the top of the tallest glyphs at the bitmap's top edge;
        // height adds descent so descenders fit, plus a small margin. Example: ascent -28 and
        // descent 7 give baseline 28 and height 35.2, which the int cast makes 35.
        float baseline = -textPaint.ascent(); // ascent() is negative
        // Width is measured on the padded text with the fill paint and truncated by the int cast
        // below, so a 120.7 px measurement becomes 120.9 and then 120 px.
        float width = (textPaint.measureText(text) + 0.2f);
        float height = baseline + textPaint.descent() + 0.2f;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap textBitmap = Bitmap.createBitmap((int) width, (int) height, conf); // this creates a MUTABLE bitmap

        Canvas canvas = new Canvas(textBitmap);

        // The stroke pass goes first and the fill pass over it, so the white fill covers the inner
        // half of the black outline and leaves a dark rim; in the opposite order the outline would
        // be painted over the edges of the white glyphs.
        canvas.drawText(text, 0, baseline, textStroke);
        canvas.drawText(text, 0, baseline, textPaint);

        return mergeBitmap(bmp,textBitmap);
    }

    /**
     * Same label rendering as the overload above, but with a 0.4 px margin instead of 0.2, and the
     * label is returned alone rather than merged with an icon.
     */
    static public Bitmap textAsBitmap(Context context, String text, float textSize) {
        text= " "+text+" ";
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        Typeface typefaceExtraBold = ResourcesCompat.getFont(context, R.font.boldfont);
        textPaint.setTypeface(typefaceExtraBold);
        textPaint.setTextAlign(Paint.Align.LEFT);


        Paint textStroke = new Paint();
        textStroke.setStyle(Paint.Style.STROKE);
        textStroke.setTextSize(textSize);
        textStroke.setStrokeWidth(4);
        textStroke.setTypeface(typefaceExtraBold);
        textStroke.setColor(Color.BLACK);
        textStroke.setTextAlign(Paint.Align.LEFT);
        textStroke.setShadowLayer(1f + 0, 0.0f, 0.0f, Color.BLACK);

        float baseline = -textPaint.ascent(); // ascent() is negative
        // The int cast below truncates, so this margin only lifts measurements within 0.4 of the
        // next whole pixel: 99.7 becomes 100, while 99.5 stays 99.
        float width = (textPaint.measureText(text) + 0.4f); // round
        float height = baseline + textPaint.descent() + 0.4f;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap textBitmap = Bitmap.createBitmap((int) width, (int) height, conf); // this creates a MUTABLE bitmap

        Canvas canvas = new Canvas(textBitmap);

        canvas.drawText(text, 0, baseline, textStroke);
        canvas.drawText(text, 0, baseline, textPaint);

        return textBitmap;
    }

    /**
     * Stacks foreground above background in a new ARGB_8888 bitmap as wide as the wider input and
     * as tall as both together, centering the narrower one horizontally. Example: a 100 px wide
     * label over a 40 px icon gives width 100 and offset (100 - 40) / 2 = 30, so the icon is drawn
     * at x = 30 just below the label; an odd difference such as 41 rounds down to 20 by integer
     * division.
     */
    static private Bitmap mergeBitmap(Bitmap background, Bitmap foreground) {

        int width, height;
        int overlayRightX = 0;
        // When the widths are equal the else branch runs with offset 0, so both are drawn at x =
        // 0.
        if (foreground.getWidth() > background.getWidth()) {
            width = foreground.getWidth();
            overlayRightX = (foreground.getWidth() - background.getWidth() )/2 ;
        } else {
            width = background.getWidth();
            overlayRightX = (background.getWidth() - foreground.getWidth() ) /2 ;
        }

        // The background's top edge is placed at the foreground's height, so the two images never
        // overlap.
        height = foreground.getHeight() + background.getHeight();


        Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(newbmp);
         if (foreground.getWidth() > background.getWidth()){
             cv.drawBitmap(foreground, 0, 0, null);
             cv.drawBitmap(background, overlayRightX, foreground.getHeight(), null);
         }else {
             cv.drawBitmap(foreground, overlayRightX, 0, null);
             cv.drawBitmap(background, 0, foreground.getHeight(), null);
         }

        return newbmp;
    }

    /**
     * Shortens string to its first location characters and appends "..." when it is non-empty and
     * at least location long; otherwise returns it unchanged, including null and "". Example:
     * ("Mountain", 4) gives "Moun..." and ("Sky", 4) gives "Sky". A string exactly location long
     * also gets the suffix, so ("Peak", 4) becomes "Peak...".
     */
    static public String getSafeSubstring(String string,int location) {

        if (!TextUtils.isEmpty(string) && string.length() >= location) {
            return string.substring(0, location)+"...";
        }

        return string;

    }

    /**
     * Scales bitmapSource to the largest size that fits inside maxWidth x maxHeight while keeping
     * its aspect ratio, enlarging small sources as well as shrinking big ones. If either limit is
     * zero or negative, the source is returned as is without scaling.
     */
    static public Bitmap resizeScale(Bitmap bitmapSource,int maxWidth,int maxHeight) {
        if (maxHeight>0 && maxWidth>0) {
            int sourceWidth = bitmapSource.getWidth();
            int sourceHeight = bitmapSource.getHeight();
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            float ratio = (float) sourceWidth / (float) sourceHeight;
            // If the box is relatively wider than the source, height is the binding limit and
            // width follows from the ratio; otherwise width binds. Example: 400x200 (ratio 2) into
            // 100x100 gives 1 > 2 false, so height = 100 / 2 = 50 and the result is 100x50;
            // 200x400 (ratio 0.5) gives 1 > 0.5, so width = 100 * 0.5 = 50 and the result is
            // 50x100.
            if ((float) finalWidth / (float) finalHeight > ratio) {
                finalWidth = (int) ((float) finalHeight * ratio);
            } else {
                finalHeight = (int) ((float) finalWidth / ratio);
            }
            // The last argument enables bilinear filtering, giving smoother results when the size
            // changes.
            return Bitmap.createScaledBitmap(bitmapSource, finalWidth, finalHeight, true);
        }else {
            return bitmapSource;
        }
    }

    /**
     * Converts the fix to a GeoPoint from its latitude and longitude only, dropping altitude and
     * all other Location data, then delegates to the GeoPoint overload.
     */
    public static BoundingBox getBoundingBoxFromTwoPoints(Location gpsPoint, GeoPoint position) {

        return getBoundingBoxFromTwoPoints(new GeoPoint(gpsPoint.getLatitude(),gpsPoint.getLongitude()),position);
    }
    /**
     * Builds the box spanned by two points by taking the larger and smaller coordinate on each
     * axis; on a tie point1's value is used, which is the same number. Example: point1 (47.2, 8.5)
     * and point2 (46.9, 9.1) give min lat 46.9, min lon 8.5, max lat 47.2, max lon 9.1.
     */
    public static BoundingBox getBoundingBoxFromTwoPoints(GeoPoint point1, GeoPoint point2) {
        double maxLat, minLat, minLong, maxLong;
        if (point2.getLongitude() > point1.getLongitude()) {
            maxLong = point2.getLongitude();
        } else {
            maxLong = point1.getLongitude();
        }
        if (point2.getLongitude() < point1.getLongitude()) {
            minLong = point2.getLongitude();
        } else {
            minLong = point1.getLongitude();
        }
        if (point2.getLatitude() > point1.getLatitude()) {
            maxLat = point2.getLatitude();
        } else {
            maxLat = point1.getLatitude();
        }
        if (point2.getLatitude() < point1.getLatitude()) {
            minLat = point2.getLatitude();
        } else {
            minLat = point1.getLatitude();
        }


        return new BoundingBox(minLat,minLong,maxLat,maxLong);
    }


    /** A reversed copy of the list (List.reversed() needs Java 21). */
    public static <T> List<T> reversed(List<T> list) {
        // Copying into a new ArrayList before reversing leaves the caller's list in its original
        // order; the elements themselves are shared, and the copy can be modified freely. A null
        // list throws here.
        List<T> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }
}
