package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * Stand-in for the v4 hub's daily quote (hub.example/api/daily-quote/): the quotes, which no request makes, are
 * data/hub/daily-quotes.json (each a "question" and its "reply"); each day gives the next one, published at that
 * day's midnight (UTC).
 */
public final class HubDailyQuote implements Service {

    @Override
    public void register(StandIn server) {
        server.on("hub.example", "/api/daily-quote", r -> {
            String text = server.data("hub/daily-quotes.json");
            JsonArray quotes = text != null ? JsonParser.parseString(text).getAsJsonArray() : new JsonArray();
            if (quotes.isEmpty()) return Response.json("{\"success\":false,\"error\":\"No quote today\"}");
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            JsonObject quote = quotes.get((int) (today.toEpochDay() % quotes.size())).getAsJsonObject().deepCopy();
            quote.addProperty("id", "q" + today);
            quote.addProperty("published_at", today.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
            return HubAccounts.ok("quote", quote);
        });
    }
}
