package com.renvaren.dmdplayground.map.views;

import java.text.Normalizer;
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
 * Splits a typed place query into What and Where, and pulls house numbers and
 * postcodes out of What. No Android dependency.
 */
final class SearchQueryParser {
    private SearchQueryParser() {
    }

    /** Street-type words and name particles, matched as single tokens. */
    private static final Set<String> STREET_WORDS = new HashSet<>(Arrays.asList(
            // Portuguese
            "rua", "r", "avenida", "av", "avda", "travessa", "tv", "estrada", "praca",
            "pc", "largo", "lg", "beco", "alameda", "calcada", "caminho",
            // Spanish / Catalan
            "calle", "c", "cl", "carrer", "camino", "paseo", "plaza", "pl", "avinguda",
            "ronda", "via",
            // Italian
            "viale", "piazza", "corso", "vicolo",
            // French
            "rue", "route", "rte", "chemin", "allee", "boulevard", "bd", "bvd",
            "impasse", "place", "quai",
            // English
            "street", "st", "road", "rd", "lane", "ln", "avenue", "ave", "drive",
            "dr", "close", "court", "ct", "way", "square", "sq",
            // German
            "strasse", "str", "weg", "platz", "gasse", "ring", "damm",
            // Dutch / Flemish
            "straat", "laan", "plein", "dreef", "steeg", "singel",
            // Nordic
            "vej", "gade", "vei", "gata", "gatan", "katu", "tie",
            // Slavic / Hungarian
            "ulica", "ul", "droga", "plac", "cesta", "utca", "ut", "ter",
            // shared particles inside street names
            "de", "da", "do", "das", "dos", "del", "della", "dei", "degli", "di", "d",
            "la", "le", "les", "el", "los", "las", "l",
            "der", "die", "den", "dem", "des", "van", "von", "am", "an", "im",
            "the", "of", "a", "o", "e", "y", "et", "und", "en"));

    /** Country names, dropped from the Where segments. */
    private static final Set<String> COUNTRY_WORDS = new HashSet<>(Arrays.asList(
            "portugal", "spain", "espana", "france", "germany", "deutschland",
            "italy", "italia", "netherlands", "nederland", "holland", "belgium",
            "belgique", "belgie", "luxembourg", "switzerland", "schweiz", "suisse",
            "svizzera", "austria", "osterreich", "uk", "united kingdom",
            "great britain", "england", "scotland", "wales", "ireland", "eire",
            "denmark", "danmark", "sweden", "sverige", "norway", "norge", "finland",
            "suomi", "iceland", "poland", "polska", "czechia", "czech republic",
            "cesko", "slovakia", "slovensko", "hungary", "magyarorszag", "romania",
            "bulgaria", "greece", "hellas", "croatia", "hrvatska", "slovenia",
            "slovenija", "serbia", "srbija", "bosnia", "montenegro", "albania",
            "north macedonia", "turkey", "turkiye", "morocco", "maroc", "algeria",
            "tunisia", "usa", "united states", "us", "canada", "mexico", "brazil",
            "brasil", "argentina", "chile", "australia", "new zealand",
            "south africa", "japan", "andorra", "monaco", "malta", "cyprus",
            "estonia", "latvia", "lithuania"));

    /**
     * Commas, semicolons, pipes and both slashes become spaces, so "Rua A,Lisboa" cleans to "Rua A
     * Lisboa". A '/' between two digits stays, so "18/20" is kept whole.
     */
    private static final Pattern PUNCT = Pattern.compile("(?:[,;|\\\\]|(?<!\\d)/|/(?!\\d))+");
    private static final Pattern WS = Pattern.compile("\\s+");
    /**
     * Up to five digits with up to three letters ("18", "8B"), or two numbers joined by '-', '/'
     * or ';' with an optional letter ("18-20"). A bare "4000" fits too.
     */
    private static final Pattern HOUSE_NUMBER = Pattern.compile(
            "^\\d{1,5}[A-Za-z]{0,3}$|^\\d{1,5}[-/;]\\d{1,5}[A-Za-z]?$");
    /**
     * 3-5 digits, a hyphen, then 3-4 digits, as in "9500-348".
     */
    private static final Pattern POSTCODE_HYPHEN = Pattern.compile("^\\d{3,5}-\\d{3,4}$");
    /** A bare 4-5 digit postcode. */
    private static final Pattern DIGITS_4_5 = Pattern.compile("^\\d{4,5}$");

    /**
     * Splits at a comma unless a digit is on both sides: "1,5" stays whole, "Rua 5, Faro" splits.
     */
    static final String COMMA_SPLIT = "(?<!\\d),|,(?!\\d)";

