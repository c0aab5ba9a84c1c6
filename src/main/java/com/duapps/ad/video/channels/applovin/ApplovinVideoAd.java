/*
 * Wraps one preloaded AppLovin incentivized interstitial with the listeners ApplovinMananger
 * supplies. playAd shows it with those listeners, and isValid and isPlayable both ask the SDK
 * whether it is ready to display. destroy dismisses it and drops all references, after which
 * playAd does nothing and isValid returns false.
 */
package com.duapps.ad.video.channels.applovin;

import android.content.Context;
import android.view.View;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.duapps.ad.video.base.VideoAd;
import com.duapps.ad.video.internal.VideoReportHelper;

public class ApplovinVideoAd implements VideoAd {

	private AppLovinAdRewardListener rewardListener;
	private AppLovinAdVideoPlaybackListener playbackListener;
	private AppLovinAdDisplayListener displayListener;
	private AppLovinAdClickListener clickListener;
	
	private AppLovinIncentivizedInterstitial rewardedVideoAd;

	public ApplovinVideoAd(AppLovinIncentivizedInterstitial rewardedVideoAd,AppLovinAdRewardListener rewardListener,
			AppLovinAdVideoPlaybackListener playbackListener,
			AppLovinAdDisplayListener displayListener,AppLovinAdClickListener clickListener) {
		super();
		this.rewardedVideoAd = rewardedVideoAd;
		this.rewardListener = rewardListener;
		this.playbackListener = playbackListener;
		this.displayListener = displayListener;
		this.clickListener = clickListener;
	}

	@Override
	public String getChannelName() {
		return ApplovinMananger.CHANNEL_NAME;
	}

	@Override
	public int getVideoType() {
		return 0;
	}

	@Override
	public boolean isValid() {
		// A destroyed or never-set interstitial counts as not ready, rather than causing a call on
		// null.
		return rewardedVideoAd != null ? rewardedVideoAd.isAdReadyToDisplay() : false;
	}

	@Override
	public boolean isPlayable() {
		return isValid();
	}

	@Override
	public boolean destroy() {
        // Dismissing first closes any showing ad before the references are released.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.dismiss();
        }
        rewardedVideoAd = null;
		rewardListener = null;
		playbackListener = null;
		displayListener = null;
		clickListener = null;
		return true;
	}

	@Override
	public void playAd(Context context, int slot) {
		if (rewardedVideoAd != null) {
			// The listeners route every playback, display, click and reward event back into the
			// manager that created this wrapper.
			rewardedVideoAd.show(context, rewardListener, playbackListener, displayListener, clickListener);
			VideoReportHelper.reportApplovinVideoShow(context, slot);
		}
	}

	@Override
	public View getVideoView() {
		return null;
	}

	@Override
	public int getAdChannelType() {
		return ApplovinMananger.CHANNEL_TYPE;
	}

}
