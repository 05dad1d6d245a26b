package com.valsalia.app.simuligter.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.valsalia.app.simuligter.prefs.Preferences;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The two microphone readers on Robolectric's recorders.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecManagerTest {
    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void samplingIntervalTogglesRecordingAndRingBufferWeighsNewestFirst() throws Exception {
        AudioRecManager manager = new AudioRecManager();
        assertEquals(0, manager.getFilteredAmplitude());
        for (int i = 0; i < 4; i++) {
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

        manager.clearAudioSamples();
        Arrays.fill(manager.mAudioSamples, 999);
        manager.mAudioSamples[9] = 100;
        manager.mAudioSamples[0] = 200;
        manager.mAudioSamples[1] = 400;
        manager.mAudioSampleIndex = 2;
        manager.mNumAudioSamples = 3;
        // (400 * 1 + 200 * 0.75 + 100 * 0.5625) / 2.3125, the oldest read across the wrap
        assertEquals(262, manager.getFilteredAmplitude());
        manager.releaseAudioRecording();
        assertEquals(0, manager.getFilteredAmplitude());
    }

    @Test
    public void loudnessIsScaledBySensitivityAndSilentWhilePausedOrOff() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_microphone_sensitivity", 4).commit();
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
        AudioRecManager2 manager = new AudioRecManager2();
        manager.resume();
        for (int i = 0; i < 300 && manager.currentMax == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1000 * 4, manager.currentMax);
        manager.pause();
        for (int i = 0; i < 300 && manager.currentMax != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, manager.currentMax);

        // sensitivity 0 turns the microphone off: nothing more is read
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_microphone_sensitivity", 0).commit();
        manager.resume();
        Thread.sleep(200);
        assertEquals(0, manager.currentMax);
        manager.stop();
    }
}
