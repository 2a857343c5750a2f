/*
 * Receives VIEW, SEND, SEND_MULTIPLE and PROCESS_TEXT intents from other apps, turns their
 * payloads into items, and reports what each item yields to the host's IntakeListener. On the main
 * thread, accept adds extracted items to the pending queue, and drainPending hands the whole queue
 * to the worker as one batch once the host reports ready. Until then it posts a 300 ms retry, and
 * once a 30 s budget runs out only resume drains the queue. On the worker, text is resolved to a
 * route or a location, while each URI is peeked, classified by FileKindDetector, then staged,
 * converted or parsed according to its kind. Every result is posted back to the main looper and
 * dropped if release or shutdown has set the volatile released flag, which both threads check.
 */
package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.intake.convert.ConvertResult;
import com.renvaren.dmdplayground.intake.convert.CsvParser;
import com.renvaren.dmdplayground.intake.convert.FitParser;
import com.renvaren.dmdplayground.intake.convert.GeoJsonReader;
import com.renvaren.dmdplayground.intake.convert.ItnReader;
import com.renvaren.dmdplayground.intake.convert.KmlReader;
import com.renvaren.dmdplayground.intake.convert.KmzReader;
import com.renvaren.dmdplayground.intake.convert.TcxToGpxConverter;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfLayers;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.views.PlacesSearch;
import com.renvaren.dmdplayground.roadbook.openrally.OpenRallyDetector;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes OTHER apps' data in: shared links, files, text and vCards.
 *
 * <p>All processing runs on a single dedicated thread, results are delivered on the
 * main looper. Items arriving before the host is ready are queued until it is.
 *
 * <p>Everything it needs from the host arrives through {@link IntakeListener}.
 */
public final class IntakeManager {
    /**
     * Package-visible so VCardParser logs under the same tag.
     */
    static final String TAG = "Intake";

    /** Marks an intent as already taken so a redelivery of it is skipped. */
    private static final String EXTRA_HANDLED = "com.renvaren.dmdplayground.intake.HANDLED";
    /** Delay before retrying a drain while the host is not ready. */
    private static final long RETRY_DELAY_MS = 300;
    /** How long a cold start gets to settle before the queue is left for onResume. */
    private static final long RETRY_BUDGET_MS = 30_000;
    /** Token that marks the delayed retry so it can be removed on its own. */
    private static final Object RETRY_TOKEN = new Object();

    /** Host that supplies context and screen state and receives the results. */
    public final IntakeListener callback;
    /**
     * Every callback to the host is posted here. Both release and shutdown clear it with a null
     * token, so results that are posted but not yet run are dropped along with any pending retry.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so batches and the items within them are processed strictly in submission
     * order.
     */
    public final ExecutorService executor;

    /** Items accepted but not yet processed. */
    public final List<IntakeItem> pending = new ArrayList<>();

    /** True while a delayed retry is already scheduled (main looper). */
    public boolean retryScheduled = false;
    /**
     * Wall-clock time of the accept that found the queue empty; scheduleRetry measures the 30 s
     * retry budget from it.
     */
    public long firstAcceptTime = 0;

    /** Set on shutdown; once set, nothing more is delivered. */
    public volatile boolean released = false;

