/*
 * Runs the shared ChannelTestBase.loadPlayAndReport check with 7301, a pids JSON fragment carrying
 * a Unity game id and the rewardedVideo placement, and unity_end_pull as the report name.
 */
package com.duapps.ad.video.channels.unity;

import com.duapps.ad.video.channels.ChannelTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityChannelTest extends ChannelTestBase {

    @Test
    public void loadsPlaysAndReports() {
        loadPlayAndReport(7301, "unity", "\"ut_gid\": \"game7301\", \"ut_pid\": \"rewardedVideo\"",
                "unity", "unity_end_pull");
    }
}
