/*
 * Runs the shared load, poll, play and report check for sid 7501 through the applovinvideo
 * channel, with its zone id in the init JSON.
 */
package com.duapps.ad.video.channels.applovin;

import com.duapps.ad.video.channels.ChannelTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplovinChannelTest extends ChannelTestBase {

    @Test
    public void loadsPlaysAndReports() {
        loadPlayAndReport(7501, "applovinvideo", "\"applovin_zone_id\": \"zone7501\"",
                "applovin", "applovin_pull_end");
    }
}
