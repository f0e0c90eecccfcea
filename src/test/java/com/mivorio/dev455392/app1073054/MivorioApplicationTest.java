/*
 * Starts the Custompage971143 activity under Robolectric to check the consent dialog it shows,
 * that each button's choice lands in the application's personalizedAds field, and that the
 * navigation drawer lists one entry per top-level page.
 */
package com.mivorio.dev455392.app1073054;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    /**
     * Depth-first search of the view tree for the first Button whose text equals label, children
     * in index order; returns null when none matches, so a missing button shows up as a
     * NullPointerException on performClick.
     */
    private Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFirstPageAsksForConsentAndKeepsTheChoice() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // The running application instance is the one the static getAppContext hands out.
        assertSame(app, MivorioApplication.getAppContext());
        Robolectric.buildActivity(Custompage971143.class).setup();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        button(form.getWindow().getDecorView(), "Personalized ads").performClick();
        assertFalse(form.isShowing());
        assertTrue(app.personalizedAds);
    }

    @Test
    public void declinedConsentTurnsPersonalizedAdsOff() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // Starting from true makes the assertion prove that declining clears the flag rather than
        // just leaving a default.
        app.personalizedAds = true;
        Robolectric.buildActivity(Custompage971143.class).setup();
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Non-personalized ads").performClick();
        assertFalse(app.personalizedAds);
    }

    @Test
    public void theDrawerListsTheTopLevelPagesByTitle() {
        Custompage971143 page = Robolectric.buildActivity(Custompage971143.class).setup().get();
        ListView list = (ListView) page.findViewById(R.id.drawer_list);
        String[] pages = page.getParentClassNamesArray();
        assertEquals(pages.length, list.getCount());
        // The last drawer entry is this page's own title, found by mapping its class name to an id
        // and the id to a name through AppInfo.
        assertEquals(AppInfo.getActivityName(page, AppInfo.getActivityId(page, Custompage971143.class.getName())), list.getItemAtPosition(pages.length - 1));
    }
}
