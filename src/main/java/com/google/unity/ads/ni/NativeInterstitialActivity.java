package com.google.unity.ads.ni;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.unity.R;

/**
 * Shows the native ad that NativeInterstitialAd.show stored under the extra adObjKey full screen.
 * The close control counts down COUNTDOWN_SECONDS; once the count is over a tap on it (or back)
 * closes the screen, which tells the ad's listener and drops the ad from the cache.
 */
public class NativeInterstitialActivity extends Activity {

    static final int COUNTDOWN_SECONDS = 5;

    private final Handler handler = new Handler();
    private String adObjKey;
    private NativeInterstitialCacheEntry entry;
    private CloseButton closeButton;
    private int timeLeft = COUNTDOWN_SECONDS;
    private boolean countOver = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            timeLeft--;
            if (timeLeft > 0) {
                closeButton.onTick(timeLeft);
            } else {
                countOver = true;
                closeButton.onFinish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adObjKey = getIntent().getStringExtra("adObjKey");
        entry = NativeInterstitialCache.get(adObjKey);
        if (entry == null) {
            // The ad was never loaded or is already closed: there is nothing to show.
            finish();
            return;
        }
        setContentView(R.layout.native_interstitial);
        final UnifiedNativeAd ad = entry.getAd();
        ((TextView) findViewById(R.id.ni_headline)).setText(ad.getHeadline());
        if (getIntent().getBooleanExtra("body", false)) {
            TextView body = findViewById(R.id.ni_body);
            body.setText(ad.getBody());
            body.setVisibility(View.VISIBLE);
        }
        TextView callToAction = findViewById(R.id.ni_call_to_action);
        callToAction.setText(ad.getCallToAction());
        callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.performClick(new Bundle());
            }
        });

        View button = findViewById(getIntent().getBooleanExtra("close", false)
                ? R.id.ni_round_close : R.id.ni_text_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countOver) {
                    close();
                }
            }
        });
        closeButton = (CloseButton) button;
        closeButton.onStart(timeLeft);
        // Every tick is posted now, one a second from the start, so late ticks do not add up.
        for (int i = 1; i <= COUNTDOWN_SECONDS; i++) {
            handler.postDelayed(tick, i * 1000L);
        }
    }

    @Override
    public void onBackPressed() {
        if (countOver) {
            close();
        }
    }

    private void close() {
        entry.getListener().onAdClosed();
        NativeInterstitialCache.remove(adObjKey);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
