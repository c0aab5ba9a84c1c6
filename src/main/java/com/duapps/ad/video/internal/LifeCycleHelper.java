/*
 * Singleton registered once per Application as its activity lifecycle callbacks. It keeps weak
 * references to the current context activity and the foreground activity. Each callback first
 * updates those references and then passes the same call to every subscriber.
 * registerRootLifeCycle must run before anything is tracked, and an Activity passed to it covers
 * one created before registration.
 */
package com.duapps.ad.video.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the host's activities through the Application's lifecycle callbacks and passes every
 * callback on to its subscribers (channels whose SDK needs an Activity).
 */
public class LifeCycleHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final LifeCycleHelper sInstance = new LifeCycleHelper();

    /**
     * Copy-on-write, so a subscribe made during a dispatch does not break the loop in progress.
     */
    private final List<Application.ActivityLifecycleCallbacks> mSubscribers =
            new CopyOnWriteArrayList<Application.ActivityLifecycleCallbacks>();
    /**
     * The Application last registered with; it is compared so the same one is not registered
     * twice.
     */
    private Application mApplication;
    /**
     * The latest activity created, started or resumed and not yet destroyed.
     */
    private volatile WeakReference<Activity> mContextActivity;
    /**
     * The resumed activity; cleared when it pauses.
     */
    private volatile WeakReference<Activity> mForegroundActivity;

    private LifeCycleHelper() {
    }

    public static LifeCycleHelper getInstance() {
        return sInstance;
    }

    /**
     * Registers with the context's Application once (again only for another Application); an
     * Activity passed in becomes the context activity, as its own creation may already be past.
     */
    public synchronized void registerRootLifeCycle(Context context) {
        // A finishing activity is not recorded.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            mContextActivity = new WeakReference<Activity>((Activity) context);
        }
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application && appContext != mApplication) {
            mApplication = (Application) appContext;
            mApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    public void subscribeLifeCycle(Application.ActivityLifecycleCallbacks callbacks) {
        // Null and duplicate subscribers are ignored, so each one gets each callback once.
        if (callbacks != null && !mSubscribers.contains(callbacks)) {
            mSubscribers.add(callbacks);
        }
    }

    public Activity getContextActivity() {
        return get(mContextActivity);
    }

    public Activity getForegroundActivity() {
        return get(mForegroundActivity);
    }

    /**
     * Weak references keep the helper from holding activities alive; a collected or finishing
     * activity reads as null.
     */
    private static Activity get(WeakReference<Activity> reference) {
        Activity activity = reference == null ? null : reference.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // References are updated before dispatch, so subscribers already see the new activity.
        mContextActivity = new WeakReference<Activity>(activity);
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mContextActivity = new WeakReference<Activity>(activity);
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mContextActivity = new WeakReference<Activity>(activity);
        mForegroundActivity = new WeakReference<Activity>(activity);
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared by identity, so the pause of some other activity leaves the foreground
        // reference in place.
        if (mForegroundActivity != null && mForegroundActivity.get() == activity) {
            mForegroundActivity = null;
        }
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivityPaused(activity);
        }
    }

    /**
     * Stopping changes neither reference.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the recorded one; after that it stays null
        // until another activity is created, started or resumed.
        if (mContextActivity != null && mContextActivity.get() == activity) {
            mContextActivity = null;
        }
        if (mForegroundActivity != null && mForegroundActivity.get() == activity) {
            mForegroundActivity = null;
        }
        for (Application.ActivityLifecycleCallbacks subscriber : mSubscribers) {
            subscriber.onActivityDestroyed(activity);
        }
    }
}
