/*
 * Checks that a LooperThread which has quit() called before start() still runs its loop, exposes a
 * handler once the loop is ready, runs posted work on the worker thread itself, and ends after a
 * later quit().
 */
package com.valsalia.app.simuligter.prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The background worker that the settings screen's update check runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class LooperThreadTest {
    @Test
    public void runsPostedWorkOnItsOwnThreadUntilQuit() throws InterruptedException {
        LooperThread worker = new LooperThread();
        // The test expects this early quit() not to stop the loop that start() sets up.
        worker.quit();
        worker.start();
        // The handler only appears after the new thread prepares its loop, so this polls up to 200
        // times at 5 ms, about one second.
        for (int i = 0; i < 200 && worker.getHandler() == null; i++) {
            Thread.sleep(5);
        }
        assertNotNull(worker.getHandler());
        // A one-element array lets the lambda record which thread ran it.
        final Thread[] ranOn = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        worker.getHandler().post(() -> {
            ranOn[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // The worker object itself must be the running thread.
        assertSame(worker, ranOn[0]);
        worker.quit();
        // The bounded join makes a loop that never ends fail the test instead of hanging it.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
