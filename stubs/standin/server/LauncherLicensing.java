package standin.server;

/**
 * Stand-in for the launcher's licence servers: the licence-key shop's activation and validation
 * (www.vendor-shop.example and license-shop.example /wp-json/lmfwc/v2/licenses/, which edition activation and the
 * server-side verifications of the map, roadbook and OBD keys call), the OEM registrations
 * (registrations.example/AJP/api/collections/) and the trial records (trials-db.example/api/collections/). Each always
 * refuses: no key is found, no device is registered, no trial record is read or saved. Nothing here can be set to
 * pass, so the program's checks stay in force.
 */
public final class LauncherLicensing implements Service {

    @Override
    public void register(StandIn server) {
        server.on(new String[] {"www.vendor-shop.example", "license-shop.example"}, "/wp-json/lmfwc/v2/licenses/",
                r -> Response.json(404, "{\"code\":\"lmfwc_rest_data_error\",\"message\":\"The license key could not be found.\",\"data\":{\"status\":404}}"));
        server.on("registrations.example", "/AJP/api/collections/", r -> Response.json(403, "{\"error\":\"Unauthorized\"}"));
        server.on("trials-db.example", "/api/collections/", r -> Response.json(403, "{\"error\":\"Unauthorized\"}"));
    }
}
