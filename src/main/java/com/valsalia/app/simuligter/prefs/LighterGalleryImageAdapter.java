/*
 * Supplies a gallery with one ImageView per Lighter, each showing the lighter's selector image.
 * The constructor makes a cache with one slot per lighter and starts a thread that builds every
 * view in order. That thread and getView both go through the synchronized getImageView. Whichever
 * reaches a position first builds and stores its view, and the other reuses it. getItem returns
 * the lighter's name, and ids are positions.
 */
package com.valsalia.app.simuligter.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valsalia.app.simuligter.model.Lighter;

import java.util.List;

public class LighterGalleryImageAdapter extends BaseAdapter {
  public static final String TAG = "iLightr.LighterGalleryImageAdapter";
  
  private Context context;
  private List<Lighter> lighters;
  private ImageView[] views;

  public LighterGalleryImageAdapter(Context context, List<Lighter> lighters)
  {
    this.context = context;
    this.lighters = lighters;

    if (lighters != null) {
      // The cache is indexed by adapter position, matching the list order.
      views = new ImageView[lighters.size()];
    }

    Thread imageFetchThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Preload the views in order, first to last.
        for (int i = 0; i < views.length; i++) {
          getImageView(i);
        }
      }
    });

    // Preloading begins at once, so a getView call made during preloading waits on the lock rather
    // than building a second view.
    imageFetchThread.start();
  }

  // Synchronized, as the preload thread and the gallery both ask for views.
  private synchronized ImageView getImageView(int position) {
    // A position outside the list gives null instead of an exception.
    if (position < 0 || position >= views.length) return null;
    
    ImageView view = views[position];
    
    // Each view is built once and cached, sized to its selector bitmap if the case has one.
    if (view == null) {
      view = new ImageView(context);

      Bitmap image = lighters.get(position).getSelectorImage();

      view.setImageBitmap(image);
      // A lighter with no selector bitmap gets an empty view with no explicit layout size.
      if (image != null)
        view.setLayoutParams(new Gallery.LayoutParams(image.getWidth(), image.getHeight()));
      views[position] = view;
    }
    
    return view;
  }

  @Override
  public int getCount()
  {
    return lighters.size();
  }

  @Override
  public Object getItem(int position)
  {
    return lighters.get(position).name;
  }

  @Override
  public long getItemId(int position)
  {
    // Ids follow list position, so they change if the list is reordered.
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    return getImageView(position);
  }
}
