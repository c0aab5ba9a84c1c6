/*
 * Loads AppLovin incentivized interstitials and hands each loaded one on as an ApplovinVideoAd
 * that carries this class's reward, playback, display and click listeners. Load requests are
 * posted as TRIGGER_REQUEST messages to a main-looper handler, and handleMessage either starts a
 * retry check when there is no network or calls doRefresh to create and preload an interstitial.
 * The load listener reports the result, and the playback and display listeners track one showing
 * through isShowed and isFinished, then schedule the next load. init must run before any refresh
 * call, because it creates the handler.
 */
package com.duapps.ad.video.channels.applovin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.duapps.ad.AdError;
import com.duapps.ad.video.base.BaseVideoChannel;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.base.VideoChannelCacheManager;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.internal.VideoReportHelper;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.utils.VideoSDKUtils;

import java.util.Map;
import java.util.Set;

/**
 * applovin 视频广告
 */
public class ApplovinMananger extends BaseVideoChannel<VideoAd> implements Handler.Callback {

	private static final String TAG = ApplovinMananger.class.getSimpleName();
	private static final int TRIGGER_REQUEST = 10;

	public static final int CHANNEL_TYPE = 124;
	public static final String CHANNEL_NAME = "applovinvideo";

	private AppLovinIncentivizedInterstitial loadingAd;

	private Handler handler;

	/**
	 * Elapsed-realtime stamp of the last preload start, used in adReceived to measure load time.
	 */
	private long lastLoadTime;
	/**
	 * Set only when a playback that began ends fully watched; reported and reset when the ad is
	 * hidden.
	 */
	private boolean isFinished = false;
	private boolean isShowed = false;
    /**
     * Reward response copied by userRewardVerified; cleared to null in adHidden so it does not
     * carry over to the next showing.
     */
    private Bundle rewardData;
	
	
	public ApplovinMananger(Context context, int slot, long wt) {
		super(context, slot, wt, CHANNEL_NAME);
	}

	private final AppLovinAdRewardListener rewardListener = new AppLovinAdRewardListener() {
		@Override
		public void userOverQuota(final AppLovinAd ad, final Map<String, String> response) {
			// A reward was requested, but the user has already earned too many rewards for the day - Maximum number of rewards reached.
		}

		@Override
		public void userDeclinedToViewAd(final AppLovinAd ad) {
			// User clicked the "No" button when asked if they want to watch an ad
		}

		@Override
		public void userRewardRejected(final AppLovinAd ad, final Map<String, String> params) {
			// A reward was requested for an incentivized ad, but we were unable to render an ad, so the user received no reward.
		}

		@Override
		public void userRewardVerified(final AppLovinAd ad, final Map<String, String> response) {
            // A null or empty response leaves rewardData as it was; entries with a null key are
            // skipped, and null values are stored as they are.
            if (response != null && !response.isEmpty()) {
                rewardData = new Bundle();
                final Set<Map.Entry<String, String>> entrySet = response.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    if (entry.getKey() != null) {
                        rewardData.putString(entry.getKey(), entry.getValue());
                    }
                }
            }
		}

