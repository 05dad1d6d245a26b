/*
 * A preference row that shows an about layout and puts the app's version name into its text. Both
 * constructors select that layout. onCreateView then formats the text view's existing text with
 * versionName from the package manager.
 */
package com.valsalia.app.simuligter.prefs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsalia.app.simuligter.R;

public class AboutPreference extends Preference {
  public AboutPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutResource(R.layout.pref_about);
  }

  public AboutPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setLayoutResource(R.layout.pref_about);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    View root = super.onCreateView(parent);

    TextView about_text = (TextView)root.findViewById(R.id.about_text);

    try {
      // The layout's text serves as the format pattern, so it needs a placeholder for the version.
      // If the package lookup fails, the text is left unformatted.
      String string = about_text.getText().toString();
      string = String.format(string,
        getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
      about_text.setText(string);
    } catch (PackageManager.NameNotFoundException e) {
    }

    return root;
  }
}
