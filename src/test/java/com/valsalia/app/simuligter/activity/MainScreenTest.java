/*
 * Drives the main activity under Robolectric while the tests call the renderer's surface and frame
 * methods themselves with a RecordingGL, so each test can check the recorded GL calls. Helpers
 * build the input: touches given with y measured up from the bottom of a 480-high view, lid drags
 * around the lid's pivot, an accelerometer shake, a short downward swipe at x 84, and a sine tone
 * fed to the recorder. Each test must call start first. end tears the activity down and clears the
 * static audio source, so the next test starts silent.
 */
package com.valsalia.app.simuligter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.RecordingGL;
import com.valsalia.app.simuligter.model.Lighter;
import com.valsalia.app.simuligter.model.Lighter.State;
import com.valsalia.app.simuligter.prefs.SelectCaseActivity;
import com.valsalia.app.simuligter.prefs.SettingsActivityWithAds;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The main screen from its start, with the GL thread played by RecordingGL on a 320x480 surface.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    // the default pack's lid turns about (240, 110); touches on it are taken 60 away from there
    private static final float kPivotX = 240.0f;
    private static final float kPivotY = 110.0f;
    /**
     * The angle, seen from the pivot, of the closed lid's edge; dragLid adds the current
     * lidRotation to it.
     */
    private static final float kClosedLidAngle = 160.0f;

    private ActivityController<iLightrActivity> controller;
    private iLightrActivity activity;
    private Sensor accelerometer;
    /**
     * There is one recorder per test, and it keeps collecting calls over all frames until clear is
     * called.
     */
    private final RecordingGL gl = new RecordingGL();

    private void start() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the activity is built, so the activity can find it and
        // register for it when it starts.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        controller = Robolectric.buildActivity(iLightrActivity.class).setup();
        activity = controller.get();
        // As the GL thread would, the surface is created and then sized to 320x480 before any
        // frame is drawn.
        activity.renderer.onSurfaceCreated(gl.gl, null);
        activity.renderer.onSurfaceChanged(gl.gl, 320, 480);
    }

    @After
    public void end() {
        if (controller != null) {
            // Walks through pause, stop and destroy, so the activity's recorder and sensor
            // listeners are let go before the next test.
            controller.pause().stop().destroy();
        }
        // The audio source is static, so a tone from one test would otherwise still be heard in
        // the next.
        ShadowAudioRecord.clearSource();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            activity.renderer.onDrawFrame(gl.gl);
        }
    }

    private void touch(int action, float x, float yUp) {
        // Turns y measured upward into the view's downward y: a yUp of 160 becomes 320.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 480.0f - yUp, 0);
        activity.findViewById(R.id.glSurfaceView).dispatchTouchEvent(event);
    }

    private void touchAboutPivot(int action, float degrees) {
        double a = Math.toRadians(degrees);
        // Gives the point 60 from the pivot at the given angle; at 160 degrees that is about
        // (183.6, 130.5) in y-up coordinates.
        touch(action, kPivotX + 60.0f * (float) Math.cos(a), kPivotY + 60.0f * (float) Math.sin(a));
    }

    /** Drags the lid from where its edge is now, to turn it by the given degrees (negative opens). */
    private void dragLid(float degrees) {
        // A closed lid, with rotation 0, is grabbed at 160 degrees; an open one is grabbed at 160
        // plus its negative rotation.
        float from = kClosedLidAngle + activity.lighter.lidRotation;
        float step = Math.signum(degrees) * 10.0f;
        touchAboutPivot(MotionEvent.ACTION_DOWN, from);
        // Moves in 10-degree steps that stay short of the target, and the final move lands on it
        // exactly: for -100 from 160 the moves are 150, 140 and so on down to 70, then 60.
        for (float a = from + step; Math.abs(a - from) < Math.abs(degrees); a += step) {
            touchAboutPivot(MotionEvent.ACTION_MOVE, a);
        }
        touchAboutPivot(MotionEvent.ACTION_MOVE, from + degrees);
        touchAboutPivot(MotionEvent.ACTION_UP, from + degrees);
    }

    private void whip() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Sends one reading of 60 on the y axis; whipFlipsTheLidOpenOnlyPastTheSensitivity shows
        // that it stays below sensitivity 7 and passes sensitivity 4.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0.0f, 60.0f, 0.0f})
                        .setTimestamp(1).build());
    }

    private void strikeSparker() {
        // Drags down 20 in two steps of 10 at x 84 and then lifts.
        touch(MotionEvent.ACTION_DOWN, 84.0f, 160.0f);
        touch(MotionEvent.ACTION_MOVE, 84.0f, 150.0f);
        touch(MotionEvent.ACTION_MOVE, 84.0f, 140.0f);
        touch(MotionEvent.ACTION_UP, 84.0f, 140.0f);
    }

    private void lightFlame() {
        // The whip opens the lid, the 30 frames let it finish springing open, and then the strike
        // lights the flame; the assert stops a test early if the lighting failed.
        whip();
        frames(30);
        strikeSparker();
        assertTrue(activity.lighter.isInState(State.Running));
    }

    /** The vertex x of the flame's strips in the last frame, averaged. */
    private float flameCentreX() {
        List<Object[]> pointers = gl.calls("glVertexPointer");
        float sum = 0.0f;
        int n = 0;
        // The last 8 vertex-pointer calls are taken as the flame's strips in the last frame. Each
        // array holds x,y pairs, so stepping by 2 from index 2 adds up every x except the first
        // vertex's.
        for (Object[] p : pointers.subList(pointers.size() - 8, pointers.size())) {
            float[] v = (float[]) p[3];
            for (int i = 2; i < v.length; i += 2) {
                sum += v[i];
                n++;
            }
        }
        return sum / n;
    }

    /** Whether the flame is drawn in the last of the given number of frames. */
    private boolean flameDrawnAfter(int frames) {
        // Draws all the frames but one, clears the record, then draws the last frame, so only that
        // frame's texture binds are searched.
        frames(frames - 1);
        gl.clear();
        frames(1);
        // RecordingGL hands out texture names from 1 up, and this test takes the flame as the
        // seventh, the same count as the seven uploads checked in firstCaseShowsWithItsLidClosed.
        int flameTexture = 7;
        for (Object[] a : gl.calls("glBindTexture")) {
            if ((Integer) a[1] == flameTexture) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstCaseShowsWithItsLidClosed() {
        start();
        frames(1);
        assertEquals("Chrome", activity.lighter.name);
        assertTrue(activity.lighter.isInState(State.LidClosed));
        List<Object[]> uploads = gl.calls("glTexImage2D");
        assertEquals(7, uploads.size());
        // the body, 160x110, goes up as a 256x128 texture of its colour
        assertEquals(256, uploads.get(0)[3]);
        assertEquals(128, uploads.get(0)[4]);
        ByteBuffer pixels = (ByteBuffer) uploads.get(0)[8];
        assertEquals(0xA8, pixels.get(0) & 0xFF);
        assertEquals(0xB0, pixels.get(2) & 0xFF);
        // body, spring and lid; the closed lid hides the wheel
        assertEquals(3, gl.calls("glDrawArrays").size());
        // Argument 3 holds the vertex data; its element 2, the second vertex's x, is 160, the
        // body's width.
        assertEquals(160.0f, ((float[]) gl.calls("glVertexPointer").get(0)[3])[2], 0.0f);

        // the first second's figure counts from the surface's start
        frames(29);
        // The clock moves one second after 30 frames, so the next frame is the first one past that
        // second and the count reads 31.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        frames(1);
        assertEquals("31 fps", ((TextView) activity.findViewById(R.id.fpsTextView)).getText().toString());
    }

    @Test
    public void lidDraggedPastSpringAngleSpringsOpenAndShortOfItFallsShut() {
        start();
        // Dragging by -100 passes the spring angle; 30 frames then carry the lid all the way to
        // -kMaxLidAngle.
        dragLid(-100.0f);
        assertTrue(activity.lighter.isInState(State.LidSpringOpening));
        frames(30);
        assertTrue(activity.lighter.isInState(State.LidOpen));
        assertEquals(-Lighter.kMaxLidAngle, activity.lighter.lidRotation, 0.0f);

        dragLid(120.0f);
        assertTrue(activity.lighter.isInState(State.LidClosing));
        frames(30);
        assertTrue(activity.lighter.isInState(State.LidClosed));
        assertEquals(0.0f, activity.lighter.lidRotation, 0.0f);

        // Dragging by -50 stops short of the spring angle: the lid stays within 0.5 of -50 but is
        // already closing back.
        dragLid(-50.0f);
        assertEquals(-50.0f, activity.lighter.lidRotation, 0.5f);
        assertTrue(activity.lighter.isInState(State.LidClosing));
        gl.clear();
        frames(1);
        // the wheel (texture 4) lies under the partly open lid (texture 2): body, spring, wheel, lid
        List<Object[]> binds = gl.calls("glBindTexture");
        // The third and fourth binds are the wheel and then the lid, so the wheel is drawn first
        // and lies under the lid.
        assertEquals(4, binds.get(2)[1]);
        assertEquals(2, binds.get(3)[1]);
        frames(30);
        assertTrue(activity.lighter.isInState(State.LidClosed));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.lidopenhalfend));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.lidclosehalf));
    }

    @Test
    public void whipFlipsTheLidOpenOnlyPastTheSensitivity() {
        // The sensitivity is stored as the string "7" before start. It is then lowered to "4"
        // while the activity runs, and the same whip now opens the lid, so the new value is read
        // without a restart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_sensitivity", "7").commit();
        start();
        whip();
        assertTrue(activity.lighter.isInState(State.LidClosed));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_sensitivity", "4").commit();
        whip();
        frames(30);
        assertTrue(activity.lighter.isInState(State.LidOpen));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.lidopenfull));
    }

    @Test
    public void sparkerStrikeThrowsSparksAndLightsTheFlame() {
        start();
        strikeSparker();
        // With the lid closed, the strike makes no sparks.
        assertEquals("a closed lid keeps the wheel", 0, activity.numSparks);
        frames(5);

        lightFlame();
        assertTrue(activity.numSparks >= 8 + 6);
        assertTrue(activity.lighter.isInState(State.Sparking));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.sparker));
        assertTrue(flameDrawnAfter(1));
        frames(40);
        // After 40 more frames the sparking state has ended.
        assertFalse(activity.lighter.isInState(State.Sparking));
    }

    @Test
    public void touchBendsTheFlameAwayFromIt() {
        start();
        lightFlame();
        frames(60);
        float standing = flameCentreX();
        // The touch is held for 30 frames; the flame's mean x must drop by more than 5, so it
        // leans left, away from a touch at x 215.
        touch(MotionEvent.ACTION_DOWN, 215.0f, 300.0f);
        frames(30);
        assertTrue(flameCentreX() < standing - 5.0f);
        touch(MotionEvent.ACTION_UP, 215.0f, 300.0f);
    }

    /** Has the recorder, built anew when the screen comes back, hear a 440 Hz tone around zero. */
    private void hear(final int amplitude) throws InterruptedException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The tone has a period of 11025 / 440, about 25 samples, and swings between
                    // -amplitude and +amplitude.
                    buffer[offset + i] = (short) (amplitude * Math.sin(2.0 * Math.PI * 440.0 * i / 11025.0));
                }
                return size;
            }
        });
        // Pausing should bring currentMax down to 0; waiting for that, up to 300 x 10 ms, makes
        // sure the reading after resume comes from the new source.
        controller.pause();
        for (int i = 0; i < 300 && activity.audioRecManager.currentMax != 0; i++) {
            Thread.sleep(10);
        }
        controller.resume();
        // The recorder built on resume reads the new source; this waits, again up to 3 s, until it
        // reports a non-zero level.
        for (int i = 0; i < 300 && activity.audioRecManager.currentMax == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void blowPutsTheFlameOutAndRoomNoiseDoesNot() throws InterruptedException {
        start();
        lightFlame();
        // The soft tone is heard, since currentMax is above 0, yet the flame still burns after 100
        // frames; the loud tone of 8000 puts it out.
        hear(100);
        assertTrue(activity.audioRecManager.currentMax > 0);
        assertTrue(flameDrawnAfter(100));

        hear(8000);
        assertFalse(flameDrawnAfter(100));
        assertFalse(activity.lighter.isInState(State.Running));
    }

    @Test
    public void closingTheLidPutsTheFlameOut() {
        start();
        lightFlame();
        frames(10);
        // From the fully open lid, a drag of kMaxLidAngle brings the edge back to the closed
        // angle.
        dragLid(Lighter.kMaxLidAngle);
        frames(30);
        assertTrue(activity.lighter.isInState(State.LidClosed));
        assertFalse(activity.lighter.isInState(State.Running));
        assertFalse(flameDrawnAfter(1));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.lidclosefull));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        start();
        // Menu items 1, 2 and 3 open the case chooser, open the settings, and close the screen.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        Intent cases = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCaseActivity.class.getName(), cases.getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(2));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivityWithAds.class.getName(), settings.getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(3));
        assertTrue(activity.isFinishing());

        // as CaseUpdateService's notification opens it
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), iLightrActivity.class)
                .putExtra("select_case", true);
        // The select_case extra makes the new activity start the chooser at once, for a result.
        iLightrActivity opened = Robolectric.buildActivity(iLightrActivity.class, notification).setup().get();
        Intent choose = shadowOf(opened).getNextStartedActivityForResult().intent;
        assertEquals(SelectCaseActivity.class.getName(), choose.getComponent().getClassName());
    }

    @Test
    public void chosenCaseIsShownAndKeptAcrossRestarts() {
        start();
        shadowOf(activity).clickMenuItem(1);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<SelectCaseActivity> select = Robolectric.buildActivity(SelectCaseActivity.class, choose).setup();
        Gallery gallery = (Gallery) select.get().findViewById(R.id.gallery);
        // Clicking gallery position 3 finishes the chooser with a result, which the test hands
        // back to the main activity as the system would.
        gallery.performItemClick(null, 3, 3);
        assertTrue(select.get().isFinishing());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());

        // The record is cleared so that upload 0 is the body texture redrawn for the new case.
        gl.clear();
        frames(1);
        assertEquals("Red", activity.lighter.name);
        ByteBuffer body = (ByteBuffer) gl.calls("glTexImage2D").get(0)[8];
        assertEquals(0xA0, body.get(0) & 0xFF);

        // A full teardown followed by a fresh start shows that the chosen case is read back from
        // storage; end later tears down the new controller.
        controller.pause().stop().destroy();
        start();
        assertEquals("Red", activity.lighter.name);
    }
}
