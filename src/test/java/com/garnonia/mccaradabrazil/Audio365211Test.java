package com.garnonia.mccaradabrazil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.garnonia.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio365211Test {
    private Audio365211 screen;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        MediaFacts.registerAll(RuntimeEnvironment.getApplication());
        Host.audioService();
        Dashboard dashboard = DashboardTest.start();
        DashboardTest.tap(dashboard, R.string.Audio365211_activity_title);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio365211.class, opened).setup().get();
        Host.run();
    }

    @Test
    public void listsItsTracks() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
