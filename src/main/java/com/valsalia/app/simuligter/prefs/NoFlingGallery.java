/*
 * A Gallery that swallows fling gestures. onFling reports the event as handled without calling
 * Gallery's own fling code, so a swipe does not coast through items.
 */
package com.valsalia.app.simuligter.prefs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class NoFlingGallery extends Gallery {
  public NoFlingGallery(Context context) {
    super(context);
  }

  public NoFlingGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoFlingGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return true; // do nothing - reject the fling input
  }
}
