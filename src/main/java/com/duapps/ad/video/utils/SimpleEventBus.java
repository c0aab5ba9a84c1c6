/*
 * An app-wide singleton event bus. Subscribers register per integer event index. notify delivers
 * an event to every subscriber of that index on the calling thread, while notifyEnqueue hands
 * delivery to a single worker thread. Both paths iterate a copy made under the same lock that
 * register and unregister use. Separately, put and fetch keep a one-shot key-value cache for
 * passing objects between views, and SimpleObservable runs its tasks on the main-thread handler
 * and the worker executor.
 */
package com.duapps.ad.video.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 简单的事件总线，用于view层之间进行事件通知等
 */
public enum SimpleEventBus {
    /**
     * unique
     */
    instance;

    /**
     * 广告状态变化
     */
    public static final int INDEX_VIDEO_EVENT = 0xff01;
    public static final int INDEX_VIDEO_REPORT = 0xffff3;
    public static final int INDEX_VIDEO_CACHE_EMPTY = 0xf1;
    public static final int INDEX_VIDEO_CONFIG_UPDATE = 0x09;
    // sdk层网络变化事件
    public static final int INDEX_NETWORK_CHANGE = 8;

    
    /**
     * Package-visible so SimpleObservable can post its main-thread tasks here.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread is shared by queued notifications and SimpleObservable background tasks,
     * so they run one at a time in submission order.
     */
    ExecutorService service = Executors.newFixedThreadPool(1);
    
    /**
     * ConcurrentHashMap rejects null keys and values, so put with null data or fetch with a null
     * key throws NullPointerException.
     */
    private Map<String, Object> dataTempMap = new ConcurrentHashMap<>();
    /**
     * Each index maps to a HashSet, so registering the same subscriber twice for one index keeps a
     * single entry.
     */
    private SparseArray<HashSet<Subscriber>> eventMap = new SparseArray<>();

    /**
     * 从dataTempMap中获取缓存的数据，只获取一次的一旦用过，将被清除掉
     *
     * @param <T> T对应于get的类型
     * @param key 键值
     * @return 数据
     */
    public final <T> T fetch(String key) {
        // Removing the value means it can be read only once; a second fetch or an unknown key
        // gives null. The cast is unchecked, so a wrong T fails only where the caller uses the
        // result.
        return (T) dataTempMap.remove(key);
    }

    /**
     * 通知事件者们
     *
     * @param index 事件类型
     * @param msgKey 信息的key值
     * @param data 对应于key的数据
     */
    public final void notify(int index, String msgKey, Object data) {
        HashSet<Subscriber> subscribers = eventMap.get(index);
        if (subscribers != null && subscribers.size() > 0) {
            // Callbacks run on the caller's thread in unspecified set order, and the return value
            // of onEvent is ignored. A subscriber removed during the loop still gets this event
            // because the copy was taken first.
            final Iterator<Subscriber> it = copyOf(subscribers).iterator();
            while (it.hasNext()) {
                it.next().onEvent(index, msgKey, data);
            }
        }
    }

    public final void notifyEnqueue(final int index, final String msgKey, final Object data) {
        // The set is looked up now but copied only when the worker runs, so subscribers added to
        // it in between are notified too.
        final HashSet<Subscriber> subscribers = eventMap.get(index);
        if (subscribers != null && subscribers.size() > 0) {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    final Iterator<Subscriber> it = copyOf(subscribers).iterator();
                    while (it.hasNext()) {
                        it.next().onEvent(index, msgKey, data);
                    }
                }
            });
        }
    }

    /**
     * A copy taken under the lock that register and unregister hold, so a subscriber may register or
     * unregister, itself included, while a notification runs.
     */
    private synchronized HashSet<Subscriber> copyOf(HashSet<Subscriber> subscribers) {
        return new HashSet<Subscriber>(subscribers);
    }

    /**
     * 放入缓存
     *
     * @param key 键值
     * @param data 数据
     */
    public final void put(String key, Object data) {
        dataTempMap.put(key, data);
    }

    /**
     * 注册事件监听者，实现同步方法
     *
     * @param index 指定事件监听的类型
     * @param subscriber 监听者对象
     */
    public final synchronized void register(int index, Subscriber subscriber) {
        final HashSet<Subscriber> subscribers = eventMap.get(index);
        if (subscribers == null) {
            HashSet<Subscriber> eventsSet = new HashSet<Subscriber>();
            eventMap.put(index, eventsSet);
            eventsSet.add(subscriber);
        } else {
            subscribers.add(subscriber);
        }
    }

    /**
     * 取消注册事件监听者，实现同步方法
     *
     * @param index 指定事件监听的类型
     * @param subscriber 监听者对象
     */
    public final synchronized void unregister(int index, Subscriber subscriber) {
        final HashSet<Subscriber> subscribers = eventMap.get(index);
        // Removing the last subscriber leaves an empty set in place, which both notify methods
        // skip through their size check.
        if (subscribers != null && subscribers.size() > 0) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * 删除某一类的事件订阅
     *
     * @param index 指定事件监听的类型
     */
    public final synchronized void unregisterAll(int index) {
        // Drops the whole set; a later register for this index starts a new one.
        eventMap.remove(index);
    }

    /**
     * 事件订阅者
     */
    public static interface Subscriber {
        /**
         * sub回调
         *
         * @param index 事件标志位
         * @param msgKey 自定义的信息key
         * @param data 数据
         * @return 是否成功处理
         */
        public boolean onEvent(int index, String msgKey, Object data);
    }

    /**
     * Plain holder for event payloads; any field a constructor does not set keeps its Java default
     * unless assigned later.
     */
    public static class EventData {
        public EventData(boolean isMute, boolean isPortrait, int position, int totalLength, float ratio, Object data) {
            this.isMute = isMute;
            this.isPortrait = isPortrait;
            this.position = position;
            this.totalLength = totalLength;
            this.ratio = ratio;
            this.data = data;
        }

        /**
         * The key argument is stored in tag; the key field stays null.
         */
        public EventData(boolean isMute, boolean isPortrait, Object key, Object data) {
            this.isMute = isMute;
            this.isPortrait = isPortrait;
            this.tag = key;
            this.data = data;
        }

        /**
         * what 变化时的类型
         */
        public int what;

        public boolean isMute;

        /**
         * 是否是竖直方向的视频
         */
        public boolean isPortrait;

        /** 播放器信息 */
        public int position;
        public int totalLength;
        public float ratio;

        /**
         * 事件发生时间
         */
        public long timeStamp;
        public Object tag;
        public Object data;
        public String key;
        public Map<String, Object> dataMap;

        /**
         * Subscriber数据接收者自标识
         */
        public int type;
    }
}
