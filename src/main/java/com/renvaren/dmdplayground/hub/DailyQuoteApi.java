/*
 * Fetches a quote of the day over HTTP on one background daemon thread, checks the JSON reply,
 * saves it to private SharedPreferences and hands it to a listener on the main thread.
 * getSavedQuote reads back the same keys saveQuote writes, so the last accepted quote survives
 * restarts. Every failure is only logged and produces no callback, so callers keep whatever quote
 * they already have.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;


public class DailyQuoteApi {

    private static final String TAG = "DailyQuoteApi";

    /** One quote of the day. */
    public static class Quote {
        public final String id;
        public final String question;
        public final String reply;
        /**
         * Copied from the reply's published_at field, and 0 when that field is missing;
         * getSavedQuote also yields 0 when nothing was stored under that key.
         */
        public final long publishedAt;
        public Quote(String id, String question, String reply, long publishedAt) {
            this.id = id;
            this.question = question;
            this.reply = reply;
            this.publishedAt = publishedAt;
        }
    }

    /** Called on the main thread with today's quote (always non-null on success). */
    public interface QuoteListener {
        void onQuote(Quote quote);
    }

    public final Context context;
    public final ExecutorService executor;
    public final Handler mainHandler;

    public DailyQuoteApi(Context context) {
        // The application context is kept so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
        // A single worker runs fetches one at a time in submission order. It is marked daemon so
        // it does not keep the process from exiting.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "DailyQuoteApi");
            t.setDaemon(true);
            return t;
        });
        // Results are posted through this main-looper handler, so listeners run on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** The last saved quote, or null if none is stored. */
    public Quote getSavedQuote() {
        SharedPreferences prefs = context.getSharedPreferences("DailyQuote", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        // A missing or empty id means no quote is stored. fetchDailyQuote only saves quotes with a
        // non-empty id.
        if (id == null || id.isEmpty()) return null;
        return new Quote(id,
                prefs.getString("question", ""),
                prefs.getString("reply", ""),
                prefs.getLong("published_at", 0L));
    }

    /** Best-effort fetch; callbacks only on success. */
    public void fetchDailyQuote(QuoteListener listener) {
        executor.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://hub.example/api/daily-quote/")
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Agent", "Sample-Playground-Android/1.0")
                        .get()
                        .build();

                // The call is limited to 10 s to connect, 15 s between reads and 20 s in total, so
                // a stalled request ends within 20 s and lands in the catch.
                OkHttpClient client = HttpClientHolder.newClientBuilder()
                        .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                        .readTimeout(15000L, TimeUnit.MILLISECONDS)
                        .callTimeout(20000L, TimeUnit.MILLISECONDS)
                        .build();

                // Any exception, including one from closing the response, is only logged.
                try (Response response = client.newCall(request).execute()) {
                    // A non-2xx status is logged with its code, and nothing is saved or delivered.
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "daily quote HTTP " + response.code());
                        return;
                    }
                    ResponseBody body = response.body();
                    // With no body the text is "", and new JSONObject("") throws a JSONException,
                    // which the outer catch logs.
                    String text = body != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(text);
                    // A success flag that is false and one that is missing both stop here
                    // silently.
                    if (!json.optBoolean("success", false)) return;
                    JSONObject q = json.optJSONObject("quote");
                    if (q == null) return;
                    Quote quote = new Quote(
                            q.optString("id", ""),
                            q.optString("question", ""),
                            q.optString("reply", ""),
                            q.optLong("published_at", 0L));
                    // A quote needs an id and a reply, but the question may be empty. A rejected
                    // quote never overwrites the stored one.
                    if (quote.id.isEmpty() || quote.reply.isEmpty()) return;
                    // The quote is saved before the callback is posted, so the stored copy updates
                    // even when listener is null.
                    saveQuote(quote);
                    if (listener != null) {
                        mainHandler.post(() -> listener.onQuote(quote));
                    }
                }
            } catch (Exception e) {
                // Network, parse and close errors all end here at debug level, and the listener is
                // not called.
                Log.d(TAG, "daily quote fetch failed: " + e.getMessage());
            }
        });
    }

    /**
     * Writes the keys getSavedQuote reads. apply() writes to disk asynchronously, so the worker
     * does not block on it.
     */
    public final void saveQuote(Quote q) {
        context.getSharedPreferences("DailyQuote", Context.MODE_PRIVATE)
                .edit()
                .putString("id", q.id)
                .putString("question", q.question)
                .putString("reply", q.reply)
                .putLong("published_at", q.publishedAt)
                .apply();
    }
}
