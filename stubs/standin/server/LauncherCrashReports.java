package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the launcher's crash report server (www.crash-reports.example/CrashReport/reportcrash.php for crash
 * reports, unexpectedevent.php for session logs): each upload's file part, named by the uploaded_file header, is kept
 * in the order it came, and the upload is accepted as GOT_IT, which lets the program delete its copy.
 */
public final class LauncherCrashReports implements Service {

    /** The reports had, as "kind/file name". */
    final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void register(StandIn server) {
        server.on("www.crash-reports.example", "/CrashReport/", r -> {
            String kind = r.path.substring(r.path.lastIndexOf('/') + 1);
            Request.Part file = r.part("uploaded_file");
            String name = r.header("uploaded_file");
            if (!kind.equals("reportcrash.php") && !kind.equals("unexpectedevent.php")) return null;
            if (file == null || name == null || file.data.length == 0) return Response.text(400, "");
            received.add(kind + "/" + name);
            Response out = Response.text(200, "");
            out.reason = "GOT_IT";
            return out;
        });
    }
}