    /**
     * The worker runs one step below normal priority. The stale-file sweep is queued first, so on
     * the single thread it finishes before any batch is processed.
     */
    public IntakeManager(@NonNull IntakeListener callback) {
        this.callback = callback;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "dmd-intake");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
        // Clear stale staged files on the worker thread.
        executor.execute(() -> IntakeStaging.sweepStaleFiles(callback.getContext()));
    }

    /**
     * Pick up an intent's payload.
     * @return true if the intent contained anything we will process.
     */
    public boolean accept(@Nullable Intent intent) {
        // After release, intents are refused outright and nothing is queued.
        if (released || intent == null) return false;
        // The flag is written into the Intent object itself, so the same Intent handed in a second
        // time is refused.
        if (intent.getBooleanExtra(EXTRA_HANDLED, false)) {
            Log.d(TAG, "Intent already handled — skipping re-delivery");
            return false;
        }
        List<IntakeItem> extracted = extractItems(intent);
        if (extracted.isEmpty()) {
            Log.w(TAG, "Nothing to take from intent: action=" + intent.getAction()
                    + " data=" + intent.getData()
                    + " type=" + intent.getType()
                    + " hasStream=" + intent.hasExtra(Intent.EXTRA_STREAM)
                    + " hasText=" + intent.hasExtra(Intent.EXTRA_TEXT));
            return false;
        }
        // Marked only once items were found; an intent that yielded nothing stays unmarked.
        intent.putExtra(EXTRA_HANDLED, true);
        Log.i(TAG, "Accepted " + extracted.size() + " item(s) from " + intent.getAction());
        // Only the first item into an empty queue sets the clock, so items that arrive later do
        // not extend the budget of the ones already waiting.
        if (pending.isEmpty()) firstAcceptTime = System.currentTimeMillis();
        pending.addAll(extracted);
        // Dispatches at once if the host is ready, otherwise starts the retry loop.
        drainPending();
        return true;
    }

    /** Host signals it is ready again (onResume) — flush anything that was waiting on us. */
    public void resume() {
        // Drains whatever is waiting, even after the retry budget has run out.
        if (released) return;
        drainPending();
    }

    /** Host is going away (onDestroy): waiting items, retries and results are dropped. */
    public void release() {
        // Set first, so any worker lambda or posted callback that runs after this point sees it
        // and delivers nothing. A batch already on the worker stops before its next item, because
        // shutdown lets queued tasks run.
        released = true;
        pending.clear();
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    /** Drain the pending queue if the host is ready, else schedule a retry. */
    public final void drainPending() {
        // The queue and retryScheduled are touched only on the main thread; the worker gets a
        // copy.
        if (released || pending.isEmpty()) return;
        if (!callback.isReady()) {
            scheduleRetry();
            return;
        }
        // Copy then clear, so items accepted while this batch is processing start a new queue
        // instead of being processed twice.
        List<IntakeItem> batch = new ArrayList<>(pending);
        pending.clear();
        // A successful drain cancels any outstanding delayed retry. The token limits removal to
        // that retry, so results already posted still reach the host.
        retryScheduled = false;
        mainHandler.removeCallbacksAndMessages(RETRY_TOKEN); // drops only a delayed retry, not posted results
        executor.execute(() -> processItems(batch));
    }

    /**
     * With a 300 ms delay and a 30,000 ms budget, a host that never becomes ready gets about 100
     * retries. After that the items stay in pending until resume drains them. The retryScheduled
     * guard keeps repeated calls from stacking retries.
     */
    public final void scheduleRetry() {
        if (retryScheduled) return;
        if (System.currentTimeMillis() - firstAcceptTime > RETRY_BUDGET_MS) {
            Log.i(TAG, "Intake still not ready after " + (RETRY_BUDGET_MS / 1000)
                    + "s — waiting for onResume");
            return;
        }
        retryScheduled = true;
        // Uses uptime for the delay; the budget check above uses wall-clock time.
        mainHandler.postAtTime(() -> {
            // Cleared before draining so that drainPending can schedule the next retry if the host
            // is still not ready.
            retryScheduled = false;
            drainPending();
        }, RETRY_TOKEN, SystemClock.uptimeMillis() + RETRY_DELAY_MS);
    }

    // ---- background processing ---------------------------------------------------------

    public final void processItems(@NonNull List<IntakeItem> items) {
        // GPX payloads that are not OpenRally files are collected here and handed to the host in
        // one call after the whole batch.
        List<Uri> unhandledTransferUris = new ArrayList<>();
        for (IntakeItem item : items) {
            // Checked before each item so a release stops the rest of the batch; items already
            // handled have posted their results, and those are dropped unless they already ran.
            if (released) return;
            try {
                // Text and map-link items are checked before the URI, so they take this path
                // whether or not they carry a URI.
                if (item.isText() || item.isMapLink()) {
                    resolveText(item);
                    continue;
                }
                // A file item without a URI is skipped silently.
                if (item.uri == null) continue;
                FileKind kind = processItem(item, unhandledTransferUris);
                Log.i(TAG, "Payload " + item.uri + " → " + kind);
            } catch (Exception e) {
                Log.e(TAG, "Failed to process " + item, e);
                notifyUnknownKind(FileKind.UNKNOWN, item.name);
            }
        }
        // Posted once, after the loop, so the host receives every unhandled URI from the batch
        // together.
        if (!unhandledTransferUris.isEmpty()) {
            mainHandler.post(() -> {
                if (!released) callback.onUnhandledUris(unhandledTransferUris);
            });
        }
    }

    @NonNull
    public final FileKind processItem(@NonNull IntakeItem item, @NonNull List<Uri> unhandledTransferUris) {
        // Kind detection sees at most the first 2048 bytes, together with the display name and the
        // MIME type.
        Context context = callback.getContext();
        String displayName = IntakeStaging.queryDisplayName(context, item.uri);
        IntakeStaging.PeekResult peek = IntakeStaging.peek(context, item.uri, 2048);
        // A peek error ends processing of this item before any staging happens.
        if (peek.hasError()) {
            Log.e(TAG, "Unreadable payload — dropped: uri=" + item.uri
                    + " name=" + displayName + " mime=" + item.mime
                    + " reason=" + peek.error);
            notifyUnreadable(displayName);
            return FileKind.UNKNOWN;
        }
        FileKind kind = FileKindDetector.detectKind(peek.data, displayName, item.mime);

        switch (kind) {
            // The staged GPX is handed to the host only if it is an OpenRally file. If staging
            // returned null or the file is not OpenRally, the copy is deleted and the URI goes to
            // the unhandled list instead.
            case GPX -> {
                File staged = IntakeStaging.stageToDir(
                        context, item.uri, IntakeStaging.importDir(context), displayName);
                if (staged != null && isOpenRallyFile(staged)) {
                    mainHandler.post(() -> {
                        if (!released) callback.onGpxFile(staged, item.uri);
                    });
                } else {
                    IntakeStaging.deleteQuietly(staged);
                    unhandledTransferUris.add(item.uri);
                }
            }
            // These kinds are converted straight from the content stream, with no staged copy.
            case KML, GEOJSON, TCX, FIT, ITN, CSV ->
                    convertStream(kind, item, displayName);
            // Zip-based payloads are staged to a file first, because refineZipKind and readKmz
            // both take a File. Only a refined KMZ is converted. The staged copy is deleted
            // afterwards, and the refined kind is returned in place of the detected one.
            case KMZ, ZIP -> {
                File staged = IntakeStaging.stage(context, item.uri, displayName);
                if (staged == null) {
                    // A staging failure is reported as KMZ, even when the detected kind was ZIP.
                    notifyConversionEmpty(FileKind.KMZ,
                            ConvertResult.FailureReason.MALFORMED, displayName);
                    return FileKind.KMZ;
                }
                FileKind refined = FileKindDetector.refineZipKind(staged);
                if (refined == FileKind.KMZ) {
                    deliverConversion(refined, KmzReader.readKmz(staged, orDefaultName(displayName)), displayName);
                } else {
                    notifyUnknownKind(refined, displayName);
                }
                IntakeStaging.deleteQuietly(staged);
                return refined;
            }
            // The PDF is staged into the import directory under a name ending in .pdf and is not
            // deleted here. The file passes to the host through onMapPdf or onPdfImport.
            case PDF -> {
                File staged = IntakeStaging.stageToDir(context, item.uri,
                        IntakeStaging.importDir(context), ensurePdfName(displayName));
                if (staged == null) {
                    notifyUnknownKind(FileKind.PDF, displayName);
                } else if (GeoPdfLayers.isGeoPdf(staged)) {
                    // A GeoPDF gets its own callback.
                    mainHandler.post(() -> {
                        if (!released) callback.onMapPdf(staged, displayName);
                    });
                } else {
                    // Any other PDF is a plain import.
                    mainHandler.post(() -> {
                        if (!released) callback.onPdfImport(staged);
                    });
                }
            }
            // The staged copy is only needed for the EXIF read and is deleted before the result is
            // posted. A failed stage and a photo without coordinates both give the same error.
            case IMAGE -> {
                File staged = IntakeStaging.stage(context, item.uri, displayName);
                ExifPhotoReader.PhotoLocation photo = staged != null
                        ? ExifPhotoReader.readPhotoLocation(staged) : null;
                IntakeStaging.deleteQuietly(staged);
                if (photo == null) {
                    notifyError(context.getString(ResourceIds2.intake_photo_no_location));
                } else {
                    // The display name is used as the location's name, and the EXIF description is
                    // passed alongside it.
                    notifyLocation(new MapLinkResolver.ResolvedLocation(
                            photo.latitude, photo.longitude, displayName,
                            photo.description, false, "photo-exif"));
                }
            }
            // A card's location comes from its GEO tag first, then from geocoding its address, and
            // last from a places search. If all three fail, the no-location error is reported.
            case VCARD -> {
                File staged = IntakeStaging.stage(context, item.uri, displayName);
                VCardParser.VCardResult card = staged != null
                        ? VCardParser.readCard(staged) : null;
                IntakeStaging.deleteQuietly(staged);
                if (card == null) {
                    notifyError(context.getString(ResourceIds2.intake_vcard_no_location));
                } else if (card.geo != null) {
                    // The card's own coordinates: no lookup needed.
                    notifyLocation(new MapLinkResolver.ResolvedLocation(
                            card.geo[0], card.geo[1], card.name, card.address,
                            false, "vcard-geo"));
                } else {
                    MapLinkResolver.ResolvedLocation loc =
                            MapLinkResolver.geocodeAddress(context, card.address, card.name);
                    if (loc == null) {
                        // The search is biased by the map position. When no position is known,
                        // 0.0, 0.0 is passed.
                        double[] current = callback.currentLocation();
                        double[] place = PlacesSearch.searchFirstLocation(
                                context,
                                card.address,
                                current != null ? current[0] : 0.0,
                                current != null ? current[1] : 0.0);
                        if (place != null) {
                            loc = new MapLinkResolver.ResolvedLocation(
                                    place[0], place[1], card.name, card.address,
                                    false, "vcard-places");
                        }
                    }
                    if (loc != null) notifyLocation(loc);
                    else notifyError(context.getString(ResourceIds2.intake_vcard_no_location));
                }
            }
            // Any other detected kind, UNKNOWN included, is reported as unknown.
            default -> notifyUnknownKind(kind, displayName);
        }
        // Every branch returns the detected kind, except the zip branch, which returns the refined
        // kind.
        return kind;
    }

    /** Plain text / a map-link intent: parse in place, fall back to a full resolve. */
    public final void resolveText(@NonNull IntakeItem item) {
        // A null source means nothing readable, which is reported as an UNKNOWN kind without a
        // name.
        String text = item.resolveSource();
        if (text == null) {
            notifyUnknownKind(FileKind.UNKNOWN, null);
            return;
        }
        // A directions link is tried as a route first. If the URL cannot be extracted or no route
        // comes back, the text falls through to location parsing.
        if (GoogleDirectionsParser.isDirectionsLink(text)) {
            String url = MapLinkResolver.extractUrl(text);
            if (url != null) {
                GpxFile route = GoogleDirectionsParser.importRoute(callback.getContext(), url);
                if (route != null) {
                    mainHandler.post(() -> {
                        if (!released) callback.onRoute(route);
                    });
                    return;
                }
            }
        }
        // The local parse runs first, with the current map position as a hint.
        MapLinkResolver.ResolvedLocation loc =
                MapLinkResolver.parseTextWithHints(text, callback.currentLocation());
        boolean networkResolved = false;
        // The fuller resolve runs only for text that holds a trusted map URL or passes
        // looksLikeAddress. The flag records that it was tried, so the host can tell the two kinds
        // of failure apart.
        if (loc == null && (MapLinkResolver.containsTrustedMapUrl(text) || looksLikeAddress(text))) {
            // Links and plain addresses get a second, fuller resolve.
            loc = MapLinkResolver.resolve(callback.getContext(), text);
            networkResolved = true;
        }
        if (loc == null) {
            // Copied into an effectively final local so the lambda can capture it. The resolved
            // location below is copied the same way.
            boolean wasNetworkResolve = networkResolved;
            Log.w(TAG, "Could not resolve a location from: "
                    + (text.length() > 200 ? text.substring(0, 200) + "…" : text));
            mainHandler.post(() -> {
                if (!released) callback.onUnresolved(wasNetworkResolve);
            });
            return;
        }
        Log.i(TAG, "Resolved location " + loc);
        MapLinkResolver.ResolvedLocation resolved = loc;
        mainHandler.post(() -> {
            if (!released) callback.onLocationResolved(resolved);
        });
    }

    public final void convertStream(@NonNull FileKind kind,
                                    @NonNull IntakeItem item,
                                    @Nullable String displayName) {
        // The parsers get the defaulted name, but failures are reported with the raw display name,
        // which may be null.
        String name = orDefaultName(displayName);
        // The stream is closed by try-with-resources. Any exception, whether from opening or from
        // a parser, is reported as MALFORMED.
        try (InputStream in = callback.getContext().getContentResolver().openInputStream(item.uri)) {
            if (in == null) {
                notifyConversionEmpty(kind, ConvertResult.FailureReason.MALFORMED, displayName);
                return;
            }
            ConvertResult result;
            switch (kind) {
                case KML -> result = KmlReader.readKml(in, name);
                case GEOJSON -> result = GeoJsonReader.readGeoJson(in, name);
                case TCX -> result = TcxToGpxConverter.parseTcx(in, name);
                case FIT -> result = FitParser.parse(in, name);
                case ITN -> result = ItnReader.readItn(in, name);
                case CSV -> result = CsvParser.parse(in, name);
                // A kind outside these six produces no conversion and is reported as MALFORMED.
                default -> {
                    notifyConversionEmpty(kind, ConvertResult.FailureReason.MALFORMED, displayName);
                    return;
                }
            }
            deliverConversion(kind, result, displayName);
        } catch (Exception e) {
            Log.e(TAG, "Conversion of " + kind + " failed: " + e.getMessage(), e);
            notifyConversionEmpty(kind, ConvertResult.FailureReason.MALFORMED, displayName);
        }
    }

    /**
     * A successful conversion reaches the host as a route. A failure with no reason is reported as
     * MALFORMED.
     */
    public final void deliverConversion(@NonNull FileKind kind,
                                        @NonNull ConvertResult result,
                                        @Nullable String displayName) {
        if (result.isSuccess()) {
            GpxFile track = result.gpx;
            mainHandler.post(() -> {
                if (!released) callback.onRoute(track);
            });
        } else {
            ConvertResult.FailureReason reason = result.failure != null
                    ? result.failure : ConvertResult.FailureReason.MALFORMED;
            notifyConversionEmpty(kind, reason, displayName);
        }
    }

    // ---- intent extraction ---------------------------------------------------------------

    @NonNull
    public final List<IntakeItem> extractItems(@NonNull Intent intent) {
        // A null action or an unrecognised action gives an empty list, which makes accept return
        // false.
        List<IntakeItem> items = new ArrayList<>();
        String action = intent.getAction();
        if (action == null) return items;
        String type = intent.getType();

        switch (action) {
            // Open-with hands over the data URI.
            case Intent.ACTION_VIEW -> {
                Uri data = intent.getData();
                if (data != null) {
                    // The intent's MIME type travels with each URI item and is used later for kind
                    // detection.
                    items.add(IntakeItem.ofUri(data, type));
                }
            }
            // A shared stream wins over shared text.
            case Intent.ACTION_SEND -> {
                // When a stream is present, the break ends the case, so the text extra is never
                // read.
                Uri stream = getUriExtra(intent, Intent.EXTRA_STREAM);
                if (stream != null) {
                    items.add(IntakeItem.ofUri(stream, type));
                    break;
                }
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Blank or whitespace-only text yields no item.
                if (text != null && !text.trim().isEmpty()) {
                    items.add(IntakeItem.ofText(text));
                }
            }
            case Intent.ACTION_SEND_MULTIPLE -> {
                // Every shared URI is taken, in order.
                List<Uri> uris = getUriListExtra(intent, Intent.EXTRA_STREAM);
                // A missing list yields no items, and null entries inside it are skipped.
                if (uris != null) {
                    for (Uri uri : uris) {
                        if (uri != null) items.add(IntakeItem.ofUri(uri, type));
                    }
                }
            }
            // The editable text extra is tried first, then the read-only one. Whitespace-only text
            // is ignored.
            case Intent.ACTION_PROCESS_TEXT -> {
                // Text selected in another app.
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                if (text == null) {
                    text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT_READONLY);
                }
                if (text != null && text.toString().trim().length() > 0) {
                    items.add(IntakeItem.ofText(text.toString()));
                }
            }
            // Other actions yield no items.
            default -> { }
        }
        return items;
    }

    /** The trimmed name, or "Imported" when there is none. */
    @NonNull
    public static String orDefaultName(@Nullable String name) {
        // For example, "  route.kml " becomes "route.kml", and both null and "   " become
        // "Imported".
        return name == null || name.trim().isEmpty() ? "Imported" : name.trim();
    }

    /** A sanitised file name that always ends in {@code .pdf}. */
    @NonNull
    public static String ensurePdfName(@Nullable String name) {
        // The check ignores case, so a sanitised "Map.PDF" is kept as it is, while "map" becomes
        // "map.pdf".
        String clean = IntakeStaging.sanitizeFileName(name);
        return clean.toLowerCase(Locale.ROOT).endsWith(".pdf") ? clean : clean + ".pdf";
    }

    @Nullable
    public static Uri getUriExtra(@NonNull Intent intent, @NonNull String extra) {
        try {
            // On API 33 and above, the typed overload is used; older releases use the untyped
            // call. A malformed extra throws, is caught, and is treated as absent.
            return Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(extra, Uri.class)
                    : intent.getParcelableExtra(extra);
        } catch (Exception e) {
            Log.w(TAG, "Bad " + extra + " extra: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static List<Uri> getUriListExtra(@NonNull Intent intent, @NonNull String extra) {
        try {
            // Same version split and exception handling as getUriExtra, applied to the list extra.
            return Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableArrayListExtra(extra, Uri.class)
                    : intent.getParcelableArrayListExtra(extra);
        } catch (Exception e) {
            Log.w(TAG, "Bad " + extra + " list extra: " + e.getMessage());
            return null;
        }
    }

    /**
     * Catches Throwable, so even an Error during detection gives false, and the GPX goes to the
     * unhandled list.
     */
    public static boolean isOpenRallyFile(@NonNull File file) {
        try {
            return OpenRallyDetector.isOpenRallyFile(file);
        } catch (Throwable t) {
            Log.w(TAG, "OpenRally detection failed: " + t.getMessage());
            return false;
        }
    }

    /** Whether the text looks like a one-line street address. */
    public final boolean looksLikeAddress(@NonNull String text) {
        // "12 Main Street" passes, with a digit and three words. "Paris" fails because it has no
        // digit, and any text over 200 characters or spread over several lines fails as well.
        String t = text.trim();
        if (t.isEmpty() || t.length() > 200) return false;
        if (t.contains("\n")) return false;
        // Needs a digit and at least two words.
        return t.matches(".*\\d.*") && t.trim().split("\\s+").length >= 2;
    }

    // ---- main-thread delivery: nothing is delivered once the manager is released -------

    public final void notifyUnreadable(@Nullable String name) {
        // The released check runs when the message is handled on the main thread, because a
        // release can land between the post and the run.
        mainHandler.post(() -> {
            if (!released) callback.onUnreadable(name);
        });
    }

    public final void notifyError(@NonNull String message) {
        mainHandler.post(() -> {
            if (!released) callback.onError(message);
        });
    }

    public final void notifyUnknownKind(@NonNull FileKind kind, @Nullable String name) {
        mainHandler.post(() -> {
            if (!released) callback.onUnknownKind(kind, name);
        });
    }

    public final void notifyConversionEmpty(@NonNull FileKind kind,
                                            @NonNull ConvertResult.FailureReason reason,
                                            @Nullable String name) {
        // Logged on the calling thread when the failure happens, even if the callback is later
        // dropped.
        Log.w(TAG, "Conversion produced nothing: kind=" + kind + " reason=" + reason
                + " file=" + name);
        mainHandler.post(() -> {
            if (!released) callback.onConversionEmpty(kind, reason, name);
        });
    }

    public final void notifyLocation(@NonNull MapLinkResolver.ResolvedLocation loc) {
        mainHandler.post(() -> {
            if (!released) callback.onLocationResolved(loc);
        });
    }

    /** Stops processing and drops everything still queued. */
    public void shutdown() {
        // Unlike release, this calls shutdownNow, which also discards queued tasks and interrupts
        // the worker. The item in progress still stops at the next released check.
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        pending.clear();
        executor.shutdownNow();
    }
}
