/* Stand-in for Capacitor's Plugin (Capacitor can't be built here): the app plugins' base. */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class Plugin {
    /** Set by the Bridge that creates the plugin. */
    Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** Whether the plugin takes a navigation of the page; null leaves it to the other plugins. */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }
}
