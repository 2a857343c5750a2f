package com.renvaren.dmdplayground.map.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Matches an address to a US state or Canadian province, and region data files to that region.
 */

public final class Distances {

    public final String slug;
    public final String code;
    public final String name;
    /**
     * True when the full region name matched, false when a short code matched.
     */
    public final boolean matchedByName;
    /**
     * The place before the region, its parts joined with ", ".
     */
    public final String text;


    /** A US ZIP code, five digits with an optional four-digit extension. */
    public static final Pattern zipPattern = Pattern.compile("^\\d{5}(-\\d{4})?$");

    /** A Canadian postal code written without a space, as in "V8R1A1". */
    public static final Pattern fullPostalPattern = Pattern.compile("^[A-Za-z]\\d[A-Za-z]\\d[A-Za-z]\\d$");

    /** The first half of a Canadian postal code, as in "V8R". */
    public static final Pattern postalPrefixPattern = Pattern.compile("^[A-Za-z]\\d[A-Za-z]$");

    /** The second half of a Canadian postal code, as in "1A1". */
    public static final Pattern partialPostalPattern = Pattern.compile("^\\d[A-Za-z]\\d$");

    /** Dictionary words that are valid state or province abbreviations. */
    public static final Set<String> noiseWords = new HashSet<>(Arrays.asList(
            "in", "or", "me", "hi", "ok", "oh", "id", "on", "al", "ma", "pa"));


    /** Words that start place names, so a lone one is not taken for a place by itself. */
    public static final Set<String> placeWords = new HashSet<>(Arrays.asList(
            "lake", "lakes", "mount", "mt", "mountain", "fort", "ft", "cape",
            "port", "point", "bay", "gulf", "river", "university", "college", "bank", "hotel",
            "north", "south", "east", "west", "central", "upper", "lower",
            "northern", "southern", "eastern", "western", "new", "old", "greater"));

    /** Short code to region, in various formats, e.g. {@code "on"}, {@code "nfld"}, {@code "pei"}. */
    public static final Map<String, Region> regionsByCode = new HashMap<>();

    /** Normalised region name to region, e.g. {@code "british columbia"}. */
    public static final Map<String, Region> regionsByName = new HashMap<>();

    public static final class Region {
        public final String slug;
        public final String code;
        public final String name;

        public Region(String slug, String code, String name) {
            this.slug = slug;
            this.code = code;
            this.name = name;
        }
    }

    static {
        // The maps are declared above this block, and static initialisers run in textual order.
        // Moved below this block, they would still be null here.
        registerUs("AL", "Alabama");
        registerUs("AK", "Alaska");
        registerUs("AZ", "Arizona");
        registerUs("AR", "Arkansas");
        registerUs("CA", "California");
        registerUs("CO", "Colorado");
        registerUs("CT", "Connecticut");
        registerUs("DE", "Delaware");
        registerUs("DC", "District of Columbia");
        registerUs("FL", "Florida");
        registerUs("GA", "Georgia");
        registerUs("HI", "Hawaii");
        registerUs("ID", "Idaho");
        registerUs("IL", "Illinois");
        registerUs("IN", "Indiana");
        registerUs("IA", "Iowa");
        registerUs("KS", "Kansas");
        registerUs("KY", "Kentucky");
        registerUs("LA", "Louisiana");
        registerUs("ME", "Maine");
        registerUs("MD", "Maryland");
        registerUs("MA", "Massachusetts");
        registerUs("MI", "Michigan");
        registerUs("MN", "Minnesota");
        registerUs("MS", "Mississippi");
        registerUs("MO", "Missouri");
        registerUs("MT", "Montana");
        registerUs("NE", "Nebraska");
        registerUs("NV", "Nevada");
        registerUs("NH", "New Hampshire");
        registerUs("NJ", "New Jersey");
        registerUs("NM", "New Mexico");
        registerUs("NY", "New York");
        registerUs("NC", "North Carolina");
        registerUs("ND", "North Dakota");
        registerUs("OH", "Ohio");
        registerUs("OK", "Oklahoma");
        registerUs("OR", "Oregon");
        registerUs("PA", "Pennsylvania");
        registerUs("RI", "Rhode Island");
        registerUs("SC", "South Carolina");
        registerUs("SD", "South Dakota");
        registerUs("TN", "Tennessee");
        registerUs("TX", "Texas");
        registerUs("UT", "Utah");
        registerUs("VT", "Vermont");
        registerUs("VA", "Virginia");
        registerUs("WA", "Washington");
        registerUs("WV", "West Virginia");
        registerUs("WI", "Wisconsin");
        registerUs("WY", "Wyoming");
        registerUs("PR", "Puerto Rico");
        registerUs("VI", "US Virgin Islands");

        registerCanada("AB", "Alberta");
        registerCanada("BC", "British Columbia");
        registerCanada("MB", "Manitoba");
        registerCanada("NB", "New Brunswick");
        registerCanada("NL", "Newfoundland and Labrador");
        registerCanada("NT", "Northwest Territories");
        registerCanada("NS", "Nova Scotia");
        registerCanada("NU", "Nunavut");
        registerCanada("ON", "Ontario");
        registerCanada("PE", "Prince Edward Island");
        registerCanada("QC", "Quebec");
        registerCanada("SK", "Saskatchewan");
        registerCanada("YT", "Yukon");

        // Aliases look their region up by code, so they must come after the regions are
        // registered. An unknown code would store a null region.
        registerAlias("Washington DC", "DC");
        registerAlias("Virgin Islands", "VI");
        registerAlias("Newfoundland", "NL");
        registerAlias("Newfoundland & Labrador", "NL");
        registerAlias("Yukon Territory", "YT");

        // Common short forms of Prince Edward Island and Newfoundland.
        regionsByCode.put("pei", regionsByCode.get("pe"));
        regionsByCode.put("nfld", regionsByCode.get("nl"));
    }


