// Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime is not served in a form that builds here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** A native plugin of the web app, bound by BridgeActivity to the activity that hosts it. */
public class Plugin {
    private Activity activity;

    void bind(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called by the host when its activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
