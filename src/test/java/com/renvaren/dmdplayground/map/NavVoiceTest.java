package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The guidance voice: the next turn of the tracker's progress is spoken with the road it leads onto. */
@RunWith(RobolectricTestRunner.class)
public class NavVoiceTest {

    /** The voice builds and uses its engine on its own thread: wait for it, running the main looper meanwhile. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void theNextTurnIsSpokenWithTheRoadItLeadsOnto() throws Exception {
        NavVoice voice = new NavVoice(RuntimeEnvironment.getApplication());
        voice.resumeVoice();
        TextToSpeech engine = await(ShadowTextToSpeech::getLastTextToSpeechInstance);
        assertNotNull(engine);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // The sample: "right" in 300 m onto Main Street; at 10 m/s that is the under-1-km phrase. The
        // engine is handed over on the voice's thread only once its constructor returns (the shadow
        // is seen before that), so the fix repeats, as the GPS does, until the voice is ready.
        String spoken = await(() -> {
            voice.onPositionUpdate(GpxProgressTracker.ProgressSnapshot.sample(), 10f);
            return shadowOf(engine).getLastSpokenText();
        });
        assertNotNull(spoken);
        assertTrue(spoken, spoken.contains("Main Street"));
        voice.shutdown();
    }
}