		@Override
		public void validationRequestFailed(final AppLovinAd ad, final int responseCode) {
			// AppLovin could not be contacted
		}
	};

	private final AppLovinAdVideoPlaybackListener playbackListener = new AppLovinAdVideoPlaybackListener() {
		@Override
		public void videoPlaybackBegan(final AppLovinAd ad) {
			sendAdMessage(VideoChannelCacheManager.AD_START, null);
			isShowed = true;
			VideoReportHelper.reportApplovinStartPlay(mContext, mSID);
		}

		@Override
		public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched) {
			// Completion needs videoPlaybackBegan to have set isShowed, so an end event without a
			// start is not reported as completed.
			if (isShowed && fullyWatched) {
				isFinished = true;
				sendAdMessage(VideoChannelCacheManager.AD_COMPLETED, null);
			}
			// Schedules the next load 1.5 s after playback; adHidden posts its own at 0.5 s, and
			// handleMessage removes the later one when the first fires.
			triggerRefreshDelay(1500);
		}
	};


	private final AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
		
		@Override
		public void adHidden(AppLovinAd ad) {
			// Reports isFinished before the flags are reset below, so the report reflects this
			// showing only.
			VideoReportHelper.reportApplovinVideoEnd(mContext, mSID, isFinished);
			sendAdMessage(VideoChannelCacheManager.AD_CLOSE, null);
			isFinished = false;
			isShowed = false;
            rewardData = null;
			triggerRefreshDelay(500);
		}

		@Override
		public void adDisplayed(AppLovinAd ad) {
			isFinished = false;
		}
	};

	private final AppLovinAdClickListener clickListener = new AppLovinAdClickListener() {

		@Override
		public void adClicked(AppLovinAd ad) {
			sendAdMessage(VideoChannelCacheManager.AD_CLICK, null);
			VideoReportHelper.reportApplovinClick(mContext, mSID);

			if (VideoSDK.callback != null) {
				try {
					VideoSDK.callback.onClick(mSID, CHANNEL_NAME);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private final AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {

		@Override
		public void failedToReceiveAd(int errCode) {
			AdError error = new AdError(errCode, "AppLovin errorCode: " + errCode);
			sendAdMessage(VideoChannelCacheManager.AD_ERROR, error);
			// Failure starts the retry check; getRetryMax caps retries at 1.
			startRetryCheck();
			VideoReportHelper.reportApplovinPullEnd(mSID, errCode, -1L);
		}

		@Override
		public void adReceived(AppLovinAd ad) {
			resetRetryCount();
			// Load time is the elapsed-realtime difference from doRefresh, e.g. started at 10000
			// ms and received at 12500 ms gives 2500 reported with code 200.
			long time = SystemClock.elapsedRealtime() - lastLoadTime;
			ApplovinVideoAd videoAd = new ApplovinVideoAd(loadingAd, rewardListener, playbackListener, displayListener, clickListener);
			sendAdMessage(VideoChannelCacheManager.AD_PLAYABLE, videoAd);
			VideoReportHelper.reportApplovinPullEnd(mSID, 200, time);
			// The wrapper now owns the interstitial, so the manager drops its reference.
			loadingAd = null;
		}
	};

	private void triggerRefresh() {
		triggerRefreshDelay(0);
	}

	@Override
	public void init(Context context, VideoConfig config) {
		if (mInit) {
			return;
		}
		AppLovinSdk.initializeSdk(context);
		// Handler callbacks run on the main thread, where the listener state and loads are
		// handled.
		handler = new Handler(Looper.getMainLooper(), this);
		mInit = true;
	}

	@Override
	public void refresh() {
		triggerRefreshDelay(REFRESH_INTERVAL);
	}

	@Override
	public void triggerRefreshDelay(long delay) {
		// Needs init first, since handler is null until then.
		handler.sendEmptyMessageDelayed(TRIGGER_REQUEST, delay);
	}

	@Override
	public int getRetryMax() {
		return 1;
	}

	@Override
	public void onResume(Context context) {

	}

	@Override
	public void onPause(Context context) {

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRIGGER_REQUEST: {
			// Drops other pending triggers so queued requests collapse into one load, e.g. a 1500
			// ms and a 500 ms post made 200 ms apart give a single preload at about 700 ms.
			handler.removeMessages(TRIGGER_REQUEST);
			if (!VideoSDKUtils.checkNetwork(mContext)) {
				startRetryCheck();
			} else {
				doRefresh();
			}
		}
			break;
		}
		// Returning false lets the Handler also run its own handleMessage; it does nothing here
		// because Handler is not subclassed.
		return false;
	}

	private void doRefresh() {
		String zoneId = VideoSDK.getApplovinZoneId(mContext, mSID);
		final AppLovinIncentivizedInterstitial ad;
		// An empty zone id falls back to the default interstitial; otherwise the zone-specific one
		// is built on the shared SDK instance.
		if (TextUtils.isEmpty(zoneId)) {
			ad = AppLovinIncentivizedInterstitial.create(mContext);
		} else {
			ad = AppLovinIncentivizedInterstitial.create(zoneId, AppLovinSdk.getInstance(mContext));
		}
		ad.preload(loadListener);

		this.loadingAd = ad;
		lastLoadTime = SystemClock.elapsedRealtime();
	}

}
