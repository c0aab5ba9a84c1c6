/*
 * Wraps one loaded video ad whose video file is already cached, so the cache layer can check and
 * play it. The download manager builds one each time a video becomes ready. isValid checks the
 * impression limit, the READY status and the cached file on disk. playAd re-runs that check and
 * then opens VideoFullScreenActivity with the ad key and playback settings. After destroy drops
 * the held data, isValid returns false.
 */
package com.duapps.ad.video.channels.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video.base.VideoAdBase;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.entity.VideoAdData;
import com.duapps.ad.video.internal.VideoSDK;
import com.duapps.ad.video.internal.VideoSharedPrefs;
import com.duapps.ad.video.utils.DownloadHelper;

import java.io.File;

/**
 * 缓存视频ad
 */
public class DownloadVideoAd extends VideoAdBase{
	private static final String TAG = DownloadVideoAd.class.getSimpleName();
	private final int sid;

	public DownloadVideoAd(VideoAdData videoAdData,int sid) {
		realAd = videoAdData;
		this.sid = sid;
	}

	/**
	 * Set by the constructor and cleared by destroy; isValid requires it to be non-null before
	 * anything else is read from it.
	 */
	private VideoAdData realAd;

	@Override
	public boolean destroy() {
		realAd = null;
		return true;
	}

	@Override
	public int getAdChannelType() {
		return DownloadVideoManager.CHANNEL_TYPE;
	}

	@Override
	public String getChannelName() {
		return DownloadVideoManager.CHANNEL_NAME;
	}

	@Override
	public boolean isValid() {
		boolean valid = false;
		// The impression limit is tested first, so an ad over its limit is invalid even when its
		// file is on disk.
		if (ImpressionLimitHelper.isAllowReturned(VideoSDK.getContext())) {
			if (realAd != null && realAd.getVideoAdStatus() == VideoAdData.VideoAdResStatus.READY) {
				File file = DownloadHelper.getInstance().getCachedFile(realAd.getVideoResCacheKey());
				// the cached file must be larger than 50000 bytes to be playable
				if (file != null && file.exists() && file.length() > 50000L) {
					valid = true;
				}
			}
		}
		return valid;
	}

	@Override
	public void playAd(Context context,int sid) {
		// isValid runs again at play time, so a missing or too-small file only logs a message
		// instead of opening the player.
		if (isValid()) {
			VideoConfig config = VideoConfig.fromLocalStroage(VideoSDK.getContext(), sid);
			Intent intent = new Intent(VideoSDK.getContext(), VideoFullScreenActivity.class);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(VideoSDK.getContext() instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			//加强横竖屏处理
			if (VideoSDK.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				intent.putExtra("predefinedOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			// Only the ad key goes into the intent; the manager stores the same key in
			// VideoAdDataPool when the ad list loads.
			intent.putExtra("adData", realAd.getAdKey());
			intent.putExtra("FORCE_WATCHING",
					config.isForceWatching(getChannelName()));
			// Mute is on by default when the preference was never stored.
			intent.putExtra("MUTE_DEFAULT", VideoSharedPrefs.getBoolean("MUTE_DEFAULT", true));
			VideoSDK.getContext().startActivity(intent);
		} else {
			VideoSDK.log(TAG, "video file not found");
		}
	}
}
