/*
 * Turns a free-text address or place query into structured pieces and normalized keys for
 * matching. parseAddress collapses separators, splits on real address commas, drops country names,
 * takes the last trailing part as the locality, and then pulls a postcode and a house number out
 * of the street tokens, returning a read-only ParsedAddress. normalizeForMatch folds special
 * letters, strips diacritics and lowercases, and it feeds the classifiers, the keyword lookup in
 * categorize and the glob pattern built by toLikePattern. The keyword table is built by a static
 * initializer that calls normalizeForMatch, so the order of the static fields matters.
 */
package com.renvaren.dmdplayground.map.views;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and static final tables, so no call keeps state between parses.
 */
public abstract class AddressParser {

    /**
     * Result of parseAddress: tokens covers the whole normalized address, street is the text
     * before the first address comma (or the whole address), and parts is street's tokens with any
     * extracted postcode and house number removed.
     */
    public static final class ParsedAddress {
        public final String raw;
        public final String normalized;
        public final List<String> tokens;
        /**
         * True only when a non-empty street and at least one non-country trailing part were both
         * found.
         */
        public final boolean hasCommaSplit;
        public final String street;
        @Nullable public final String locality;
        public final List<String> trailingPart;
        public final List<String> parts;
        public final String houseNumber;
        public final String postcode;

        public ParsedAddress(
                @NonNull String raw,
                @NonNull String normalized,
                @NonNull List<String> tokens,
                boolean hasCommaSplit,
                @NonNull String street,
                @Nullable String locality,
                @NonNull List<String> trailingPart,
                @NonNull List<String> parts,
                @Nullable String houseNumber,
                @Nullable String postcode
        ) {
            this.raw = raw;
            this.normalized = normalized;
            // The three lists are wrapped in read-only views, so callers cannot add or remove
            // tokens through this object.
            this.tokens = Collections.unmodifiableList(tokens);
            this.hasCommaSplit = hasCommaSplit;
            this.street = street;
            this.locality = locality;
            this.trailingPart = Collections.unmodifiableList(trailingPart);
            this.parts = Collections.unmodifiableList(parts);
            this.houseNumber = houseNumber;
            this.postcode = postcode;
        }

        @NonNull
        public List<String[]> splitStreetCandidates() {
            List<String[]> out = new ArrayList<>();
            // Comma input already has an explicit locality, so no guesses are made.
            if (hasCommaSplit) return out;
            int n = tokens.size();
            if (n < 2) return out;

            // Capping at n-1 keeps at least one token on the street side; with two tokens only s=1
            // is tried.
            int maxSuffix = Math.min(4, n - 1);
            for (int s = maxSuffix; s >= 1; s--) {
                List<String> StreetSide = tokens.subList(0, n - s);
                List<String> CitySide = tokens.subList(n - s, n);

                boolean cityOk = true;
                for (String t : CitySide) {
                    if (isHouseNumber(t)) {
                        cityOk = false;
                        break;
                    }
                }
                // A street-type word at either end of the city side means the split falls inside
                // the street name, as with "Rua" or "da".
                boolean stStrong = isStreetType(CitySide.get(0))
                        || isStreetType(CitySide.get(CitySide.size() - 1));
                // City sides that contain a house-number token are also rejected, so "Rua Augusta
                // 24" never yields "24" as a city.
                if (stStrong || !cityOk) continue;
                if (!hasSignificantToken(StreetSide)) continue;
                out.add(new String[]{joinWords(StreetSide), joinWords(CitySide)});
            }
            return out;
        }
        /**
         * Rebuilds the street text without the house number and postcode, joined by single spaces.
         */
        @NonNull public String joinParts() {
            return AddressParser.joinWords(parts);
        }
    }