    static String clean(String s) {
        if (s == null) return "";
        return WS.matcher(PUNCT.matcher(s).replaceAll(" ")).replaceAll(" ").trim();
    }

    static final class Parsed {
        /** The query, trimmed. */
        final String raw;
        /** Surface punctuation stripped, whitespace collapsed. */
        final String cleaned;
        /** Every word of {@link #cleaned}, in order. */
        final List<String> allTokens;
        /** True when the user explicitly separated a locality with a comma. */
        final boolean explicitWhere;
        /** Leading part: the text before the first comma, or the whole query. */
        final String what;
        /** Trailing locality, or null when none was given. */
        final String where;
        /** All of the Where segments (usually one element; several when stacked). */
        final List<String> whereParts;
        /** What, tokenised, without house number and postcode. */
        final List<String> whatTokens;
        /** Street/place number: a house number (18), lot (8B) or range (18/20). */
        final String houseNumber;
        /** Postcode token as typed (e.g. "9500-348"); null when not given. */
        final String postcode;

        Parsed(String raw, String cleaned, List<String> allTokens, boolean explicitWhere,
               String what, String where, List<String> whereParts, List<String> whatTokens,
               String houseNumber, String postcode) {
            this.raw = raw;
            this.cleaned = cleaned;
            // Views, not copies: a later change to a passed list would show through.
            this.allTokens = Collections.unmodifiableList(allTokens);
            this.explicitWhere = explicitWhere;
            this.what = what;
            this.where = where;
            this.whereParts = Collections.unmodifiableList(whereParts);
            this.whatTokens = Collections.unmodifiableList(whatTokens);
            this.houseNumber = houseNumber;
            this.postcode = postcode;
        }

        /** What tokens, rejoined. */
        String whatText() {
            return join(whatTokens);
        }

        /**
         * Candidate (What, Where) splits, longest locality first.
         */
        List<String[]> inferredSplits() {
            List<String[]> out = new ArrayList<>();
            // An explicit comma split already names the locality, so no other split is offered.
            if (explicitWhere) return out;
            int n = allTokens.size();
            if (n < 2) return out;
            // At most four locality tokens, and at least one token always left for the head.
            int maxTail = Math.min(4, n - 1);
            // A tail holding a house number, or starting or ending with a street word,
            // is not a locality.
            for (int tail = maxTail; tail >= 1; tail--) {
                // For "cafe central porto", tail 2 gives ("cafe", "central porto"), then tail 1
                // gives ("cafe central", "porto").
                List<String> head = allTokens.subList(0, n - tail);
                List<String> end = allTokens.subList(n - tail, n);
                boolean ok = true;
                for (String w : end) if (looksLikeHouseNumber(w)) { ok = false; break; }
                // Only the first and last tail words are tested against street words.
                if (isStreetWord(end.get(0)) || isStreetWord(end.get(end.size() - 1))) ok = false;
                // A head of only street words, numbers or single letters has nothing to search.
                if (ok && hasSearchableToken(head)) {
                    out.add(new String[]{join(head), join(end)});
                }
            }
            return out;
        }
    }

