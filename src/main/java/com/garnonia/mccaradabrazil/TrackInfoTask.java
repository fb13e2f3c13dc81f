package com.garnonia.mccaradabrazil;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (HtmlFetchTask, AssetInfoTask, HttpInfoTask), which the
 * screens keep while one runs and stop with cancel(true). A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
