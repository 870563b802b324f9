package com.dornevan.rvmcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on Robolectric, doing the host's part: attaches a USB device, registers
 * UsbService's binder for bindService, sends BOOT_COMPLETED and builds the activity that the
 * boot receiver started. Run alone it is the app's start; the tests start the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static ActivityController<FullScreenActivity> start(boolean withUsbDevice) {
        Application app = RuntimeEnvironment.getApplication();
        if (withUsbDevice) {
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0,
                    null, null, "1", new UsbConfiguration[0], null, false, false, false, false, false)
                    .build(new IUsbSerialReader.Default());
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        }
        UsbService service = Robolectric.setupService(UsbService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbService.class), service.onBind(null));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(
                FullScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void run() {
        start(true);
    }
}
