package standin.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The server stand-in for a test: started once in the test JVM (its state reset for each test), with the JVM's proxy
 * and trust-store settings pointing the program at it. The program's cached HTTP clients are dropped, so the ones it
 * makes next take those settings. A test that starts it calls {@link #stop()} after it.
 */
public final class TestServer {

    /** Static fields that hold a program's cached HTTP client: {class, field}. */
    private static final String[][] CLIENTS = {
            {"com.renvaren.dmdplayground.utils.HttpClientHolder", "client"},
            {"com.renvaren.dmdplayground.utils.HubHttpClient", "instance"},
            {"com.renvaren.dmdplayground.utils.HubHttpClient", "authenticator"},
            {"com.renvaren.dmd2launcher.Utility.HubHttpClient", "instance"},
            {"com.renvaren.dmd2launcher.Global.Classes.DownloadsInstance", "sSoleInstance"},
    };

    private static StandIn server;

    private TestServer() {}

    public static synchronized StandIn start() throws Exception {
        if (server == null) server = StandIn.fromSettings().start(0);
        else server.reset();
        server.settings().forEach(System::setProperty);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server.settings().get("javax.net.ssl.trustStore"))) {
            trust.load(in, server.settings().get("javax.net.ssl.trustStorePassword").toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // The JVM's default context too (made once, maybe by an earlier test): the routing tile transfer takes it.
        SSLContext.setDefault(context);
        // The host's Android Keystore, which the OSM account and the hub session keep their tokens' keys in.
        standin.keystore.AndroidKeyStoreProvider.install();
        for (String[] c : CLIENTS) {
            Field f = Class.forName(c[0]).getDeclaredField(c[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        return server;
    }

    /** Takes the JVM's settings off the stand-in (it keeps running for the next test), so later tests reach no host. */
    public static synchronized void stop() {
        if (server != null) server.settings().keySet().forEach(System::clearProperty);
        standin.keystore.AndroidKeyStoreProvider.uninstall();
    }

    /** A request that another device or the hub's web page sends (answered in this JVM, not by the program). */
    public static Response send(String method, String url, String token, String contentType, String body) {
        java.net.URI uri = java.net.URI.create(url);
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("content-type", contentType);
        if (token != null) headers.put("authorization", "Bearer " + token);
        return server.answer(new Request(method, uri.getHost(), uri.getRawPath(), uri.getRawQuery(), headers,
                body != null ? body.getBytes(java.nio.charset.StandardCharsets.UTF_8) : new byte[0]));
    }

    /** A rider with a v4 hub account (Ann, ann@example.org, pw1), signed in on this device: {token, refresh token, id}. */
    public static String[] signIn() {
        return signIn("Ann", "ann@example.org", "pw1");
    }

    /** A rider with a new v4 hub account, signed in on this device: {token, refresh token, id}. */
    public static String[] signIn(String name, String email, String password) {
        String[] session = service(HubAccounts.class).open(name, email, password);
        com.renvaren.dmdplayground.hub.HubUser rider = new com.renvaren.dmdplayground.hub.HubUser();
        rider.setId(session[2]);
        new com.renvaren.dmdplayground.hub.HubSessionStore(org.robolectric.RuntimeEnvironment.getApplication())
                .saveSession(session[0], session[1], rider);
        return session;
    }

    /** Runs the main looper until done holds (30 s at most, for a loaded machine), while the program's calls reach the stand-in. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The running instance of a stand-in service, to read what it computed or to end its tokens. */
    public static <T extends Service> T service(Class<T> type) {
        return server.service(type);
    }
}