    @NonNull public static ParsedAddress parseAddress(@Nullable String raw) {
        // A null input is treated as empty, so the result always has non-null raw, normalized and
        // street strings.
        String rawSafe = raw == null ? "" : raw.trim();
        // collapseSeparators also turns commas into spaces, so normalized and tokens carry no
        // comma structure; the comma split below works on rawSafe instead.
        String normalized = collapseSeparators(rawSafe);
        List<String> tokens = tokenize(normalized);

        boolean hasComma = false;
        List<String> trailingParts = new ArrayList<>();

        // Comma split: only real address commas, never decimals like 41,5234
        String[] rawParts = rawSafe.split("(?<!\\d),|,(?!\\d)");
        String streetBeforeComma;

        // Example: "Rua Augusta 24, 1100-053 Lisboa, Portugal" splits into "Rua Augusta 24",
        // "1100-053 Lisboa" and "Portugal"; the comma after "24" still splits because a space
        // follows it.
        if (rawParts.length >= 2) {
            streetBeforeComma = collapseSeparators(rawParts[0]);

            for (int i = 1; i < rawParts.length; i++) {
                String part = collapseSeparators(rawParts[i]);
                if (part.isEmpty()) continue;

                // Country names are not city/locality.
                if (isCountryName(part)) continue;

                trailingParts.add(part);
            }

            // With "Rua X, Portugal" every trailing part is a country, so hasComma stays false and
            // street stays "Rua X". With ", Lisboa" the street is empty and falls back to the
            // whole normalized text.
            if (!streetBeforeComma.isEmpty() && !trailingParts.isEmpty()) {
                hasComma = true;
            } else {
                // No street + locality pair: drop the trailing parts.
                trailingParts.clear();
                if (streetBeforeComma.isEmpty()) streetBeforeComma = normalized;
            }

        } else {
            streetBeforeComma = normalized;
        }
        // The last trailing part is taken as the locality; in the example above it is "1100-053
        // Lisboa", because trailing parts are not split any further.
        String locality = hasComma && !trailingParts.isEmpty()
                ? trailingParts.get(trailingParts.size() - 1)
                : null;
        // A copy is made so that removing the postcode and house number from baseParts leaves
        // nothing else changed.
        List<String> baseTokens = tokenize(streetBeforeComma);
        List<String> baseParts = new ArrayList<>(baseTokens);
        // Priority: postcode -> house number.
        String postcode = null;
        String houseNumber = null;

        // A single token, such as "24", is never treated as a house number and stays in parts.
        if (baseParts.size() >= 2) {
            // Extraction needs at least one real word; letter-bearing tokens like "12A" match
            // isHouseNumber and do not count, so "12A 14" is left untouched.
            boolean hasTextToken = false;
            for (String t : baseParts) {
                if (containsLetter(t) && !isHouseNumber(t)) {
                    hasTextToken = true;
                    break;
                }
            }

            if (hasTextToken) {
                // The dashed postcode is removed first because isHouseNumber also matches forms like
                // "1100-001"; left in, it would count as a house-number candidate.
                for (int i = 0; i < baseParts.size(); i++) {
                    String t = baseParts.get(i);
                    if (dashedPostcodePattern.matcher(t).matches()) {
                        postcode = baseParts.remove(i);
                        break;
                    }
                }

                // The indexes are collected after the dashed postcode is removed, so they point
                // into the current list.
                List<Integer> digitTokenIndexes = new ArrayList<>();
                for (int i = 0; i < baseParts.size(); i++) {
                    String t = baseParts.get(i);
                    if (isHouseNumber(t)) {
                        digitTokenIndexes.add(i);
                    }
                }

                // Exactly one number-like token becomes the house number, whatever its length.
                // "Rua Augusta 24" gives houseNumber "24" and parts ["Rua", "Augusta"].
                if (digitTokenIndexes.size() == 1) {
                    // The cast selects List.remove(int index); passing the Integer would call
                    // remove(Object) and search for a matching element.
                    houseNumber = baseParts.remove((int) digitTokenIndexes.get(0));

                } else if (digitTokenIndexes.size() == 2 && postcode == null) {
                    String t1 = baseParts.get(digitTokenIndexes.get(0));
                    String t2 = baseParts.get(digitTokenIndexes.get(1));

                    boolean t1PostcodeLike = postcodePattern.matcher(t1).matches();
                    boolean t2PostcodeLike = postcodePattern.matcher(t2).matches();

                    // Two numbers are split only when exactly one of them has the plain 4-5 digit
                    // postcode form. Two short numbers or two postcode-like numbers are left in
                    // parts.
                    if (t1PostcodeLike != t2PostcodeLike) {
                        int pcTokenIdx = t1PostcodeLike ? digitTokenIndexes.get(0) : digitTokenIndexes.get(1);
                        int houseTokenIdx = t1PostcodeLike ? digitTokenIndexes.get(1) : digitTokenIndexes.get(0);

                        postcode = baseParts.get(pcTokenIdx);
                        houseNumber = baseParts.get(houseTokenIdx);

                        // The higher index is removed first so the lower index still points at the
                        // same token. For example, "Hauptstrasse 12 10115 Berlin" gives postcode
                        // "10115" (index 2) and house "12" (index 1), leaving ["Hauptstrasse",
                        // "Berlin"].
                        int removeFirst = Math.max(pcTokenIdx, houseTokenIdx);
                        int removeSecond = Math.min(pcTokenIdx, houseTokenIdx);
                        baseParts.remove(removeFirst);
                        baseParts.remove(removeSecond);
                    }
                }
            }
        }

        return new ParsedAddress(
                rawSafe,
                normalized,
                tokens,
                hasComma,
                streetBeforeComma,
                locality,
                trailingParts,
                baseParts,
                houseNumber,
                postcode
        );
    }
    // Token type classification

