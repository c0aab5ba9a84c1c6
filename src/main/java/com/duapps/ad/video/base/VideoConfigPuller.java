/*
 * Periodically fetches the video ad config for every registered slot id from a remote endpoint and
 * stores each slot's entry locally. pullVideoConfig schedules the first MSG_SYNC_VIDEO from the
 * time stored for the last pull. handleMessage then runs a PullVideoConfigTask and reschedules
 * itself every VIDEO_PULL_INTERVAL_TIME. The task builds the query from common params, the
 * comma-joined sid set and the resource sizes. It sends a conditional GET with the stored server
 * time, and on a 200 it saves each slot's JSON and signals SimpleEventBus. Outcomes and elapsed
 * times are reported through VideoReportHelper, with -101 for a parse error and -102 for a bad
 * URL.
 */
package com.duapps.ad.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.duapps.ad.video.internal.VideoReportHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.internal.network.NameValuePair;
import com.duapps.ad.video.internal.network.URLEncodedUtils;
import com.duapps.ad.video.network.ToolboxRequestHelper;
import com.duapps.ad.video.network.ToolboxThreadPool;
import com.duapps.ad.video.utils.SimpleEventBus;
import com.duapps.ad.video.utils.VideoSDKUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频SDK动态配置拉取类, 封装了重试，存储入缓存等操作
 */
public class VideoConfigPuller extends Handler {

    public static final String XXHDPI_BANNER = "1080*460";
    public static final String XXHDPI_ICON = "244*244,170*170,108*108";
    /**
     * This gives "1080*460,244*244,170*170,108*108", which is sent as the "res" parameter.
     */
    public static final String XXHDPI_ALL = XXHDPI_BANNER + "," + XXHDPI_ICON;

    public static final String KEY_RES = "res";
    private static final String KEY_SIDS = "sid";

    private static final int ST_200 = 200;
    private static final int ST_304 = 304;

    private static final String SRC_CONFIG_URL_PROD = "https://api.adsdk.example/adunion/slot/fetchConfig?";
    private static final String SRC_CONFIG_URL_TEST = "http://sandbox.adsdk.example:8124/adunion/slot/fetchConfig?";

    private static final long VIDEO_PULL_INTERVAL_TIME_TEST = 1000 * 60 * 30; // 间隔30分钟
    private static final long VIDEO_PULL_INTERVAL_TIME_PROD = 1000 * 3600 * 8; // 间隔8小时
    /**
     * The interval is 8 hours, or 28,800,000 ms. It is used both as the repeat period and as the
     * threshold in pullVideoConfig.
     */
    private static final long VIDEO_PULL_INTERVAL_TIME = VIDEO_PULL_INTERVAL_TIME_PROD;

    private static final String LOG_TAG = VideoConfigPuller.class
            .getSimpleName();
    private static final String TAG = VideoConfigPuller.class.getSimpleName();

    private static final int MSG_SYNC_VIDEO = 9;

    /**
     * The value is static, so setEnvironment and setConfigUrl affect every puller. The change
     * takes effect at the next task run, when the URL is built.
     */
    private static String sConfigUrl = SRC_CONFIG_URL_PROD;

    private Context mContext;

    public VideoConfigPuller(Context appContext, Looper looper) {
        super(looper);
        mContext = appContext;
    }

    public static void setEnvironment(String env) {
        // An unrecognized env leaves the current URL unchanged.
        if ("prod".equals(env)) {
            sConfigUrl = SRC_CONFIG_URL_PROD; // release环境
        } else if ("dev".equals(env) || "test".equals(env)) {
            sConfigUrl = SRC_CONFIG_URL_TEST; // test环境
        }
    }

    /**
     * Points the puller at another config server, e.g. one on this machine. Like the given URLs, the
     * URL ends in "?", so the encoded parameters form its query string.
     */
    public static void setConfigUrl(String configUrl) {
        sConfigUrl = configUrl;
    }

