// Stand-in for Google Mobile Ads: com.google.android.gms.ads.formats.NativeAdOptions; not the real SDK.
// The stand-in plays no video, so the options are accepted and not kept.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {

    public static final class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
