/*
 * Holds one ad slot's per-channel settings, read back from locally stored config JSON, and answers
 * per-channel questions about them. fromLocalStroage reads the stored string for a sid and parses
 * it through fromJson. The inner "config" string becomes a map from channel name to that channel's
 * JSON object. On missing or unparsable data, it builds an empty instance instead, and every
 * getter then returns a fixed default without looking at the map. The defaults differ per getter,
 * so callers get permissive or restrictive behavior depending on whether config exists.
 */
package com.duapps.ad.video.base;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.video.internal.VideoSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频接入相关配置：由视频SDK渠道动态配置拉取下来。
 */
public class VideoConfig {
    private static final String TAG = "VideoConfig";

    // 标记该配置有效性的字段
    private boolean empty = false;

    private int sid;

    // 各接入渠道的配置
    private Map<String, JSONObject> channelConfigMap = new HashMap<String, JSONObject>();

    // 配置中的渠道列表
    private List<String> channels = new LinkedList<String>();

    /**
     * 构造空的VideoConfig对象，用来处理异常状况
     */
    private VideoConfig(int sid) {
        this.sid = sid;
        this.empty = true;
    }

    /**
     * Every top-level key becomes a channel. optJSONObject yields null for a value that is not an
     * object, so such a channel is listed but treated like a missing one by the getters.
     */
    private VideoConfig(int sid, JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        this.sid = sid;
        while (iterator.hasNext()) {
            String key = iterator.next();
            channels.add(key);
            channelConfigMap.put(key, jsonObject.optJSONObject(key));
        }
    }

    /**
     * 创建默认的空VideoConfig对象
     */
    public static VideoConfig createDefault() {
        return new VideoConfig(-1);
    }

    /**
     * @param json 格式：{"sid":"...","config":"{\"facebook\": {\"key\":
     *             \"YOUR_PLACEMENT_ID\"}}"}
     */
    private static VideoConfig fromJson(JSONObject json) throws JSONException {
        // This sid comes from the stored JSON and not from the caller. A missing "sid" becomes 0.
        int sid = json.optInt("sid");
        String configString = json.optString("config");
        // "config" is itself a JSON string, so it is parsed a second time. An empty or invalid
        // string throws JSONException, which fromLocalStroage catches.
        JSONObject configJson = new JSONObject(configString);
        return new VideoConfig(sid, configJson);
    }

    public static VideoConfig fromLocalStroage(Context context, int sid) {
        try {
            String json = VideoSDK.getVideoConfig(context, sid);
            if (!TextUtils.isEmpty(json)) {
                return VideoConfig.fromJson(new JSONObject(json));
            }
        } catch (Exception e) {
            VideoSDK.log(TAG, e.getMessage());
        }
        // This is reached both when nothing is stored and on any parse error, and it yields an
        // empty config that keeps the requested sid.
        return new VideoConfig(sid);
    }

    /**
     * 获取指定渠道的appkey，渠道channel，必须是VideoChannelFactory里定义的有效渠道id
     */
    public String getAppKey(String channel) {
        // Both an empty config and an unknown channel return "" rather than null.
        String ret = "";
        if (empty) {
            return ret;
        }
        try {
            JSONObject config = channelConfigMap.get(channel);
            if (null != config) {
                ret = config.optString("key");
            }
        } catch (Exception ignore) {
        }
        return ret;
    }

    /**
     * 配置是否为空。
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * 是否可强制观看。
     * <p/>
     * channel 渠道id，必须是VideoChannelFactory里定义的有效渠道id
     *
     */
    public boolean isForceWatching(String channel) {
        if (empty) {
            // An empty config allows forced watching. A loaded config without this channel does
            // not: it falls through to false.
            return true;
        }
        try {
            JSONObject config = channelConfigMap.get(channel);
            if (null != config) {
                // Any positive "force" value enables forced watching; a missing value counts as 0.
                return config.optInt("force", 0) > 0;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * 是否可沉浸观看。
     * <p/>
     * channel 渠道id，必须是VideoChannelFactory里定义的有效渠道id
     *
     */
    public boolean isImmersive(String channel) {
        if (empty) {
            return false;
        }
        try {
            JSONObject config = channelConfigMap.get(channel);
            if (null != config) {
                return config.optInt("immersive", 0) > 0;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * 是否是激励性广告
     * <p/>
     * channel 渠道id，必须是VideoChannelFactory里定义的有效渠道id
     *
     */
    public boolean isIncentive(String channel) {
        if (empty) {
            return true;
        }
        try {
            JSONObject config = channelConfigMap.get(channel);
            if (null != config) {
                return config.optInt("incent", 0) > 0;
            }
        } catch (Exception ignore) {
        }
        // Incentive defaults to true when the config is empty, the channel is absent, or "incent"
        // is missing.
        return true;
    }

    /**
     * 是否只能在wifi下拉取广告素材。
     *
     */
    public boolean isOnlyWifi(String channel) {
        if (empty) {
            return true;
        }
        try {
            JSONObject config = channelConfigMap.get(channel);
            if (null != config) {
                // Only an explicit or missing "all" allows other networks. For example,
                // "connectEvi":"wifi" returns true and a missing key returns false. An empty
                // config or an absent channel also returns true.
                return !"all".equals(config.optString("connectEvi", "all"));
            }
        } catch (Exception ignore) {
        }
        return true;
    }

}
