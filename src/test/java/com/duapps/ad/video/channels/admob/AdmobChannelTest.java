package com.duapps.ad.video.channels.admob;

import static org.junit.Assert.assertEquals;

import com.duapps.ad.video.channels.ChannelTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdmobChannelTest extends ChannelTestBase {

    @Test
    public void reportsUnderTheAdapterThatFilled() {
        // an earlier ad was filled through the Facebook adapter; this one comes from AdMob's own
        AdmobAdUtil.mediationName = AdmobVideoMananger.FACEBOOK_ADAPTER;
        loadPlayAndReport(7201, "admobv", "\"amid\": \"am7201\"", "admob", "admob_pull_end");
        assertEquals(AdmobVideoMananger.ADMOB_ADAPTER, AdmobAdUtil.mediationName);
    }
}
