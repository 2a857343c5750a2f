package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the program's servers (all the hosts that its code names, none reachable here): an HTTP proxy on this
 * machine. The program reaches it through the JVM's proxy settings (https.proxyHost/Port, http.proxyHost/Port) and
 * trusts it through javax.net.ssl.trustStore, with no change to its clients. An https call arrives as
 * "CONNECT host:443": the proxy answers "200 Connection established" and ends TLS with a certificate naming the hosts
 * (see {@link Certificates}); a plain http call arrives with its absolute URL. Each request then goes, by host and
 * the longest matching path prefix, to a handler that a {@link Service} registered; a host no service names is
 * refused as unreachable (502 to its CONNECT). Services compute their answers from the requests they had and from
 * plain files in the data folder ({@link #data}).
 *
 * <p>Alone: {@code java -cp <classes>:<gson.jar> standin.server.StandIn [port]} prints the settings a run adds.
 */
public final class StandIn {

    private final Map<String, TreeMap<String, Handler>> routes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
    /** Every request had, as "METHOD host/path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final File dataFolder;
    public final File workFolder;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-server");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket socket;
    private SSLContext tls;
    private Certificates certificates;
    public volatile boolean verbose;

    public StandIn(File dataFolder, File workFolder) {
        this.dataFolder = dataFolder;
        this.workFolder = workFolder;
    }

    /** A stand-in with the data folder of -Dstandin.data (else stubs/standin/server/data of this tree) and the
     *  work folder of -Dstandin.work (else target/standin under the current folder). */
    public static StandIn fromSettings() {
        String data = System.getProperty("standin.data");
        File folder = data != null ? new File(data) : null;
        for (String up : new String[] {"", "../", "../../"}) {
            File f = new File(up + "stubs/standin/server/data");
            if (folder == null && f.isDirectory()) folder = f;
        }
        if (folder == null) folder = new File("standin-data");
        return new StandIn(folder.getAbsoluteFile(), new File(System.getProperty("standin.work", "target/standin")).getAbsoluteFile());
    }

    /** Registers handler for host and the paths that start with pathPrefix (longest prefix wins). */
    public void on(String host, String pathPrefix, Handler handler) {
        routes.computeIfAbsent(host.toLowerCase(Locale.ROOT), h -> new TreeMap<>()).put(pathPrefix, handler);
    }

    /** The same handler for several hosts. */
    public void on(String[] hosts, String pathPrefix, Handler handler) {
        for (String h : hosts) on(h, pathPrefix, handler);
    }

    /** The running instance of a service class, for services that read another's state (accounts, tokens). */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** Forgets every request and all state: each service is made anew and registers again. */
    public synchronized void reset() throws ReflectiveOperationException {
        routes.clear();
        services.clear();
        requests.clear();
        for (Class<? extends Service> type : Services.ALL) {
            Service s = type.getDeclaredConstructor().newInstance();
            services.put(type, s);
        }
        for (Service s : services.values()) s.register(this);
    }

    /** Starts on the loopback address, at port (0 for any free one). */
    public synchronized StandIn start(int port) throws Exception {
        reset();
        List<String> hosts = new ArrayList<>(new TreeMap<>(routes).keySet());
        certificates = new Certificates(workFolder, hosts);
        tls = certificates.serverContext();
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!socket.isClosed() && verbose) System.out.println("standin: " + e);
                }
            }
        });
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The JVM settings that send the program's calls here and make it trust this stand-in's certificate. */
    public Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        s.put("https.proxyHost", host);
        s.put("https.proxyPort", String.valueOf(port()));
        s.put("http.proxyHost", host);
        s.put("http.proxyPort", String.valueOf(port()));
        s.put("javax.net.ssl.trustStore", certificates.trustStore.getPath());
        s.put("javax.net.ssl.trustStorePassword", Certificates.PASSWORD);
        s.put("javax.net.ssl.trustStoreType", "PKCS12");
        return s;
    }

    /** The text of a file in the data folder, or null when there is none. */
    public String data(String name) {
        File f = new File(dataFolder, name);
        try {
            return f.isFile() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The answer of the handler registered for the request's host and the longest prefix of its path. */
    public Response answer(Request request) {
        requests.add(request.toString());
        TreeMap<String, Handler> byPath = routes.get(request.host);
        Handler handler = null;
        int longest = -1;
        if (byPath != null) {
            for (Map.Entry<String, Handler> e : byPath.entrySet()) {
                if (request.path.startsWith(e.getKey()) && e.getKey().length() > longest) {
                    handler = e.getValue();
                    longest = e.getKey().length();
                }
            }
        }
        Response response;
        // One request at a time: the services keep their state in plain records that answers serialize.
        try {
            synchronized (routes) {
                response = handler != null ? handler.handle(request) : null;
            }
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        if (response == null) response = Response.text(404, "Not found: " + request.host + request.path);
        if (verbose) System.out.println("standin: " + request + " -> " + response.status);
        return response;
    }

    private void serve(Socket s) {
        try (Socket client = s) {
            client.setSoTimeout(120_000);
            InputStream raw = client.getInputStream();
            String first = readLine(raw);
            if (first == null) return;
            Map<String, String> headers = readHeaders(raw);
            if (first.startsWith("CONNECT ")) {
                String target = first.split(" ")[1];
                int colon = target.lastIndexOf(':');
                String host = (colon > 0 ? target.substring(0, colon) : target).toLowerCase(Locale.ROOT);
                int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : 443;
                OutputStream out = client.getOutputStream();
                if (!routes.containsKey(host)) {
                    if (verbose) System.out.println("standin: CONNECT " + target + " -> 502 (no service)");
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket tlsSocket = (SSLSocket) tls.getSocketFactory().createSocket(client, host, port, true)) {
                    tlsSocket.setUseClientMode(false);
                    tlsSocket.startHandshake();
                    exchange(new BufferedInputStream(tlsSocket.getInputStream()), tlsSocket.getOutputStream(), host,
                            null, null);
                }
            } else {
                exchange(new BufferedInputStream(raw), client.getOutputStream(), null, first, headers);
            }
        } catch (IOException e) {
            if (verbose) System.out.println("standin: " + e);
        }
    }

    /** Answers the requests of one connection until it closes. */
    private void exchange(InputStream in, OutputStream out, String tunnelHost, String first, Map<String, String> headers)
            throws IOException {
        while (true) {
            if (first == null) {
                first = readLine(in);
                if (first == null || first.isEmpty()) return;
                headers = readHeaders(in);
            }
            String[] line = first.split(" ");
            String method = line[0];
            URI uri = URI.create(line[1].replace("|", "%7C")); // a router's via list comes with a raw '|'
            String host = uri.getHost() != null ? uri.getHost() : tunnelHost;
            if (host == null) host = String.valueOf(headers.get("host")).replaceFirst(":\\d+$", "");
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            Request request = new Request(method, host.toLowerCase(Locale.ROOT), uri.getRawPath(), uri.getRawQuery(),
                    headers, body);
            Response response = answer(request);
            boolean close = "close".equalsIgnoreCase(headers.get("connection")) || line[2].equals("HTTP/1.0");
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                    .append(response.reason != null ? response.reason : response.status < 400 ? "OK" : "Error").append("\r\n");
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
            head.append("Content-Length: ").append(response.body.length).append("\r\n");
            for (Map.Entry<String, String> h : response.headers.entrySet())
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            if (close) head.append("Connection: close\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!method.equals("HEAD")) out.write(response.body);
            out.flush();
            if (close) return;
            first = null;
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (!readLine(in).isEmpty()) { /* trailers */ }
                    break;
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length").trim())));
        }
        return body.toByteArray();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    /** One line up to CRLF, read byte by byte (so nothing past a CONNECT's headers is taken from the socket). */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StandIn server = fromSettings();
        server.verbose = true;
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("standin: answering on port " + server.port() + ", data folder " + server.dataFolder);
        StringBuilder flags = new StringBuilder();
        for (Map.Entry<String, String> e : server.settings().entrySet())
            flags.append(" -D").append(e.getKey()).append('=').append(e.getValue());
        System.out.println("standin: a run of the program adds:" + flags);
        Thread.currentThread().join();
    }
}
