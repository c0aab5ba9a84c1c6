package com.duapps.ad.video.base;

import com.duapps.ad.video.entity.VideoAdData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loaded native video ads of every placement by ad key, so the player screen can find the ad whose
 * key it is given.
 */
public class VideoAdDataPool {

    private static final VideoAdDataPool INSTANCE = new VideoAdDataPool();

    private final Map<String, VideoAdData> pool = new ConcurrentHashMap<>();

    private VideoAdDataPool() {
    }

    public static VideoAdDataPool getInstance() {
        return INSTANCE;
    }

    public void put(String adKey, VideoAdData data) {
        pool.put(adKey, data);
    }

    /**
     * @return the ad, or null when the key is unknown or null
     */
    public VideoAdData get(String adKey) {
        return adKey == null ? null : pool.get(adKey);
    }

    public void remove(String adKey) {
        pool.remove(adKey);
    }
}
