package standin.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the v4 hub's account service (/auth/* under /api/ios on the hub's API hosts): registration, sign-in
 * with a password, refresh and the forgotten-password request. An account registered is the one that signs in; a
 * wrong password is refused. It issues the tokens the other hub services accept: an access token lives
 * {@link #tokenSeconds} seconds and an expired one gets 401, so the program refreshes with its refresh token. An
 * account with two-factor sign-in on is asked, after its password, for the code mailed to it ({@link #mailed}).
 */
public final class HubAccounts implements Service {

    /** The hosts that the program's hub API calls name (the same API under /api/ios on each). */
    public static final String[] API_HOSTS = {"api.service.example", "app.service.example", "app.backend.example",
            "portal.backend.example", "app.trailservice.example", "api.trailnet.example", "app.hub.example"};

    /** One registered rider. */
    public static final class Account {
        public final String id;
        public final String email;
        public volatile String name;
        volatile String password;
        /** Two-factor sign-in, as the rider turns it on on the hub's web page. */
        public volatile boolean twoFactor;
        /** Profile fields the rider changed (country, bio, website, avatar, ...). */
        public final Map<String, String> profile = new ConcurrentHashMap<>();
        /** The sync cursor: per field ("locations", "gpx", ...), moved on at each change the rider's devices sync. */
        public final Map<String, Long> cursor = new ConcurrentHashMap<>();

        public void changed(String field) {
            cursor.merge(field, 1L, Long::sum);
        }

        Account(String id, String name, String email, String password) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
        }

        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("email", email);
            for (Map.Entry<String, String> e : profile.entrySet()) o.addProperty(e.getKey(), e.getValue());
            return o;
        }
    }

    public volatile long tokenSeconds = 3600;
    private final AtomicInteger ids = new AtomicInteger(100000);
    private final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> byId = new ConcurrentHashMap<>();
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>(); // token -> {Account, expiry ms}
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    /** Open two-factor challenges: challenge to {Account, code}. */
    private final Map<String, Object[]> challenges = new ConcurrentHashMap<>();
    /** The last sign-in code mailed, by email address (the rider's mailbox). */
    public final Map<String, String> mailed = new ConcurrentHashMap<>();
    /** Access tokens of sessions ended by a password change: refused with that reason. */
    private final java.util.Set<String> ended = ConcurrentHashMap.newKeySet();

    @Override
    public void register(StandIn server) {
        server.on(API_HOSTS, "/api/ios/auth/register", this::registerAccount);
        server.on(API_HOSTS, "/api/ios/auth/login", this::login);
        server.on(API_HOSTS, "/api/ios/auth/refresh", this::refresh);
        server.on(API_HOSTS, "/api/ios/auth/login-2fa", r -> {
            Object[] c = challenges.get(String.valueOf(r.param("challenge")));
            if (c == null) return Response.json(403, "{\"success\":false,\"error\":\"Sign in again\",\"error_code\":\"two_factor_challenge_expired\"}");
            if (!c[1].equals(r.param("code")))
                return Response.json(403, "{\"success\":false,\"error\":\"Wrong code\",\"error_code\":\"two_factor_invalid\"}");
            challenges.remove(r.param("challenge"));
            return session((Account) c[0]);
        });
        server.on(API_HOSTS, "/api/ios/sync-cursor", r -> {
            Account a = user(r);
            if (a == null) return unauthorized(r);
            JsonObject data = new JsonObject();
            data.add("cursor", new com.google.gson.Gson().toJsonTree(a.cursor));
            return ok("data", data);
        });
        server.on(API_HOSTS, "/api/ios/auth/forgot-password", r -> byEmail.containsKey(lower(r.param("email")))
                ? Response.json("{\"success\":true,\"message\":\"A reset link was sent to your email.\"}")
                : Response.json(404, "{\"success\":false,\"error\":\"No account with that email\"}"));
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private Response registerAccount(Request r) {
        String email = lower(r.param("email"));
        String password = r.param("password");
        if (email.isEmpty() || password == null || password.isEmpty())
            return Response.json(422, "{\"success\":false,\"error\":\"Email and password are required\"}");
        if (r.param("confirm_password") != null && !password.equals(r.param("confirm_password")))
            return Response.json(422, "{\"success\":false,\"error\":\"The passwords do not match\"}");
        Account a = new Account(String.valueOf(ids.incrementAndGet()), r.param("name") != null ? r.param("name") : email,
                email, password);
        if (byEmail.putIfAbsent(email, a) != null)
            return Response.json(409, "{\"success\":false,\"error\":\"An account with this email already exists\"}");
        byId.put(a.id, a);
        return session(a);
    }

    private Response login(Request r) {
        Account a = byEmail.get(lower(r.param("email")));
        if (a == null || !a.password.equals(r.param("password")))
            return Response.json(401, "{\"success\":false,\"error\":\"Wrong email or password\"}");
        if (a.twoFactor && r.json().has("two_factor") && r.json().get("two_factor").getAsBoolean()) {
            String challenge = UUID.randomUUID().toString();
            String code = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
            challenges.put(challenge, new Object[] {a, code});
            mailed.put(a.email, code);
            return Response.json(401, "{\"success\":false,\"error\":\"Enter the code sent to your email\","
                    + "\"error_code\":\"two_factor_required\",\"challenge\":\"" + challenge + "\"}");
        }
        return session(a);
    }

    private Response refresh(Request r) {
        Account a = refreshTokens.remove(String.valueOf(r.param("refresh_token")));
        if (a == null) return Response.json(401, "{\"success\":false,\"error\":\"Session expired, sign in again\",\"error_code\":\"refresh_invalid\"}");
        return session(a);
    }

    /** A new access token and refresh token for the account, with its profile. */
    private Response session(Account a) {
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(token, new Object[] {a, System.currentTimeMillis() + tokenSeconds * 1000});
        refreshTokens.put(refresh, a);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("refresh_token", refresh);
        data.addProperty("expires_in", tokenSeconds);
        data.add("user", a.json());
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("data", data);
        return Response.json(out);
    }

    /** The access token a request carries: its bearer token, else its X-User-Token header (the progress and signature-track servers'). */
    private static String token(Request r) {
        return r.bearer() != null ? r.bearer() : r.header("X-User-Token");
    }

    /** The account whose live access token the request carries, or null (answer {@link #unauthorized(Request)}). */
    public Account user(Request r) {
        Object[] t = token(r) != null ? tokens.get(token(r)) : null;
        return t != null && (Long) t[1] > System.currentTimeMillis() ? (Account) t[0] : null;
    }

    public Account byId(String id) {
        return id != null ? byId.get(id) : null;
    }

    /** The account of an id or an email address, or null. */
    public Account find(String idOrEmail) {
        return idOrEmail == null ? null : byId.containsKey(idOrEmail.trim()) ? byId.get(idOrEmail.trim()) : byEmail.get(lower(idOrEmail));
    }

    /** A new account (as a sign-up on the hub's web page would make), signed in: {access token, refresh token}. */
    public String[] open(String name, String email, String password) {
        Account a = new Account(String.valueOf(ids.incrementAndGet()), name, lower(email), password);
        byEmail.put(a.email, a);
        byId.put(a.id, a);
        JsonObject data = com.google.gson.JsonParser.parseString(new String(session(a).body,
                java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
        return new String[] {data.get("token").getAsString(), data.get("refresh_token").getAsString(), a.id};
    }

    /** {"success":true, key: value}. */
    public static Response ok(String key, com.google.gson.JsonElement value) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        if (key != null) out.add(key, value);
        return Response.json(out);
    }

    public static Response fail(int status, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("error", error);
        return Response.json(status, out);
    }

    private static final java.util.concurrent.atomic.AtomicLong lastStamp = new java.util.concurrent.atomic.AtomicLong();

    /** The hub's time stamp form, e.g. 2024-05-01T10:00:00Z; each later than the one before, so a change is newer. */
    public static String now() {
        long s = lastStamp.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() / 1000));
        return java.time.Instant.ofEpochSecond(s).toString();
    }

    /** 401 for a request without a live token: "token_expired" (refresh it) for one this hub issued, else "token_invalid". */
    public Response unauthorized(Request r) {
        String code = token(r) != null && tokens.containsKey(token(r)) ? "token_expired" : "token_invalid";
        String reason = token(r) != null && ended.contains(token(r)) ? ",\"reason\":\"password_changed\"" : "";
        return Response.json(401, "{\"success\":false,\"error\":\"Unauthorized\",\"error_code\":\"" + code + "\"" + reason + "}");
    }

    /** Ends every session, refresh tokens too, as a password changed on the hub's web page does. */
    public void endSessions() {
        ended.addAll(tokens.keySet());
        tokens.clear();
        refreshTokens.clear();
    }

    /** Ends every access token now (refresh tokens stay), as the hours of a long ride would. */
    public void expireTokens() {
        for (Object[] t : tokens.values()) t[1] = 0L;
    }
}
