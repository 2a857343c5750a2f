package standin.server;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the regional fire and warning feeds: each feed is a file of the data folder's fire/ in the format its
 * parser reads (Catalonia's Pla Alfa levels, closures and wildfires from the ArcGIS feature services, MeteoAlarm's
 * Spanish warnings), served at the feed's address. A file the folder lacks is a 404, as a feed that is down.
 */
public final class FireFeeds implements Service {

    private static final String ARCGIS = "/ZCqVt1fRXwwK6GF4/arcgis/rest/services/";
    /** {host, path prefix, data file, content type}. */
    private static final String[][] FEEDS = {
            {"services7.arcgis.com", ARCGIS + "Pla_Alfa_Municipal_Avui_FL_alternatiu_VW/", "fire/catalonia_levels.json", "application/json"},
            {"services7.arcgis.com", ARCGIS + "tancaments_pla_alfa_avui_VW/", "fire/catalonia_closures.geojson", "application/geo+json"},
            {"services7.arcgis.com", ARCGIS + "ACTUACIONS_URGENTS_online_PRO_AMB_FASE_VIEW/", "fire/catalonia_wildfires.json", "application/json"},
            {"feeds.meteoalarm.org", "/api/v1/warnings/feeds-spain", "fire/meteoalarm_spain.json", "application/json"},
    };

    @Override
    public void register(StandIn server) {
        for (String[] feed : FEEDS) {
            server.on(feed[0], feed[1], r -> {
                String text = server.data(feed[2]);
                return text == null ? null : new Response(200, feed[3], text.getBytes(StandardCharsets.UTF_8));
            });
        }
    }
}
