package standin.server;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the regional fire and warning feeds: each feed is a file of the data folder's fire/ in the format its
 * parser reads, served at the feed's address: Catalonia's Pla Alfa levels, closures and wildfires (ArcGIS feature
 * services) and MeteoAlarm's Spanish warnings; Valencia's 112 incidents, fire-danger forecast (previfoc), zones, phenomena,
 * weather warnings and emergencies; NSW RFS major incidents and fire danger
 * districts; IPMA's warnings, warning areas and fire risk (Portugal); the French low-emission zones (ZFE) dataset and
 * its aires.geojson. A file the folder lacks is a 404, as a feed that is down.
 */
public final class FireFeeds implements Service {

    private static final String ARCGIS = "/ZCqVt1fRXwwK6GF4/arcgis/rest/services/";
    private static final String ZFE = "base-nationale-consolidee-des-zones-a-faibles-emissions";
    /** {host, path prefix, data file, content type}. */
    private static final String[][] FEEDS = {
            {"services7.arcgis.com", ARCGIS + "Pla_Alfa_Municipal_Avui_FL_alternatiu_VW/", "fire/catalonia_levels.json", "application/json"},
            {"services7.arcgis.com", ARCGIS + "tancaments_pla_alfa_avui_VW/", "fire/catalonia_closures.geojson", "application/geo+json"},
            {"services7.arcgis.com", ARCGIS + "ACTUACIONS_URGENTS_online_PRO_AMB_FASE_VIEW/", "fire/catalonia_wildfires.json", "application/json"},
            {"feeds.meteoalarm.org", "/api/v1/warnings/feeds-spain", "fire/meteoalarm_spain.json", "application/json"},
            {"wpr.112cv.gva.es", "/external/api/storage/descargar/geojson/incidentes/", "fire/valencia_incidents.geojson", "application/geo+json"},
            {"wpr.112cv.gva.es", "/external/api/storage/descargar/json/previfoc", "fire/valencia_previfoc.json", "application/json"},
            {"wpr.112cv.gva.es", "/external/api/storage/descargar/json/static/zonas", "fire/valencia_zones.json", "application/json"},
            {"wpr.112cv.gva.es", "/external/api/storage/descargar/json/datos/fenomenos", "fire/valencia_phenomena.json", "application/json"},
            {"wpr.112cv.gva.es", "/external/api/storage/descargar/json/avisosmeteorologicos", "fire/valencia_warnings.json", "application/json"},
            {"wpr.112cv.gva.es", "/external/api/storage/descargar/json/emergencias", "fire/valencia_emergencies.json", "application/json"},
            {"www.rfs.nsw.gov.au", "/feeds/majorIncidents.json", "fire/nsw_major_incidents.json", "application/json"},
            {"www.rfs.nsw.gov.au", "/feeds/fdrToban.xml", "fire/nsw_fire_danger.xml", "application/xml"},
            {"api.ipma.pt", "/open-data/forecast/warnings/warnings_www.json", "fire/pt_warnings.json", "application/json"},
            {"api.ipma.pt", "/open-data/distrits-islands.json", "fire/pt_districts.json", "application/json"},
            {"api.ipma.pt", "/open-data/forecast/meteorology/rcm/rcm-d0.json", "fire/pt_fire_risk.json", "application/json"},
            {"static.data.gouv.fr", "/resources/" + ZFE + "/", "fire/zfe_aires.geojson", "application/geo+json"},
    };

    @Override
    public void register(StandIn server) {
        for (String[] feed : FEEDS) {
            server.on(feed[0], feed[1], r -> {
                String text = server.data(feed[2]);
                return text == null ? null : new Response(200, feed[3], text.getBytes(StandardCharsets.UTF_8));
            });
        }
        // The ZFE dataset lists its aires.geojson resource at the edition of the data file.
        server.on("www.data.gouv.fr", "/api/1/datasets/" + ZFE + "/", r -> server.data("fire/zfe_aires.geojson") == null ? null
                : Response.json("{\"slug\":\"" + ZFE + "\",\"resources\":[{\"title\":\"aires.geojson\",\"format\":\"geojson\","
                + "\"url\":\"https://static.data.gouv.fr/resources/" + ZFE + "/standin/aires.geojson\"}]}"));
    }
}