    public static boolean isStreetType(@Nullable String token) {
        if (token == null) return false;
        // Matching is case- and accent-insensitive through normalizeForMatch, and one trailing dot
        // is dropped, so "Av." matches "av" and "Praça" matches "praca".
        String key = normalizeForMatch(token);
        if (key.endsWith(".")) key = key.substring(0, key.length() - 1);
        return streetTypes.contains(key);
    }
    public static boolean isCountryName(@Nullable String token) {
        if (token == null) return false;
        // Separators are collapsed before the lookup, so multi-word names such as "Czech Republic"
        // compare as "czech republic".
        return countryNames.contains(normalizeForMatch(collapseSeparators(token)));
    }

    /**
     * Accepts 1-5 digits with up to three trailing letters ("24", "12A") or two digit groups
     * joined by '-', '/' or ';' with an optional letter ("1100-001", "3/5b").
     */
    public static final Pattern houseNumberPattern = Pattern.compile("^\\d{1,5}[A-Za-z]{0,3}$|^\\d{1,5}[-/;]\\d{1,5}[A-Za-z]?$");
    /**
     * Dashed postcodes such as "1100-053": 3-5 digits, a dash, then 3-4 digits.
     */
    public static final Pattern dashedPostcodePattern = Pattern.compile("^\\d{3,5}-\\d{3,4}$");
    /**
     * Plain 4-5 digit postcodes such as "10115"; shorter numbers like "12" never match.
     */
    public static final Pattern postcodePattern = Pattern.compile("^\\d{4,5}$");


