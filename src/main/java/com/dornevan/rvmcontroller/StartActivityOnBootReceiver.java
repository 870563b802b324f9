/*
 * Launches FullScreenActivity when the device finishes booting, acting as the receiver for the
 * boot-completed broadcast; any other broadcast is only logged.
 */
package com.dornevan.rvmcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartActivityOnBootReceiver extends BroadcastReceiver {

    public static final String TAG =  "StartActivityOnBootReceiver";

    public static boolean SERVICE_CONNECTED = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BOOT","Entry to RVM Service");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent i = new Intent(context, FullScreenActivity.class);
            // Needed because the activity is started from a receiver's context rather than from an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivities(new Intent[]{i});
            Log.i("BOOT","RVM Service Loaded");
        }
    }

}
