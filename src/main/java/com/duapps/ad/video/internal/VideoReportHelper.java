/*
 * Turns each report into one event name and sends it through VideoSDK.dependency, choosing the
 * call by kind: shows and clicks go to reportVideoShow or reportVideoClick with the sid as text,
 * and everything else goes to reportNormalEvent. Every public method is a one-line wrapper that
 * fixes the key, the kind and alternating name/value details, and all of them meet in the private
 * report method. Callers that pass no context, such as the pull-end and download-end reports, get
 * VideoSDK.getContext instead.
 */
package com.duapps.ad.video.internal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's reports, each going out through VideoSDK.dependency (which gates them by the log
 * priority). The event name is the key ("admob_start_play"), or, when the event has details, a
 * JSON object of the key and its details: {"key":"admob_pull_end","sid":5,"code":200,"plt":800}.
 * Shows and clicks pass the sid as their pid.
 */
public class VideoReportHelper {

    /**
     * Kinds pick the dependency call; NORMAL also forces the JSON form even when there are no
     * details.
     */
    private static final int NORMAL = 0;
    private static final int SHOW = 1;
    private static final int CLICK = 2;

    /**
     * @param details name/value pairs; a null context means the one VideoSDK.init kept
     */
    private static void report(Context context, int kind, String key, int sid, Object... details) {
        Context ctx = context != null ? context : VideoSDK.getContext();
        String name = key;
        // Shows and clicks without details send the bare key, so reportAdmobClick(c, 5) sends
        // "admob_click" with pid "5", while reportAdmobStartPlay(c, 5) sends
        // {"key":"admob_start_play","sid":5}.
        if (kind == NORMAL || details.length > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("key", key);
                // The sid goes into the JSON only for normal events and only when it is nonzero,
                // since shows and clicks carry it as their pid; reportVcEnd passes 0 and so yields
                // {"key":"vc_end","code":...,"time":...}.
                if (kind == NORMAL && sid != 0) {
                    json.put("sid", sid);
                }
                // Details are read as pairs; with an odd count the last element has no partner and
                // is left out.
                for (int i = 0; i + 1 < details.length; i += 2) {
                    json.put((String) details[i], details[i + 1]);
                }
            } catch (JSONException e) {
                // A failed put is only logged: the pairs added before it still go out in the name
                // below.
                VideoSDK.log("VideoReportHelper", e.getMessage());
            }
            name = json.toString();
        }
        // Any kind other than SHOW or CLICK falls through to the normal-event call.
        if (kind == SHOW) {
            VideoSDK.dependency.reportVideoShow(ctx, name, String.valueOf(sid));
        } else if (kind == CLICK) {
            VideoSDK.dependency.reportVideoClick(ctx, name, String.valueOf(sid));
        } else {
            VideoSDK.dependency.reportNormalEvent(ctx, name);
        }
    }

    // config pull
    public static void reportVcEnd(Context c, int code, long time) { report(c, NORMAL, "vc_end", 0, "code", code, "time", time); }

    // download channel
    public static void reportDownloadVideoEnd(long costTime, String logId, long id, int fileLength) { report(null, NORMAL, "download_video_end", 0, "time", costTime, "logid", logId, "id", id, "length", fileLength); }
    /**
     * A show with details: its JSON carries status, logid, id, mute and portrait but no sid, which
     * travels as the pid.
     */
    public static void reportDownlodVideoShow(Context c, int sid, int status, String logId, long id, int mute, int portrait) { report(c, SHOW, "download_video_show", sid, "status", status, "logid", logId, "id", id, "mute", mute, "portrait", portrait); }

    // admob
    public static void reportAdmobStartPlay(Context c, int sid) { report(c, NORMAL, "admob_start_play", sid); }
    public static void reportAdmobVideoEnd(Context c, int sid, boolean finished) { report(c, NORMAL, "admob_video_end", sid, "finished", finished); }
    public static void reportAdmobPullEnd(int sid, int code, long plt) { report(null, NORMAL, "admob_pull_end", sid, "code", code, "plt", plt); }
    public static void reportAdmobClick(Context c, int sid) { report(c, CLICK, "admob_click", sid); }

    // applovin
    public static void reportApplovinStartPlay(Context c, int sid) { report(c, NORMAL, "applovin_start_play", sid); }
    public static void reportApplovinVideoEnd(Context c, int sid, boolean finished) { report(c, NORMAL, "applovin_video_end", sid, "finished", finished); }
    public static void reportApplovinPullEnd(int sid, int code, long plt) { report(null, NORMAL, "applovin_pull_end", sid, "code", code, "plt", plt); }
    public static void reportApplovinClick(Context c, int sid) { report(c, CLICK, "applovin_click", sid); }
    public static void reportApplovinVideoShow(Context c, int sid) { report(c, SHOW, "applovin_video_show", sid); }

    // facebook
    public static void reportFacebookStartPlay(Context c, int sid) { report(c, NORMAL, "facebook_start_play", sid); }
    public static void reportFacebookVideoEnd(Context c, int sid, boolean finished) { report(c, NORMAL, "facebook_video_end", sid, "finished", finished); }
    public static void reportFacebookPullEnd(int sid, int code, long plt) { report(null, NORMAL, "facebook_pull_end", sid, "code", code, "plt", plt); }
    public static void reportFacebookClick(Context c, int sid) { report(c, CLICK, "facebook_click", sid); }

    // ironsource
    public static void reportIronSourceStartPlay(Context c, int sid) { report(c, NORMAL, "ironsource_start_play", sid); }
    /**
     * Unlike the other channels' end reports, the IronSource and Unity ones also send the playback
     * duration next to finished.
     */
    public static void reportIronSourceVideoEnd(Context c, int sid, boolean finished, long duration) { report(c, NORMAL, "ironsource_video_end", sid, "finished", finished, "duration", duration); }
    public static void reportIronSourceEndPull(Context c, int sid, int code) { report(c, NORMAL, "ironsource_end_pull", sid, "code", code); }
    public static void reportIronSourceClick(Context c, int sid) { report(c, CLICK, "ironsource_click", sid); }
    public static void reportIronSourceVideoShow(Context c, int sid) { report(c, SHOW, "ironsource_video_show", sid); }

    // unity
    public static void reportUnityStartPlay(Context c, int sid) { report(c, NORMAL, "unity_start_play", sid); }
    public static void reportUnityVideoEnd(Context c, int sid, boolean finished, long duration) { report(c, NORMAL, "unity_video_end", sid, "finished", finished, "duration", duration); }
    public static void reportUnityEndPull(Context c, int sid, int code) { report(c, NORMAL, "unity_end_pull", sid, "code", code); }
    public static void reportUnityClick(Context c, int sid) { report(c, CLICK, "unity_click", sid); }
    public static void reportUnityVideoShow(Context c, int sid) { report(c, SHOW, "unity_video_show", sid); }
}
