/*
 * Runs the shared ChannelTestBase.loadPlayAndReport check with 7101, a pids JSON fragment carrying
 * a Facebook id, and facebook_pull_end as the expected report name.
 */
package com.duapps.ad.video.channels.facebook;

import com.duapps.ad.video.channels.ChannelTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest extends ChannelTestBase {

    @Test
    public void loadsPlaysAndReports() {
        loadPlayAndReport(7101, "facebook", "\"fbid\": \"fb7101\"", "facebook", "facebook_pull_end");
    }
}
