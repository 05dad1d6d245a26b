/*
 * Opens the main activity, saves "Blue" as the selected case and picks menu item 1, which starts
 * SelectCaseActivity for a result. The test then builds that activity from the started intent. The
 * gallery must show six images 80 pixels wide and preselect Blue at position 4. The result must
 * already carry that position, and a click must return the clicked position and finish.
 */
package com.valsalia.app.simuligter.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valsalia.app.simuligter.R;
import com.valsalia.app.simuligter.activity.iLightrActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The case choice, opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseChoiceTest {
    @Test
    public void galleryShowsEachSelectorImagePreselectsTheSavedCaseAndReturnsTheClickedOne() {
        iLightrActivity main = Robolectric.buildActivity(iLightrActivity.class).setup().get();
        // Saved after the main activity is built, before the choice opens, so the choice reads
        // this name.
        Preferences.instance.setSelectedCaseName("Blue");
        shadowOf(main).clickMenuItem(1);
        SelectCaseActivity select = Robolectric.buildActivity(SelectCaseActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

        Gallery gallery = (Gallery) select.findViewById(R.id.gallery);
        assertEquals(6, gallery.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            ImageView view = (ImageView) gallery.getAdapter().getView(i, null, gallery);
            // Each of the six views is an ImageView whose bitmap is 80 pixels wide.
            assertEquals(80, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        }
        assertEquals(4, gallery.getSelectedItemPosition());
        // Before any click the result intent already carries the preselected position under
        // "case".
        assertEquals(4, shadowOf(select).getResultIntent().getIntExtra("case", -1));

        // Clicks position 2 with id 2 and no view; the choice closes with RESULT_OK and returns 2.
        gallery.performItemClick(null, 2, 2);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(2, shadowOf(select).getResultIntent().getIntExtra("case", -1));
    }
}
