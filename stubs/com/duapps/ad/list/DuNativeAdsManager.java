/*
 * Stand-in for the ad network's native-ads manager (com.duapps.ad, a separate SDK that is not rebuilt
 * here). The ad server's inventory is a stock the host gives with stock(sid, ads); load() answers on
 * the network's own thread with at most `count` ads of the sid's stock, or AdError.NO_FILL when the
 * stock is empty. Loading does not use up the stock.
 */
package com.duapps.ad.list;

import android.content.Context;
import android.util.Log;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DuNativeAdsManager {

    private static final String TAG = "DuNativeAdsManager";

    private static final Map<Integer, List<NativeAd>> STOCK = new ConcurrentHashMap<Integer, List<NativeAd>>();

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "duNativeAds");
            t.setDaemon(true);
            return t;
        }
    });

    private final int sid;
    private final int count;
    private volatile AdListArrivalListener listener;

    public DuNativeAdsManager(Context context, int sid, int count) {
        this.sid = sid;
        this.count = count;
    }

    /**
     * Sets the ads the ad server holds for a sid (replacing any earlier stock of that sid).
     */
    public static void stock(int sid, List<NativeAd> ads) {
        STOCK.put(sid, Collections.unmodifiableList(new ArrayList<NativeAd>(ads)));
    }

    /**
     * Empties the stock of every sid.
     */
    public static void clearStock() {
        STOCK.clear();
    }

    public void setListener(AdListArrivalListener listener) {
        this.listener = listener;
    }

    public void load() {
        final AdListArrivalListener target = listener;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<NativeAd> stock = STOCK.get(sid);
                if (target == null) {
                    return;
                }
                if (stock == null || stock.isEmpty() || count <= 0) {
                    Log.i(TAG, sid + " -> no fill");
                    target.onAdError(AdError.NO_FILL);
                } else {
                    List<NativeAd> ads = new ArrayList<NativeAd>(stock.subList(0, Math.min(count, stock.size())));
                    Log.i(TAG, sid + " -> " + ads.size() + " ads");
                    target.onAdLoaded(ads);
                }
            }
        });
    }
}