    static String join(List<String> tokens) {
        StringBuilder sb = new StringBuilder();
        for (String t : tokens) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(t);
        }
        return sb.toString();
    }

    private static boolean hasLetter(String s) {
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) return true;
        return false;
    }

    static Parsed parse(String query) {
        // A null query is treated as "", giving empty token lists and no Where.
        String raw = query == null ? "" : query.trim();
        String cleaned = clean(raw);
        List<String> all = tokens(cleaned);
        String what;
        String where = null;
        List<String> whereParts;
        boolean explicit = false;

        // Chunk on the raw text: a comma between digits is a thousands separator,
        // not a segment break.
        String[] chunks = raw.split(COMMA_SPLIT);
        if (chunks.length >= 2) {
            what = clean(chunks[0]);
            whereParts = new ArrayList<>();
            for (int i = 1; i < chunks.length; i++) {
                String w = clean(chunks[i]);
                if (w.isEmpty()) continue;
                // Country names are dropped from the Where segments.
                if (COUNTRY_WORDS.contains(SearchQueryParser.fold(w))) continue;
                whereParts.add(w);
            }
            // Without a What or any Where left, there is no Where.
            if (what.isEmpty() || whereParts.isEmpty()) {
                // For a query like ", Lisboa" the whole cleaned text becomes What. When every
                // Where was a country, What keeps only the first chunk.
                if (what.isEmpty()) what = cleaned;
                whereParts = new ArrayList<>();
            } else {
                where = whereParts.get(whereParts.size() - 1);
                explicit = true;
            }
        } else {
            what = cleaned;
            whereParts = new ArrayList<>();
        }

        // Pull a postcode and a house number out of What.
        List<String> whatToks = new ArrayList<>(tokens(what));
        String houseNumber = null;
        String postcode = null;
        // Only when some token is a word rather than a number.
        if (whatToks.size() >= 2 && whatToks.stream()
                .anyMatch(t -> hasLetter(t) && !looksLikeHouseNumber(t))) {
            for (int i = 0; i < whatToks.size(); i++) {
                String w = whatToks.get(i);
                // The hyphen postcode is taken first because "9500-348" also fits the range form
                // of HOUSE_NUMBER. Left in place, it would be counted as a number below.
                if (POSTCODE_HYPHEN.matcher(w).matches()) {
                    postcode = whatToks.remove(i);
                    break;
                }
            }
            // A single number-shaped token is the house number.
            List<Integer> digitIdx = new ArrayList<>();
            // Bare digits up to five also fit HOUSE_NUMBER, so a lone "4000" lands here as the
            // house number.
            for (int i = 0; i < whatToks.size(); i++) if (looksLikeHouseNumber(whatToks.get(i))) digitIdx.add(i);
            if (digitIdx.size() == 1) {
                houseNumber = whatToks.remove((int) digitIdx.get(0));
            } else if (digitIdx.size() == 2 && postcode == null) {
                // Two numbers, exactly one of them 4-5 digits: that one is the postcode,
                // the other the house number.
                int a = digitIdx.get(0), b = digitIdx.get(1);
                boolean aPostcodeLike = DIGITS_4_5.matcher(whatToks.get(a)).matches();
                boolean bPostcodeLike = DIGITS_4_5.matcher(whatToks.get(b)).matches();
                // Example: "rua x 12 4000" gives postcode "4000" and house number "12". When both
                // or neither are 4-5 digits, both stay in What.
                if (aPostcodeLike != bPostcodeLike) {
                    int pcIdx = aPostcodeLike ? a : b;
                    int hnIdx = aPostcodeLike ? b : a;
                    postcode = whatToks.get(pcIdx);
                    houseNumber = whatToks.get(hnIdx);
                    // Remove the higher index first so the lower one still points at its token.
                    whatToks.remove(Math.max(pcIdx, hnIdx));
                    whatToks.remove(Math.min(pcIdx, hnIdx));
                }
            }
        }
        return new Parsed(raw, cleaned, all, explicit, what, where, whereParts, whatToks, houseNumber, postcode);
    }

    /** True when {@code s} is a known country name (case/accent-insensitive). */
    static boolean isCountryWord(String s) {
        // clean before fold so separators inside the name become spaces.
        return s != null && COUNTRY_WORDS.contains(fold(clean(s)));
    }

    /** Postcode key: spaces removed, uppercased. */
    static String postcodeKey(String s) {
        if (s == null) return "";
        // Only spaces go and hyphens stay: "ab1 2cd" gives "AB12CD", and "9500-348" keeps its
        // hyphen.
        return s.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    /** A house, lot or range number. */
    static boolean looksLikeHouseNumber(String s) {
        return s != null && HOUSE_NUMBER.matcher(s).matches();
    }

    /** A street-type word or name particle (Rua, Avenida, de, …), with or without a trailing dot. */
    static boolean isStreetWord(String s) {
        if (s == null) return false;
        String t = fold(s);
        // Set entries are folded, so the key is folded. Only one trailing dot is dropped: "Av."
        // becomes "av".
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        return STREET_WORDS.contains(t);
    }

    /** At least one token of length >= 2 that is neither a street header nor a bare house number. */
    static boolean hasSearchableToken(List<String> tokens) {
        for (String t : tokens) {
            // Single characters such as "a" or "r" never count as searchable.
            if (t.length() < 2) continue;
            if (isStreetWord(t)) continue;
            if (looksLikeHouseNumber(t)) continue;
            return true;
        }
        return false;
    }

    /**
     * A GLOB pattern matching the folded tokens in order, with any gap after each one.
     */
    static String gappedGlob(List<String> tokens) {
        StringBuilder g = new StringBuilder();
        for (String t : tokens) {
            // Example: ["rua", "sao"] gives "rua*sao*". With no leading '*', GLOB needs the text
            // to begin with the first token. An empty list gives "".
            if (t.isEmpty()) continue;
            g.append(globEscape(fold(t))).append('*');
        }
        return g.toString();
    }

    /** Escape a literal for SQLite GLOB so metacharacters match themselves. */
    static String globEscape(String s) {
        if (s == null || s.isEmpty()) return "";
        // '[' is replaced first. Done later, it would escape again the brackets added for '*' and
        // '?'.
        return s.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]");
    }

    // Letters that Unicode NFD does not decompose into base + combiner (you cannot
    // peel Ø/Ł down to 'o'/'l'). Everything else goes through the NFD pass.
    private static final java.util.Map<Character, String> TRANSLIT = buildTranslit();

    private static java.util.Map<Character, String> buildTranslit() {
        java.util.Map<Character, String> m = new java.util.HashMap<>();
        m.put('\u00DF', "ss"); m.put('\u1E9E', "ss");
        m.put('\u00F8', "o");  m.put('\u00D8', "o");
        m.put('\u00E6', "ae"); m.put('\u00C6', "ae");
        m.put('\u0153', "oe"); m.put('\u0152', "oe");
        m.put('\u0142', "l");  m.put('\u0141', "l");
        m.put('\u0111', "d");  m.put('\u0110', "d");
        m.put('\u00F0', "d");  m.put('\u00D0', "d");
        m.put('\u00FE', "th"); m.put('\u00DE', "th");
        m.put('\u0131', "i");  m.put('\u0130', "i");
        m.put('\u014B', "n");  m.put('\u014A', "n");
        m.put('\u0127', "h");  m.put('\u0126', "h");
        return m;
    }

    /**
     * Accent- and case-fold for matching: transliterate the few non-NFD letters to
     * ASCII first, then NFD-decompose and strip combining marks (é→e, ç→c, ñ→n), so
     * "coimbra" == "Coímbra" and "jose" == "José".
     */
    static String fold(String s) {
        if (s == null || s.isEmpty()) return "";
        // Four extra chars of room for expansions such as ß to "ss".
        StringBuilder pre = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String rep = TRANSLIT.get(c);
            if (rep != null) pre.append(rep); else pre.append(c);
        }
        String nfd = Normalizer.normalize(pre, Normalizer.Form.NFD);
        // Marks are stripped, then the rest is recomposed. Locale.ROOT keeps 'I' lowering to 'i'
        // under any device locale.
        return Normalizer.normalize(COMBINING_MARKS.matcher(nfd).replaceAll(""),
                Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    /**
     * Must stay declared before CATEGORY_ALIASES. Static fields initialise in textual order, and
     * buildAliases calls fold, which reads this pattern.
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{Mn}+");

    /**
     * Category words in several languages, keys folded, mapped to category labels.
     * {@link #fold} the query before looking up.
     */
    private static final Map<String, String> CATEGORY_ALIASES = buildAliases();

    private static Map<String, String> buildAliases() {
        HashMap<String, String> m = new HashMap<>();
        String FUEL = "Fuel", ACCOMMODATION = "Accommodation", RESTAURANT = "Restaurant",
                CAFE = "Cafe & Bar", SHOP = "Shop", HOSPITAL = "Hospital",
                BANK = "Bank & ATM", WC = "WC & Water", TOURISM = "Tourism",
                TRANSPORT = "Transport", PARKING = "Parking", CAR_REPAIR = "Car Repair",
                MOTO_REPAIR = "Moto Repair",
                WASH = "Rental & Wash", GOV = "Government", CAMPING = "Camping",
                PHARMACY = "Pharmacy", CHARGING = "EV Charging", ENTERTAINMENT = "Entertainment",
                RECREATION = "Recreation", NATURE = "Nature", HISTORIC = "Historic";
        alias(m, FUEL, "fuel", "fuel station", "gas", "gas station", "petrol", "petrol station",
                "gasolina", "gasolineira", "combustivel", "bomba", "bomba de gasolina",
                "posto", "posto de combustivel",
                "gasolinera", "carburante",
                "tankstelle", "tanken",
                "benzin",
                "essence", "carburant", "station service", "station essence",
                "benzina", "distributore", "benzinestation",
                "tankstation", "diesel", "gasoleo", "gasoil");
        alias(m, ACCOMMODATION, "hotel", "hotels", "hostel", "motel",
                "alojamento", "pousada",
                "hospedaje", "herberge", "pension",
                "albergo", "guest house", "guesthouse", "residencial");
        alias(m, RESTAURANT, "restaurant", "restaurants", "restaurante", "food", "comida",
                "ristorante", "essen",
                "tasca",
                "churrasqueira", "eat",
                "lunch", "dinner", "almoco", "jantar");
        alias(m, CAFE, "cafe", "coffee", "bar", "pub", "pastelaria",
                "kaffee", "cafeteria", "bakery", "padaria", "snack", "snack bar");
        alias(m, SHOP, "shop", "shops", "store", "supermarket",
                "supermercado", "mercado", "loja", "tienda", "laden", "supermarkt",
                "supermarche", "supermercato", "grocery", "groceries",
                "minimercado", "hipermercado");
        alias(m, MOTO_REPAIR, "moto repair", "motorcycle repair", "motorcycle shop", "motorcycle",
                "moto", "motorrad", "oficina de motos", "oficina moto", "moto shop",
                "motos");
        alias(m, CAR_REPAIR, "mechanic", "mecanico", // pt/es
                "oficina", "garage", "car repair", "taller", "werkstatt",
                "garagem", "repair", "tyres", "tires", "pneus");
        alias(m, PARKING, "parking", "park", "estacionamento", "parkplatz",
                "aparcamiento", "parcheggio", "parque de estacionamento", "car park");
        alias(m, WASH, "car wash", "lavagem", "lavagem auto", "rental", "car rental",
                "aluguer", "rent a car");
        alias(m, CHARGING, "charging", "charger", "ev", "ev charging", "carregamento", "carregador",
                "ladestation", "recharge", "electric", "eletrico",
                "posto de carregamento", "supercharger");
        alias(m, BANK, "atm", "bank", "banco", "multibanco", "cash",
                "cajero", "geldautomat", "bancomat",
                "levantamento", "mb", "cashpoint", "cash machine");
        alias(m, WC, "wc", "toilet", "toilets", "restroom", "water", "agua", "casa de banho",
                "banheiro", "toilette", "toilettes", "drinking water", "fonte",
                "fontanario", "sanitarios");
        alias(m, CAMPING, "camping", "campsite", "camp site", "campismo", "parque de campismo",
                "campingplatz", "caravan",
                "autocaravana", "motorhome", "camper");
        alias(m, RECREATION, "parque", "jardim", "picnic", "piscina", "pool", "swimming pool",
                "rest area", "area de descanso");
        alias(m, NATURE, "peak", "pico", "summit", "mountain pass", "pass", "portela",
                "puerto de montana", "col", "spring", "nascente", "volcano", "vulcao",
                "nature reserve");
        alias(m, HOSPITAL, "hospital", "emergency", "urgencias", "urgencia", "krankenhaus",
                "hopital", "ospedale", "clinic", "clinica", "centro de saude");
        alias(m, PHARMACY, "pharmacy", "farmacia", "apotheke", "pharmacie", "drugstore", "chemist");
        alias(m, TOURISM, "viewpoint", "miradouro", "mirador", "museum", "museu", "museo",
                "attraction", "atracao", "zoo", "marina", "church",
                "igreja", "iglesia", "cathedral", "catedral", "se",
                "mosque", "temple", "aussichtspunkt");
        alias(m, HISTORIC, "castle", "castelo", "castillo", "burg", "chateau",
                "ruins", "ruinas", "monument", "monumento", "fort", "forte",
                "fortaleza", "lighthouse", "farol", "memorial");
        alias(m, TRANSPORT, "airport", "aeroporto",
                "aeropuerto", "flughafen", "train station", "estacao", "estacion",
                "bahnhof", "gare", "station", "bus", "bus station", "autocarro", "ferry",
                "ferry terminal", "taxi", "comboio", "tren");
        alias(m, ENTERTAINMENT, "cinema", "theatre", "theater", "teatro", "stadium", "estadio",
                "nightclub", "discoteca", "club");
        alias(m, GOV, "police",
                "policia", "polizei", "gendarmerie", "gnr", "psp", "town hall", "camara",
                "camara municipal", "ayuntamiento", "rathaus", "mairie", "border",
                "fronteira", "border control", "customs", "alfandega");
        return m;
    }

    private static void alias(Map<String, String> m, String category, String... words) {
        // Keys are folded here, so words may be written with accents. A word listed twice keeps
        // the category of the later call, so call order decides.
        for (String w : words) m.put(fold(w), category);
    }

    /**
     * Category label when the whole token is a known category word in any supported
     * language (gasolina/essence/tankstelle → Fuel), else null.
     */
    static String categoryAlias(String token) {
        if (token == null) return null;
        // Multi-word keys such as "gas station" match only when the whole token text is that
        // phrase. clean turns "car/wash" into "car wash" first.
        String f = fold(clean(token));
        if (f.isEmpty()) return null;
        return CATEGORY_ALIASES.get(f);
    }

    /** Whitespace-separated, non-empty tokens of {@code s}. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            // Trimming avoids a leading empty piece. Blank input splits to one "", which is
            // skipped.
            for (String t : WS.split(s.trim())) {
                if (!t.isEmpty()) out.add(t);
            }
        }
        return out;
    }
}
