/*
 * Ties UsbService's lifetime to this activity: it is bound in onCreate, passed to prepareModbus
 * when the connection arrives, and unbound in onDestroy through the same connection object.
 */
package com.dornevan.rvmcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The app's screen, started at boot. It binds UsbService and hands it to the controller.
 */
public class FullScreenActivity extends RVMController {

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because UsbService.onBind returns its UsbBinder.
            prepareModbus(((UsbService.UsbBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates UsbService if it is not running, so its onCreate picks the USB
        // device before the binder comes back.
        bindService(new Intent(this, UsbService.class), usbConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(usbConnection);
        super.onDestroy();
    }
}
