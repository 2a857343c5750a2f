package standin.server;

/**
 * Stand-in for the v4 program's licence, purchase and device-registration servers: the hub's subscription check
 * (app.license-hub.example/api/subscription.php?action=check), the purchase verification
 * (app.service.example/api/subscription.php?action=verify), the licence-key servers (app.license-server.example and
 * licensing.example /api/license.php) and the device registry (app.device-registry.example/api/device_registry.php).
 * Each always refuses: no subscription, no active purchase, no valid key, no registration. Nothing here can be set
 * to pass, so the program's checks stay in force.
 */
public final class Licensing implements Service {

    @Override
    public void register(StandIn server) {
        server.on("app.license-hub.example", "/api/subscription.php",
                r -> Response.json("{\"success\":true,\"data\":{\"has_subscription\":false,\"product_id\":\"\",\"purchase_type\":\"\"}}"));
        server.on("app.service.example", "/api/subscription.php",
                r -> Response.json("{\"success\":true,\"verify_state\":\"INACTIVE\",\"definitive\":true,\"is_active\":false}"));
        server.on(new String[] {"app.license-server.example", "licensing.example"}, "/api/license.php",
                r -> Response.json(403, "{\"success\":false,\"valid\":false,\"error\":\"key_rejected\"}"));
        server.on("app.device-registry.example", "/api/device_registry.php",
                r -> Response.json(403, "{\"success\":false,\"error\":\"registration_refused\",\"devices\":[]}"));
    }
}
