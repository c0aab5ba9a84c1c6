/*
 * Keeps one process-wide Unity Ads listener and routes its callbacks to UnityVideoMananger
 * instances by placement id. init starts the Unity SDK on its first call only, using the game id
 * from VideoSDK and a FakeActivity wrapper. On every call it registers the given manager under its
 * placement id, or as the default manager when the id is empty. Ready, start and finish callbacks
 * go to the manager mapped to their placement, or else to the default. Errors carry no placement,
 * so they go to every mapped manager, and to the default only when the map is empty.
 */
package com.duapps.ad.video.channels.unity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VLogHelper;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UnityAdUtil {
    private final static String TAG = UnityAdUtil.class.getSimpleName();
    /**
     * Set before the SDK call, so the SDK initialization is attempted at most once per process,
     * whatever later calls pass in.
     */
    private static boolean inited = false;
    /**
     * Keyed by placement id; registering a second manager under the same id replaces the first.
     */
    private static Map<String, UnityVideoMananger> manangerMap = new HashMap<>();
    /**
     * Only one default exists; a later registration with an empty id replaces it.
     */
    private static UnityVideoMananger defaultManager;

    private static IUnityAdsListener mListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(final String placementId) {
            // An unregistered placement falls back to the default manager; with no default, the
            // event is dropped.
            UnityVideoMananger mananger = manangerMap.get(placementId);
            if (mananger != null) {
                mananger.listener.onUnityAdsReady(placementId);
            } else {
                if (defaultManager != null) {
                    defaultManager.listener.onUnityAdsReady(placementId);
                }
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            UnityVideoMananger mananger = manangerMap.get(placementId);
            if (mananger != null) {
                mananger.listener.onUnityAdsStart(placementId);
            } else {
                if (defaultManager != null) {
                    defaultManager.listener.onUnityAdsStart(placementId);
                }
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            UnityVideoMananger mananger = manangerMap.get(placementId);
            if (mananger != null) {
                mananger.listener.onUnityAdsFinish(placementId, result);
            } else {
                if (defaultManager != null) {
                    defaultManager.listener.onUnityAdsFinish(placementId, result);
                }
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            // While any placement is mapped, the default manager never receives errors, even if
            // one is set.
            if (manangerMap.size() > 0) {
                Iterator<Map.Entry<String, UnityVideoMananger>> it = manangerMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, UnityVideoMananger> item = it.next();
                    UnityVideoMananger mananger = item.getValue();
                    if (null != mananger) {
                        mananger.listener.onUnityAdsError(error, message);
                    }
                }
            } else {
                if (defaultManager != null) {
                    defaultManager.listener.onUnityAdsError(error, message);
                }
            }

        }
    };

    public static void init(Context context, UnityVideoMananger mananger, String pid) {
        if (!inited) {
            inited = true;
            String id = VideoSDK.getUTGameId(context);
            // UnityAds.initialize takes an Activity, so a plain context is wrapped in
            // FakeActivity.
            UnityAds.initialize(new FakeActivity(context), id, mListener);
            if (VLogHelper.isLogEnabled()) {
                UnityAds.setDebugMode(true);
            }
        }
        // Null and empty ids both end up in the default-manager branch below.
        if (TextUtils.isEmpty(pid)) {
            pid = "";
        }
        // A null manager registers nothing, but the first call still initializes the SDK.
        if (mananger != null) {
            if (!TextUtils.isEmpty(pid)) {
                manangerMap.put(pid, mananger);
            } else {
                defaultManager = mananger;
            }
        }
    }


    // Activity wrapper around a non-activity context, for SDK calls that require an Activity.
    static class FakeActivity extends Activity {
        /**
         * The wrapped context; getApplicationContext returns it and getSystemService forwards to
         * it.
         */
        private final Context myBase;

        public FakeActivity(Context context) {
            myBase = context;
            // If no Application can be resolved, the reflection and attachBaseContext are both
            // skipped, leaving the wrapper with no base context.
            Application application = getApplicationFromContext(myBase);
            if (application != null) {
                try {
                    // Fills Activity's private mApplication field so that getApplication() on the
                    // wrapper returns the real application.
                    Field mApplication = Activity.class.getDeclaredField("mApplication");
                    mApplication.setAccessible(true);
                    mApplication.set(FakeActivity.this, application);
                } catch (NoSuchFieldException e) {
                    // Ignore
                    for (Field field : Activity.class.getDeclaredFields()) {
                        // Fallback when no field is named mApplication: every Application-typed
                        // field declared in Activity is set instead.
                        if (field.getType() == Application.class) {
                            field.setAccessible(true);
                            try {
                                field.set(FakeActivity.this, application);
                            } catch (IllegalAccessException e1) {
                                // Ignore
                            }
                        }
                    }
                } catch (IllegalAccessException e) {
                    // Ignore
                }
                // Attaching the base context is what gives the wrapper working Context methods.
                attachBaseContext(myBase);
            }
        }

        private Application getApplicationFromContext(Context context) {
            // Tried in order: the context itself, then getApplication() on an Activity or Service,
            // then getApplicationContext() if that is an Application; otherwise null.
            Application application = null;
            if (context instanceof Application) {
                application = (Application) context;
            } else if (context instanceof Activity) {
                application = ((Activity) context).getApplication();
            } else if (context instanceof Service) {
                application = ((Service) context).getApplication();
            } else {
                Context ctx = context.getApplicationContext();
                if (ctx instanceof Application) {
                    application = (Application) ctx;
                }
            }
            return application;
        }

        @Override
        public Context getApplicationContext() {
            // Returns the wrapped context itself rather than that context's application context.
            return myBase;
        }

        @Override
        public Object getSystemService(String name) {
            return myBase.getSystemService(name);
        }
    }

}
