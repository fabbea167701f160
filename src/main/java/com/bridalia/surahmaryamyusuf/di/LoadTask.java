package com.bridalia.surahmaryamyusuf.di;

import android.os.AsyncTask;

/**
 * A background task of the track info dialog; the activity keeps the running one in currentTask
 * so that cancelling the progress dialog or destroying the activity can cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
