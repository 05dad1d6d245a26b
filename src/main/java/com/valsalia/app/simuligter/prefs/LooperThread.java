package com.valsalia.app.simuligter.prefs;

import android.os.Handler;
import android.os.Looper;

/**
 * LooperThread can be used to run work on a thread other than the main thread.
 * Create a new instance of it, run it by calling start(), and use the getHandler()
 * method to get the handler you use to call "post(Runnable r)".
 */
public class LooperThread extends Thread {
  private Handler handler;
  
  @Override
  public void run() {
    Looper.prepare();
    handler = new Handler();
    Looper.loop();
  }

  /**
   * Null until run() has created the handler, so a caller right after start() can still see null.
   */
  public Handler getHandler() {
    return handler;
  }

  /**
   * Does nothing before the handler exists; otherwise it ends Looper.loop() so run() returns.
   */
  public void quit() {
    if (getHandler() != null && getHandler().getLooper() != null)
      getHandler().getLooper().quit();
  }
}
