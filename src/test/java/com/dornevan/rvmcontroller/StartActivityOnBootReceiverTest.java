/*
 * Checks that the boot broadcast sent by AppStart starts FullScreenActivity in a new task, and
 * that another broadcast starts no activity.
 */
package com.dornevan.rvmcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityOnBootReceiverTest {

    @Test
    public void bootStartsTheScreenInANewTaskAndOtherBroadcastsStartNothing() {
        Intent started = AppStart.start(true).get().getIntent();
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a receiver's
        // non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with ACTION_SCREEN_ON, and a null from
        // getNextStartedActivity shows it started nothing.
        new StartActivityOnBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
