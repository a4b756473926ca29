// Stand-in for the StartApp ad service, which is not rebuilt here: each call only logs which ad
// the app asked for.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class StartAppAd {
    static final String TAG = "StartAppAd";

    // Built in MainActivity's field initialiser, before the activity has a base context, so the
    // context is not kept or used.
    public StartAppAd(Context context) {
    }

    public void showAd() {
        // The real SDK displays an ad here; this stub only logs, which adShown detects.
        Log.i(TAG, "showAd");
    }

    public void loadAd() {
        Log.i(TAG, "loadAd");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "showSplash");
    }

    public static void showSlider(Activity activity) {
        Log.i(TAG, "showSlider");
    }
}
