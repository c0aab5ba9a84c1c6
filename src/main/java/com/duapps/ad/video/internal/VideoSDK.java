/*
 * Parses the host's placement JSON into keys in a shared preferences store, starts one-time
 * background setup, and offers getters and setters for those keys. init must run first, because it
 * hands VideoSharedPrefs the preferences object that every getString, getLong and setString call
 * here goes through; before that, those calls throw IllegalStateException. Per-sid values are
 * stored under a key prefix followed by the decimal sid, and game-level values under a fixed key.
 * Ad loading, priorities, common parameters and event reporting go through the replaceable
 * dependency object, and ad managers are cached per sid in nativeAdsManagerMap.
 */
package com.duapps.ad.video.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.DuNativeAdsManager;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.DuVideoAdSDK;
import com.duapps.ad.video.NetworkStateReceiver;
import com.duapps.ad.video.base.VideoConfigPuller;
import com.duapps.ad.video.internal.network.NameValuePair;
import com.duapps.ad.video.network.ToolboxThreadPool;
import com.duapps.ad.video.utils.DownloadHelper;
import com.duapps.ad.video.utils.VLogHelper;
import com.duapps.ad.video.utils.VideoSDKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSDK {

    /**
     * SDK sid
     */
    private static final String KEY_SID = "pid";

    /**
     * 视频配置请求时间的前缀
     */
    private static final String KEY_VIDEO_PULL = "ls_video_";

    /**
     * 服务器返回视频请求时间
     */
    private static final String KEY_SERVER = "server";

    /**
     * 客户端缓存视频请求时间
     */
    private static final String KEY_CLIENT = "client";

    /**
     * unity 广告id
     */
    private static final String KEY_UNITY_VIDEO_ID = "utid";

    /**
     * unity 游戏id
     */
    private static final String KEY_UT_GAME_ID = "ut_gid";

    /**
     * unity 视频pid
     */
    private static final String KEY_UT_PID = "ut_pid";

    /**
     * vungle 游戏id
     */
    private static final String KEY_VG_GAME_ID = "vg_app_id";

    /**
     * vungle 游戏pid
     */
    private static final String KEY_VG_PID = "vg_pid";

    /**
     * fb 视频id
     */
    private static final String KEY_FB_VIDEO_ID = "fbid";

    /**
     * admob 视频id
     */
    private static final String KEY_ADMOB_VIDEO_ID = "amid";

    /**
     * intowow placement Id
     */
    private static final String KEY_INTOWOW_VIDEO_ID = "intowow_id";

    /**
     * applovin 视频id
     */
    private static final String KEY_APPLOVIN_VIDEO_ID = "applovin_zone_id";

    /**
     * iron source视频id
     */
    private static final String KEY_IRONSOURCE_VIDEO_ID = "ironsource_id";

    /**
     * 向服务器请求视频配置的缓存
     */
    private static final String KEY_VIDEO_CONFIG = "video_config";

    /**
     * JSON 配置中的视频数组
     */
    private static final String KEY_VIDEO = "video";

    /**
     * vungle 视频id
     */
    private static final String KEY_VUNGLE_VIDEO_ID = "vgid";

    /**
     * vungle 所有视频id
     */
    private static final String KEY_VUNGLE_VIDEO_ALL_IDS = "all_vgid";

    /**
     * iron source app key
     */
    private static final String KEY_IRON_APP_KEY = "ironsource_appkey";

    /**
     * Set on the pool thread once the download helper, network receiver, image loader and config
     * puller thread have been started, so a later init call does not start them again.
     */
    private static boolean mInitialized = false;

    /**
     * SDK视频sid集合
     */
    private static HashSet<Integer> mVideoSids = new HashSet<Integer>();

    /**
     * Overwritten by every init call; getContext returns null until the first one.
     */
    static Context context;

    private static boolean debug = false;

    private static final String TAG = VideoSDK.class.getSimpleName();

    /**
     * Filled by dependency.getCommonParams on the first successful parse, then returned as is for
     * the rest of the process.
     */
    private static List<NameValuePair> commonParams;

    public static DuVideoAdSDK.Callback callback;

    /**
     * The set drops duplicates, so a pid that appears in several JSON items is registered once;
     * the context argument is not used.
     */
    private static void addSid(Context context, int sid) {
        mVideoSids.add(sid);
    }

    /**
     * Only logs and never throws: it checks by reflection that the class is on the classpath and
     * that the stored int "du_ad_network_init" is above 0 (a missing value reads as 0). It runs on
     * the pool thread on every init call.
     */
    private static void checkEnvironment() {
        try {
            Class.forName("com.duapps.ad.base.DuAdNetwork");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork, du video sdk cannot function normally without its support");
        }

        int init = VideoSharedPrefs.getInt("du_ad_network_init", 0);
        if (init <= 0) {
            Log.e("DU_VIDEO_ENV_ERROR",
                    "cannot find DuAdNetwork libs, du video sdk cannot function normally without its support");
            Log.e("DU_VIDEO_ENV_ERROR",
                    "cannot find DuAdNetwork libs, du video sdk cannot function normally without its support");
        }
    }

    /**
     * The per-sid getters read the key prefix plus the sid, so sid 101 reads "amid101"; they
     * return null when neither loadJson nor a setter has stored that key.
     */
    public static String getAdmobPid(Context context, int sid) {
        return getString(context, KEY_ADMOB_VIDEO_ID + sid, null);
    }

    public static String getApplovinZoneId(Context context, int sid) {
        return getString(context, KEY_APPLOVIN_VIDEO_ID + sid, null);
    }

    /**
     * Delegates to the dependency, so swapping that object changes where the parameters come from.
     */
    public static List<NameValuePair> getCommonParams(Context context) {
        return dependency.getCommonParams(context);
    }

    /**
     * 获取hostContext
     *
     * @return context
     */
    public static Context getContext() {
        return context;
    }

    public static String getFacebookPid(Context context, int sid) {
        return getString(context, KEY_FB_VIDEO_ID + sid, null);
    }

    public static String getIntowowPid(Context context, int sid) {
        return getString(context, KEY_INTOWOW_VIDEO_ID + sid, null);
    }

    /**
     * 获取iron source key
     *
     * @param context
     * @return
     */
    public static String getIronSourceAppKey(Context context) {
        return getString(context, KEY_IRON_APP_KEY, null);
    }

    /**
     * 获取iron source id
     *
     * @param context
     * @param sid
     * @return
     */
    public static String getIronSourcePid(Context context, int sid) {
        return getString(context, KEY_IRONSOURCE_VIDEO_ID + sid, null);
    }

    /**
     * The context argument is ignored here and in the other private store helpers; everything goes
     * to the preferences installed by init.
     */
    private static long getLong(Context context, String key, long defValue) {
        return VideoSharedPrefs.getLong(key, defValue);
    }

    /**
     * "admobv" is only the default used when no "key_vsdk_sid_<sid>" string is stored; the
     * dependency parses either one into a priority list.
     */
    public static List<String> getPriority(Context context, int sid) {
        return dependency.getPriority(context, sid, "admobv");
    }

    /**
     * @param context    上下文
     * @param sid        Sid
     * @param adType     广告类型
     * @param listener   listener
     * @param adsToFetch 可以广告的个数
     */
    public static void getRewardedVideoAds(Context context, int sid, int adType, AdListArrivalListener listener, int adsToFetch) {
        // Delegates to the dependency, which keeps one ad manager per sid.
        dependency.getRewardedVideoAds(context, sid, adType, listener, adsToFetch);
    }

    /**
     * 返回SDK视频sid集合
     *
     * @param context
     * @return 视频sid集合
     */
    public static HashSet<Integer> getSids(Context context) {
        // Returns the shared static set itself, so a caller that changes it changes what later
        // calls see.
        return mVideoSids;
    }

    private static String getString(Context context, String key, String defValue) {
        return VideoSharedPrefs.getString(key, defValue);
    }

    /**
     * 获取unity game Id
     *
     * @param context
     * @return
     */
    public static String getUTGameId(Context context) {
        return getString(context, KEY_UT_GAME_ID, null);
    }

    /**
     * 获取unity 视频id
     *
     * @param context
     * @param sid
     * @return
     */
    public static String getUnityPlacementId(Context context, int sid) {
        return getString(context, KEY_UNITY_VIDEO_ID + sid, null);
    }

    /**
     * 获取 vungle game Id
     *
     * @param context
     * @return
     */
    public static String getVGGameId(Context context) {
        return getString(context, KEY_VG_GAME_ID, null);
    }

    /**
     * 获取视频配置
     *
     * @param context
     * @param sid
     * @return
     */
    public static String getVideoConfig(Context context, int sid) {
        // Unlike the id getters, this one defaults to "" rather than null when nothing is stored,
        // for example under "video_config_101".
        return getString(context, KEY_VIDEO_CONFIG + "_" + sid, "");
    }

    /**
     * 获取视频配置的客户端拉取时间
     *
     * @param context
     * @return
     */
    public static long getVideoConfigPullTime(Context context) {
        // A result of 0 means no pull time has been recorded yet; resetVideoConfigPullTime stores
        // the current wall-clock millis.
        return getLong(context, KEY_VIDEO_PULL + KEY_CLIENT, 0);
    }

    public static long getVideoConfigServerTime(Context context) {
        return getLong(context, KEY_VIDEO_PULL + KEY_SERVER, 0);
    }

    /**
     * 获取vungle 视频id
     *
     * @param context
     * @param sid
     * @return
     */
    public static String getVunglePlacementId(Context context, int sid) {
        return getString(context, KEY_VUNGLE_VIDEO_ID + sid, null);
    }

    /**
     * 获取vungle 所有视频id
     *
     * @param context
     * @return
     */
    public static String[] getVunglePlacementIds(Context context) {
        // Reverses setVunglePlacementIds: a stored "a#b" gives ["a","b"]; a missing or empty value
        // gives null, not an empty array.
        String pids = getString(context, KEY_VUNGLE_VIDEO_ALL_IDS, null);
        if (!TextUtils.isEmpty(pids))
            return pids.split("#");

        return null;
    }

    /**
     * 初始化
     */
    public static void init(final Context context, String pidsJson) {
        // Replaced on every call. The preferences must be installed before loadJson, because every
        // store read or write throws until then. An empty pidsJson makes loadJson throw
        // IllegalArgumentException out of init, which skips lifecycle registration and the
        // background setup.
        VideoSDK.context = context;

        // 设置SharedPreferences
        VideoSharedPrefs.setSharedPreferences(dependency.provideSharedPrefs(context));

        // 加载 视频配置
        loadJson(context, pidsJson);

        // 注册生命周期回调
        LifeCycleHelper.getInstance().registerRootLifeCycle(context);

        // Runs asynchronously, so init returns before the setup finishes; the environment check
        // and network flag run on every call, the block below only once.
        ToolboxThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 校验环境
                checkEnvironment();
                // 获取网络是否可用
                NetworkStateReceiver.currentNetworkAvailable = VideoSDKUtils.checkNetwork(context);
                // The flag is read and set on the pool thread, and only after the puller thread
                // has been started.
                if (!mInitialized) {
                    log(TAG, "currentNetworkAvailable: " + NetworkStateReceiver.currentNetworkAvailable);
                    // 下载初始化
                    DownloadHelper.getInstance().init(context, ".ducache" + File.separator + ".video");
                    // 网络变化监听
                    context.getApplicationContext().registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    // 图片加载初始化
                    ImageLoaderHelper.initImageLoader(context);

                    // 请求视频配置
                    new HandlerThread("vcPuller", Process.THREAD_PRIORITY_BACKGROUND) {
                        @Override
                        protected void onLooperPrepared() {
                            super.onLooperPrepared();
                            // The puller is created in onLooperPrepared because the thread's
                            // looper exists only after start() has run, and the puller needs that
                            // looper.
                            new VideoConfigPuller(context, getLooper()).pullVideoConfig();
                        }
                    }.start();
                    mInitialized = true;
                }
            }
        });
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * 加载 JSON 配置
     *
     * @param context
     * @param jString Json字符串
     */
    private static void loadJson(Context context, String jString) {
        // Stores only the fields that are non-empty in the input; keys already stored that the new
        // JSON leaves out keep their old values.
        try {
            // This exception is not caught by the JSONException handler below, so it reaches the
            // caller of init.
            if (TextUtils.isEmpty(jString)) {
                throw new IllegalArgumentException("pidsJson cannot be null");
            }
            JSONObject object = new JSONObject(jString);
            // A missing or non-array "video" entry leaves the store untouched and registers no
            // sids.
            JSONArray array = object.optJSONArray(KEY_VIDEO);
            ArrayList<String> vgids = new ArrayList<String>();
            if (array != null) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    // A non-object item throws JSONException; the catch below then ends the loop,
                    // with earlier items already stored and the collected vungle list not saved.
                    JSONObject item = array.getJSONObject(i);
                    // 解析pid
                    int pid = item.optInt(KEY_SID, -1);
                    // optString returns "" for an absent key, which is why each value is checked
                    // with isEmpty before it is stored.
                    String unityGameId = item.optString(KEY_UT_GAME_ID);
                    String ironSourceKey = item.optString(KEY_IRON_APP_KEY);
                    String unityPid = item.optString(KEY_UT_PID);
                    String vgPid = item.optString(KEY_VG_PID);
                    String vgGameId = item.optString(KEY_VG_GAME_ID);
                    String fbPid = item.optString(KEY_FB_VIDEO_ID);
                    String amPid = item.optString(KEY_ADMOB_VIDEO_ID);
                    String iwPid = item.optString(KEY_INTOWOW_VIDEO_ID);
                    String applovinPid = item.optString(KEY_APPLOVIN_VIDEO_ID);
                    String ironPid = item.optString(KEY_IRONSOURCE_VIDEO_ID);

                    //保存UnityGameId
                    if (!TextUtils.isEmpty(unityGameId)) {
                        // These game-level values are overwritten by every item that carries them,
                        // so the last non-empty one in the array wins.
                        setUTGameId(context, unityGameId);
                    }

                    // 保存vg game id
                    if (!TextUtils.isEmpty(vgGameId))
                        setVGGameId(context, vgGameId);

                    if (!TextUtils.isEmpty(ironSourceKey))
                        setIronSourceAppKey(context, ironSourceKey);

                    // Per-sid ids need a positive pid: an item with pid 101 and "fbid":"x" stores
                    // "x" under key "fbid101".
                    if (pid > 0) {
                        // 保存Facebook视频Id
                        if (!TextUtils.isEmpty(fbPid))
                            setFacebookPid(context, pid, fbPid);

                        if (!TextUtils.isEmpty(amPid))
                            setAdmobPid(context, pid, amPid);

                        if (!TextUtils.isEmpty(iwPid))
                            setIntowowPid(context, pid, iwPid);

                        if (!TextUtils.isEmpty(applovinPid))
                            setApplovinZoneId(context, pid, applovinPid);

                        if (!TextUtils.isEmpty(ironPid))
                            setIronSourcePid(context, pid, ironPid);

                        // 保存Unity视频Id
                        if (!TextUtils.isEmpty(unityPid))
                            setUnityPlacementId(context, pid, unityPid);

                        // 保存Vungle视频Id
                        if (!TextUtils.isEmpty(vgPid)) {
                            setVunglePlacementId(context, pid, vgPid);
                            // Collected in array order, duplicates kept, to be joined into one
                            // string after the loop.
                            vgids.add(vgPid);
                        }

                        // 存储Sid
                        addSid(context, pid);
                    }
                }
            }

            // Written only when at least one id was found, so input without any leaves an earlier
            // stored list in place.
            if (!vgids.isEmpty())
                setVunglePlacementIds(context, vgids);
        } catch (JSONException e) {
            // Parse errors are swallowed; whatever was stored before the failing item stays
            // stored.
            log(TAG, "JSON parse Exception :" + e.getMessage());
        }
    }

    public static void log(String TAG, String msg) {
    }

    public static void resetVideoConfigPullTime(Context context) {
        setLong(context, KEY_VIDEO_PULL + KEY_CLIENT, System.currentTimeMillis());
    }

    /**
     * 记录服务器返回时间
     *
     * @param context
     */
    public static void resetVideoConfigServerPullTime(Context context) {
        // Stores the device's current time; the overload below stores a time the caller supplies.
        setLong(context, KEY_VIDEO_PULL + KEY_SERVER, System.currentTimeMillis());
    }

    /**
     * 记录服务器返回时间
     *
     * @param context
     * @param date
     */
    public static void resetVideoConfigServerPullTime(Context context, long date) {
        setLong(context, KEY_VIDEO_PULL + KEY_SERVER, date);
    }

    /**
     * 设置Admob视频id
     *
     * @param context
     * @param sid
     * @param pid
     */
    public static void setAdmobPid(Context context, int sid, String pid) {
        setString(context, KEY_ADMOB_VIDEO_ID + sid, pid);
    }

    /**
     * 设置applovin zoneId
     *
     * @param context
     * @param sid
     * @param zoneid
     */
    public static void setApplovinZoneId(Context context, int sid, String zoneid) {
        setString(context, KEY_APPLOVIN_VIDEO_ID + sid, zoneid);
    }

    /**
     * 配置运行环境
     */
    public static void setEnvironment(String env) {
        // The value always reaches the puller; only "prod", "dev" and "test" change debug, and any
        // other value leaves it as it was.
        VideoConfigPuller.setEnvironment(env);
        if ("prod".equals(env)) {
            debug = false;
        } else if ("dev".equals(env) || "test".equals(env)) {
            debug = true;
        }
    }

    /**
     * 保存Facebook视频Id
     *
     * @param context
     * @param sid
     * @param pid
     */
    public static void setFacebookPid(Context context, int sid, String pid) {
        setString(context, KEY_FB_VIDEO_ID + sid, pid);
    }

    /**
     * 设置 Intowow placement Id
     *
     * @param context
     * @param sid
     * @param pid
     */
    public static void setIntowowPid(Context context, int sid, String pid) {
        setString(context, KEY_INTOWOW_VIDEO_ID + sid, pid);
    }

    /**
     * 设置 iron source key
     *
     * @param context
     * @param key
     */
    public static void setIronSourceAppKey(Context context, String key) {
        setString(context, KEY_IRON_APP_KEY, key);
    }

    /**
     * 设置iron source id
     *
     * @param context
     * @param sid
     * @param pid
     */
    public static void setIronSourcePid(Context context, int sid, String pid) {
        setString(context, KEY_IRONSOURCE_VIDEO_ID + sid, pid);
    }

    private static void setLong(Context context, String key, long value) {
        VideoSharedPrefs.setLong(key, value);
    }

    private static void setString(Context context, String key, String value) {
        VideoSharedPrefs.setString(key, value);
    }

    /**
     * save  unity game Id
     *
     * @param context
     * @param utGameId
     */
    private static void setUTGameId(Context context, String utGameId) {
        setString(context, KEY_UT_GAME_ID, utGameId);
    }

    /**
     * 保存Unity视频Id
     *
     * @param context
     * @param sid
     * @param uid
     */
    public static void setUnityPlacementId(Context context, int sid, String uid) {
        setString(context, KEY_UNITY_VIDEO_ID + sid, uid);
    }

    /**
     * save vg game Id
     *
     * @param context
     * @param vgGameId
     */
    private static void setVGGameId(Context context, String vgGameId) {
        setString(context, KEY_VG_GAME_ID, vgGameId);
    }

    /**
     * 保存广告配置
     *
     * @param context
     * @param sid
     * @param config
     */
    public static void setVideoConfig(Context context, int sid, String config) {
        setString(context, KEY_VIDEO_CONFIG + "_" + sid, config);
    }

    /**
     * 保存Vungle视频Id
     *
     * @param context
     * @param sid
     * @param pid
     */
    public static void setVunglePlacementId(Context context, int sid, String pid) {
        setString(context, KEY_VUNGLE_VIDEO_ID + sid, pid);
    }

    /**
     * 保存 所有vungle video placement id
     *
     * @param context
     * @param pids
     */
    public static void setVunglePlacementIds(Context context, List<String> pids) {
        // Joins the ids with '#': ["a","b"] builds "a#b#", and the trailing separator is then cut
        // to give "a#b". An id that contains '#' is split apart when read back.
        StringBuilder builder = new StringBuilder();
        for (String pid : pids) {
            builder.append(pid).append("#");
        }
        // 去掉末尾的分隔符
        if (builder.length() > 0) {
            // An empty list skips the trim and stores "", which getVunglePlacementIds reads back
            // as null.
            builder.setLength(builder.length() - 1);
        }
        setString(context, KEY_VUNGLE_VIDEO_ALL_IDS, builder.toString());
    }

    /**
     * Package-visible and not final, so code in this package can replace it; this default backs
     * getCommonParams, getPriority, getRewardedVideoAds and event reporting.
     */
    static VideoSDKDependency dependency = new VideoSDKDependency() {

        @Override
        public SharedPreferences provideSharedPrefs(Context context) {
            // The file the ad network shares with the library (ImpressionLimitHelper reads it too).
            return context.getSharedPreferences("_toolbox_prefs", Context.MODE_PRIVATE);
        }

        @Override
        public List<NameValuePair> getCommonParams(Context context) {
                // Lazy cache: parsed once from the stored JSON array of name/value objects and
                // then reused.
                if (commonParams == null) {
                    try {
                        String params = VideoSharedPrefs.getString("key_vsdk_params", null);
                        // A missing or empty string returns null without caching, so the store is
                        // read again on the next call.
                        if (TextUtils.isEmpty(params))
                            return null;
                        JSONArray array = new JSONArray(params);
                        int len = array.length();
                        // An empty array likewise returns null and leaves the cache unset.
                        if (len > 0) {
                            ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
                            for (int i = 0; i < len; i++) {
                                // A non-object entry yields null here, and the optString call then
                                // throws NullPointerException; the catch below turns that into a
                                // null result.
                                JSONObject obj = array.optJSONObject(i);
                                paramList.add(new NameValuePair(obj.optString("name"), obj.optString("value")));
                            }
                            // Wrapped as unmodifiable, so callers cannot change the shared cached
                            // list.
                            commonParams = Collections.unmodifiableList(paramList);
                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        VLogHelper.e("params ERROR", "no params available!" + '\n' + "no params available!" + e.getMessage());
                        return null;
                    }

                }
                return commonParams;
        }

        @Override
        public List<String> getPriority(Context context, int sid, String defPriorities) {
            // The stored per-sid string takes precedence; the default passed by
            // VideoSDK.getPriority is used only when none is stored.
            String priorities = VideoSharedPrefs.getString("key_vsdk_sid_" + sid, defPriorities);
            VideoPriorityPolicy policy = VideoPriorityPolicy.fromJsonString(sid, priorities);
            return policy.channelPriorities;
        }

        @Override
        public void getRewardedVideoAds(Context context, int sid, int adType, AdListArrivalListener listener, int adsToFetch) {
            // Double-checked creation keeps one manager per sid even with concurrent callers.
            // adsToFetch takes effect only when a sid's manager is first created; later calls
            // reuse that manager and only replace its listener before loading.
            if (nativeAdsManagerMap.get(sid) == null) {
                synchronized (nativeAdsManagerMap) {
                    if (nativeAdsManagerMap.get(sid) == null) {
                        nativeAdsManagerMap.put(sid, new DuNativeAdsManager(context, sid, adsToFetch));
                    }
                }
            }
            DuNativeAdsManager adsManager = nativeAdsManagerMap.get(sid);
            adsManager.setListener(listener);
            adsManager.load();
        }

        @Override
        public void reportNormalEvent(Context context, String name) {
            // Behavior events need a log priority of at least 3, while shows and clicks need at
            // least 1; with the default of 3 all three are reported.
            if (3 <= VideoSharedPrefs.getLogPriority()) {
                ToolStatsCore.getInstance(context).reportEvent("behavior", name, 1);
            }
        }

        @Override
        public void reportVideoClick(Context context, String name, String pid) {
            if (1 <= VideoSharedPrefs.getLogPriority()) {
                // Clicks pass 0 as the last argument, where shows pass 1.
                ToolStatsCore.getInstance(context).reportEvent(name, pid, 0);
            }
        }

        @Override
        public void reportVideoShow(Context context, String name, String pid) {
            if (1 <= VideoSharedPrefs.getLogPriority()) {
                ToolStatsCore.getInstance(context).reportEvent(name, pid, 1);
            }
        }

    };

    /**
     * Declared after dependency but only read inside its methods, which run after class
     * initialization has assigned this map.
     */
    private static final Map<Integer, DuNativeAdsManager> nativeAdsManagerMap = new ConcurrentHashMap<Integer, DuNativeAdsManager>();

}