    // House-number-like token: digits with an optional letter suffix, or two
    // digit groups joined by '-', '/' or ';'.
    public static boolean isHouseNumber(@Nullable String token) {
        return token != null && houseNumberPattern.matcher(token).matches();
    }
    // Words carrying real signal (excludes street-type abbreviations and house numbers).
    public static boolean hasSignificantToken(@NonNull List<String> tokens) {
        for (String t : tokens) {
            // Single-character tokens are skipped, and the street-type set also holds articles and
            // prepositions such as "da" and "von", so only descriptive words count.
            if (t.length() < 2) continue;
            if (isStreetType(t)) continue;
            if (isHouseNumber(t)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string for an empty list and never adds leading or trailing spaces.
     */
    public static String joinWords(@NonNull List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(p);
        }
        return sb.toString();
    }

    // Text normalization
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("[,;|/\\\\]+");
    public static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * Letters with no Unicode decomposition, such as ß, ø and ł, would survive the diacritic
     * stripping, so they are spelled out first through this table.
     */
    public static final Map<Character, String> charFoldMap = buildCharFoldMap();
    /**
     * Matches nonspacing combining marks, which NFD splits off accented letters.
     */
    public static final Pattern diacriticPattern = Pattern.compile("\\p{Mn}+");

    @NonNull public static String collapseSeparators(@Nullable String s) {
        if (s == null) return "";
        // Runs of commas, semicolons, pipes and slashes become one space, then whitespace runs
        // shrink to one space: "Rua A / B;C" becomes "Rua A B C".
        String r = SEPARATOR_PATTERN.matcher(s).replaceAll(" ");
        return WHITESPACE_PATTERN.matcher(r).replaceAll(" ").trim();
    }

    @NonNull public static String stripSpacesUpper(@Nullable String s) {
        if (s == null) return "";
        // Removes only the ASCII space character before upper-casing with the root locale, so the
        // result does not depend on the device language.
        return s.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    @NonNull public static List<String> tokenize(@Nullable String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        String t = s.trim();
        if (t.isEmpty()) return out;
        // The input is trimmed first, so the split yields no leading empty token, and empty pieces
        // are skipped as well.
        for (String tk : WHITESPACE_PATTERN.split(t)) {
            if (!tk.isEmpty()) out.add(tk);
        }
        return out;
    }

    @NonNull
    public static String normalizeForMatch(@Nullable String s) {
        if (s == null || s.isEmpty()) return "";

        // Four extra characters are reserved because the fold table can replace one character with
        // two ("ß" becomes "ss").
        StringBuilder expanded = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String repl = charFoldMap.get(c);
            if (repl != null) {
                expanded.append(repl);
            } else {
                expanded.append(c);
            }
        }

        // NFD splits letters like "ç" into a base letter plus a combining mark, which the pattern
        // then removes; NFC recomposes what is left. "Straße" ends up as "strasse" and "Praça" as
        // "praca".
        String nfd = java.text.Normalizer.normalize(expanded, java.text.Normalizer.Form.NFD);
        String noDiacritics = diacriticPattern.matcher(nfd).replaceAll("");

        return java.text.Normalizer.normalize(noDiacritics, java.text.Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }

    public static Map<Character, String> buildCharFoldMap() {
        Map<Character, String> map = new HashMap<>();
        map.put('ß', "ss");
        map.put('ẞ', "ss");
        map.put('ø', "o");
        map.put('Ø', "o");
        map.put('æ', "ae");
        map.put('Æ', "ae");
        map.put('œ', "oe");
        map.put('Œ', "oe");
        map.put('ł', "l");
        map.put('Ł', "l");
        map.put('đ', "d");
        map.put('Đ', "d");
        map.put('ð', "d");
        map.put('Ð', "d");
        map.put('þ', "th");
        map.put('Þ', "th");
        map.put('ı', "i");
        map.put('İ', "i");
        map.put('ŋ', "n");
        map.put('Ŋ', "n");
        map.put('ħ', "h");
        map.put('Ħ', "h");
        return map;
    }

    public static String escapeWildcards(@Nullable String s) {
        if (s == null || s.isEmpty()) return "";
        // Escapes glob metacharacters by wrapping each one in brackets. "[" is replaced first so
        // the brackets added for "*" and "?" are not escaped again.
        return s.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]");
    }

    public static boolean containsLetter(@NonNull String token) {
        for (int i = 0; i < token.length(); i++) {
            // Character.isLetter also counts accented and non-Latin letters.
            if (Character.isLetter(token.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Builds a glob-style pattern in which each normalized token is followed by '*', so the tokens
     * must appear in order with anything between them: ["Rua", "Augusta"] becomes "rua*augusta*".
     * Empty tokens are skipped, and an empty list gives "".
     */
    public static String toLikePattern(@NonNull List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String t : tokens) {
            if (!t.isEmpty()) {
                sb.append(escapeWildcards(normalizeForMatch(t))).append('*');
            }
        }
        return sb.toString();
    }

    // Token sets
    public static final Set<String> streetTypes = new HashSet<>(Arrays.asList(
            "rua", "r", "avenida", "av", "avda", "travessa", "tv", "estrada", "praca",
            "pc", "largo", "lg", "beco", "alameda", "calcada", "caminho", "calle", "c",
            "cl", "carrer", "camino", "paseo", "plaza", "pl", "avinguda", "ronda",
            "via", "viale", "piazza", "corso", "vicolo", "rue", "route", "rte", "chemin",
            "allee", "boulevard", "bd", "bvd", "impasse", "place", "quai", "street",
            "st", "road", "rd", "lane", "ln", "avenue", "ave", "drive", "dr", "close",
            "court", "ct", "way", "square", "sq", "strasse", "str", "weg", "platz",
            "gasse", "ring", "damm", "straat", "laan", "plein", "dreef", "steeg", "singel",
            "vej", "gade", "vei", "gata", "gatan", "katu", "tie", "ulica", "ul",
            "droga", "plac", "cesta", "utca", "ut", "ter", "de", "da", "do", "das",
            "dos", "del", "della", "dei", "degli", "di", "d", "la", "le", "les",
            "el", "los", "las", "l", "der", "die", "den", "dem", "des", "van", "von",
            "am", "an", "im", "the", "of", "a", "o", "e", "y", "et", "und", "en"
    ));
    /**
     * Compared against normalizeForMatch output, so entries are lowercase without accents, and
     * multi-word names keep single spaces.
     */
    public static final Set<String> countryNames = new HashSet<>(Arrays.asList(
            // PT
            "portugal",
            // ES
            "spain", "espana",
            // FR
            "france",
            // DE
            "germany", "deutschland",
            // IT
            "italy", "italia",
            // NL
            "netherlands", "nederland", "holland",
            // BE / LU / CH / AT
            "belgium", "belgique", "belgie", "luxembourg",
            "switzerland", "schweiz", "suisse", "svizzera",
            "austria", "osterreich",
            // GB / IE
            "uk", "united kingdom", "great britain", "england", "scotland",
            "wales", "ireland", "eire",
            // Nordics
            "denmark", "danmark",
            "sweden", "sverige",
            "norway", "norge",
            "finland", "suomi",
            "iceland",
            // Central / Eastern Europe
            "poland", "polska",
            "czechia", "czech republic", "cesko",
            "slovakia", "slovensko",
            "hungary", "magyarorszag",
            "romania",
            "bulgaria",
            "greece", "hellas",
            "croatia", "hrvatska",
            "slovenia", "slovenija",
            "serbia", "srbija",
            "bosnia",
            "montenegro",
            "albania",
            "north macedonia",
            // Other Europe
            "turkey", "turkiye",
            // Africa
            "morocco", "maroc",
            "algeria",
            "tunisia",
            // Americas
            "usa", "united states", "us",
            "canada",
            "mexico",
            "brazil", "brasil",
            "argentina",
            "chile",
            // Oceania / Africa / Asia
            "australia",
            "new zealand",
            "south africa",
            "japan",
            // Microstates / islands / Baltics
            "andorra",
            "monaco",
            "malta",
            "cyprus",
            "estonia", "latvia", "lithuania"
    ));
    /**
     * Keys are normalized before they are stored; a keyword added under two categories keeps the
     * later one, because put overwrites the earlier entry.
     */
    public static void addKeywords(@NonNull Map<String, String> map,
                                    @NonNull String category,
                                    @NonNull String... keywords) {
        for (String kw : keywords) {
            map.put(normalizeForMatch(kw), category);
        }
    }

    @Nullable
    public static String categorize(@Nullable String query) {
        if (query == null) return null;
        String key = normalizeForMatch(collapseSeparators(query));
        if (key.isEmpty()) return null;
        return categoryKeywords.get(key);
    }

    /**
     * Built during class initialization by calling normalizeForMatch, which reads charFoldMap and
     * diacriticPattern; this field must stay declared after them or the build would see those
     * fields still null.
     */
    public static final Map<String, String> categoryKeywords = buildCategoryMap();

    @NonNull
    public static Map<String, String> buildCategoryMap() {
        // Categories are added in a fixed order, and that order only matters when a keyword is
        // repeated across them.
        Map<String, String> map = new HashMap<>();

        // Fuel
        addKeywords(map, "Fuel",
                "fuel", "fuel station",
                "gas", "gas station",
                "petrol", "petrol station",
                "gasolina", "gasolineira", "combustivel", "bomba",
                "bomba de gasolina", "posto", "posto de combustivel",
                "gasolinera",        // es
                "carburante",        // it
                "tankstelle", "tanken", "benzin", // de
                "essence", "carburant", "station service", "station essence", // fr
                "benzina", "distributore", // it
                "benzinestation", "tankstation", // nl
                "diesel", "gasoleo", "gasoil"
        );

        // Accommodation
        addKeywords(map, "Accommodation",
                "hotel", "hotels", "hostel", "motel",
                "alojamento", "pousada", "hospedaje", // es
                "herberge", // de
                "pension",  // fr / de
                "albergo",  // it
                "guest house", "guesthouse", "residencial"
        );

        // Restaurant
        addKeywords(map, "Restaurant",
                "restaurant", "restaurants",
                "restaurante", "food", "comida",
                "ristorante",          // it
                "essen",               // de
                "tasca", "churrasqueira", // pt
                "eat", "lunch", "dinner",
                "almoco", "jantar"
        );

        // Cafe & Bar
        addKeywords(map, "Cafe & Bar",
                "cafe", "coffee", "bar", "pub",
                "pastelaria", // pt
                "kaffee",     // de
                "cafeteria", "bakery", "padaria",
                "snack", "snack bar"
        );

        // Shop
        addKeywords(map, "Shop",
                "shop", "shops",
                "store",
                "supermarket", "supermercado",
                "mercado", "loja",
                "tienda",   // es
                "laden",    // de
                "supermarkt", // de/nl
                "supermarche", // fr
                "supermercato", // it
                "grocery", "groceries", "minimercado", "hipermercado"
        );

        // Moto Repair
        addKeywords(map, "Moto Repair",
                "moto repair", "motorcycle repair",
                "motorcycle shop", "motorcycle",
                "moto", "motorrad", // de
                "oficina de motos", "oficina moto",
                "moto shop", "motos"
        );

        // Car Repair
        addKeywords(map, "Car Repair",
                "mechanic", "mecanico",
                "oficina", "garage",
                "car repair",
                "taller",     // es
                "werkstatt",  // de
                "garagem",    // pt
                "repair", "tyres", "tires", "pneus"
        );

        // Parking
        addKeywords(map, "Parking",
                "parking", "park",
                "estacionamento",
                "parkplatz",      // de
                "aparcamiento",   // es
                "parcheggio",     // it
                "parque de estacionamento", "car park"
        );

        // Rental & Wash
        addKeywords(map, "Rental & Wash",
                "car wash", "lavagem", "lavagem auto",
                "rental", "car rental",
                "aluguer", // pt
                "rent a car"
        );

        // EV Charging
        addKeywords(map, "EV Charging",
                "charging", "charger", "ev", "ev charging",
                "carregamento", "carregador", // pt
                "ladestation",                // de
                "recharge",
                "electric", "eletrico",
                "posto de carregamento", "supercharger"
        );

        // Bank & ATM
        addKeywords(map, "Bank & ATM",
                "atm", "bank", "banco", "multibanco", "cash",
                "cajero",      // es
                "geldautomat", // de
                "bancomat",    // it
                "levantamento", "mb", "cashpoint", "cash machine"
        );

        // WC & Water
        addKeywords(map, "WC & Water",
                "wc", "toilet", "toilets", "restroom", "water", "agua",
                "casa de banho", // pt
                "banheiro",      // pt
                "toilette", "toilettes", // fr
                "drinking water", "fonte", "fontanario", "sanitarios"
        );

        // Camping
        addKeywords(map, "Camping",
                "camping", "campsite", "camp site",
                "campismo", "parque de campismo",
                "campingplatz", // de
                "caravan", "autocaravana", "motorhome", "camper"
        );

        // Recreation
        addKeywords(map, "Recreation",
                "parque", "jardim", "picnic", "piscina",
                "pool", "swimming pool",
                "rest area", "area de descanso"
        );

        // Nature
        addKeywords(map, "Nature",
                "peak", "pico", "summit",
                "mountain pass", "pass",
                "portela",
                "puerto de montana", // es
                "col",               // fr
                "spring", "nascente",
                "volcano", "vulcao", "nature reserve"
        );

        // Hospital
        addKeywords(map, "Hospital",
                "hospital", "emergency", "urgencias", "urgencia",
                "krankenhaus", // de
                "hopital",     // fr
                "ospedale",    // it
                "clinic", "clinica", "centro de saude"
        );

        // Pharmacy
        addKeywords(map, "Pharmacy",
                "pharmacy",
                "farmacia",     // pt
                "apotheke",     // de
                "pharmacie",    // fr
                "drugstore", "chemist"
        );

        // Tourism
        addKeywords(map, "Tourism",
                "viewpoint", "miradouro", "mirador",
                "museum", "museu",
                "museo",       // it / es
                "attraction", "atracao",
                "zoo", "marina",
                "church", "igreja", "iglesia", // es
                "cathedral", "catedral", "se",
                "mosque", "temple",
                "aussichtspunkt" // de viewpoint
        );

        // Historic
        addKeywords(map, "Historic",
                "castle", "castelo",
                "castillo",   // es
                "burg",       // de
                "chateau",    // fr
                "ruins", "ruinas",
                "monument", "monumento",
                "fort", "forte", "fortaleza",
                "lighthouse", "farol", "memorial"
        );

        // Transport
        addKeywords(map, "Transport",
                "airport",         // en
                "aeroporto",       // pt
                "aeropuerto",      // es
                "flughafen",       // de
                "train station",
                "estacao",         // pt
                "estacion",        // es
                "bahnhof",         // de
                "gare",            // fr
                "station",         // en / fr
                "bus", "bus station", "autocarro",
                "ferry", "ferry terminal",
                "taxi", "comboio",
                "tren"             // es
        );

        // Entertainment
        addKeywords(map, "Entertainment",
                "cinema",
                "theatre", "theater", "teatro",
                "stadium", "estadio",
                "nightclub", "discoteca", "club"
        );

        // Government
        addKeywords(map, "Government",
                "police", "policia",
                "polizei",     // de
                "gendarmerie", // fr
                "gnr", "psp",  // pt
                "town hall",
                "camara", "camara municipal", "ayuntamiento", // pt / es
                "rathaus",     // de
                "mairie",      // fr
                "border", "fronteira", // pt
                "border control", "customs", "alfandega"
        );

        // The map stays mutable, but categorize only reads from it.
        return map;
    }
}
