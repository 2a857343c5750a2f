/*
 * Turns route progress snapshots, speed messages and alert levels into spoken prompts through
 * Android TextToSpeech, and runs a test that reports why a test utterance did not play. The engine
 * is created, configured and driven on a dedicated HandlerThread, while init results, timeouts,
 * retries and refused utterances are handled on the main looper; a generation counter makes
 * results from a superseded start get discarded. Text requested before the engine is ready waits
 * in a single pending slot and is spoken from onTtsReady. onPositionUpdate sorts the remaining
 * distance into zones and uses the last-spoken fields so each maneuver is announced once per zone.
 * Phrases come from the Context chosen by applyLocale, and the enabled flag and volume come from
 * profile-scoped shared preferences.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.utils.VoiceLocaleManager;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class NavVoice {

    private static final String TAG = "NavVoice";
    private static final String KEY_ENABLED = "nav_voice_enabled";

    /**
     * Navigation prompts all share this utterance id; test utterances use the test prefix plus a
     * counter, so isTestToken and a comparison with testToken can tell them apart in engine
     * callbacks.
     */
    private static final String TOKEN_NAV = "DMDNav";
    private static final String TOKEN_TEST_PREFIX = "DMDTest";
    /**
     * If neither the engine's onInit nor the post after the constructor arrives within this time,
     * onInitAbandoned gives up the start.
     */
    private static final long TTS_INIT_TIMEOUT_MS = 8000;
    /**
     * Delay before the single automatic retry that onInitFailed schedules after the first init
     * failure.
     */
    private static final long TTS_RETRY_MS = 3000;
    /**
     * A test utterance that has not started within this time is reported with computeVoiceStatus.
     */
    private static final long TEST_VOICE_TIMEOUT_MS = 20000;
    /**
     * restartIfStalled starts the engine again only when at least this long has passed since the
     * last initTts began.
     */
    private static final long TTS_STALL_RECOVERY_MS = 30_000;
    /**
     * A new non-urgent prompt is dropped when fewer than this many milliseconds have passed since
     * the last zone-3 prompt.
     */
    private static final long AUTO_MIN_ANNOUNCE_INTERVAL_MS = 3000;

    /**
     * Status codes handed to ProblemListener.onProblem: startVoiceTest reports the two mute codes,
     * computeVoiceStatus yields the other three.
     */
    public static final int STATUS_STREAM_MUTED = 1;
    public static final int STATUS_VOICE_MUTED = 2;
    public static final int STATUS_TTS_UNAVAILABLE = 3;
    public static final int STATUS_NO_VOICE_DATA = 4;
    public static final int STATUS_NOT_STARTED = 5;

    /**
     * Gets at most one status per test, because reportTestProblem clears the listener before
     * calling it.
     */
    public interface ProblemListener {
        void onProblem(int statusCode);
    }

    private final Context appContext;
    private TextToSpeech tts;
    private HandlerThread ttsThread;
    private Handler ttsHandler;
    private boolean ttsStarting = false;
    /**
     * Raised by every initTts and by each release or abandon; init callbacks carry the value from
     * their start and are ignored or shut down when it no longer matches.
     */
    private int generation = 0;
    private boolean ttsReady = false;
    private boolean speaking = false;
    /**
     * Single slot for text asked for before the engine is ready; a later request overwrites an
     * earlier one, and it is spoken from onTtsReady.
     */
    private String pendingText = null;
    private String pendingToken = null;
    private long startTime = 0;
    /**
     * Count of init failures since the last successful start; onTtsReady's path resets it to zero
     * through onInitResult.
     */
    private int failures = 0;
    /**
     * Set when a refused utterance has caused one engine restart; cleared only when some utterance
     * starts, so a second refusal before then does not restart again.
     */
    private boolean restarted = false;
    /**
     * Volatile because applyLocale writes it on the tts thread while the utterance listener and
     * computeVoiceStatus read it on other threads.
     */
    private volatile boolean noVoiceData = false;

    private ProblemListener testListener;
    /**
     * Id of the test utterance in flight; cleared once it starts or once a problem is reported,
     * which turns off the pending timeout check.
     */
    private String testToken;
    private int testCounter = 0;

    private Handler mainHandler;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean stopped = false;
    private boolean enabled;
    /**
     * Locale last accepted by the engine, also used by formatNumber; requestedLocale holds the
     * device locale that applyLocale tried first.
     */
    private volatile Locale activeLocale = Locale.US;
    private volatile Locale requestedLocale;
    /**
     * When true, getSpeechContext returns a cached context built with an English configuration, so
     * phrases match an en-US fallback voice.
     */
    private volatile boolean useLocalizedContext = false;
    private volatile Context localizedContext;
    private float lastSpeed = 0;
    private String lastText = "";
    /**
     * Zone of the last announcement, from -1 (none yet) up to 3 (turn now).
     */
    private int lastZone = -1;
    /**
     * anchorKey of the maneuver last handled; a different key resets lastText, lastZone and
     * lastDistance.
     */
    private String lastRouteKey = "";
    /**
     * Maneuver already spoken as the "then" part of a chained prompt; its own zone 1 and 2 prompts
     * are skipped while it is set.
     */
    private String pendingFollowUp = "";
    /**
     * Wall-clock time of the last zone-3 prompt only, used for the minimum-interval check.
     */
    private long lastSpokenAt = 0;
    /**
     * Remaining metres when the last prompt was spoken, NaN after a new anchor; used to suppress a
     * mid reminder too close to the previous prompt.
     */
    private double lastDistance = Double.NaN;
    private boolean arrivalSpoken = false;

    private AlertManager alertListener;
    private MapWarningSettings alertSettings;

    /**
     * Reads the enabled flag with a default of true but does not start the engine; that happens on
     * resumeVoice, setEnabled or the first speech request.
     */
    public NavVoice(Context context) {
        this.appContext = context.getApplicationContext();
        this.enabled = readBooleanPref(KEY_ENABLED, true);
    }

    /**
     * Per-start holder shared between the tts thread, the engine's init callback and the main
     * thread; tts and initStatus are written off the main thread, hence volatile, while released
     * is set on the main thread by the onInitResult that consumes the session.
     */
    private static final class TtsSession {
        volatile TextToSpeech tts;
        volatile Integer initStatus;
        boolean released;
    }

    private static boolean isTestToken(String token) {
        return token != null && token.startsWith(TOKEN_TEST_PREFIX);
    }

    /**
     * initTts returns at once while stopped is set, so this must run before speech can start again
     * after shutdown.
     */
    public void resumeVoice() {
        stopped = false;
        if (!enabled) return;
        initTts();
    }

    /**
     * Drops any test listener without reporting to it, so a running test gets no callback after
     * this.
     */
    public void shutdown() {
        stopped = true;
        clearTestListener();
        releaseTts();
        alertListener = null;
    }

    private void clearTestListener() {
        testListener = null;
        testToken = null;
    }

    /**
     * Takes the first locale of the speech context's configuration, or en-US when there is none;
     * it also returns en-US when VoiceLocaleManager.localeMismatch reports no mismatch for that
     * language against the language-name lists of the speech context and an English context.
     */
    private Locale getCurrentLocale() {
        Context context = getSpeechContext();
        android.os.LocaleList locales
                = context.getResources().getConfiguration().getLocales();
        Locale locale = locales.get(0);
        if (locale == null) return Locale.US;
        if (!VoiceLocaleManager.localeMismatch(locale.getLanguage(),
                VoiceLocaleManager.getLocalizedLanguageNames(context),
                VoiceLocaleManager.getLocalizedLanguageNames(englishContext()))) {
            return Locale.US;
        }
        return locale;
    }

    /**
     * Builds a context whose configuration is set to English; returns null if creating it throws,
     * and getSpeechContext then falls back to the application context.
     */
    private Context englishContext() {
        try {
            android.content.res.Configuration configuration
                    = new android.content.res.Configuration();
            configuration.setLocale(Locale.ENGLISH);
            return appContext.createConfigurationContext(configuration);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * With no arguments the plain getString is used, so the resource is returned without format
     * processing and a literal percent sign in it is left as written.
     */
    public String getText(int resourceId, Object... arguments) {
        Context context = getSpeechContext();
        if (arguments == null || arguments.length == 0) {
            return context.getString(resourceId);
        }
        return context.getString(resourceId, arguments);
    }

    /**
     * No-op while an engine exists, a start is in flight, or after shutdown. The thread is created
     * lazily because releaseTts and onInitAbandoned drop it.
     */
    private void initTts() {
        if (tts != null || ttsStarting || stopped) return;

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        if (ttsThread == null) {
            ttsThread = new HandlerThread("NavTtsThread");
            ttsThread.start();
            ttsHandler = new Handler(ttsThread.getLooper());
        }
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        Handler main = mainHandler;
        ttsStarting = true;
        startTime = SystemClock.elapsedRealtime();
        // This start's ticket; init callbacks compare it with generation to see whether they are
        // still current.
        int ticket = ++generation;
        TtsSession session = new TtsSession();

        NavVoice self = this;
        // onInitResult needs both the engine and its status. If onInit fires inside the
        // constructor, session.tts is still null and that first post does nothing, so the post
        // after the constructor finishes the work; if the constructor returns first, that post
        // sees no status and the onInit post finishes it.
        ttsHandler.post(() -> {
            try {
                session.tts = new TextToSpeech(self.appContext.getApplicationContext(), status -> {
                    session.initStatus = status;
                    main.post(() -> self.onInitResult(ticket, session));
                });
            } catch (Throwable t) {
                Log.w(TAG, "TTS constructor threw: " + t);
                main.post(() -> self.onInitAbandoned(ticket, session, "constructor threw"));
                return;
            }
            main.post(() -> self.onInitResult(ticket, session));
        });

        // Watchdog posted for every start; it does nothing if the session was already consumed,
        // the ticket is stale, or the start has ended.
        main.postDelayed(() -> self.onInitAbandoned(
                ticket, session, "no onInit within " + TTS_INIT_TIMEOUT_MS + " ms"),
                TTS_INIT_TIMEOUT_MS);
    }

    /**
     * Runs on the main thread and consumes the session once both the engine and its status are
     * known.
     */
    private void onInitResult(int ticket, TtsSession session) {
        if (session.released) return;
        TextToSpeech done = session.tts;
        Integer status = session.initStatus;
        if (done == null || status == null) return;
        session.released = true;

        // A start that was released or abandoned meanwhile still produced an engine; it is shut
        // down off the main thread and not used.
        if (ticket != generation) {
            shutdownAsync(done);
            return;
        }
        ttsStarting = false;

        if (status == TextToSpeech.SUCCESS) {
            failures = 0;
            tts = done;
            onTtsReady();
        } else {
            Log.w(TAG, "TTS init failed with status: " + status);
            shutdownAsync(done);
            onInitFailed();
        }
    }

    /**
     * Gives up a start that never reported in time. Raising generation makes a late onInitResult
     * for this session see a stale ticket and shut its engine down.
     */
    private void onInitAbandoned(int ticket, TtsSession session, String reason) {
        if (session.released) return;
        if (ticket != generation) return;
        if (!ttsStarting) return;
        Log.w(TAG, "TTS start abandoned: " + reason);
        ttsStarting = false;
        generation++;
        // If the constructor never returned, the tts thread may still be inside it; quitSafely
        // lets that message finish while the thread is dropped, so the next initTts builds a fresh
        // one.
        if (session.tts == null && ttsThread != null) {
            ttsThread.quitSafely();
            ttsThread = null;
            ttsHandler = null;
        }
        onInitFailed();
    }

    /**
     * Shuts an engine down on its own short-lived thread so the main thread does not wait on the
     * engine.
     */
    private static void shutdownAsync(final TextToSpeech engine) {
        new Thread(() -> {
            try {
                engine.shutdown();
            } catch (Throwable t) {
                Log.w(TAG, "TTS shutdown threw: " + t.getMessage());
            }
        }, "NavTtsRelease").start();
    }

    /**
     * First failure schedules one retry after three seconds; a second or later failure reports
     * STATUS_TTS_UNAVAILABLE to a running test and schedules nothing, because failures equals one
     * again only after a success resets it.
     */
    private void onInitFailed() {
        failures++;
        if (failures > 1) {
            reportTestProblem(STATUS_TTS_UNAVAILABLE);
        }
        // Pending navigation text is dropped so it is not spoken late; pending test text is kept
        // for the retry.
        if (!isTestToken(pendingToken)) {
            pendingText = null;
            pendingToken = null;
        }
        if (failures == 1 && mainHandler != null) {
            NavVoice self = this;
            mainHandler.postDelayed(() -> {
                // The retry runs only if no engine or start appeared in the meantime and voice is
                // enabled or test text is still waiting.
                if (self.tts == null && !self.ttsStarting
                        && (self.enabled || self.pendingText != null)) {
                    self.initTts();
                }
            }, TTS_RETRY_MS);
        }
    }

    /**
     * Runs on the main thread after a successful start. The language is set on the tts thread, and
     * the pending text is posted to that same thread afterwards, so it is spoken only after
     * applyLocale has run.
     */
    private void onTtsReady() {
        TextToSpeech ready = tts;
        if (ready == null) return;
        ttsReady = true;
        ready.setOnUtteranceProgressListener(new UtteranceListener(this));

        Handler th = ttsHandler;
        if (th != null) {
            NavVoice self = this;
            th.post(() -> self.applyLocale());
        } else {
            applyLocale();
        }

        String text = pendingText;
        String token = pendingToken;
        pendingText = null;
        pendingToken = null;
        if (text != null) speakInternal(text, token);
    }

    /**
     * Tries the device locale, then its language alone (for example fr-CA, then fr), then en-US.
     * With the en-US fallback on a non-English device, phrases switch to the English context when
     * VoiceLocaleManager.hasVoiceLanguage allows it; noVoiceData is set only when en-US is refused
     * as well.
     */
    private void applyLocale() {
        TextToSpeech engine = tts;
        if (engine == null) return;
        // Both flags are reset first so a locale change that now succeeds clears an earlier
        // fallback.
        noVoiceData = false;
        useLocalizedContext = false;

        Locale device = getCurrentLocale();
        requestedLocale = device;
        if (isLocaleSupported(engine, device)) {
            activeLocale = device;
        } else {
            Locale languageOnly = Locale.forLanguageTag(device.getLanguage());
            if (!device.getLanguage().isEmpty()
                    && !languageOnly.equals(device)
                    && isLocaleSupported(engine, languageOnly)) {
                activeLocale = languageOnly;
                Log.w(TAG, "TTS has no voice for " + device
                        + " — using language-only " + languageOnly);
            } else {
                Log.w(TAG, "TTS has no voice for " + device
                        + " — falling back to en-US");
                Locale fallback = Locale.US;
                boolean fallbackSupported = isLocaleSupported(engine, fallback);
                activeLocale = fallback;
                useLocalizedContext = VoiceLocaleManager.hasVoiceLanguage(appContext)
                        && !"en".equals(device.getLanguage());
                noVoiceData = !fallbackSupported;
                if (!fallbackSupported) {
                    Log.w(TAG, "TTS has no voice data for en-US either");
                }
            }
        }
        Log.d(TAG, "TTS ready, requested=" + device + " using=" + activeLocale
                + " engineReports=" + engine.getLanguage());
    }

    /**
     * Probes by calling setLanguage, so each check also switches the engine; non-negative results
     * are the language-available codes, while missing data and not-supported are negative.
     */
    private boolean isLocaleSupported(TextToSpeech engine, Locale locale) {
        try {
            int result = engine.setLanguage(locale);
            return result >= 0;
        } catch (Throwable t) {
            Log.w(TAG, "setLanguage(" + locale + ") threw: " + t.getMessage());
            return false;
        }
    }

    /**
     * Names the language that was requested, not the fallback in use, written in that language;
     * uses the locale's tag when no display name exists.
     */
    public String getLanguageName() {
        Locale locale = requestedLocale != null ? requestedLocale : getCurrentLocale();
        String name = locale.getDisplayLanguage(locale);
        return (name == null || name.isEmpty()) ? locale.toString() : name;
    }

    /**
     * English context when applyLocale chose the English fallback, cached after the first build;
     * otherwise the context VoiceLocaleManager.localize returns.
     */
    private Context getSpeechContext() {
        if (useLocalizedContext) {
            Context context = localizedContext;
            if (context == null) {
                context = englishContext();
                if (context == null) context = appContext;
                localizedContext = context;
            }
            return context;
        }
        return VoiceLocaleManager.localize(appContext);
    }

    private void speak(String text) {
        speakInternal(text, TOKEN_NAV);
    }

    /**
     * When ready, the speak is posted to the tts thread with QUEUE_FLUSH, which replaces whatever
     * is playing or queued. When not ready, the text goes into the single pending slot and a start
     * is triggered if none is running.
     */
    private void speakInternal(final String text, String utteranceToken) {
        if (text == null || text.isEmpty()) return;
        final String id = utteranceToken != null ? utteranceToken : TOKEN_NAV;

        if (ttsReady && tts != null && ttsHandler != null) {
            Handler main = mainHandler;
            // Waits 150 ms when an utterance is already playing before flushing it.
            int delay = speaking ? 150 : 0;
            NavVoice self = this;
            ttsHandler.postDelayed(() -> {
                TextToSpeech engine = self.tts;
                if (engine == null) return;
                self.requestAudioFocus();
                self.speaking = true;
                int result = TextToSpeech.ERROR;
                try {
                    result = engine.speak(text, TextToSpeech.QUEUE_FLUSH,
                            self.volumeParams(), id);
                } catch (Throwable t) {
                    Log.w(TAG, "TTS speak threw: " + t);
                }
                // A refused or throwing speak releases focus and is handed back to the main thread
                // for one restart attempt.
                if (result == TextToSpeech.SUCCESS) return;
                self.speaking = false;
                self.abandonAudioFocus();
                Log.w(TAG, "TTS speak refused (" + result + ")");
                if (main != null) {
                    main.post(() -> self.onUtteranceRefused(text, id));
                }
            }, delay);
            return;
        }

        pendingText = text;
        pendingToken = id;
        if (tts == null && !ttsStarting) initTts();
    }

    /**
     * Volume comes from the profile-scoped preference and is clamped to the range zero to one, so
     * 1.5 becomes 1.0 and -0.2 becomes 0.
     */
    private Bundle volumeParams() {
        SharedPreferences prefs = appContext.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        float voiceVolume = readFloatPref(prefs, "nav_voice_volume", 1.0f);
        if (voiceVolume < 0f) voiceVolume = 0f;
        if (voiceVolume > 1f) voiceVolume = 1f;
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, voiceVolume);
        return params;
    }

    /**
     * On the first refusal the engine is released and, for enabled voice or a test, the text is
     * requested again; with no engine, speakInternal stores it as pending and starts a new engine.
     * A further refusal before any utterance starts only reports to the matching test.
     */
    private void onUtteranceRefused(String text, String token) {
        if (restarted) {
            if (isTestToken(token) && token.equals(testToken)) {
                reportTestProblem(computeVoiceStatus());
            }
            return;
        }
        restarted = true;

        Log.w(TAG, "Restarting TTS after a refused utterance");
        boolean restartAfter = enabled || isTestToken(token);
        releaseTts();

        if (restartAfter) {
            speakInternal(text, token);
        }
    }

    /**
     * Requests transient ducking focus tagged as navigation speech; the request is kept so
     * abandonAudioFocus can release the same object. Called on the tts thread just before each
     * speak.
     */
    private void requestAudioFocus() {
        if (audioManager == null) return;
        focusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
        audioManager.requestAudioFocus(focusRequest);
    }

    /**
     * Runs the release on the tts thread, where requestAudioFocus also runs, so the two touch
     * focusRequest in order; without a thread it runs on the caller.
     */
    private void abandonFocusAsync() {
        Handler th = ttsHandler;
        if (th != null) {
            NavVoice self = this;
            th.post(() -> self.abandonAudioFocus());
        } else {
            abandonAudioFocus();
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null || focusRequest == null) return;
        audioManager.abandonAudioFocusRequest(focusRequest);
        focusRequest = null;
    }

    /**
     * Clears all engine state and raises generation so an in-flight start is discarded. Queued
     * speech and locale work are removed, the shutdown is posted as the thread's last message, and
     * quitSafely lets it run before the looper exits.
     */
    private void releaseTts() {
        TextToSpeech dying = tts;
        tts = null;
        ttsStarting = false;
        generation++;
        ttsReady = false;
        speaking = false;
        pendingText = null;
        Handler th = ttsHandler;
        HandlerThread dyingThread = ttsThread;
        ttsHandler = null;
        ttsThread = null;
        if (th != null && dyingThread != null) {
            th.removeCallbacksAndMessages(null);
            NavVoice self = this;
            th.post(() -> self.shutdownTts(dying));
            dyingThread.quitSafely();
        } else {
            shutdownTts(dying);
        }
    }

    /**
     * The listener is detached before stop so no progress callback reaches this object after
     * release. Each call has its own try so one failure does not skip the rest, and focus is
     * released even when there was no engine.
     */
    private void shutdownTts(TextToSpeech target) {
        if (target != null) {
            try {
                target.setOnUtteranceProgressListener(null);
            } catch (Throwable ignore) {
            }
            try {
                target.stop();
            } catch (Throwable t) {
                Log.w(TAG, "TTS stop threw: " + t.getMessage());
            }
            try {
                target.shutdown();
            } catch (Throwable t) {
                Log.w(TAG, "TTS shutdown threw: " + t.getMessage());
            }
        }
        abandonAudioFocus();
    }

    /**
     * Engine callbacks arrive off the main thread: speaking is written directly, while test and
     * restart state are changed through the main handler.
     */
    private static final class UtteranceListener extends UtteranceProgressListener {
        private final NavVoice voice;

        UtteranceListener(NavVoice voice) {
            this.voice = voice;
        }

        @Override
        public void onStart(String utteranceId) {
            // Any utterance that starts shows the engine works again, so the restart guard is
            // reset; if it is the current test, the test ends without a report and its timeout
            // check no longer matches.
            voice.speaking = true;
            voice.postToMainHandler(() -> {
                voice.restarted = false;
                if (utteranceId != null && utteranceId.equals(voice.testToken)) {
                    voice.clearTestListener();
                }
            });
        }

        @Override
        public void onDone(String utteranceId) {
            voice.speaking = false;
            voice.abandonFocusAsync();
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            voice.speaking = false;
            voice.abandonFocusAsync();
            Log.w(TAG, "TTS utterance " + utteranceId + " failed, error " + errorCode
                    + (voice.noVoiceData ? " (no voice data)" : ""));
            voice.postToMainHandler(() -> {
                if (utteranceId == null) return;
                if (utteranceId.equals(voice.testToken)) {
                    voice.reportTestProblem(voice.computeVoiceStatus());
                }
            });
        }

        /**
         * The older one-argument callback is forwarded with error code -1.
         */
        @Override
        public void onError(String utteranceId) {
            onError(utteranceId, -1);
        }
    }

    /**
     * Each test gets a fresh token so callbacks and timeouts of an earlier test can't match it. A
     * mute is reported at once but the text is still spoken; since the report clears the test,
     * later problems and the timeout are then ignored.
     */
    public void startVoiceTest(String text, ProblemListener listener) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        clearTestListener();
        testListener = listener;
        String token = TOKEN_TEST_PREFIX + (++testCounter);
        testToken = token;

        AudioManager media = audioManager != null ? audioManager
                : (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (media != null
                && media.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            reportTestProblem(STATUS_STREAM_MUTED);
        } else if (volumeParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f) <= 0f) {
            reportTestProblem(STATUS_VOICE_MUTED);
        }
        // Lets a refusal during this test trigger one engine restart.
        restarted = false;
        speakInternal(text, token);
        NavVoice self = this;
        mainHandler.postDelayed(() -> {
            if (token.equals(self.testToken)) {
                self.reportTestProblem(self.computeVoiceStatus());
            }
        }, TEST_VOICE_TIMEOUT_MS);
    }

    /**
     * Checked in order: no ready engine, then missing voice data, otherwise the utterance was
     * simply never started.
     */
    private int computeVoiceStatus() {
        if (!ttsReady || tts == null) return STATUS_TTS_UNAVAILABLE;
        if (noVoiceData) return STATUS_NO_VOICE_DATA;
        return STATUS_NOT_STARTED;
    }

    /**
     * One-shot: the listener and token are cleared before the call, and an exception from the
     * listener is only logged.
     */
    private void reportTestProblem(int statusCode) {
        ProblemListener listener = testListener;
        if (listener == null) return;
        clearTestListener();
        Log.w(TAG, "Test Voice problem " + statusCode);
        try {
            listener.onProblem(statusCode);
        } catch (Throwable t) {
            Log.w(TAG, "Test Voice listener threw: " + t);
        }
    }

    private void postToMainHandler(Runnable action) {
        Handler th = mainHandler;
        if (th != null) th.post(action);
    }

    public void setAlertListener(AlertManager listener) {
        this.alertListener = listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Persists under the active profile's key, then starts or releases the engine to match.
     */
    public void setEnabled(boolean newValue) {
        enabled = newValue;

        appContext.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(prefKey(KEY_ENABLED), newValue)
                .apply();

        if (newValue) {
            initTts();
        } else {
            releaseTts();
        }
    }

    /**
     * Reacts only when the stored value differs from the current one, so repeated calls cause no
     * restarts.
     */
    public void onSettingChanged() {
        boolean fromPrefs = readBooleanPref(KEY_ENABLED, true);
        if (fromPrefs == enabled) return;
        enabled = fromPrefs;
        if (fromPrefs) {
            initTts();
        } else {
            releaseTts();
        }
    }

    /**
     * Clears English-phrase mode before reapplying the locale on the tts thread; without a ready
     * engine the flag stays cleared until the next applyLocale.
     */
    public void refreshLocale() {
        useLocalizedContext = false;
        final TextToSpeech engine = tts;
        if (engine == null || !ttsReady) return;
        Handler th = ttsHandler;
        if (th != null) {
            NavVoice self = this;
            th.post(() -> self.applyLocale());
        } else {
            applyLocale();
        }
    }

    /**
     * lastSpokenAt and lastDistance are kept; lastDistance is reset when the next anchor key
     * differs.
     */
    public void resetRouteState() {
        lastText = "";
        lastZone = -1;
        lastRouteKey = "";
        pendingFollowUp = "";
        arrivalSpoken = false;
    }

    /**
     * Speaks once until resetRouteState clears arrivalSpoken. Clearing the last-spoken fields lets
     * the next maneuver be announced from scratch.
     */
    public void announceArrival() {
        if (!enabled || !ttsReady || arrivalSpoken) return;
        arrivalSpoken = true;
        speak(getSpeechContext().getString(ResourceIds2.nav_destination));

        lastText = "";
        lastZone = -1;
        lastRouteKey = "";
    }

    /**
     * Status 4 or more maps to the high phrase, 3 to medium, anything lower to low; a severe alert
     * uses the short phrase, otherwise the distance in metres is converted to kilometres for
     * formatDistance. Does not check the enabled flag.
     */
    public void speakTestVoice(int statusCode, boolean urgent,
                               double hazardDistanceMetres, boolean severe) {
        if (tts == null) initTts();

        int statusRes = statusCode >= 4 ? ResourceIds2.nav_alert_level_high
                : statusCode == 3 ? ResourceIds2.nav_alert_level_medium : ResourceIds2.nav_alert_level_low;
        String status = getSpeechContext().getString(statusRes);
        String request = getSpeechContext().getString(
                urgent ? ResourceIds2.nav_alert_urgent : ResourceIds2.nav_alert_normal);
        String text = severe
                ? getSpeechContext().getString(ResourceIds2.nav_alert_short, status, request)
                : getSpeechContext().getString(ResourceIds2.nav_alert_with_distance,
                status, request, formatDistance(hazardDistanceMetres / 1000.0));
        speak(text);
    }

    /**
     * Rewrites prefixed messages into phrases; "SPEED_LIMIT:" is twelve characters long, so the
     * number follows it. Unparseable numbers fall back to speaking the raw text, and the enabled
     * flag is not checked.
     */
    public void speakMessage(String text) {
        if (text == null || text.isEmpty()) return;
        if (tts == null) {
            initTts();
        }
        if (text.startsWith("SPEED_LIMIT:")) {
            try {
                int kmh = Integer.parseInt(text.substring(12));
                String unit;
                int value;
                if (UnitUtils.isInitialized() && UnitUtils.getInstance().isMetricDistance()) {
                    value = kmh;
                    unit = getSpeechContext().getString(ResourceIds2.nav_unit_kmh);
                } else {
                    // Imperial units convert kilometres per hour to miles per hour, for example 80
                    // × 0.621371 = 49.7, rounded to 50.
                    value = (int) Math.round(kmh * 0.621371);
                    unit = getSpeechContext().getString(ResourceIds2.nav_unit_mph);
                }
                speak(getSpeechContext().getString(ResourceIds2.nav_speed_limit, value, unit));
            } catch (NumberFormatException e) {
                speak(text);
            }
        } else if (text.startsWith("USER_SPEED:")) {
            try {
                // The payload after "USER_SPEED:" may carry a field before a colon; only the part
                // after the first colon is parsed, so "x:80" yields 80.
                String payload = text.substring(11);
                int separator = payload.indexOf(':');
                int kmh = separator >= 0
                        ? Integer.parseInt(payload.substring(separator + 1))
                        : Integer.parseInt(payload);
                int value;
                String unit;
                if (UnitUtils.isInitialized() && UnitUtils.getInstance().isMetricDistance()) {
                    value = kmh;
                    unit = getSpeechContext().getString(ResourceIds2.nav_unit_kmh);
                } else {
                    value = (int) Math.round(kmh * 0.621371);
                    unit = getSpeechContext().getString(ResourceIds2.nav_unit_mph);
                }
                speak(getSpeechContext().getString(ResourceIds2.nav_user_speed, value, unit));
            } catch (NumberFormatException e) {
                speak(text);
            }
        } else if (text.startsWith("SPEED_CAMERA:")) {
            speak(getSpeechContext().getString(ResourceIds2.nav_speed_camera));
        } else {
            speak(text);
        }
    }

    public void speakIfEnabled(String text) {
        if (!enabled || text == null || text.isEmpty()) return;
        if (tts == null) {
            initTts();
        }
        speak(text);
    }

    /**
     * Applies only to exit maneuvers and returns null when there is no exit number, branch or lane
     * phrase, letting buildInstruction build the text. The phrase is the exit number or plain
     * exit, then towards the branch, then the lane.
     */
    private String exitInstruction(String instruction, GpxProgressTracker.ProgressSnapshot snapshot) {
        if (!"exit right".equals(instruction) && !"exit left".equals(instruction)) return null;
        boolean hasExitNumber = snapshot.exitRef != null && !snapshot.exitRef.isEmpty();
        boolean hasBranch = snapshot.toward != null && !snapshot.toward.isEmpty();
        String lane = laneInstruction(snapshot.lanes, instruction);
        if (!hasExitNumber && !hasBranch && lane == null) return null;
        String text = hasExitNumber
                ? getSpeechContext().getString(ResourceIds2.nav_exit_number, snapshot.exitRef)
                : instructionText(instruction);
        if (hasBranch) {
            text = getSpeechContext().getString(ResourceIds2.nav_towards, text, snapshot.toward);
        }
        if (lane != null) {
            text = getSpeechContext().getString(ResourceIds2.nav_with_lane, text, lane);
        }
        return text;
    }

    /**
     * Lanes are indexed from the left, so a left exit counts lanes from index zero and a right
     * exit from the end: with four lanes and an exit right matching index 3, the rank is 4 - 3 =
     * 1. Several matches must be adjacent, and two or three get their own phrases.
     */
    private String laneInstruction(java.util.List<String> laneDirections, String instruction) {
        if (laneDirections == null || laneDirections.isEmpty()) return null;
        String[] accepted = directionAliases(instruction);
        if (accepted.length == 0) return null;
        boolean exitLeft = "exit left".equals(instruction);
        int laneCount = laneDirections.size();
        java.util.List<Integer> matches = new java.util.ArrayList<>();
        for (int lane = 0; lane < laneCount; lane++) {
            String raw = laneDirections.get(lane);
            if (raw == null) continue;
            for (String direction : raw.split(";")) {
                direction = direction.trim();
                for (String acceptedDirection : accepted) {
                    if (direction.equalsIgnoreCase(acceptedDirection)) {
                        matches.add(lane);
                        break;
                    }
                }
                // Stops scanning a lane's directions once it matched, so each lane is added at
                // most once.
                if (!matches.isEmpty() && matches.get(matches.size() - 1) == lane) break;
            }
        }
        if (matches.isEmpty()) return null;
        if (matches.size() == 1) {
            int lane = matches.get(0);
            int rank = exitLeft ? lane + 1 : laneCount - lane;
            return getTurnWord(rank, exitLeft);
        }
        if (!isConsecutive(matches)) return null;
        int last = matches.size();
        if (last == 2) {
            return getSpeechContext().getString(exitLeft ? ResourceIds2.nav_two_left_lanes : ResourceIds2.nav_two_right_lanes);
        }
        if (last == 3) {
            return getSpeechContext().getString(exitLeft ? ResourceIds2.nav_three_left_lanes : ResourceIds2.nav_three_right_lanes);
        }
        return getSpeechContext().getString(exitLeft ? ResourceIds2.nav_left_lanes : ResourceIds2.nav_right_lanes);
    }

    /**
     * Accepted lane markings for each maneuver; other maneuvers get an empty array and no lane
     * phrase.
     */
    private static String[] directionAliases(String instruction) {
        if (instruction == null) return new String[0];
        switch (instruction) {
            case "left": return new String[]{"left", "sharp_left", "slight_left"};
            case "sharp left": return new String[]{"sharp_left", "left"};
            case "slight left": return new String[]{"slight_left", "left"};
            case "exit left": return new String[]{"slight_left", "left"};
            case "right": return new String[]{"right", "sharp_right", "slight_right"};
            case "sharp right": return new String[]{"sharp_right", "right"};
            case "slight right": return new String[]{"slight_right", "right"};
            case "exit right": return new String[]{"slight_right", "right"};
            default: return new String[0];
        }
    }

    private static boolean isConsecutive(java.util.List<Integer> lanes) {
        for (int i = 1; i < lanes.size(); i++) {
            if (lanes.get(i) != lanes.get(i - 1) + 1) return false;
        }
        return true;
    }

    /**
     * Ranks above three fall back to the general left or right lanes phrase.
     */
    private String getTurnWord(int nth, boolean left) {
        switch (nth) {
            case 1: return getSpeechContext().getString(left ? ResourceIds2.nav_first_lane_left : ResourceIds2.nav_first_lane_right);
            case 2: return getSpeechContext().getString(left ? ResourceIds2.nav_second_lane_left : ResourceIds2.nav_second_lane_right);
            case 3: return getSpeechContext().getString(left ? ResourceIds2.nav_third_lane_left : ResourceIds2.nav_third_lane_right);
            default: return getSpeechContext().getString(left ? ResourceIds2.nav_left_lanes : ResourceIds2.nav_right_lanes);
        }
    }

    /**
     * The profile-scoped key wins; the plain key is consulted only when the active profile slot is
     * 0.
     */
    private boolean readBooleanPref(String key, boolean defaultValue) {
        SharedPreferences prefs
                = appContext.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
        String scopedKey = prefKey(key);
        if (prefs.contains(scopedKey)) return prefs.getBoolean(scopedKey, defaultValue);
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getBoolean(key, defaultValue);
        return defaultValue;
    }

    private float readFloatPref(SharedPreferences prefs, String key, float defaultValue) {
        String scopedKey = prefKey(key);
        if (prefs.contains(scopedKey)) return prefs.getFloat(scopedKey, defaultValue);
        if (isDefaultProfile() && prefs.contains(key)) return prefs.getFloat(key, defaultValue);
        return defaultValue;
    }

    private String prefKey(String base) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(base);
    }

    private boolean isDefaultProfile() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Created lazily; when the mid reminder is off, zone 2 is never chosen.
     */
    private boolean isAlertActive() {
        if (alertSettings == null) alertSettings = new MapWarningSettings(appContext);
        return alertSettings.isNavMidReminder();
    }

    /**
     * Only called while the engine is not ready. startTime starts at zero, so the first check
     * compares against time since boot and normally starts the engine at once.
     */
    private void restartIfStalled() {
        if (tts == null && !ttsStarting
                && SystemClock.elapsedRealtime() - startTime >= TTS_STALL_RECOVERY_MS) {
            Log.i(TAG, "TTS not up while voice guidance is on — starting it again");
            initTts();
        }
    }

    private static final double ZONE_HORIZON_SEC = 15;
    private static final double ZONE_MIN_M = 300;
    private static final double ZONE_MAX_M = 600;
    private static final double ZONE_BUFFER_SEC = 1.4;
    private static final double ZONE_MIN_SPEED_M = 40;

    /**
     * Speed times fifteen seconds, clamped to 300–600 m: 10 m/s gives 300, 30 m/s gives 450, 50
     * m/s gives 600.
     */
    static double zoneRadius(float speedMps) {
        return Math.min(Math.max(ZONE_MIN_M, speedMps * ZONE_HORIZON_SEC), ZONE_MAX_M);
    }

    /**
     * Adds the first upcoming instruction's start and end offsets, scaled by 100000 and rounded,
     * so the same maneuver at two places on a route gets different keys, such as left@12345,12400.
     */
    private static String anchorKey(String instruction,
                                    GpxProgressTracker.ProgressSnapshot snapshot) {
        List<RouteInstruction> pending = snapshot.upcomingInstructions;
        String key = instruction;
        if (pending != null && !pending.isEmpty()) {
            RouteInstruction current = pending.get(0);
            key = key + "@" + Math.round(current.getStartOffset() * 100000)
                    + "," + Math.round(current.getEndOffset() * 100000);
        }
        return key;
    }

    /**
     * Never below 40: 20 m/s gives 20 × 3.6 × 1.4 = 100.8, while 5 m/s gives 25.2 and so 40.
     */
    private double alertDistance(float speedMps) {
        return Math.max(speedMps * 3.6 * ZONE_BUFFER_SEC, ZONE_MIN_SPEED_M);
    }

    /**
     * Announces the current maneuver once per zone, speaking again for the same maneuver only when
     * its zone rises. While the engine is not ready nothing is queued; a valid snapshot only
     * triggers the stall restart check.
     */
    public void onPositionUpdate(GpxProgressTracker.ProgressSnapshot snapshot,
                                 float speedMps) {
        if (!enabled) return;
        if (!ttsReady) {
            if (snapshot != null && snapshot.valid) restartIfStalled();
            return;
        }
        this.lastSpeed = speedMps;

        // An invalid snapshot or missing maneuver clears the last-spoken state so the next valid
        // one is announced fresh.
        if (snapshot == null || !snapshot.valid) {
            lastText = "";
            lastZone = -1;
            lastRouteKey = "";
            pendingFollowUp = "";
            return;
        }

        String instruction = snapshot.maneuver;
        if (instruction == null || instruction.isEmpty()) {
            lastText = "";
            lastZone = -1;
            lastRouteKey = "";
            pendingFollowUp = "";
            return;
        }

        // Arrival maneuvers are left to announceArrival.
        if ("destination".equals(instruction) || "finish".equals(instruction)
                || "Route Destination".equals(instruction)) {
            return;
        }

        double remainKm = snapshot.maneuverDistKm;
        double remainM = remainKm * 1000;
        double alertDist = alertDistance(speedMps);
        // With the reminder off, -1 rules out zone 2: any remaining distance that small is already
        // within alertDist, which is at least 40.
        double midDist = isAlertActive() ? zoneRadius(speedMps) : -1;

        // 3: turn now, 2: mid reminder, 1: under 1 km, 0: further away
        int zone;
        // At 20 m/s with the reminder on, alertDist is 100.8 and midDist 300, so 80 m is zone 3,
        // 250 m zone 2, 700 m zone 1 and 1.5 km zone 0.
        if (remainM <= alertDist) {
            zone = 3;
        } else if (remainM <= midDist) {
            zone = 2;
        } else if (remainKm < 1.0) {
            zone = 1;
        } else {
            zone = 0;
        }

        String anchor = anchorKey(instruction, snapshot);
        if (!anchor.equals(lastRouteKey)) {
            lastRouteKey = anchor;
            lastText = "";
            lastZone = -1;
            lastDistance = Double.NaN;
        }
        boolean sameAction = instruction.equals(lastText);
        boolean zoneRose = zone > lastZone && instruction.equals(lastText);
        if (sameAction && !zoneRose) return;

        // The maneuver was already spoken as the follow-up of the previous prompt, so its early
        // prompt is skipped; state still moves forward so the zone-3 prompt follows.
        if ((zone == 1 || zone == 2)
                && !pendingFollowUp.isEmpty()
                && instruction.equals(pendingFollowUp)) {
            lastText = instruction;
            lastZone = zone;
            return;
        }

        // A mid reminder less than 150 m after the zone-1 prompt is skipped, for example after
        // speaking at 520 m and reaching zone 2 at 440 m; lastZone is raised so it is not tried
        // again.
        if (zone == 2 && lastZone == 1 && !Double.isNaN(lastDistance)
                && (lastDistance - remainM) < 150) {
            lastZone = zone;
            return;
        }

        // Because lastText is not updated here, the dropped prompt is reconsidered on the next
        // update once the interval has passed.
        if (!sameAction
                && zone != 3
                && lastSpokenAt > 0
                && (System.currentTimeMillis() - lastSpokenAt) < AUTO_MIN_ANNOUNCE_INTERVAL_MS) {
            return;
        }

        String text;
        String newPendingFollowUp;
        String action = instructionText(instruction);
        if (zone == 3) {
            text = action;
            newPendingFollowUp = null;

            // Keep the follow-up chained by this instruction (still its next) until that follow-up
            // is current.
            if (!sameAction || instruction.equals(pendingFollowUp)
                    || !pendingFollowUp.equals(snapshot.nextManeuver)) pendingFollowUp = "";
        } else if (zone == 1 || zone == 2) {
            String exitInstruction = exitInstruction(instruction, snapshot);
            action = exitInstruction != null ? exitInstruction
                    : buildInstruction(action, snapshot);
            // For "Take exit" maneuvers the whole phrase is replaced by the ordinal form; all
            // digits in the instruction are joined, and numbers above nine become forms like
            // "10th" through getOrdinalWord.
            if (instruction.startsWith("Take exit")) {
                String num = instruction.replaceAll("[^0-9]", "");
                if (!num.isEmpty()) {
                    try {
                        int exitNum = Integer.parseInt(num);
                        action = getSpeechContext().getString(ResourceIds2.nav_take_nth_exit, getOrdinalWord(exitNum));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            String distance = formatDistance(remainKm);
            String next = snapshot.nextManeuver;
            // Chains the next instruction only when it follows within 75 m (nextManeuverDistKm in (0, 0.075]), and never for exit
            // phrases.
            boolean chainNext = exitInstruction == null && next != null && !next.isEmpty()
                    && !"destination".equals(next) && !"finish".equals(next)
                    && !"Route Destination".equals(next)
                    && snapshot.nextManeuverDistKm > 0
                    && snapshot.nextManeuverDistKm <= 0.075;
            if (chainNext) {
                text = getSpeechContext().getString(ResourceIds2.nav_in_distance_then, action, distance,
                        instructionText(next));
                // Remembered so this follow-up's own zone 1 and 2 prompts are skipped.
                newPendingFollowUp = next;
            } else {
                text = getSpeechContext().getString(ResourceIds2.nav_in_distance, action, distance);
                newPendingFollowUp = null;
            }
        } else {
            // Zone 0 only says how far to continue, not which maneuver follows.
            text = getSpeechContext().getString(ResourceIds2.nav_continue_for, formatDistance(remainKm));
            newPendingFollowUp = null;
        }

        speak(text);
        lastText = instruction;
        lastZone = zone;
        lastDistance = remainM;
        // Only zone-3 prompts start the minimum-interval window, and only they notify the alert
        // manager.
        if (zone == 3) lastSpokenAt = System.currentTimeMillis();
        if (newPendingFollowUp != null) pendingFollowUp = newPendingFollowUp;
        if (alertListener != null && zone == 3) alertListener.onNavigation();
        Log.d(TAG, "Spoke: \"" + text + "\" (zone=" + zone + " dist=" + (int) remainM + "m)");
    }

    /**
     * Unknown maneuvers fall back to the straight phrase. "Take exit" numbers go into the
     * template, and for 1 to 9 replaceOrdinal swaps the number for its ordinal word.
     */
    private String instructionText(String instruction) {
        if (instruction == null || instruction.isEmpty()) return "";
        switch (instruction) {
            case "left": return getSpeechContext().getString(ResourceIds2.nav_turn_left);
            case "sharp left": return getSpeechContext().getString(ResourceIds2.nav_sharp_left);
            case "slight left": return getSpeechContext().getString(ResourceIds2.nav_slight_left);
            case "keep left": return getSpeechContext().getString(ResourceIds2.nav_keep_left);
            case "exit left": return getSpeechContext().getString(ResourceIds2.nav_exit_left);
            case "right": return getSpeechContext().getString(ResourceIds2.nav_turn_right);
            case "sharp right": return getSpeechContext().getString(ResourceIds2.nav_sharp_right);
            case "slight right": return getSpeechContext().getString(ResourceIds2.nav_slight_right);
            case "keep right": return getSpeechContext().getString(ResourceIds2.nav_keep_right);
            case "exit right": return getSpeechContext().getString(ResourceIds2.nav_exit_right);
            case "u-turn": return getSpeechContext().getString(ResourceIds2.nav_u_turn);
            case "straight":
            case "keep straight": return getSpeechContext().getString(ResourceIds2.nav_straight);
            case "destination":
            case "Route Destination":
            case "finish": return getSpeechContext().getString(ResourceIds2.nav_destination);
            default:
                if (instruction.startsWith("Take exit")) {
                    try {
                        String num = instruction.replaceAll("[^0-9]", "");
                        if (!num.isEmpty()) {
                            int n = Integer.parseInt(num);
                            String word = n <= 9 ? getOrdinalWord(n) : null;
                            String template = getSpeechContext().getString(ResourceIds2.nav_take_exit, n);
                            return replaceOrdinal(template, n, word);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                return getSpeechContext().getString(ResourceIds2.nav_straight);
        }
    }

    /**
     * Replaces the exit number followed by a dot, when not next to other digits, with the word: a
     * template "take the 3. exit" becomes "take the third exit", while "13." is not touched. The
     * template is returned unchanged outside 1–9 or without a word; quoteReplacement keeps any $
     * or backslash in the word literal.
     */
    static String replaceOrdinal(String template, int exitNumber, String word) {
        if (template == null || word == null || word.isEmpty()
                || exitNumber < 1 || exitNumber > 9) {
            return template;
        }
        String pattern = "(?<!\\d)" + exitNumber + "\\.(?!\\d)";
        return template.replaceAll(pattern, Matcher.quoteReplacement(word));
    }

    /**
     * Joins reference and name with a space when both exist; returns null when neither does.
     */
    private String roadName(GpxProgressTracker.ProgressSnapshot snapshot) {
        boolean hasRef = snapshot.streetRef != null && !snapshot.streetRef.isEmpty();
        boolean hasName = snapshot.streetName != null && !snapshot.streetName.isEmpty();
        if (hasRef && hasName) return snapshot.streetRef + " " + snapshot.streetName;
        if (hasRef) return snapshot.streetRef;
        if (hasName) return snapshot.streetName;
        return null;
    }

    /**
     * Only a key of exactly "grade" plus one digit from 1 to 5 gives a numbered phrase, as
     * "grade3" gives 3; any other key with hasGrade set gives the unknown-grade phrase.
     */
    private String roadGrade(GpxProgressTracker.ProgressSnapshot snapshot) {
        if (!snapshot.hasGrade) return null;
        String key = snapshot.gradeKey;
        if (key != null && key.length() == 6 && key.startsWith("grade")) {
            try {
                int area = Integer.parseInt(key.substring(5));
                if (area >= 1 && area <= 5) {
                    return getSpeechContext().getString(ResourceIds2.nav_grade_number, area);
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return getSpeechContext().getString(ResourceIds2.nav_grade_unknown);
    }

    /**
     * Wraps the action in turn: onto the road (skipped for exits), towards the branch, then with
     * the grade.
     */
    private String buildInstruction(String baseInstruction,
                                    GpxProgressTracker.ProgressSnapshot snapshot) {
        String text = baseInstruction;

        if (!"exit right".equals(snapshot.maneuver) && !"exit left".equals(snapshot.maneuver)) {
            String road = roadName(snapshot);
            if (road != null) {
                text = getSpeechContext().getString(ResourceIds2.nav_onto_road, baseInstruction, road);
            }
        }

        if (snapshot.toward != null && !snapshot.toward.isEmpty()) {
            text = getSpeechContext().getString(ResourceIds2.nav_towards, text, snapshot.toward);
        }

        String gradeText = roadGrade(snapshot);
        if (gradeText != null) {
            text = getSpeechContext().getString(ResourceIds2.nav_with_grade, text, gradeText);
        }
        return text;
    }

    /**
     * Metric distances under 1 km round to the nearest 50 m with a floor of 50: 0.237 km gives
     * (237 + 25) / 50 × 50 = 250, and 0.02 km gives 50. Imperial distances under 0.1 mile use
     * yards the same way, so 0.1 km gives 100 yd; larger values use one decimal.
     */
    public String formatDistance(double km) {
        if (UnitUtils.isInitialized() && UnitUtils.getInstance().isMetricDistance()) {
            if (km < 1.0) {
                int meters = ((int) Math.round(km * 1000.0) + 25) / 50 * 50;
                return (meters >= 50 ? meters : 50) + " " + getSpeechContext().getString(ResourceIds2.nav_unit_meters);
            }
            return formatNumber(km) + " " + getSpeechContext().getString(ResourceIds2.nav_unit_km);
        }
        double miles = km * 0.621371;
        if (miles < 0.1) {
            int yards = ((int) Math.round(km * 1093.61) + 25) / 50 * 50;
            return (yards >= 50 ? yards : 50) + " " + getSpeechContext().getString(ResourceIds2.nav_unit_yards);
        }
        return formatNumber(miles) + " " + getSpeechContext().getString(ResourceIds2.nav_unit_miles);
    }

    /**
     * Formats one decimal in the active locale and drops a trailing zero after that locale's
     * separator, so 2.0 becomes "2" and 2.5 stays "2.5", also with a comma separator.
     */
    private String formatNumber(double value) {
        String s = String.format(activeLocale, "%.1f", value);
        char sep = new java.text.DecimalFormatSymbols(activeLocale).getDecimalSeparator();
        if (s.length() > 2 && s.endsWith("0")
                && s.charAt(s.length() - 2) == sep) {
            return s.substring(0, s.length() - 2);
        }
        return s;
    }

    /**
     * Numbers 1 to 9 use localized words; any other value is spoken as the number followed by "th"
     * in every locale, such as "12th".
     */
    private String getOrdinalWord(int number) {
        switch (number) {
            case 1: return getSpeechContext().getString(ResourceIds2.nav_ordinal_first);
            case 2: return getSpeechContext().getString(ResourceIds2.nav_ordinal_second);
            case 3: return getSpeechContext().getString(ResourceIds2.nav_ordinal_third);
            case 4: return getSpeechContext().getString(ResourceIds2.nav_ordinal_fourth);
            case 5: return getSpeechContext().getString(ResourceIds2.nav_ordinal_fifth);
            case 6: return getSpeechContext().getString(ResourceIds2.nav_ordinal_sixth);
            case 7: return getSpeechContext().getString(ResourceIds2.nav_ordinal_seventh);
            case 8: return getSpeechContext().getString(ResourceIds2.nav_ordinal_eighth);
            case 9: return getSpeechContext().getString(ResourceIds2.nav_ordinal_ninth);
            default: return number + "th";
        }
    }
}
