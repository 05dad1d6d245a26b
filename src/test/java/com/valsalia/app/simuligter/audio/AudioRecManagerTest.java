/*
 * Tests the two microphone readers on Robolectric's recorders, some of them replaced or fed with a
 * test source. AudioRecManager is driven by repeated sampleAudio calls on a MediaRecorder shadow
 * that reports a fixed peak only while recording and can fail prepare when asked; its sample ring
 * and weighting are checked by writing its fields directly. AudioRecManager2 runs a reader thread
 * on an AudioRecord fed a fixed wave, and is checked by polling currentMax after resume, pause, a
 * sensitivity of 0 and stop. The static source and the failure flag are reset after each test.
 */
package com.valsalia.app.simuligter.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.valsalia.app.simuligter.prefs.Preferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The two microphone readers on Robolectric's recorders.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecManagerTest {
    /** A recorder as a device has it: the peak is read only while recording, and prepare can fail. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        /**
         * A fixed value, so a stored sample can be matched exactly.
         */
        static final int PEAK = 1200;
        static boolean outputFolderMissing;

        @Implementation
        protected int getMaxAmplitude() {
            // Throwing when the recorder is not recording makes a reader that asks at the wrong
            // moment fail the test.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
            return PEAK;
        }

        @Implementation
        @Override
        protected void prepare() {
            if (outputFolderMissing) {
                // sneak lets the checked IOException out of a prepare that declares none: the cast
                // to the type parameter is erased, so nothing stops it at runtime.
                DeviceMediaRecorder.<RuntimeException>sneak(new IOException("no such folder"));
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void sneak(Throwable t) throws T {
            throw (T) t;
        }
    }

    /** A microphone that is busy or not permitted: every recorder stays uninitialized. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size lets construction get as far as native setup.
            return 2048;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int maxSharedHistory, int halInputFlags) {
            // Native setup returns ERROR, so every AudioRecord built stays uninitialized.
            return AudioRecord.ERROR;
        }
    }

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
        // The flag is static, so it is reset here to keep one test's failure setting out of the
        // others.
        DeviceMediaRecorder.outputFolderMissing = false;
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void samplingIntervalTogglesRecordingAndRingBufferWeighsNewestFirst() throws Exception {
        AudioRecManager manager = new AudioRecManager();
        assertEquals(0, manager.getFilteredAmplitude());
        for (int i = 0; i < 4; i++) {
            // Four calls leave recording off and the fifth turns it on; five calls after that turn
            // it off again, with one sample, the peak, stored at slot 0.
            manager.sampleAudio(100, 30);
        }
        assertFalse(manager.mIsRecordingActive);
        manager.sampleAudio(100, 30);
        assertTrue(manager.mIsRecordingActive);
        Field field = AudioRecManager.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(manager));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        for (int i = 0; i < 5; i++) {
            manager.sampleAudio(100, 30);
        }
        assertFalse(manager.mIsRecordingActive);
        assertEquals(1, manager.mNumAudioSamples);
        assertEquals(1, manager.mAudioSampleIndex);
        assertEquals(DeviceMediaRecorder.PEAK, manager.mAudioSamples[0]);

        manager.clearAudioSamples();
        // Every slot is filled with 999, so a read of any slot beyond the three valid samples
        // would change the result.
        Arrays.fill(manager.mAudioSamples, 999);
        manager.mAudioSamples[9] = 100;
        manager.mAudioSamples[0] = 200;
        manager.mAudioSamples[1] = 400;
        manager.mAudioSampleIndex = 2;
        // Index 2 is the next slot to write, so the newest sample is at 1, then 0, then 9. The sum
        // 400 + 150 + 56.25 = 606.25, divided by 2.3125, is about 262.2, checked as 262.
        manager.mNumAudioSamples = 3;
        // (400 * 1 + 200 * 0.75 + 100 * 0.5625) / 2.3125, the oldest read across the wrap
        assertEquals(262, manager.getFilteredAmplitude());
        manager.releaseAudioRecording();
        // Releasing clears the samples, so the filtered amplitude goes back to 0.
        assertEquals(0, manager.getFilteredAmplitude());
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void aFailedPrepareOrAReleaseMidRecordingStartsAFreshRecordingAtTheNextTimeout()
            throws Exception {
        AudioRecManager manager = new AudioRecManager();
        manager.sampleAudio(100, 101); // from here on each call is a timeout
        DeviceMediaRecorder.outputFolderMissing = true;
        // While prepare fails, no recording starts; the next call after the flag is cleared starts
        // one.
        manager.sampleAudio(100, 101);
        assertFalse(manager.mIsRecordingActive);
        DeviceMediaRecorder.outputFolderMissing = false;
        manager.sampleAudio(100, 101);
        assertTrue(manager.mIsRecordingActive);

        manager.releaseAudioRecording();
        // After a release in the middle of a recording, the next timeout builds a new recorder
        // that is recording.
        manager.sampleAudio(100, 101);
        Field field = AudioRecManager.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(manager);
        assertTrue(recorder != null && manager.mIsRecordingActive);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }

    @Test
    public void loudnessIsScaledBySensitivityAndSilentWhilePausedOrOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_microphone_sensitivity", 4).commit();
        // Preferences is built after the value is stored, so it reads sensitivity 4.
        new Preferences(RuntimeEnvironment.getApplication());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // swings around zero, as sound does: an average loudness of 1000
                short[] wave = {1500, -500, -1500, 500};
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = wave[i % 4];
                }
                return size;
            }
        });
        Field recorder = AudioRecManager2.class.getDeclaredField("audioRecord");
        recorder.setAccessible(true);
        AudioRecManager2 manager = new AudioRecManager2();
        manager.resume();
        // The reader runs on its own thread, so this waits, up to 3 s, for its first level.
        for (int i = 0; i < 300 && manager.currentMax == 0; i++) {
            Thread.sleep(10);
        }
        // The mean loudness of the wave is (1500 + 500 + 1500 + 500) / 4 = 1000, and sensitivity 4
        // scales it to 4000.
        assertEquals(1000 * 4, manager.currentMax);
        // The recorder is kept so it can be checked after pause.
        AudioRecord paused = (AudioRecord) recorder.get(manager);
        manager.pause();
        for (int i = 0; i < 300 && manager.currentMax != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, manager.currentMax);
        // the paused recorder has let go of the microphone
        assertEquals(AudioRecord.STATE_UNINITIALIZED, paused.getState());

        // sensitivity 0 turns the microphone off: nothing more is read
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_microphone_sensitivity", 0).commit();
        manager.resume();
        // With sensitivity 0 nothing is read, and 200 ms later the level is still 0.
        Thread.sleep(200);
        assertEquals(0, manager.currentMax);

        // stopped while recording, the worker lets go of the microphone as it ends
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_microphone_sensitivity", 4).commit();
        // The level comes back without another resume, so the running reader sees the sensitivity
        // go back to 4.
        for (int i = 0; i < 300 && manager.currentMax == 0; i++) {
            Thread.sleep(10);
        }
        AudioRecord recording = (AudioRecord) recorder.get(manager);
        manager.stop();
        // stop is called while recording; this polls until the recorder has let go of the
        // microphone.
        for (int i = 0; i < 300 && recording.getState() != AudioRecord.STATE_UNINITIALIZED; i++) {
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recording.getState());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aMicrophoneThatCannotRecordLeavesPauseResumeAndStopFree() throws InterruptedException {
        new Preferences(RuntimeEnvironment.getApplication());
        AudioRecManager2 manager = new AudioRecManager2();
        manager.resume();
        Thread.sleep(100);
        // Pause, resume and stop are called from another thread that must end within 2 s, so none
        // of them blocks on the recorder that could not start.
        Thread caller = new Thread(() -> {
            manager.pause();
            manager.resume();
            manager.stop();
        });
        // As a daemon, a thread that hangs cannot keep the test JVM running.
        caller.setDaemon(true);
        caller.start();
        caller.join(2000);
        assertFalse(caller.isAlive());
        assertEquals(0, manager.currentMax);
    }
}
