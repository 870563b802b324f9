/*
 * Stand-in for the UsbSerial library's UsbSerialInterface, which no registry here serves:
 * only the read callback that the project uses.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
