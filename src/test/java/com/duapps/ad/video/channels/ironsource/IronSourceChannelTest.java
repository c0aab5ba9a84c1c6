/*
 * Runs the shared ChannelTestBase.loadPlayAndReport check with 7401, a pids JSON fragment carrying
 * an IronSource app key and id, and ironsource_end_pull as the report name, spelled end_pull
 * unlike Facebook's.
 */
package com.duapps.ad.video.channels.ironsource;

import com.duapps.ad.video.channels.ChannelTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IronSourceChannelTest extends ChannelTestBase {

    @Test
    public void loadsPlaysAndReports() {
        loadPlayAndReport(7401, "ironsource", "\"ironsource_appkey\": \"isKey\", \"ironsource_id\": \"is7401\"",
                "ironsource", "ironsource_end_pull");
    }
}
