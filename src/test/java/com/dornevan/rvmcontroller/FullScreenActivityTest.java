/*
 * Checks that the port opened at start closes when the activity is destroyed, and that with no USB
 * device a command ends in the NO DATA RECEIVED! toast.
 */
package com.dornevan.rvmcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.felhr.usbserial.UsbSerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {

    @Test
    public void startOpensThePortAndLeavingClosesIt() {
        ActivityController<FullScreenActivity> app = AppStart.start(true);
        // This is the same UsbSerialDevice that UsbService made at start, reached through the
        // controller's ModbusTPS.
        UsbSerialDevice board = app.get().modbus.getUsbService().getSerialPort();
        assertTrue(board.isOpen());
        app.destroy();
        assertFalse(board.isOpen());
    }

    @Test
    public void withoutUsbDeviceNoDataReceivedIsToasted() throws Exception {
        // With no device attached, UsbService's loop finds none, so its serial port stays null.
        AppStart.start(false).get().openDoor();
        assertEquals("NO DATA RECEIVED!", ShadowToast.getTextOfLatestToast());
    }
}