    /**
     * The region must not be null; its fields are copied here.
     */
    public Distances(Region region, boolean matchedByName, String text) {
        this.slug = region.slug;
        this.code = region.code;
        this.name = region.name;
        this.matchedByName = matchedByName;
        this.text = text;
    }

    /**
     * Resolves an address against the regions we hold, or null if it does not end in one.
     * <p>
     * The region is looked for in the last comma-separated part, as in "Bend, OR" and
     * "Vancouver BC".
     */
    public static Distances parse(String address) {
        if (address == null) {
            return null;
        }

        List<String> parts = new ArrayList<>();
        // Splits on commas except one between two digits, so "1,200 Main St, Bend, OR" gives
        // "1,200 Main St", "Bend" and "OR".
        for (String part : address.trim().split("(?<!\\d),|,(?!\\d)")) {
            parts.add(part.trim());
        }

        // Drop trailing empty parts, country names and postal codes.
        while (true) {
            if (parts.isEmpty()) {
                return null;
            }

            String part = AddressParser.collapseSeparators(parts.get(parts.size() - 1));

            if (part.isEmpty() || AddressParser.isCountryName(part) || isZipOnly(part)) {
                parts.remove(parts.size() - 1);
                continue;
            }

            break;
        }

        if (parts.isEmpty()) {
            return null;
        }

        List<String> head = new ArrayList<>();
        for (String part : parts.subList(0, parts.size() - 1)) {
            // Parts that collapse to nothing are left out of the place text.
            if (!AddressParser.collapseSeparators(part).isEmpty()) {
                head.add(part);
            }
        }

        List<String> tail = new ArrayList<>(AddressParser.tokenize(
                AddressParser.collapseSeparators(parts.get(parts.size() - 1))));

        stripZipSuffix(tail);

        if (tail.isEmpty()) {
            return null;
        }

        // With other parts before it, the whole last part may name the region.
        if (!head.isEmpty()) {
            // byName is false because the place comes from earlier parts, so a lower-case code
            // such as "or" is accepted here.
            Distances region = match(tail, false, head);

            if (region != null) {
                return region;
            }
        }

        // A bare region name with nothing before it has no place to report.
        if (head.isEmpty() && regionsByName.containsKey(normalizeKey(tail))) {
            return null;
        }

        // Tries the longest region first, up to three tokens, and always leaves at least one token
        // for the place. So in "Charleston West Virginia", "West Virginia" is tried before the
        // single token "Virginia".
        for (int take = Math.min(3, tail.size() - 1); take >= 1; take--) {
            List<String> name = tail.subList(0, tail.size() - take);

            if (!AddressParser.hasSignificantToken(name)) {
                continue;
            }

            String last = name.get(name.size() - 1);

            // A place name does not end in a street type.
            if (AddressParser.isStreetType(last)) {
                continue;
            }

            // A lone place word such as "North" is not a place by itself.
            if (name.size() == 1
                    && placeWords.contains(AddressParser.normalizeForMatch(name.get(0)))) {
                continue;
            }

            List<String> full = new ArrayList<>(head);
            // The place text is the earlier parts plus the leading tokens of the last part. For
            // example, "Victoria BC" alone yields text "Victoria".
            full.add(AddressParser.joinWords(name));

            Distances region = match(tail.subList(tail.size() - take, tail.size()), true, full);

            if (region != null) {
                return region;
            }
        }

        return null;
    }

    /** True if the name has a letter and no lower case, as in "AB" rather than "Ab". */
    public static boolean isAllCaps(String token) {
        boolean letter = false;

        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);

            if (Character.isLowerCase(ch)) {
                return false;
            }

