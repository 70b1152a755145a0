/*
 * Loads a list of names in the background by calling the application's getSegmentNames with the
 * first parameter, then passes the result to AssignToActivity.setUsernames on the UI thread. The
 * activity is held only through a weak reference, so the task does not keep it alive. If it has
 * been collected, loading returns null and delivery is skipped.
 */
package com.velvoza.ltsb.connection;

import android.os.AsyncTask;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.ux.AssignToActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AssignToTask extends AsyncTask<String, String, List<String>> {
    WeakReference<AssignToActivity> activityRef;

    public AssignToTask(AssignToActivity activity) {
        this.activityRef = new WeakReference<AssignToActivity>(activity);
    }

    @Override
    protected List<String> doInBackground(String... params) {
        return loadItems(params);
    }

    @Override
    protected void onPostExecute(List<String> result) {
        deliverResult(result);
    }

    protected void deliverResult(List<String> items) {
        super.onPostExecute(items);

        if (activityRef.get() != null) {
            activityRef.get().setUsernames(items);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected List<String> loadItems(String... paths) {
        if (activityRef.get() != null) {
            MainApplication app = (MainApplication) activityRef.get().getApplication();
            // A null first parameter returns null, and calling execute with no parameters throws
            // ArrayIndexOutOfBoundsException.
            if (paths[0] != null)
                return app.getSegmentNames(paths[0]);
        }
        return null;
    }
}
