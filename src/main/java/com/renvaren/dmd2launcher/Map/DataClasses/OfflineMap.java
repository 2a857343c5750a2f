/*
 * Builds a fixed catalogue of .map files grouped into seven regional arrays, and the same class is
 * also the record type for each catalogue entry. A caller creates one OfflineMap and calls a
 * region getter such as getEurope(Context). The first call for a region allocates a fixed-size
 * array, fills each slot with a new entry populated through the setters, resolves a flag drawable
 * through the supplied Context, and stores the array in that region's field. Later calls on the
 * same instance skip construction and return the stored array, so the icons always come from the
 * Context passed on the first call. Each entry holds display text, a file name, a URL, a size
 * label, an integer version and a Date parsed by setDate.
 */
package com.renvaren.dmd2launcher.Map.DataClasses;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The class has two roles. Catalogue entries use only the scalar fields and accessors. The holder
 * instance on which a region getter is called also uses the seven region fields as caches. Entries
 * built inside the getters never have their own region getters called here, so building a
 * catalogue never recurses.
 */
public class OfflineMap {

    /**
     * Display text for the entry. The getters set it separately from the file name and the country
     * names, so the three strings can differ in spacing and wording.
     */
    private String name;
    /**
     * Name of the .map file. In the catalogue entries below it is also the last path segment of
     * the URL, but nothing here derives one from the other, so both must be edited together.
     */
    private String filename;
    /**
     * Free-text country and area names for the entry. Entries use comma-space, bare comma, or
     * run-together words as given, because setCountryNames stores the string unchanged.
     */
    private String coutrynames;

    /**
     * Address the .map file is fetched from. It is stored as a plain String with no parsing or
     * validation in this class.
     */
    private String url;
    /**
     * Flag image for the entry. The getter resolves it once through the Context of the first call
     * and then keeps it in the cached array.
     */
    private Drawable icon;
    /**
     * Human-readable size such as "511MB" or "1.4GB". Because it is a String that mixes MB and GB
     * suffixes and varying decimals, comparing sizes needs the unit parsed first.
     */
    private String size;
    /**
     * Integer version of the map. In the catalogue below, Europe is the only region whose entries
     * use 2; every other entry uses 1.
     */
    private int version;
    /**
     * Parsed from text by setDate. It stays null when setDate was never called or its only parse
     * attempt failed.
     */
    private Date mapdate;

    /**
     * Lazily built region caches: null means the region has not been requested yet. After the
     * first request the same array object is returned every time, so any element a caller replaces
     * or mutates is seen by later callers of that getter.
     */
    private OfflineMap[] Europe = null;
    private OfflineMap[] Australia = null;
    private OfflineMap[] NorthAmerica = null;
    private OfflineMap[] Africa = null;
    private OfflineMap[] Asia = null;
    private OfflineMap[] SouthAmerica = null;
    private OfflineMap[] CentralAmerica = null;

