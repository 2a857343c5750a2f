package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the launcher's update portal: app.updates-portal.example/api/apps_proxy.php answers, for each app of
 * data/launcher/updates/apps.json (the launcher, its beta and the companion apps), its version, changes and APK path,
 * and api.updates-portal.example/storage/uploads/{apk} serves an APK that a user puts in data/launcher/updates/.
 */
public final class LauncherUpdates implements Service {

    @Override
    public void register(StandIn server) {
        server.on("app.updates-portal.example", "/api/apps_proxy.php", r -> {
            String text = server.data("launcher/updates/apps.json");
            if (text == null) return null;
            JsonObject out = new JsonObject();
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject app = e.getAsJsonObject();
                String key = app.get("app").getAsString();
                JsonObject path = new JsonObject();
                path.addProperty("path", "/" + app.get("apk").getAsString());
                out.add(key + "_version", app.get("version"));
                out.add(key + "_changes", app.get("changes"));
                out.addProperty(key + "_apk_url", path.toString());
            }
            return Response.json(out);
        });
        server.on("api.updates-portal.example", "/storage/uploads/", r -> {
            File apk = new File(server.dataFolder, "launcher/updates/" + new File(r.path).getName());
            try {
                return apk.isFile() && apk.getName().endsWith(".apk")
                        ? Response.bytes("application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())) : null;
            } catch (IOException e) {
                return null;
            }
        });
    }
}
