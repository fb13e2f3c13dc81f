/*
 * Robolectric tests of the start screen. Each test builds a fresh Dashboard with start(), finds
 * list entries by their resource title with tap(), and checks what the screen shows or which
 * intent it starts. Html114174Test also uses start() and tap() to reach its screen the way a user
 * would. The two store tests differ only in whether the package manager is made to resolve
 * activities, and that decides between the market link and the web fallback.
 */
package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() runs the activity through create, start, resume and visible so its views are laid
     * out before a test measures them; each call gives a new instance.
     */
    static Dashboard start() {
        return Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    /** Taps the entry with the given title on the start screen. */
    static void tap(Dashboard dashboard, int titleId) {
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        String title = dashboard.getString(titleId);
        // Items are compared as strings with the resolved title, so the adapter must hold plain
        // title strings; a title that is not in the list fails the calling test instead of doing
        // nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // The item-click listener gets a null view, so it must act on the position alone;
                // the position and the id are both the index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void listsEveryScreenByItsTitle() {
        Dashboard dashboard = start();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        // The count pins the menu's size, so adding or removing a screen means updating this
        // number and the index of the last entry.
        assertEquals(13, list.getCount());
        assertEquals(dashboard.getString(R.string.Audio365211_activity_title), list.getItemAtPosition(0));
        assertEquals(dashboard.getString(R.string.Market264444_activity_title), list.getItemAtPosition(12));
    }

    @Test
    public void headerKeepsItsImageRatio() {
        View header = start().findViewById(R.id.header);
        assertTrue(header.getWidth() > 0);
        // The height must be width × 120 / 320 within one pixel, e.g. a 480-pixel width must give
        // 180 ± 1; the tolerance absorbs the integer rounding on both sides.
        assertEquals(header.getWidth() * 120 / 320, header.getHeight(), 1);
    }

    @Test
    public void storeEntrySendsMarketLink() {
        Dashboard dashboard = start();
        tap(dashboard, R.string.Market264444_activity_title);
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=com.garnonia.mccaradabrazil", sent.getDataString());
    }

    @Test
    public void storeEntryFallsBackToWebWithoutStoreApp() {
        Dashboard dashboard = start();
        shadowOf(dashboard.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.garnonia.mccaradabrazil")), browser);
        tap(dashboard, R.string.Market264444_activity_title);
        Intent sent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.garnonia.mccaradabrazil", sent.getDataString());
    }
}