    /**
     * Returns the five Central America entries. It builds them on the first call and returns the
     * cached array on every later call on this instance. The activity Context is used only while
     * building, to load the flag drawables.
     */
    public OfflineMap[] getCentralAmerica (Context activity){

        // This null check alone decides whether to build. Once the field is assigned, later calls
        // go straight to the return and ignore the Context argument.
        if (CentralAmerica == null) {

            // The array length must equal the number of blocks below. Fewer blocks would leave
            // null slots in the returned array, and more would throw
            // ArrayIndexOutOfBoundsException.
            CentralAmerica = new OfflineMap[5];

            {
                // Each catalogue row is a fresh OfflineMap. Only its scalar fields are set, and
                // its own region caches stay null.
                OfflineMap map = new OfflineMap();
                map.setName("Guatemala, Belize, El Salvador");
                map.setFileName("GuatemalaBelizeElSalvador.map");
                // Here the country string repeats the display name exactly, with comma-space
                // separators. The two fields are set independently, so editing one does not change
                // the other.
                map.setCountryNames("Guatemala, Belize, El Salvador");
                map.setSize("511MB");
                map.setVersion(1);
                map.setDate("2022-09-07");
                map.setURL("https://mapstore.example/maps/topo/central-america/GuatemalaBelizeElSalvador.map");

                // The drawable is resolved through this call's Context and kept in the cached
                // array. A later call that passes a different Context still receives this same
                // Drawable.
                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_guatemala));
                // Index 0 of 5. Slots are written by explicit index, so adding an entry in the
                // middle means renumbering every later block and raising the array size.
                CentralAmerica[0] = map;
            }
            {
                // Single-country entry: the display name, the file stem and the country string are
                // the same word.
                OfflineMap map = new OfflineMap();
                map.setName("Honduras");
                map.setFileName("Honduras.map");
                map.setCountryNames("Honduras");
                // A megabyte label. Other regions mix in gigabyte labels, so the suffix matters
                // when reading sizes.
                map.setSize("343MB");
                map.setVersion(1);
                map.setDate("2022-09-07");
                map.setURL("https://mapstore.example/maps/topo/central-america/Honduras.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_honduras));
                CentralAmerica[1] = map;
            }
            {
                // Index 2. Like every entry in this region it uses version 1, which getVersion
                // returns unchanged.
                OfflineMap map = new OfflineMap();
                map.setName("Nicaragua");
                map.setFileName("Nicaragua.map");
                map.setCountryNames("Nicaragua");
                map.setSize("183MB");
                map.setVersion(1);
                map.setDate("2022-09-07");
                map.setURL("https://mapstore.example/maps/topo/central-america/Nicaragua.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_nicaragua));
                CentralAmerica[2] = map;
            }
            {
                // Index 3. The URL ends in the same file name passed to setFileName, and the two
                // must stay in step by hand.
                OfflineMap map = new OfflineMap();
                map.setName("Panama");
                map.setFileName("Panama.map");
                map.setCountryNames("Panama");
                map.setSize("161MB");
                map.setVersion(1);
                map.setDate("2022-09-07");
                map.setURL("https://mapstore.example/maps/topo/central-america/Panama.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_panama));
                CentralAmerica[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name, file stem and country string are the same run-together word.
                // The setters store text verbatim, so no spacing is added anywhere.
                map.setName("CostaRica");
                map.setFileName("CostaRica.map");
                map.setCountryNames("CostaRica");
                map.setSize("93MB");
                map.setVersion(1);
                map.setDate("2022-09-07");
                map.setURL("https://mapstore.example/maps/topo/central-america/CostaRica.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_costarica));
                // Last of the 5 slots, so the returned array has no null elements. A sixth block
                // writing index 5 would throw unless the allocation above also grew.
                CentralAmerica[4] = map;
            }
        }

        // The same array instance is returned on every call, whether it was just built or cached
        // earlier.
        return CentralAmerica;
    }

    /**
     * Returns the eight South America entries. It follows the same build-once pattern: the Context
     * is used only on the first call on this instance, and then the stored array is returned.
     */
    public OfflineMap[] getSouthAmerica (Context activity){

        // Skips rebuilding once built, so the Context argument on later calls has no effect.
        if (SouthAmerica == null) {

            // Eight slots, indices 0 to 7, one for each block below.
            SouthAmerica = new OfflineMap[8];

            {
                // The first of three Brasil entries split by area. All three share the country
                // string "Brasil" and one flag resource, so only the name, file and URL tell them
                // apart.
                OfflineMap map = new OfflineMap();
                map.setName("Brasil - Amazonas");
                map.setFileName("BrasilAmazonas.map");
                map.setCountryNames("Brasil");
                // A gigabyte label with one decimal. Colombia and Venezuela below use megabyte
                // labels, so these strings do not sort numerically as text.
                map.setSize("1.4GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/BrasilAmazonas.map");

                // The same flag resource is requested in each Brasil block. Each request goes
                // through the Context separately and fills its own entry's icon field.
                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_brasil));
                SouthAmerica[0] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Second Brasil area entry, at index 1, with the same country string and flag as
                // index 0.
                map.setName("Brasil - Coast North");
                map.setFileName("BrasilCoastNorth.map");
                map.setCountryNames("Brasil");
                map.setSize("1.3GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/BrasilCoastNorth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_brasil));
                SouthAmerica[1] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Third Brasil area entry, at index 2. It has the largest size label in this
                // region.
                map.setName("Brasil - Coast South");
                map.setFileName("BrasilCoastSouth.map");
                map.setCountryNames("Brasil");
                map.setSize("1.9GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/BrasilCoastSouth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_brasil));
                SouthAmerica[2] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name uses an ampersand, while the country string runs both countries
                // into one token. Splitting that string on commas therefore yields a single item,
                // although a substring search for either country still matches.
                map.setName("Chile & Argentina - North");
                map.setFileName("ChileArgentinaNorth.map");
                map.setCountryNames("ChileArgentina");
                map.setSize("1.3GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/ChileArgentinaNorth.map");

                // One flag resource covers both Chile and Argentina entries, at indices 3 and 4.
                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_chile_argentina));
                SouthAmerica[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The southern half of the pair. Its country string and flag are identical to
                // index 3; only the name, file, URL and size differ.
                map.setName("Chile & Argentina - South");
                map.setFileName("ChileArgentinaSouth.map");
                map.setCountryNames("ChileArgentina");
                map.setSize("1.4GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/ChileArgentinaSouth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_chile_argentina));
                SouthAmerica[4] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 5, a single-country entry with a megabyte size label.
                map.setName("Colombia");
                map.setFileName("Colombia.map");
                map.setCountryNames("Colombia");
                map.setSize("988MB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/Colombia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_columbia));
                SouthAmerica[5] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // A two-country entry. As with Chile and Argentina, the country string joins the
                // two names without a separator.
                map.setName("Peru & Ecuador");
                map.setFileName("PeruEcuador.map");
                map.setCountryNames("PeruEcuador");
                map.setSize("1.6GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/PeruEcuador.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_peru_ecuador));
                SouthAmerica[6] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Final entry at index 7. It fills all 8 slots, so no element of the returned
                // array is null.
                map.setName("Venezuela");
                map.setFileName("Venezuela.map");
                map.setCountryNames("Venezuela");
                map.setSize("677MB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/south-america/Venezuela.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.maps_maps_flags_venezuela));
                SouthAmerica[7] = map;
            }
        }

        // Returns the cached array, which is shared by all callers of this getter on this
        // instance.
        return SouthAmerica;
    }

    /**
     * Returns the fifteen Asia entries. It builds them once per instance, loads each flag through
     * the first caller's Context, and returns the same array afterwards.
     */
    public OfflineMap[] getAsia (Context activity){

        // The guard that makes the build run only once. Later calls skip all fifteen drawable
        // lookups.
        if (Asia == null) {

            // Fifteen slots, indices 0 to 14. The last block writes index 14.
            Asia = new OfflineMap[15];

            {
                // Multi-country entry whose display name and country string carry the same
                // eight-item list. The file stem is a single shorter word, so the file name cannot
                // be derived from the display name.
                OfflineMap map = new OfflineMap();
                map.setName("Kuwait, Saudi-Arabia, Bahrain, Qatar, UAE, Dubai, Oman, Yemen");
                map.setFileName("ArabPeninsular.map");
                map.setCountryNames("Kuwait, Saudi-Arabia, Bahrain, Qatar, UAE, Dubai, Oman, Yemen");
                map.setSize("1.6GB");
                map.setVersion(1);
                // Entries in this region do not share one date. setDate parses each string into
                // its own Date object, so no two entries share one.
                map.setDate("2021-01-03");
                map.setURL("https://mapstore.example/maps/topo/asia/ArabPeninsular.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_arab_peninsular));
                Asia[0] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // First of four China area entries, at indices 1 to 4. All four share the country
                // string "China" and one flag resource.
                map.setName("China - East");
                map.setFileName("ChinaEast.map");
                map.setCountryNames("China");
                map.setSize("1.9GB");
                map.setVersion(1);
                map.setDate("2021-01-02");
                map.setURL("https://mapstore.example/maps/topo/asia/ChinaEast.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_china));
                Asia[1] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                map.setName("China - North");
                map.setFileName("ChinaNorth.map");
                map.setCountryNames("China");
                // A size label with two decimals, where its neighbours have one. The label is kept
                // exactly as written.
                map.setSize("1.36GB");
                map.setVersion(1);
                map.setDate("2021-01-02");
                map.setURL("https://mapstore.example/maps/topo/asia/ChinaNorth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_china));
                Asia[2] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                map.setName("China - South");
                map.setFileName("ChinaSouth.map");
                map.setCountryNames("China");
                map.setSize("1.9GB");
                map.setVersion(1);
                map.setDate("2021-01-02");
                map.setURL("https://mapstore.example/maps/topo/asia/ChinaSouth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_china));
                Asia[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Last of the four China entries. Its date string differs from the other three,
                // which only changes the parsed Date.
                map.setName("China - West");
                map.setFileName("ChinaWest.map");
                map.setCountryNames("China");
                map.setSize("1.61GB");
                map.setVersion(1);
                map.setDate("2021-01-03");
                map.setURL("https://mapstore.example/maps/topo/asia/ChinaWest.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_china));
                Asia[4] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Three-country entry. The display name and the country string match word for
                // word, separated by comma-space.
                map.setName("Georgia, Armenia, Azerbaijan");
                map.setFileName("GeorgiaArmeniaAzerbaijan.map");
                map.setCountryNames("Georgia, Armenia, Azerbaijan");
                map.setSize("544MB");
                map.setVersion(1);
                map.setDate("2021-01-02");
                map.setURL("https://mapstore.example/maps/topo/asia/GeorgiaArmeniaAzerbaijan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_georgia_armenia_azerbaijan));
                Asia[5] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 6. This gigabyte label is one of the largest in the region, but as a
                // String it cannot be compared with "302MB" without parsing the unit.
                map.setName("India");
                map.setFileName("India.map");
                map.setCountryNames("India");
                map.setSize("2.97GB");
                map.setVersion(1);
                map.setDate("2021-01-04");
                map.setURL("https://mapstore.example/maps/topo/asia/India.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_india));
                Asia[6] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Four-country entry with identical display and country text. The file stem
                // concatenates the four names.
                map.setName("Israel, Syria, Jordan, Lebanon");
                map.setFileName("IsraelSyriaJordanLebanon.map");
                map.setCountryNames("Israel, Syria, Jordan, Lebanon");
                map.setSize("428MB");
                map.setVersion(1);
                map.setDate("2021-01-03");
                map.setURL("https://mapstore.example/maps/topo/asia/IsraelSyriaJordanLebanon.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_israelsyriajordanlebanon));
                Asia[7] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 8, single-country entry.
                map.setName("Japan");
                map.setFileName("Japan.map");
                map.setCountryNames("Japan");
                map.setSize("1.55GB");
                map.setVersion(1);
                map.setDate("2021-01-03");
                map.setURL("https://mapstore.example/maps/topo/asia/Japan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_japan));
                Asia[8] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name has a space, but the country string is the run-together
                // "SouthKorea". A search for the spaced form would match the name but not the
                // country string.
                map.setName("South Korea");
                map.setFileName("SouthKorea.map");
                map.setCountryNames("SouthKorea");
                map.setSize("302MB");
                map.setVersion(1);
                map.setDate("2021-01-03");
                map.setURL("https://mapstore.example/maps/topo/asia/SouthKorea.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_south_korea));
                Asia[9] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 10, single-country entry with a megabyte size.
                map.setName("Philippines");
                map.setFileName("Philippines.map");
                map.setCountryNames("Philippines");
                map.setSize("622MB");
                map.setVersion(1);
                map.setDate("2021-01-03");
                map.setURL("https://mapstore.example/maps/topo/asia/Philippines.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_philippines));
                Asia[10] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // This country string uses bare commas with no spaces, unlike the comma-space list
                // in the display name. Code that splits on ", " would not separate these four
                // names.
                map.setName("Thailand, Laos, Cambodia, Vietnam");
                map.setFileName("ThailandLaosCambodiaVietnam.map");
                map.setCountryNames("Thailand,Laos,Cambodia,Vietnam");
                map.setSize("1.6GB");
                map.setVersion(1);
                map.setDate("2021-03-31");
                map.setURL("https://mapstore.example/maps/topo/asia/ThailandLaosCambodiaVietnam.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_thailand_laos_vietnam_cambodia));
                Asia[11] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 12, a single-country entry.
                map.setName("Kyrgyzstan");
                map.setFileName("Kyrgyzstan.map");
                map.setCountryNames("Kyrgyzstan");
                map.setSize("533MB");
                map.setVersion(1);
                map.setDate("2022-09-07");
                map.setURL("https://mapstore.example/maps/topo/asia/Kyrgyzstan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_kyrgyzstan));
                Asia[12] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 13, with the smallest size label in this region.
                map.setName("Taiwan");
                map.setFileName("Taiwan.map");
                map.setCountryNames("Taiwan");
                map.setSize("140MB");
                map.setVersion(1);
                map.setDate("2022-09-12");
                map.setURL("https://mapstore.example/maps/topo/asia/Taiwan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_taiwan));
                Asia[13] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 14, the last of the 15 slots. Its country string again uses a bare comma
                // while the display name uses an ampersand.
                map.setName("Malaysia & Indonesia");
                map.setFileName("MalaysiaIndonesia.map");
                map.setCountryNames("Malaysia,Indonesia");
                map.setSize("3.1GB");
                map.setVersion(1);
                map.setDate("2022-09-12");
                map.setURL("https://mapstore.example/maps/topo/asia/MalaysiaIndonesia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_malay_indonesia));
                Asia[14] = map;
            }
        }

        // Returns the Asia array, built on the first call or cached from before.
        return Asia;
    }

    /**
     * Returns the six Africa entries. It uses the same build-once cache as the other regions, so
     * the Context matters only on the first call on this instance.
     */
    public OfflineMap[] getAfrica (Context activity){

        // The build is skipped whenever the Africa field already holds an array.
        if (Africa == null) {

            // Six slots, indices 0 to 5.
            Africa = new OfflineMap[6];

            {
                // Index 0, a single-country entry.
                OfflineMap map = new OfflineMap();
                map.setName("Angola");
                map.setFileName("Angola.map");
                map.setCountryNames("Angola");
                map.setSize("449MB");
                map.setVersion(1);
                map.setDate("2020-09-01");
                map.setURL("https://mapstore.example/maps/topo/africa/Angola.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_angola));
                Africa[0] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 1, a single-country entry with its own flag resource.
                map.setName("Mauritania");
                map.setFileName("Mauritania.map");
                map.setCountryNames("Mauritania");
                map.setSize("396MB");
                map.setVersion(1);
                map.setDate("2020-09-02");
                map.setURL("https://mapstore.example/maps/topo/africa/Mauritania.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_mauritania));
                Africa[1] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 2, a single-country entry.
                map.setName("Morocco");
                map.setFileName("Morocco.map");
                map.setCountryNames("Morocco");
                map.setSize("420MB");
                map.setVersion(1);
                map.setDate("2020-09-02");
                map.setURL("https://mapstore.example/maps/topo/africa/Morocco.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_morocco));
                Africa[2] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name and the country string both keep the space. The file stem drops
                // it.
                map.setName("South Africa");
                map.setFileName("SouthAfrica.map");
                map.setCountryNames("South Africa");
                map.setSize("795MB");
                map.setVersion(1);
                map.setDate("2020-09-02");
                map.setURL("https://mapstore.example/maps/topo/africa/SouthAfrica.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_southafrica));
                Africa[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The country string starts with the region name itself and then lists its
                // countries. Some names contain accented letters, which Java holds as ordinary
                // UTF-16 characters provided the source file is compiled with an encoding that
                // preserves them.
                map.setName("West Africa");
                map.setFileName("WestAfrica.map");
                map.setCountryNames("West Africa, Senegal, Gambia, Guinée-Bissau, Guinée, Sierra Leone, Liberia, Côte d'Ivoire, Ghana, Togo, Benin");
                map.setSize("903MB");
                map.setVersion(1);
                map.setDate("2022-01-02");
                map.setURL("https://mapstore.example/maps/topo/africa/WestAfrica.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_westafrica));
                Africa[4] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 5, the last of six. It fills the array, so no returned element is null.
                map.setName("Tunisia");
                map.setFileName("Tunisia.map");
                map.setCountryNames("Tunisia");
                map.setSize("175MB");
                map.setVersion(1);
                map.setDate("2022-01-02");
                map.setURL("https://mapstore.example/maps/topo/africa/Tunisia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_tunisia));
                Africa[5] = map;
            }
        }

        // Returns the Africa array instance held in the field.
        return Africa;
    }
    /**
     * Returns the thirty-six North America entries: ten Canada entries, twenty-five USA entries
     * and Mexico. It uses the same build-once cache, with drawables resolved through the first
     * caller's Context.
     */
    public OfflineMap[] getNorthAmerica (Context activity){

        // Once built, all 36 entries and their drawables are reused, and this guard skips the
        // whole block.
        if (NorthAmerica == null) {

            // Thirty-six slots: Canada fills indices 0 to 9, the USA fills 10 to 34, and Mexico
            // takes 35.
            NorthAmerica = new OfflineMap[36];

            {
                // Canada entries put the country first and then the province in the country
                // string, separated by comma-space.
                OfflineMap map = new OfflineMap();
                map.setName("Canada - Alberta");
                map.setFileName("Alberta.map");
                map.setCountryNames("Canada, Alberta");
                map.setSize("616MB");
                map.setVersion(1);
                map.setDate("2020-09-10");
                map.setURL("https://mapstore.example/maps/topo/north-america/Alberta.map");

                // The same Canada flag resource is used for all ten Canadian entries, at indices 0
                // to 9.
                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[0] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                map.setName("Canada - British Columbia");
                map.setFileName("BritishColumbia.map");
                // In the country string the province is written as one run-together word, although
                // the display name spells it with a space.
                map.setCountryNames("Canada, BritishColumbia");
                // A whole-number gigabyte label with no decimal, unlike labels such as "1.4GB"
                // elsewhere.
                map.setSize("2GB");
                map.setVersion(1);
                map.setDate("2020-09-11");
                map.setURL("https://mapstore.example/maps/topo/north-america/BritishColumbia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[1] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 2, a Canadian province entry with the usual country-then-province string.
                map.setName("Canada - Manitoba");
                map.setFileName("Manitoba.map");
                map.setCountryNames("Canada, Manitoba");
                map.setSize("270MB");
                map.setVersion(1);
                map.setDate("2020-09-15");
                map.setURL("https://mapstore.example/maps/topo/north-america/Manitoba.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[2] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Unlike its Canadian neighbours, this entry's country string holds only the
                // country and no territory name.
                map.setName("Canada - NW Territories");
                map.setFileName("NWTerritories.map");
                map.setCountryNames("Canada");
                map.setSize("788MB");
                map.setVersion(1);
                map.setDate("2020-09-11");
                map.setURL("https://mapstore.example/maps/topo/north-america/NWTerritories.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 4, a Canadian province entry.
                map.setName("Canada - Ontario");
                map.setFileName("Ontario.map");
                map.setCountryNames("Canada, Ontario");
                map.setSize("1.4GB");
                map.setVersion(1);
                map.setDate("2020-09-11");
                map.setURL("https://mapstore.example/maps/topo/north-america/Ontario.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[4] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Quebec North and Quebec South share the country string "Canada, Quebec". Only
                // the name, file, URL and size tell them apart.
                map.setName("Canada - Quebec North");
                map.setFileName("QuebecNorth.map");
                map.setCountryNames("Canada, Quebec");
                map.setSize("650MB");
                map.setVersion(1);
                map.setDate("2020-09-10");
                map.setURL("https://mapstore.example/maps/topo/north-america/QuebecNorth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[5] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name lists further provinces in parentheses, but the country string
                // does not include them, so those provinces appear only in the name.
                map.setName("Canada - Quebec South (inc New Brunswick, Nova Scotia, Newfoundland, Labrador)");
                map.setFileName("QuebecSouth.map");
                map.setCountryNames("Canada, Quebec");
                map.setSize("1.2GB");
                map.setVersion(1);
                map.setDate("2020-09-11");
                map.setURL("https://mapstore.example/maps/topo/north-america/QuebecSouth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[6] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 7, a Canadian province entry.
                map.setName("Canada - Saskatchewan");
                map.setFileName("Saskatchewan.map");
                map.setCountryNames("Canada, Saskatchewan");
                map.setSize("228MB");
                map.setVersion(1);
                map.setDate("2020-09-10");
                map.setURL("https://mapstore.example/maps/topo/north-america/Saskatchewan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[7] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // This entry names a city where its siblings name provinces. It is still stored in
                // the same Canada block with the Canada flag.
                map.setName("Canada - Vancouver");
                map.setFileName("Vancouver.map");
                map.setCountryNames("Canada, Vancouver");
                map.setSize("524MB");
                map.setVersion(1);
                map.setDate("2020-09-10");
                map.setURL("https://mapstore.example/maps/topo/north-america/Vancouver.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[8] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 9, the last Canadian entry before the USA entries begin.
                map.setName("Canada - Yukon");
                map.setFileName("Yukon.map");
                map.setCountryNames("Canada, Yukon");
                map.setSize("810MB");
                map.setVersion(1);
                map.setDate("2020-09-10");
                map.setURL("https://mapstore.example/maps/topo/north-america/Yukon.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canada));
                NorthAmerica[9] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The first USA entry, at index 10. USA country strings list several spellings of
                // the country together with the state names in one comma-space string.
                map.setName("USA - Alaska");
                map.setFileName("Alaska.map");
                map.setCountryNames("US, USA, Alaska, United States of America, United States America");
                map.setSize("1.6GB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Alaska.map");

                // The USA flag resource is shared by all twenty-five USA entries, at indices 10 to
                // 34.
                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[10] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // A two-state entry. Both states appear in the display name and in the country
                // string.
                map.setName("USA - Arizona, New Mexico");
                map.setFileName("ArizonaNewMexico.map");
                map.setCountryNames("US, USA, Arizona, New Mexico, United States of America, United States America");
                map.setSize("479MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/ArizonaNewMexico.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[11] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 12, a single-state USA entry.
                map.setName("USA - California");
                map.setFileName("California.map");
                map.setCountryNames("US, USA, California, United States of America, United States America");
                map.setSize("944MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/California.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[12] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // A three-state entry. The state names sit between the short and long country
                // spellings.
                map.setName("USA - Carolina, Georgia, Florida");
                map.setFileName("CarolinaGeorgiaFlorida.map");
                map.setCountryNames("US, USA, Carolina, Georgia, Florida, United States of America, United States America");
                map.setSize("854MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/CarolinaGeorgiaFlorida.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[13] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 14, a single-state USA entry.
                map.setName("USA - Dakota");
                map.setFileName("Dakota.map");
                map.setCountryNames("US, USA, Dakota, United States of America, United States America");
                map.setSize("165MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Dakota.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[14] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 15. Its small size label is in megabytes, like most USA entries.
                map.setName("USA - Hawaii");
                map.setFileName("Hawaii.map");
                map.setCountryNames("US, USA, Hawaii, United States of America, United States America");
                map.setSize("131MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Hawaii.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[15] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 16, a single-state USA entry.
                map.setName("USA - Idaho");
                map.setFileName("Idaho.map");
                map.setCountryNames("US, USA, Idaho, United States of America, United States America");
                map.setSize("333MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Idaho.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[16] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 17, a two-state USA entry.
                map.setName("USA - Illinois, Missouri");
                map.setFileName("IllinoisMissouri.map");
                map.setCountryNames("US, USA, Illinois, Missouri, United States of America, United States America");
                map.setSize("389MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/IllinoisMissouri.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[17] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 18, a three-state entry. Its date string differs from most USA entries,
                // giving it a different parsed Date.
                map.setName("USA - Indiana, Ohio, Kentucky");
                map.setFileName("IndianaOhioKentucky.map");
                map.setCountryNames("US, USA, Indiana, Ohio, Kentucky, United States of America, United States America");
                map.setSize("699MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/IndianaOhioKentucky.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[18] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 19, a single-state entry.
                map.setName("USA - Maine");
                map.setFileName("Maine.map");
                map.setCountryNames("US, USA, Maine, United States of America, United States America");
                map.setSize("134MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Maine.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[19] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 20, a two-state entry.
                map.setName("USA - Minnesota, Iowa");
                map.setFileName("MinnesotaIowa.map");
                map.setCountryNames("US, USA, Minnesota, Iowa, United States of America, United States America");
                map.setSize("387MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/MinnesotaIowa.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[20] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 21, a single-state entry.
                map.setName("USA - Montana");
                map.setFileName("Montana.map");
                map.setCountryNames("US, USA, Montana, United States of America, United States America");
                map.setSize("310MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Montana.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[21] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The abbreviated state name appears in the same form in the display name, the
                // file stem and the country string.
                map.setName("USA - Nebraska, Kansas, Oklah");
                map.setFileName("NebraskaKansasOklah.map");
                map.setCountryNames("US, USA, Nebraska, Kansas, Oklah, United States of America, United States America");
                map.setSize("329MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/NebraskaKansasOklah.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[22] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 23, a single-state entry.
                map.setName("USA - Nevada");
                map.setFileName("Nevada.map");
                map.setCountryNames("US, USA, Nevada, United States of America, United States America");
                map.setSize("224MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/Nevada.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[23] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // In this country string the extra states follow the country spellings rather than
                // preceding them. The order has no effect in this class, because the string is
                // only stored and returned.
                map.setName("USA - New York, Vermont, NewHampshire, Massachusetts, Connecticut, RhodeIsland");
                map.setFileName("NewYork.map");
                map.setCountryNames("US, USA, New York, United States of America, United States America, Vermont, NewHampshire, Massachusetts, Connecticut, RhodeIsland");
                map.setSize("772MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/NewYork.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[24] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 25, a single-state entry.
                map.setName("USA - Oregon");
                map.setFileName("Oregon.map");
                map.setCountryNames("US, USA, Oregon, United States of America, United States America");
                map.setSize("365MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Oregon.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[25] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The file stem abbreviates the first state, so it does not match the display name
                // word for word.
                map.setName("USA - Pennsylvania, New Jersey");
                map.setFileName("PennsylvNewJersey.map");
                map.setCountryNames("US, USA, Pennsylvania, New Jersey, United States of America, United States America");
                map.setSize("418MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/PennsylvNewJersey.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[26] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The file stem does not name any of the five states, so only the display name and
                // the country string carry them.
                map.setName("USA - Alabama, Arkansas, Louisiana, Mississippi, Tennessee");
                map.setFileName("South_Mid.map");
                map.setCountryNames("US, USA, Alabama, Arkansas, Louisiana, Mississippi, Tennessee, United States of America, United States America");
                map.setSize("575MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/South_Mid.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[27] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 28, a single-state entry.
                map.setName("USA - Texas");
                map.setFileName("Texas.map");
                map.setCountryNames("US, USA, Texas, United States of America, United States America");
                map.setSize("526MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/Texas.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[28] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 29, a two-state entry.
                map.setName("USA - Utah, Colorado");
                map.setFileName("UtahColorado.map");
                map.setCountryNames("US, USA, Utah, Colorado, United States of America, United States America");
                map.setSize("507MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/UtahColorado.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[29] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The file stem shortens all three state names, while the country string spells
                // them out.
                map.setName("USA - Virginia, Maryland, Delaware");
                map.setFileName("VirgMarylDela.map");
                map.setCountryNames("US, USA, Virginia, Maryland, Delaware, United States of America, United States America");
                map.setSize("539MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/VirgMarylDela.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[30] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 31, a single-state entry.
                map.setName("USA - Washington");
                map.setFileName("Washington.map");
                map.setCountryNames("US, USA, Washington, United States of America, United States America");
                map.setSize("499MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Washington.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[31] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 32, a two-state entry.
                map.setName("USA - Wisconsin, Michigan");
                map.setFileName("WisconsinMichigan.map");
                map.setCountryNames("US, USA, Wisconsin, Michigan, United States of America, United States America");
                map.setSize("619MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/WisconsinMichigan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[32] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 33, a single-state entry.
                map.setName("USA - Wyoming");
                map.setFileName("Wyoming.map");
                map.setCountryNames("US, USA, Wyoming, United States of America, United States America");
                map.setSize("166MB");
                map.setVersion(1);
                map.setDate("2020-08-30");
                map.setURL("https://mapstore.example/maps/topo/north-america/Wyoming.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[33] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 34, the last USA slot. Its size label is the smallest in this array.
                map.setName("USA - Yellowstone");
                map.setFileName("Yellowstone.map");
                map.setCountryNames("US, USA, Yellowstone, United States of America, United States America");
                map.setSize("50MB");
                map.setVersion(1);
                map.setDate("2020-08-31");
                map.setURL("https://mapstore.example/maps/topo/north-america/Yellowstone.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_usa));
                NorthAmerica[34] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 35, filling the last of the 36 slots. It has its own flag, and its country
                // string holds only the country.
                map.setName("Mexico");
                map.setFileName("Mexico.map");
                map.setCountryNames("Mexico");
                map.setSize("1.8GB");
                map.setVersion(1);
                map.setDate("2021-04-09");
                map.setURL("https://mapstore.example/maps/topo/north-america/Mexico.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_mexico));
                NorthAmerica[35] = map;
            }
        }

        // Returns the North America array held in the field.
        return NorthAmerica;
    }

    /**
     * Returns the eleven Australia and Oceania entries. It builds them once per instance, loads
     * each flag through the first caller's Context, and returns the stored array after that.
     */
    public OfflineMap[] getAustralia (Context activity){

        // Skips the build and ignores the Context once the Australia field holds an array.
        if (Australia == null) {

            // Eleven slots, indices 0 to 10.
            Australia = new OfflineMap[11];

            {
                // First of six Australian area entries, at indices 0 to 5. All six share the
                // country string "Australia" and one flag resource.
                OfflineMap map = new OfflineMap();
                // The display name separates the two states with a slash, while the file stem
                // joins their abbreviations with underscores.
                map.setName("Australia NSW / Victoria");
                map.setFileName("Australia_NSW_VIC.map");
                map.setCountryNames("Australia");
                map.setSize("585MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Australia_NSW_VIC.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_australia));
                Australia[0] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 1. The state appears only in the name and the file stem, because the
                // country string is just the country.
                map.setName("Australia Northern Territories");
                map.setFileName("Australia_NT.map");
                map.setCountryNames("Australia");
                map.setSize("233MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Australia_NT.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_australia));
                Australia[1] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 2, an Australian area entry.
                map.setName("Australia Queensland");
                map.setFileName("Australia_QLD.map");
                map.setCountryNames("Australia");
                map.setSize("523MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Australia_QLD.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_australia));
                Australia[2] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 3, an Australian area entry.
                map.setName("Australia South");
                map.setFileName("Australia_South.map");
                map.setCountryNames("Australia");
                map.setSize("239MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Australia_South.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_australia));
                Australia[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 4, an Australian area entry with a megabyte label.
                map.setName("Australia Tasmania");
                map.setFileName("Australia_Tasmania.map");
                map.setCountryNames("Australia");
                map.setSize("169MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Australia_Tasmania.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_australia));
                Australia[4] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 5, the last Australian area entry.
                map.setName("Australia West");
                map.setFileName("Australia_West.map");
                map.setCountryNames("Australia");
                map.setSize("523MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Australia_West.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_australia));
                Australia[5] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 6. The country string is a bare-comma list of region and island names,
                // stored exactly as written.
                map.setName("Micronesia");
                map.setFileName("Micronesia.map");
                map.setCountryNames("Micronesia,Oceania,Yap,Chuuk,Pohnpei,KosraeYap,Chuuk,Pohnpei,Kosrae");
                // This size label is the same string used for Queensland and Australia West. Sizes
                // are plain text per entry, with no shared constant.
                map.setSize("523MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Micronesia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_micronesia));
                Australia[6] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name and the country string both keep the space. The file stem drops
                // it.
                map.setName("New Zealand");
                map.setFileName("NewZealand.map");
                map.setCountryNames("New Zealand");
                map.setSize("552MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/NewZealand.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_newzealand));
                Australia[7] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 8, a single-country entry with a spaced country string.
                map.setName("Papua New Guinea");
                map.setFileName("PapuaNewGuinea.map");
                map.setCountryNames("Papua New Guinea");
                map.setSize("460MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/PapuaNewGuinea.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_papuanewguinea));
                Australia[8] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 9, with the smallest size label in this region.
                map.setName("Samoa");
                map.setFileName("Samoa.map");
                map.setCountryNames("Samoa");
                map.setSize("5MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/Samoa.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_samoa));
                Australia[9] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 10, the last of eleven. The country string lists four bare-comma names,
                // while the file stem names none of them.
                map.setName("Solomons, New Caledonia, Vanuatu, Fiji");
                map.setFileName("SeaEastOfAustralia.map");
                map.setCountryNames("Solomons,NewCaledonia,Vanuatu,Fiji");
                map.setSize("224MB");
                map.setVersion(1);
                map.setDate("2020-12-21");
                map.setURL("https://mapstore.example/maps/topo/australia-oceania/SeaEastOfAustralia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_solomon_vanatu_fiji));
                Australia[10] = map;
            }
        }

        // Returns the Australia array held in the field.
        return Australia;
    }

    /**
     * Returns the thirty-eight Europe entries, built on the first call on this instance and cached
     * afterwards. It is the only region that mixes version 1 and version 2 entries; nine of its
     * entries carry version 2.
     */
    public OfflineMap[] getEurope (Context activity){

        // Once built, the Europe array and its drawables are reused, and later Context arguments
        // are ignored.
        if (Europe == null) {

            // Thirty-eight slots. The last block writes index 37.
            Europe = new OfflineMap[38];

            {
                // A multi-country entry. Several of these countries also have their own entries
                // below, so one country name can appear in more than one entry's country string.
                OfflineMap map = new OfflineMap();
                map.setName("Alps");
                map.setFileName("Alps.map");
                map.setCountryNames("France,Switzerland,Monaco,Italy,Liechtenstein,Austria,Germany,Slovenia");
                map.setSize("3.07GB");
                // Version 1 here. Version is a plain int set per entry, independent of the date.
                map.setVersion(1);
                map.setDate("2020-11-01");
                map.setURL("https://mapstore.example/maps/topo/europe/Alps.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_alps));
                Europe[0] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                map.setName("Austria");
                // Index 1. The single-country entry for a country that also appears in the Alps
                // country string.
                map.setFileName("Austria.map");
                map.setCountryNames("Austria");
                map.setSize("1.33GB");
                map.setVersion(1);
                map.setDate("2020-11-30");
                map.setURL("https://mapstore.example/maps/topo/europe/Austria.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_austria));
                Europe[1] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The country string pairs the islands with their country, joined by a bare comma.
                map.setName("Azores");
                map.setFileName("Azores.map");
                map.setCountryNames("Azores,Portugal");
                // A size label with a decimal in megabytes, stored as text exactly as written.
                map.setSize("23.7MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Azores.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_azores));
                Europe[2] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The display name repeats the country list in parentheses, and the country string
                // holds the same six names with comma-space.
                map.setName("Balkan (Croatia, Bosnia, Serbia, Albania, Macedonia, Montenegro)");
                map.setFileName("Balkan.map");
                map.setCountryNames("Croatia, Bosnia, Serbia, Albania, Macedonia, Montenegro");
                map.setSize("708MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Balkan.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_balkan));
                Europe[3] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // As with the Balkan entry, the countries appear in both the display name and the
                // country string.
                map.setName("Baltic (Estonia, Latvia, Lithuania)");
                map.setFileName("Baltic.map");
                map.setCountryNames("Estonia, Latvia, Lithuania");
                map.setSize("376MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Baltic.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_baltic));
                Europe[4] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 5, a single-country entry.
                map.setName("Belarus");
                map.setFileName("Belarus.map");
                map.setCountryNames("Belarus");
                map.setSize("413MB");
                map.setVersion(1);
                map.setDate("2020-12-01");
                map.setURL("https://mapstore.example/maps/topo/europe/Belarus.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_belarus));
                Europe[5] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 6, a single-country entry.
                map.setName("Belgium");
                map.setFileName("Belgium.map");
                map.setCountryNames("Belgium");
                map.setSize("602MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Belgium.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_belgium));
                Europe[6] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 7, a single-country entry.
                map.setName("Bulgaria");
                map.setFileName("Bulgaria.map");
                map.setCountryNames("Bulgaria");
                map.setSize("225MB");
                map.setVersion(1);
                map.setDate("2020-12-01");
                map.setURL("https://mapstore.example/maps/topo/europe/Bulgaria.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_bulgaria));
                Europe[7] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 8. The country string is the area name, identical to the display name.
                map.setName("Canary Islands");
                map.setFileName("CanaryIslands.map");
                map.setCountryNames("Canary Islands");
                map.setSize("71MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/CanaryIslands.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_canary_islands));
                Europe[8] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The country string includes France, which therefore appears in this entry as
                // well as in Alps and the two France entries.
                map.setName("Corse");
                map.setFileName("Corse.map");
                map.setCountryNames("Corse,France");
                map.setSize("65MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Corse.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_corse));
                Europe[9] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 10, a single-country entry.
                map.setName("Cyprus");
                map.setFileName("Cyprus.map");
                map.setCountryNames("Cyprus");
                map.setSize("37MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Cyprus.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_cyprus));
                Europe[10] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The country string is shorter than the display name, holding only its first
                // word.
                map.setName("Czech Republic");
                map.setFileName("CzechRepublic.map");
                map.setCountryNames("Czech");
                map.setSize("740MB");
                map.setVersion(1);
                map.setDate("2020-11-01");
                map.setURL("https://mapstore.example/maps/topo/europe/CzechRepublic.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_czech_republic));
                Europe[11] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 12, a single-country entry.
                map.setName("Denmark");
                map.setFileName("Denmark.map");
                map.setCountryNames("Denmark");
                map.setSize("404MB");
                map.setVersion(1);
                map.setDate("2020-12-01");
                map.setURL("https://mapstore.example/maps/topo/europe/Denmark.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_denmark));
                Europe[12] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 13, with one of the smallest size labels in Europe.
                map.setName("Faroe Islands");
                map.setFileName("FaroeIslands.map");
                map.setCountryNames("Faroe Islands");
                map.setSize("9MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/FaroeIslands.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_faroe_islands));
                Europe[13] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 14, a single-country entry.
                map.setName("Finland");
                map.setFileName("Finland.map");
                map.setCountryNames("Finland");
                map.setSize("1.1GB");
                map.setVersion(1);
                map.setDate("2020-12-01");
                map.setURL("https://mapstore.example/maps/topo/europe/Finland.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_finland));
                Europe[14] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Version 2, like France South below. Both France entries share the country string
                // and the flag resource.
                map.setName("France - North");
                map.setFileName("FranceNorth.map");
                map.setCountryNames("France");
                map.setSize("1.9GB");
                map.setVersion(2);
                map.setDate("2022-01-07");
                map.setURL("https://mapstore.example/maps/topo/europe/FranceNorth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_france));
                Europe[15] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 16, the southern France entry with the same country string and flag as
                // index 15.
                map.setName("France - South");
                map.setFileName("FranceSouth.map");
                map.setCountryNames("France");
                map.setSize("2.1GB");
                map.setVersion(2);
                map.setDate("2022-01-07");
                map.setURL("https://mapstore.example/maps/topo/europe/FranceSouth.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_france));
                Europe[16] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 17, a single-country entry with version 2.
                map.setName("Germany");
                map.setFileName("Germany.map");
                map.setCountryNames("Germany");
                map.setSize("2.1GB");
                map.setVersion(2);
                map.setDate("2022-01-06");
                map.setURL("https://mapstore.example/maps/topo/europe/Germany.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_germany));
                Europe[17] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The country string lists several alternative names for the area, and its flag
                // resource differs from the display name's wording.
                map.setName("Great Britain");
                map.setFileName("GreatBritain.map");
                map.setCountryNames("United Kingdom,England,Northern Ireland,Great Britain,Scotland");
                map.setSize("1.3GB");
                map.setVersion(2);
                map.setDate("2022-01-07");
                map.setURL("https://mapstore.example/maps/topo/europe/GreatBritain.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_united_kingdom));
                Europe[18] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 19, a single-country entry.
                map.setName("Greece");
                map.setFileName("Greece.map");
                map.setCountryNames("Greece");
                map.setSize("444MB");
                map.setVersion(1);
                map.setDate("2020-11-30");
                map.setURL("https://mapstore.example/maps/topo/europe/Greece.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_greece));
                Europe[19] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 20, a single-country entry.
                map.setName("Greenland");
                map.setFileName("Greenland.map");
                map.setCountryNames("Greenland");
                map.setSize("107MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Greenland.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_greenland));
                Europe[20] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 21, a single-country entry.
                map.setName("Hungary");
                map.setFileName("Hungary.map");
                map.setCountryNames("Hungary");
                map.setSize("304MB");
                map.setVersion(1);
                map.setDate("2020-11-30");
                map.setURL("https://mapstore.example/maps/topo/europe/Hungary.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_hungary));
                Europe[21] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 22, a single-country entry.
                map.setName("Iceland");
                map.setFileName("Iceland.map");
                map.setCountryNames("Iceland");
                map.setSize("181MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Iceland.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_iceland));
                Europe[22] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 23, a single-country entry.
                map.setName("Ireland");
                map.setFileName("Ireland.map");
                map.setCountryNames("Ireland");
                map.setSize("277MB");
                map.setVersion(1);
                map.setDate("2020-11-30");
                map.setURL("https://mapstore.example/maps/topo/europe/Ireland.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_ireland));
                Europe[23] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 24, a version 2 entry with one of the largest size labels in this array.
                map.setName("Italy");
                map.setFileName("Italy.map");
                map.setCountryNames("Italy");
                map.setSize("2.4GB");
                map.setVersion(2);
                map.setDate("2022-01-07");
                map.setURL("https://mapstore.example/maps/topo/europe/Italy.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_italy));
                Europe[24] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Like the Azores entry, the country string pairs the island with its country
                // using a bare comma.
                map.setName("Madeira");
                map.setFileName("Madeira.map");
                map.setCountryNames("Madeira,Portugal");
                map.setSize("9MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Madeira.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_madeira));
                Europe[25] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 26, with the smallest size label in Europe.
                map.setName("Malta");
                map.setFileName("Malta.map");
                map.setCountryNames("Malta");
                map.setSize("8MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Malta.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_malta));
                Europe[26] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 27, a version 2 entry whose size label is a whole number of gigabytes.
                map.setName("Netherlands");
                map.setFileName("Netherlands.map");
                map.setCountryNames("Netherlands");
                map.setSize("1GB");
                map.setVersion(2);
                map.setDate("2022-01-07");
                map.setURL("https://mapstore.example/maps/topo/europe/Netherlands.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_netherlands));
                Europe[27] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 28, a version 2 entry.
                map.setName("Norway");
                map.setFileName("Norway.map");
                map.setCountryNames("Norway");
                map.setSize("1.9GB");
                map.setVersion(2);
                map.setDate("2022-01-06");
                map.setURL("https://mapstore.example/maps/topo/europe/Norway.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_norway));
                Europe[28] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 29, a single-country entry.
                map.setName("Poland");
                map.setFileName("Poland.map");
                map.setCountryNames("Poland");
                map.setSize("1.4GB");
                map.setVersion(1);
                map.setDate("2020-12-02");
                map.setURL("https://mapstore.example/maps/topo/europe/Poland.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_poland));
                Europe[29] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // The file stem lists the two countries in the reverse order of the display name
                // and the country string.
                map.setName("Portugal & Spain");
                map.setFileName("SpainPortugal.map");
                map.setCountryNames("Portugal,Spain");
                map.setSize("1.6GB");
                map.setVersion(2);
                map.setDate("2022-01-06");
                map.setURL("https://mapstore.example/maps/topo/europe/SpainPortugal.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_portugal_spain));
                Europe[30] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Two countries joined by a bare comma in the country string and by an ampersand
                // in the display name.
                map.setName("Romania & Moldova");
                map.setFileName("RomaniaMoldova.map");
                map.setCountryNames("Romania,Moldova");
                map.setSize("517MB");
                map.setVersion(1);
                map.setDate("2020-12-02");
                map.setURL("https://mapstore.example/maps/topo/europe/RomaniaMoldova.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_romenia));
                Europe[31] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 32, a single-country entry.
                map.setName("Slovakia");
                map.setFileName("Slovakia.map");
                map.setCountryNames("Slovakia");
                map.setSize("308MB");
                map.setVersion(1);
                map.setDate("2020-12-02");
                map.setURL("https://mapstore.example/maps/topo/europe/Slovakia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_slovakia));
                Europe[32] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 33. This country also appears in the Alps entry's country string.
                map.setName("Slovenia");
                map.setFileName("Slovenia.map");
                map.setCountryNames("Slovenia");
                map.setSize("549MB");
                map.setVersion(1);
                map.setDate("2020-11-29");
                map.setURL("https://mapstore.example/maps/topo/europe/Slovenia.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_slovenia));
                Europe[33] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 34, the last version 2 entry in this array.
                map.setName("Sweden");
                map.setFileName("Sweden.map");
                map.setCountryNames("Sweden");
                map.setSize("1.2GB");
                map.setVersion(2);
                map.setDate("2022-01-08");
                map.setURL("https://mapstore.example/maps/topo/europe/Sweden.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_sweden));
                Europe[34] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 35. This country also appears in the Alps entry's country string.
                map.setName("Switzerland");
                map.setFileName("Switzerland.map");
                map.setCountryNames("Switzerland");
                map.setSize("855MB");
                map.setVersion(1);
                map.setDate("2020-12-02");
                map.setURL("https://mapstore.example/maps/topo/europe/Switzerland.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_switzerland));
                Europe[35] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 36, a single-country entry.
                map.setName("Turkey");
                map.setFileName("Turkey.map");
                map.setCountryNames("Turkey");
                map.setSize("1.2GB");
                map.setVersion(1);
                map.setDate("2020-12-02");
                map.setURL("https://mapstore.example/maps/topo/europe/Turkey.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_turkey));
                Europe[36] = map;
            }
            {
                OfflineMap map = new OfflineMap();
                // Index 37, the last of the 38 slots, so the returned array has no null elements.
                map.setName("Ukraine");
                map.setFileName("Ukraine.map");
                map.setCountryNames("Ukraine");
                map.setSize("1.2GB");
                map.setVersion(1);
                map.setDate("2020-12-02");
                map.setURL("https://mapstore.example/maps/topo/europe/Ukraine.map");

                map.setIcon(AppCompatResources.getDrawable(activity, R.drawable.map_maps_flags_ukraine));
                Europe[37] = map;
            }
        }

        // Returns the Europe array held in the field.
        return Europe;
    }
    /**
     * The accessors return the stored fields without computing anything, so each reflects whatever
     * the matching setter last assigned.
     */
    public String getName() { return name; }
    public String getFileName() { return filename; }
    /**
     * Returns the raw country text. Separators differ between entries, so callers that split it
     * must handle both ", " and ",".
     */
    public String getCountryNames() { return coutrynames; }
    public String getURL() { return url; }
    public Drawable getIcon() { return icon; }
    /**
     * Returns the size label as text, for example "1.4GB", not a byte count.
     */
    public String getSize() { return size; }
    public int getVersion() { return version; }
    /**
     * Returns the stored Date object itself, so mutating it changes this entry's date. The result
     * is null if setDate never parsed successfully.
     */
    public Date getDate() { return mapdate; }
    /**
     * The setters assign without validation, so null or empty strings are stored as given.
     */
    public void setName(String NameToSet) { name = NameToSet; }
    public void setFileName(String FilenameToSet) { filename = FilenameToSet; }
    public void setCountryNames(String CountrynamesToSet) { coutrynames = CountrynamesToSet; }
    public void setURL(String UrlToSet) { url = UrlToSet; }
    public void setIcon(Drawable IconToSet) { icon = IconToSet; }
    public void setSize(String SizeToSet) { size = SizeToSet; }
    /**
     * Any int is accepted, and there is no range check.
     */
    public void setVersion(int VersionToSet) { version = VersionToSet; }
    /**
     * Parses a year-month-day string with hyphens into mapdate, giving midnight of that day in the
     * device's default time zone.
     */
    public void setDate (String dtStart) {
        // A new formatter is created on each call, so no formatter state is shared between calls
        // or threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
            // into the next year instead of failing. Text after a valid date is ignored.
            mapdate = format.parse(dtStart);
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and mapdate keeps its previous value,
            // which is null for a new entry. The caller gets no signal that parsing failed.
            e.printStackTrace();
        }
    }


}
