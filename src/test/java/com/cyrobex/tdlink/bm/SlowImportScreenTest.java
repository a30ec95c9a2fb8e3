/*
 * Holds up the main thread's handling of the no-record-to-import broadcast, then runs the whole
 * import flow and checks that both readings are stored.
 */
package com.cyrobex.tdlink.bm;

import static com.cyrobex.tdlink.bm.UserFlows.records;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 2 on a slow phone: the import screen closes only after the import thread has ended, and its late finish
 * must not refuse the next connection's import.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SlowImportScreenTest {

    private final Host host = new Host();

    @Test
    public void importScreenClosingLateStillLetsTheNextConnectionImport() {
        // Registered before the import screen's receiver: the main thread is busy past the import thread's end.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Blocks the main thread for 500 ms each time the broadcast arrives, so the
                    // import screen's own receiver runs after the import thread has ended.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }, new IntentFilter("com.cyrobex.tdlink.bm.NO_RECORD_TO_IMPORT"));
        UserFlows.importedMeter(host);
        // Both readings are stored, in the order the records helper returns them.
        assertEquals("[38.6, 37.4]", records(host).toString());
    }
}
