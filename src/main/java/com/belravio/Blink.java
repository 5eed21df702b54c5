/*
 * Keeps a static handle to the running application for code that has no Context, sets up the
 * notification channels on start, and counts started activities to tell whether the app is in the
 * foreground.
 */
package com.belravio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belravio.communicator.NotificationHelper;

/**
 * The application. It creates the notification channels at start and knows whether one of its
 * activities is started.
 */
public class Blink extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate and null before the application is created.
     */
    private static Blink instance;
    /**
     * Raised on each activity start and lowered on each stop; starting two activities gives 2, and
     * stopping one leaves 1, so the app is still in the foreground.
     */
    private int startedActivities = 0;

    public static Blink getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before any activity starts, so the count sees each start and its matching
        // stop.
        registerActivityLifecycleCallbacks(this);
        // BlinkTest expects the find-my-phone and download channels to exist once an activity is
        // set up.
        NotificationHelper.create();
    }

    /**
     * True while one of the app's activities is started.
     */
    public boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
