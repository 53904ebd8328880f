/*
 * Writes each tracked event to the log at info level as category / action / label, under the tag
 * ReaderApplication.
 */
package de.calbenex.epaper;

import android.app.Application;
import android.util.Log;

/**
 * The application: records the reader's events.
 */
public class ReaderApplication extends Application {

    public static final String TAG = "ReaderApplication";

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
