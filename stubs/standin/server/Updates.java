package standin.server;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the v4 program's update servers: the app's own update check (app.updates.example/api/apps_proxy.php),
 * the side apps' check (app.sideapps.example/api/apps_proxy.php) and their downloads
 * (app.updates.example/files/..., api.sideapps.example/storage/uploads/...). What is on offer, which no request
 * makes, is data/updates/apps_proxy.json (the versions and APK addresses by app); an APK offered is the file of that
 * name in data/updates/files/.
 */
public final class Updates implements Service {

    @Override
    public void register(StandIn server) {
        Handler offer = r -> {
            String json = server.data("updates/apps_proxy.json");
            return json != null ? Response.json(json) : Response.json("{}");
        };
        server.on(new String[] {"app.updates.example", "app.sideapps.example"}, "/api/apps_proxy.php", offer);
        Handler file = r -> {
            File apk = new File(server.dataFolder, "updates/files/" + new File(r.path).getName());
            return apk.isFile() ? Response.bytes("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())) : null;
        };
        server.on("app.updates.example", "/files/", file);
        server.on("api.sideapps.example", "/storage/uploads/", file);
    }
}
