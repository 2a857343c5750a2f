package com.renvaren.dmdplayground.devices.remote;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

// Synthesized test tune for the remote setup: a looping melody with a bass line, plus swept
// square-wave cue tones, streamed from a background thread through an AudioTrack.
public final class TestTonePlayer {

    /**
     * At this rate one 100 ms beat is 22050 * 100 / 1000 = 2205 samples.
     */
    private static final int SAMPLE_RATE = 22050;
    private static final int BEAT_MS = 100;

    // Pairs of MIDI note and length in beats (-1 = rest). The melody loops on its own.
    public static final int[] MELODY_NOTES = {
            76,4, 71,2, 72,2, 74,4, 72,2, 71,2,
            69,4, 69,2, 72,2, 76,4, 74,2, 72,2,
            71,6, 72,2, 74,4, 76,4, 72,4, 69,4,
            69,4, -1,4, 74,6, 77,2, 81,4, 79,2,
            77,2, 76,6, 72,2, 76,4, 74,2, 72,2,
            71,4, 71,2, 72,2, 74,4, 76,4, 72,4,
            69,4, 69,4, -1,4, 76,8, 72,8, 74,8,
            71,8, 72,8, 69,8, 68,8, -1,8,
            76,8, 72,8, 74,8, 71,8, 72,4, 76,4, 81,8,
            80,8, -1,8
    };
    // Pairs of MIDI note and length in beats for the bass line, looped independently of the melody.
    public static final int[] BASS_NOTES = {
            40,8, 40,8, 45,8, 45,8, 40,8, 47,8,
            45,8, 45,8, 50,8, 50,8, 45,8, 40,8,
            40,8, 47,8, 45,8, 45,8, 40,8, 40,8,
            45,8, 45,8, 50,8, 50,8, 45,8, 45,8,
            40,8, 40,8, 47,8, 47,8, 45,8, 45,8,
            45,8, 45,8
    };
    /**
     * Totals in beats. Each voice wraps on its own total, e.g. the bass has 32 notes of 8 beats =
     * 256 beats, 25.6 s.
     */
    public static final int MELODY_LENGTH = sumDurations(MELODY_NOTES);
    public static final int BASS_LENGTH = sumDurations(BASS_NOTES);

    // {start Hz, end Hz, duration ms} of each cue tone sweep.
    public static final float[][] TONE_SPECS = {
            {760, 980, 45},
            {980, 1320, 60},
            {320, 110, 90},
            {660, 1760, 260},
            {523, 1568, 420},
            {440, 80, 700},
            {180, 2200, 340},
    };

    public volatile boolean enabled = true;
    public volatile int selectedIndex = -1;
    public volatile long selectionRevision;        // bumped on every new tune selection
    public Thread playbackThread;
    public AudioTrack audioTrack;
    public volatile boolean running;
    public long appliedRevision = -1;
    public int segmentPosition;
    public int segmentLength;
    public long sampleCounter;

    /**
     * MIDI 69 maps to 440 Hz, and each semitone multiplies by 2^(1/12), so 81 gives 880 Hz and 57
     * gives 220 Hz.
     */
    public static float midiToFrequency(int midi) {
        return (float) (440.0 * Math.pow(2, (midi - 69) / 12.0));
    }

    public static int sumDurations(int[] notes) {
        int total = 0;
        // Only odd indices (the lengths) are summed. A trailing note with no length is ignored.
        for (int i = 1; i < notes.length; i += 2) total += notes[i];
        return total;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void start() {
        // A second start() while running is a no-op.
        if (running) return;
        // If the audio track can't be set up, log it and run silent instead of failing the caller.
        try {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when it fails, so 4096 is used
            // instead. Either way the size is doubled and kept at 4096 bytes or more.
            int bufferBytes = Math.max((minBuffer > 0 ? minBuffer : 4096) * 2, 4096);
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(bufferBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            audioTrack.play();
        } catch (Throwable error) {
            Log.w("RemoteTestTune", "AudioTrack unavailable, running silent: " + error.getMessage());
            releaseTrack();
            return;
        }

        // Set only after play() succeeded, so playLoop never starts without a track.
        running = true;
        playbackThread = new Thread(this::playLoop, "RemoteTestTune");
        playbackThread.setPriority(Thread.NORM_PRIORITY - 1);
        playbackThread.start();
    }

    public void stop() {
        running = false;
        // The field is cleared before joining, so a later stop() finds no thread to join.
        Thread thread = playbackThread;
        playbackThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits at most 300 ms. The track is released below even if the loop has not
                // exited yet.
                thread.join(300);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt status.
                Thread.currentThread().interrupt();
            }
        }
        releaseTrack();
    }

    // Detach the current track and release it, ignoring errors from a track in a bad state.
    public final void releaseTrack() {
        AudioTrack track = audioTrack;
        // The field is nulled first so playLoop's null check and repeated calls see no track.
        audioTrack = null;
        if (track != null) {
            try {
                // pause() and flush() discard queued audio before stop(), so the rest of the
                // buffer is not played out.
                track.pause();
                track.flush();
                track.stop();
            } catch (Throwable ignored) {
            }
            try {
                track.release();
            } catch (Throwable ignored) {
            }
        }
    }

