/*
 * Holds one sid's ready video ads as one FIFO queue per channel name, and tells the manager's
 * handler when ads become available. Channels post ads through add. checkHasAds and
 * clearInvalidCacheAd remove ads that are no longer playable or valid and destroy them. peek and
 * poll return the head of the first non-empty queue, either in map order or in a given priority
 * order. totalCount follows the number of ads across all queues and is changed by adds, removals
 * and polls; each queue is locked on itself while it is changed or its head is read.
 */
package com.duapps.ad.video.base;

import android.os.Handler;

import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VLogHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 视频广告缓存
 */
public class VideoAdCache {
    private static final String TAG = VideoAdCache.class.getSimpleName();
    /**
     * Keyed by channel name; a queue is made on the first add for its channel and is never
     * removed, so empty queues can stay in the map.
     */
    private final Map<String, LinkedList<VideoAd>> adsMap = new ConcurrentHashMap<String, LinkedList<VideoAd>>();
    private final int sid;
    private final Handler notifyHandler;
    /**
     * Message code handled by VideoChannelCacheManager.handleMessage, which calls onAdPlayable
     * unless an ad is playing for this sid.
     */
    static final int HAS_ADS = 0x100;
    private int totalCount;

    public VideoAdCache(int sid, Handler handler) {
        this.sid = sid;
        notifyHandler = handler;
    }

    /**
     * Keeps the last HAS_ADS message object, which serves as the object match so removeMessages
     * drops only this sid's pending message.
     */
    private AdMessage pendingHasAds;

    /**
     * This sid's pending HAS_ADS message is removed first (the handler is shared by all sids), so a
     * burst collapses into one carrying the latest channel.
     */
    private void notifiyHasAds(String channelName) {
        if (null != pendingHasAds) {
            notifyHandler.removeMessages(HAS_ADS, pendingHasAds);
        }
        AdMessage message = new AdMessage(sid, channelName, null);
        pendingHasAds = message;
        notifyHandler.obtainMessage(HAS_ADS, message).sendToTarget();
    }

    public void add(VideoAd adItem) {
        if (null != adItem) {
            VLogHelper.i(TAG, sid + "-> new add arrive in VideoAdCache, channel: " + adItem.getChannelName(), true);
            String channelName = adItem.getChannelName();
            LinkedList<VideoAd> linkedList = adsMap.get(channelName);
            if (null == linkedList) {
                linkedList = new LinkedList<VideoAd>();
                adsMap.put(channelName, linkedList);
            }

            synchronized (linkedList) {
                linkedList.add(adItem);
            }

            // A notice is sent only while the count is at most 2: adds that bring it to 1 or 2
            // notify and a third does not; after polls lower it back to 1, the next add notifies
            // again.
            totalCount++;
            if (totalCount <= 2) {
                notifiyHasAds(adItem.getChannelName());
            } else {
                VideoSDK.log(TAG, sid + "-> new add arrive, no need to notify hasAd -> totalCount:" + totalCount);
            }
        }
    }

    boolean checkHasAds() {
        return checkHasAds(true);
    }

