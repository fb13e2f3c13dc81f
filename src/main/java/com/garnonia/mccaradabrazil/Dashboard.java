/*
 * Builds the start list from two parallel arrays: TITLES[i] labels row i and SCREENS[i] is what a
 * tap on row i opens. Both arrays must keep the same length and order, or a row opens the wrong
 * screen or goes past the end of SCREENS.
 */
package com.garnonia.mccaradabrazil;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the app's screens by their titles and opens the one tapped. */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to SCREENS, entry by entry: 13 each.
     */
    private static final int[] TITLES = {
        R.string.Audio365211_activity_title,
        R.string.Audio365212_activity_title,
        R.string.Audio365213_activity_title,
        R.string.Audio365216_activity_title,
        R.string.Audio365219_activity_title,
        R.string.Audio365220_activity_title,
        R.string.Audio365221_activity_title,
        R.string.Audio365222_activity_title,
        R.string.Audio365223_activity_title,
        R.string.Audio365224_activity_title,
        R.string.Audio365225_activity_title,
        R.string.Html114174_activity_title,
        R.string.Market264444_activity_title,
    };
    private static final Class<?>[] SCREENS = {
        Audio365211.class,
        Audio365212.class,
        Audio365213.class,
        Audio365216.class,
        Audio365219.class,
        Audio365220.class,
        Audio365221.class,
        Audio365222.class,
        Audio365223.class,
        Audio365224.class,
        Audio365225.class,
        Html114174.class,
        Market264444.class,
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        // The string ids are resolved first because ArrayAdapter shows the text of each element.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Market264444 is not started as an activity: a new instance is made and its runIntent is
        // called with this screen.
        if (SCREENS[position] == Market264444.class) {
            new Market264444().runIntent(this);
        } else {
            // Every other row opens its screen with an explicit intent.
            startActivity(new Intent(this, SCREENS[position]));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type name, the same on every call.
        return "Dashboard";
    }
}
