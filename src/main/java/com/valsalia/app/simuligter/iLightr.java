/*
 * Publishes the running application as the static instance and creates a Handler bound to the
 * onCreate thread, clearing both in onTerminate; subclasses supply the case update URL, and both
 * tracking hooks do nothing.
 */
package com.valsalia.app.simuligter;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

public abstract class iLightr extends Application {
    public static iLightr instance;
    protected Handler handler;

    public abstract String getCaseUpdateUrl();

    public Handler getHandler() {
        return this.handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.handler = new Handler();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // After termination, getHandler() and instance both return null.
        this.handler = null;
        instance = null;
    }

    public void trackActivity(Activity a) {
    }

    public void track(String name) {
    }
}
