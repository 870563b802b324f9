package com.dornevan.rvmcontroller;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;

import com.felhr.usbserial.UsbSerialDevice;

/**
 * Supplies the serial port of the first attached USB device that the app has permission for.
 * The port is opened by ModbusTPS.open, not here.
 */
public class UsbService extends Service {

    private final IBinder binder = new UsbBinder();
    private UsbSerialDevice serialPort;

    @Override
    public void onCreate() {
        super.onCreate();
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(device)) {
                serialPort = UsbSerialDevice.createUsbSerialDevice(device, usbManager.openDevice(device));
                break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public UsbSerialDevice getSerialPort() {
        return serialPort;
    }

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }
}