    public void selectTune(int tuneNumber) {
        // selectedIndex is an index into TONE_SPECS. Out-of-range values, and any selection while
        // disabled, are ignored.
        if (!enabled || tuneNumber < 0 || tuneNumber >= TONE_SPECS.length) return;
        // The index is written before the revision bump, so a reader that sees the new revision
        // also sees this index.
        selectedIndex = tuneNumber;
        selectionRevision++;
    }

    public final void playLoop() {
        // 512 samples is about 23 ms at 22050 Hz.
        short[] buffer = new short[512];

        while (running) {
            AudioTrack track = audioTrack;
            if (track == null) return;
            fillBuffer(buffer);
            try {
                // A negative return is an error code, and it ends the loop.
                if (track.write(buffer, 0, buffer.length) < 0) {
                    endAfterFailure(track);
                    return;
                }
            } catch (Throwable error) {
                // A failing AudioTrack must not escape the thread; just stop generating audio.
                endAfterFailure(track);
                return;
            }
        }
    }

    // Releases the failed track and clears running so a later start() can set up a new one.
    // Only the track this loop was writing to is released, so a newer start() is left alone.
    private void endAfterFailure(AudioTrack track) {
        if (audioTrack != track) return;
        releaseTrack();
        running = false;
    }

    // Renders the next buffer: the looping tune (when enabled) mixed with the current cue tone sweep,
    // which restarts whenever a new tune selection is seen.
    public final void fillBuffer(short[] buffer) {
        boolean musicOn = enabled;
        long revision = selectionRevision;
        // A new revision restarts the sweep from zero, even when the same index is selected again.
        if (revision != appliedRevision) {
            appliedRevision = revision;
            int index = selectedIndex;
            if (index >= 0 && index < TONE_SPECS.length) {
                segmentPosition = 0;
                // For example, 45 ms gives (int)(45 * 22050 / 1000) = 992 samples, and 700 ms
                // gives 15435.
                segmentLength = (int) (TONE_SPECS[index][2] * SAMPLE_RATE / 1000f);
            }
        }

        int stepSamples = SAMPLE_RATE * BEAT_MS / 1000;
        // The cue index is fixed for this buffer. A selection made meanwhile takes effect from the
        // next buffer.
        int localSegmentIndex = segmentPosition < segmentLength ? selectedIndex : -1;
        for (int i = 0; i < buffer.length; i++) {
            float sample = 0f;
            if (musicOn) {
                long beat = sampleCounter / stepSamples;
                int sampleInBeat = (int) (sampleCounter % stepSamples);
                sample += renderNote(MELODY_NOTES, (int) (beat % MELODY_LENGTH), sampleInBeat, 0.34f, 0.5f);
                sample += renderNote(BASS_NOTES, (int) (beat % BASS_LENGTH), sampleInBeat, 0.2f, 0.25f);
            }
            if (localSegmentIndex >= 0 && segmentPosition < segmentLength) {
                // The frequency moves linearly from start to end, and the amplitude fades linearly
                // to zero.
                float progress = (float) segmentPosition / segmentLength;
                float[] spec = TONE_SPECS[localSegmentIndex];
                float currentHz = spec[0] + (spec[1] - spec[0]) * progress;
                float phase = ((segmentPosition * currentHz) / SAMPLE_RATE) % 1f;
                sample += (phase < 0.5f ? 0.30f : -0.30f) * (1f - progress);
                segmentPosition++;
            }
            // The peak sum is 0.34 + 0.2 + 0.30 = 0.84, so the clamp is only a guard. Scaling by
            // 30000 stays inside the short range.
            sample = Math.max(-1f, Math.min(1f, sample));
            buffer[i] = (short) (sample * 30000);
            sampleCounter++;
        }
    }

    // One voice of the tune: a square wave with the given amplitude and duty cycle, shaped by a short
    // attack and a fade over the last part of each note.
    public final float renderNote(int[] notes, int beat, int sampleInBeat, float amplitude, float duty) {
        int offset = 0, found = -1, length = 1;
        for (int i = 0; i < notes.length; i += 2) {
            // This is a linear scan for the note covering this beat. A rest (-1), or a beat past
            // the end, leaves found at -1 and gives silence.
            if (beat < offset + notes[i + 1]) { found = notes[i]; length = notes[i + 1]; break; }
            offset += notes[i + 1];
        }
        if (found == -1) return 0f;
        int sampleInNote = (beat - offset) * (SAMPLE_RATE * BEAT_MS / 1000) + sampleInBeat,
                samplesPerNote = length * (SAMPLE_RATE * BEAT_MS / 1000);
        float envelope;
        // The attack lasts 4 ms, which is 88 samples. It ramps up from 0 to avoid a click at the
        // note start.
        if (sampleInNote < SAMPLE_RATE * 4 / 1000) {
            envelope = (float) sampleInNote / (SAMPLE_RATE * 4 / 1000);
        } else {
            // The fade covers the last 18% of the note. A 4-beat note is 8820 samples, so it fades
            // from sample 7232 on.
            int ringEnd = (int) (samplesPerNote * 0.82f);
            envelope = sampleInNote > ringEnd
                    ? Math.max(0f, 1f - (float) (sampleInNote - ringEnd) / (samplesPerNote - ringEnd)) : 1f;
        }
        // Phase is measured from the note start, so every note begins at phase 0.
        float phase = ((sampleInNote * midiToFrequency(found)) / SAMPLE_RATE) % 1f;
        return (phase < duty ? amplitude : -amplitude) * envelope;
    }
}