    public void destroy() {
        // This drops pending sync messages and any task posted to this handler. A task already
        // handed to the thread pool still runs, and its retry or callbacks can schedule messages
        // again.
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SYNC_VIDEO:
                // Clears any other pending sync, such as the 8-hour one when the 1200 ms retry
                // fires, so only one periodic schedule survives.
                removeMessages(MSG_SYNC_VIDEO);
                final PullVideoConfigTask task = new PullVideoConfigTask(mContext);
                // On the main looper the network work goes to the thread pool. On another looper
                // it is posted to this handler and runs on that looper's thread.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    ToolboxThreadPool.getInstance().execute(task);
                } else {
                    post(task);
                }
                // Rescheduling happens before the task finishes, so the next pull is due one
                // interval from now whether or not this one succeeds.
                sendEmptyMessageDelayed(MSG_SYNC_VIDEO, VIDEO_PULL_INTERVAL_TIME);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }

    /**
     * 拉取video config
     */
    public void pullVideoConfig() {
        // Without a network, nothing is scheduled; the caller must call again later.
        if (VideoSDKUtils.checkNetwork(mContext)) { // 确保有网络
            long lastPullTime = VideoSDK.getVideoConfigPullTime(mContext);
            long diff = System.currentTimeMillis() - lastPullTime;
            if (diff < 0) {
                // 与当前拉取配置的时间差有问题,清空禁止拉取配置的时间
                VideoSDK.resetVideoConfigPullTime(mContext);
            } else {
                // The delay is the remainder of the interval. For example, a last pull 2 hours ago
                // gives 8h − 2h = 6h, and one 10 hours ago gives 0, so it runs at once. A negative
                // diff, meaning the clock went backwards, only resets the stored time and
                // schedules nothing.
                sendEmptyMessageDelayed(
                        MSG_SYNC_VIDEO,
                        (diff <= VIDEO_PULL_INTERVAL_TIME) ? VIDEO_PULL_INTERVAL_TIME
                                - diff
                                : 0); // 设定时间之后执行
            }
        }
    }

    /**
     * @Desc 拉取video config
     */
    class PullVideoConfigTask implements Runnable {
        private Context mContext;

        public PullVideoConfigTask(Context context) {
            mContext = context;
        }

        /**
         * 存储视频渠道配置
         *
         * @throws JSONException
         */
        private void saveConfig(JSONObject object) throws JSONException {
            // Requires the shape {"datas":{"list":[...]}}. Otherwise getJSONObject or getJSONArray
            // throws, and the caller reports -101.
            JSONArray configArray = object.getJSONObject("datas").getJSONArray(
                    "list");
            VideoSDK.log(LOG_TAG, "vc -->: " + configArray.toString());
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject oneConfig = configArray.optJSONObject(i);
                if (null != oneConfig) {
                    // Each entry is stored whole under its own sid. This is the string that
                    // VideoConfig.fromLocalStroage later reads back. A JSONException midway leaves
                    // earlier entries saved.
                    int sid = oneConfig.optInt("sid");
                    VideoSDK.setVideoConfig(mContext, sid,
                            oneConfig.toString());
                }
            }
            // Listeners are notified, and the pull time reset, only after every entry has been
            // stored.
            SimpleEventBus.instance.notify(SimpleEventBus.INDEX_VIDEO_CONFIG_UPDATE, null, null);
            VideoSDK.resetVideoConfigPullTime(mContext);
        }

        @Override
        public void run() {
            long requestStartTime = SystemClock.elapsedRealtime();
            try {
                List<NameValuePair> commonParam = VideoSDK
                        .getCommonParams(mContext);
                if (null == commonParam) {
                    // CommomParam 初始化失败，延迟后重新尝试
                    sendEmptyMessageDelayed(MSG_SYNC_VIDEO, 1200);
                    return;
                }

                List<NameValuePair> fetchParams = new ArrayList<NameValuePair>();
                fetchParams.addAll(commonParam);
                HashSet<Integer> sids = VideoSDK.getSids(mContext);
                StringBuilder sb = new StringBuilder();
                for (Integer sid : sids) {
                    sb.append(sid).append(",");
                }
                String sidList = sb.toString();
                // Trims the trailing comma: the set {3, 7} gives "3,7," and then "3,7". An empty
                // set leaves "", and the sid parameter is sent empty.
                if (sidList.length() > 1) {
                    sidList = sidList.substring(0, sidList.length() - 1);
                }
                // 添加SDK已注册的广告并需要拉取的配置数据
                fetchParams.add(new NameValuePair(KEY_SIDS, sidList));
                fetchParams.add(new NameValuePair(KEY_RES, XXHDPI_ALL));
                String query = URLEncodedUtils.format(fetchParams);

                URL url = new URL(sConfigUrl + query);
                VideoSDK.log(LOG_TAG, "get video config url: " + url);
                // The stored server time is passed along so the server can answer 304 when nothing
                // has changed.
                ToolboxRequestHelper.get(url, new ToolboxRequestHelper.RestCallBack() {

                    @Override
                    public void onSuccess(int code, ToolboxRequestHelper.JsonResponse jsonResponse) {
                        // A 304 carries no Last-Modified, so the stored server time stays.
                        if (ST_304 != code)
                            VideoSDK.resetVideoConfigServerPullTime(mContext, jsonResponse.lastModified);
                        JSONObject responseJson = jsonResponse.response;
                        if (null == responseJson) {
                            VideoSDK.log(LOG_TAG, "getVC code :" + code + " ,\n responseJson is null!");
                        } else {
                            VideoSDK.log(LOG_TAG, "getVC code :" + code + " ,\n response: " + responseJson.toString());
                            try {
                                // Other non-304 codes fall through and are reported without saving
                                // anything.
                                if (ST_200 == code && null != responseJson) {
                                    saveConfig(responseJson);
                                } else if (ST_304 == code) {
                                    // 304 不用记录响应时间
                                    return;
                                }
                                VideoReportHelper.reportVcEnd(mContext, code, SystemClock.elapsedRealtime() - requestStartTime);
                            } catch (JSONException e) {
                                // 解析错误
                                VideoReportHelper.reportVcEnd(mContext, -101, SystemClock.elapsedRealtime() - requestStartTime);
                            }
                        }
                    }

                    @Override
                    public void onFail(int err, String message) {
                        // This uses the one-argument overload, with no server time.
                        VideoSDK.resetVideoConfigServerPullTime(mContext);
                        VideoReportHelper.reportVcEnd(mContext, err, SystemClock.elapsedRealtime() - requestStartTime);
                    }
                }, VideoSDK.getVideoConfigServerTime(mContext));

            } catch (MalformedURLException e) {
                // URL错误
                VideoReportHelper.reportVcEnd(mContext, -102,
                        SystemClock.elapsedRealtime() - requestStartTime);
            }
        }
    }
}
