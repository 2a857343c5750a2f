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
 * makes next take those settings.
 */
public final class TestServer {

    /** Static fields that hold a program's cached HTTP client: {class, field}. */
    private static final String[][] CLIENTS = {
            {"com.renvaren.dmdplayground.utils.HttpClientHolder", "client"},
            {"com.renvaren.dmdplayground.utils.HubHttpClient", "instance"},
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
        for (String[] c : CLIENTS) {
            Field f = Class.forName(c[0]).getDeclaredField(c[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        return server;
    }

    /** The running instance of a stand-in service, to read what it computed or to end its tokens. */
    public static <T extends Service> T service(Class<T> type) {
        return server.service(type);
    }
}
