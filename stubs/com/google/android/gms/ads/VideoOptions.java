// Stand-in for Google Mobile Ads: com.google.android.gms.ads.VideoOptions; not the real SDK.
// The stand-in plays no video, so the options are accepted and not kept.
package com.google.android.gms.ads;

public final class VideoOptions {

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