            if (Character.isLetter(ch)) {
                letter = true;
            }
        }

        // A letter is required, so "12" and "" give false.
        return letter;
    }

    /**
     * True if the text is nothing but a ZIP or postal code.
     */
    public static boolean isZipOnly(String part) {
        List<String> words = new ArrayList<>(AddressParser.tokenize(part));
        int size = words.size();

        stripZipSuffix(words);

        // Empty text is not counted as a code. "Bend 97701" gives false because "Bend" remains.
        return size > 0 && words.isEmpty();
    }

    public static String joinParts(List<String> parts) {
        StringBuilder text = new StringBuilder();

        for (String part : parts) {
            part = part.trim();

            if (part.isEmpty()) {
                continue;
            }

            if (text.length() > 0) {
                text.append(", ");
            }

            text.append(part);
        }

        return text.toString();
    }

    /**
     * Removes a trailing ZIP or postal code from the token list, the postal code written
     * either whole or split in two, as in "V8R 1A1".
     */
    public static void stripZipSuffix(List<String> tokens) {
        int size = tokens.size();

        if (size == 0) {
            return;
        }

        String last = tokens.get(size - 1);

        // Only one code at the end is removed. A ZIP+4 such as "97701-1234" is a single token.
        if (zipPattern.matcher(last).matches() || fullPostalPattern.matcher(last).matches()) {
            tokens.remove(size - 1);
            return;
        }

        // The split form needs both halves as the last two tokens. "V8R 1A1" drops both, while a
        // lone "1A1" is kept.
        if (size >= 2
                && partialPostalPattern.matcher(last).matches()
                && postalPrefixPattern.matcher(tokens.get(size - 2)).matches()) {
            tokens.remove(size - 1);
            tokens.remove(size - 2);
        }
    }

    public static Distances match(List<String> tail, boolean byName, List<String> head) {
        String text = joinParts(head);

        // No region is reported without a place before it, so an empty or all-blank head gives
        // null.
        if (text.isEmpty()) {
            return null;
        }

        if (tail.size() == 1) {
            // Dots are dropped so "B.C." and "BC" reach the same code.
            String token = tail.get(0).replace(".", "");
            String key = AddressParser.normalizeForMatch(token);

            Region region = regionsByCode.get(key);

            if (region != null) {
                // When the place came from the same part, a code not in capitals that is
                // also a common word or a street type is not trusted.
                boolean deceptive = byName
                        && !isAllCaps(token)
                        && (noiseWords.contains(key) || AddressParser.isStreetType(key));

                if (!deceptive) {
                    return new Distances(region, false, text);
                }
            }
        }

        Region region = regionsByName.get(normalizeKey(tail));

        if (region != null) {
            // Marked as matched by name because the full name matched, not a code.
            return new Distances(region, true, text);
        }

        return null;
    }

    /** Joins the normalised tokens, without dots, into a lookup key. */
    public static String normalizeKey(List<String> tokens) {
        StringBuilder key = new StringBuilder();

        for (String token : tokens) {
            // Dots are dropped and empty tokens skipped, so "D.C." and "DC" build the same key
            // with single spaces.
            String part = AddressParser.normalizeForMatch(token.replace(".", ""));

            if (part.isEmpty()) {
                continue;
            }

            if (key.length() > 0) {
                key.append(' ');
            }

            key.append(part);
        }

        return key.toString();
    }

    public static void register(String slug, String code, String name) {
        // Each region takes the dashed lower-case name as its slug and the country string as its
        // code. For example, "Prince Edward Island" gives slug "prince-edward-island" and code
        // "canada". The short code "pe" is only used as a map key.
        Region region = new Region(name.toLowerCase(Locale.ROOT).replace(' ', '-'), slug, name);

        regionsByCode.put(code.toLowerCase(Locale.ROOT), region);
        // Names and aliases share this map, and a later entry with the same key replaces an
        // earlier one.
        regionsByName.put(normalizeKey(AddressParser.tokenize(name)), region);
    }

    public static void registerAlias(String name, String code) {
        regionsByName.put(normalizeKey(AddressParser.tokenize(name)),
                regionsByCode.get(code.toLowerCase(Locale.ROOT)));
    }

    public static void registerCanada(String code, String name) {
        register("canada", code, name);
    }

    public static void registerUs(String code, String name) {
        register("us", code, name);
    }

    /**
     * Returns true if the given file name, with an optional {@code .geocode.db} or {@code .poi}
     * extension, is either this region's slug or {@code <prefix>__<slug>}, where the prefix
     * starts with {@code north-america_} and ends with {@code _<slug>}.
     */
    public boolean matchesFileName(String name) {
        if (name == null) {
            return false;
        }

        // At most one extension is removed, checked in this order.
        for (String extension : new String[]{".geocode.db", ".poi"}) {
            if (name.endsWith(extension)) {
                name = name.substring(0, name.length() - extension.length());
                break;
            }
        }

        // Only the first "__" splits the name. Without one, the whole stem must equal the slug.
        int separator = name.indexOf("__");

        if (separator < 0) {
            return name.equals(slug);
        }

        String prefix = name.substring(0, separator);

        // For slug "british-columbia",
        // "north-america_canada_british-columbia__british-columbia.poi" matches, as does
        // "british-columbia.geocode.db".
        return name.substring(separator + 2).equals(slug)
                && prefix.startsWith("north-america_")
                && prefix.endsWith("_" + slug);
    }

}
