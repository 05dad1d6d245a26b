/*
 * Runs the start the launcher makes. It builds the splash screen and checks its image, then
 * advances the main looper 1200 ms so the splash's delayed start runs. It checks that the main
 * activity was started and that the splash is finishing, then builds the main activity from that
 * same intent and checks its GL view and case name. Each screen reached is printed to standard
 * output.
 */
package com.valsalia.app.simuligter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.valsalia.app.simuligter.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as the launcher runs it: the splash, then the main screen. It prints each
 * screen it reaches, so it also serves as the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashLeadsToMainScreenAndFinishes() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ImageView image = (ImageView) splash.get().findViewById(R.id.splash_image);
        assertNotNull(image.getDrawable());
        System.out.println("Screen: " + splash.get().getClass().getSimpleName() + " showing R.layout.splash");

        // idleFor runs every posted task due within 1200 ms, so the splash's hand-off must be
        // scheduled inside that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(iLightrActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The main activity is built from the splash's own intent, so any extras it carries reach
        // the main screen.
        ActivityController<iLightrActivity> main = Robolectric.buildActivity(iLightrActivity.class, next).setup();
        assertNotNull(main.get().findViewById(R.id.glSurfaceView));
        System.out.println("Screen: " + main.get().getClass().getSimpleName() + " showing case "
                + main.get().lighter.name);
        // Tearing down releases the main screen's recorder and sensors, which the activity sets up
        // in setup.
        main.pause().stop().destroy();
    }
}