    /**
     * Notifies for the first channel in priority order whose queue is non-empty, without checking
     * playability and without removing anything.
     */
    boolean checkHasAds(List<String> channelPriority) {
        boolean result = false;
        for (String channelKey : channelPriority) {
            LinkedList<VideoAd> linkedList = adsMap.get(channelKey);
            if (null != linkedList && linkedList.size() > 0) {
                notifiyHasAds(channelKey);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Walks the queues in map order and removes and destroys null or unplayable ads in each one.
     * It stops at the first queue that still holds an ad, so the queues after it are not checked.
     * With notify false, AD_ERROR handling can test for ads without posting HAS_ADS.
     */
    boolean checkHasAds(boolean notify) {
        boolean result = false;
        Iterator<Map.Entry<String, LinkedList<VideoAd>>> iterator = adsMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, LinkedList<VideoAd>> entry = iterator.next();
            LinkedList<VideoAd> linkedList = entry.getValue();
            if (null != linkedList && linkedList.size() > 0) {
                synchronized (linkedList) {
                    VideoAd adItem = null;
                    Iterator<VideoAd> adItemIterator = linkedList.iterator();
                    while (adItemIterator.hasNext()) {
                        adItem = adItemIterator.next();
                        if (null == adItem || !adItem.isPlayable()) {
                            try {
                                adItemIterator.remove();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (null != adItem) {
                                adItem.destroy();
                            }
                            // Lowered for each removed entry, keeping totalCount in step with the
                            // number of queued ads.
                            totalCount--;
                            VLogHelper.i(TAG, "videoAd removed for invalid, current:" + totalCount, true);
                        }
                    }
                    if (linkedList.size() > 0) {
                        if (notify) {
                            notifiyHasAds(entry.getKey());
                        }
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }


    /**
     * 检查缓存队列里的Ad，清除无效的广告
     *
     * @return true ： 该渠道队列为空
     */
    boolean clearInvalidCacheAd(String channelName) {
        // Starts true, so a channel with no queue or an empty queue reports empty and the manager
        // sends its empty event.
        boolean result = true;
        try {
            LinkedList<VideoAd> ads = adsMap.get(channelName);
            if (ads != null && !ads.isEmpty()) {
                synchronized (ads) {
                    Iterator<VideoAd> iterator = ads.iterator();
                    while (iterator.hasNext()) {
                        VideoAd ad = iterator.next();
                        // Uses isValid, unlike checkHasAds, which uses isPlayable; null entries
                        // are left in place here.
                        if (ad != null && !ad.isValid()) {
                            try {
                                iterator.remove();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ad.destroy();
                            totalCount--;
                        }
                    }
                }
                // The size is read after the queue is pruned, so the result reflects only the ads
                // that remain.
                result = ads.size() <= 0;
            }
        } catch (Exception e) {
            VLogHelper.e(TAG, sid + "-> clear Invalid CacheAd:", e);
            //本方法有锁，不应该出现异常
            result = false;
        }

        return result;
    }

    /**
     * 获取缓存队列准备好可以播放的视频个数
     */
    int getReadyAdCount(String channelName) {
        // Counts every queued ad without checking validity or playability.
        LinkedList<VideoAd> linkedList = adsMap.get(channelName);
        if (null != linkedList && !linkedList.isEmpty()) {
            return linkedList.size();
        }
        return 0;

    }

    /**
     * Relies on totalCount, not on the queue sizes.
     */
    public boolean hasAds() {
        return totalCount > 0;
    }

    /**
     * Map order follows no priority, so the ad returned may come from any non-empty channel; it
     * stays queued, and null means every queue is empty.
     */
    public VideoAd peek() {
        VideoAd result = null;
        if (adsMap.size() > 0) {
            Iterator<Map.Entry<String, LinkedList<VideoAd>>> iterator = adsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LinkedList<VideoAd>> entry = iterator.next();
                LinkedList<VideoAd> linkedList = entry.getValue();
                if (null != linkedList && linkedList.size() > 0) {
                    synchronized (linkedList) {
                        result = linkedList.peek();
                    }
                    break;
                }
            }
        }

        return result;
    }

    public VideoAd peek(List<String> priorityArray) {
        VideoAd adItem = null;

        for (String channelName : priorityArray) {
            LinkedList<VideoAd> linkedList = adsMap.get(channelName);
            if (null != linkedList && linkedList.size() > 0) {
                synchronized (linkedList) {
                    adItem = linkedList.peek();
                }
                break;
            }
        }

        return adItem;
    }

    /**
     * Same walk as peek(), but removes the head and lowers totalCount.
     */
    public VideoAd poll() {
        VideoAd result = null;
        if (adsMap.size() > 0) {
            Iterator<Map.Entry<String, LinkedList<VideoAd>>> iterator = adsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LinkedList<VideoAd>> entry = iterator.next();
                LinkedList<VideoAd> linkedList = entry.getValue();
                if (null != linkedList && linkedList.size() > 0) {
                    synchronized (linkedList) {
                        totalCount--;
                        result = linkedList.poll();
                    }

                    break;
                }
            }
        }

        return result;
    }

    /**
     * For example, with priority [a, b], a empty and b holding two ads, this returns b's first ad
     * and leaves one in b.
     */
    public VideoAd poll(List<String> priorityArray) {
        VideoAd adItem = null;

        for (String channelName : priorityArray) {
            LinkedList<VideoAd> linkedList = adsMap.get(channelName);
            if (null != linkedList && linkedList.size() > 0) {
                synchronized (linkedList) {
                    totalCount--;
                    adItem = linkedList.poll();
                }
                break;
            }
        }

        return adItem;
    }

    /**
     * Lists each channel's queue size and then totalCount; the manager prints this for every sid
     * when it logs a HAS_ADS message.
     */
    @Override
    public String toString() {
        String log = "VideoAdCache " + sid + " : [";
        Iterator<Map.Entry<String, LinkedList<VideoAd>>> iterator = adsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedList<VideoAd>> entry = iterator.next();
            log += entry.getKey();
            if (null == entry.getValue()) {
                log += " -> null";
            } else {
                log += " -> size:" + entry.getValue().size();
            }
            log += "\t";
        }

        log += " ,totalCount: " + totalCount;
        log += " ]";
        return log;
    }

}
