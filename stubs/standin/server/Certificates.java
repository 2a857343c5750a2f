package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server part: the certificate with which the proxy ends TLS for the program's hosts. The JDK's keytool
 * makes it at start (a PKCS12 key store naming every host as a subject alternative name) and a PKCS12 trust store
 * holding it, which the program is pointed at through javax.net.ssl.trustStore. No key is committed: both live in
 * the work folder and are made again when the hosts change.
 */
final class Certificates {

    static final String PASSWORD = "standin";

    final File keyStore;
    final File trustStore;

    Certificates(File folder, List<String> hosts) throws IOException, InterruptedException {
        folder.mkdirs();
        keyStore = new File(folder, "server.p12");
        trustStore = new File(folder, "trust.p12");
        File made = new File(folder, "hosts.txt");
        String wanted = String.join("\n", hosts);
        if (keyStore.isFile() && trustStore.isFile() && made.isFile()
                && wanted.equals(Files.readString(made.toPath(), StandardCharsets.UTF_8))) return;
        keyStore.delete();
        trustStore.delete();
        File cer = new File(folder, "server.cer");
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String h : hosts) san.append(",dns:").append(h);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=standin server", "-ext", san.toString(), "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        Files.writeString(made.toPath(), wanted, StandardCharsets.UTF_8);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /** The server side's TLS context: from Conscrypt where it is installed (inside Robolectric), else the JDK's. */
    SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
