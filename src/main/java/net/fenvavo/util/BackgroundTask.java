/*
 * Runs a Kotlin lambda on AsyncTask's worker thread with no parameters, progress or result. Start
 * it with execute, and like any AsyncTask each instance runs only once.
 */
package net.fenvavo.util;

import android.os.AsyncTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BackgroundTask extends AsyncTask<Void, Void, Void> {
    private final Function0<Unit> action;
    
    public BackgroundTask(final Function0<Unit> action) {
        this.action = action;
    }
    
    @Override
    protected Void doInBackground(final Void... params) {
        this.action.invoke();
        return null;
    }
}
