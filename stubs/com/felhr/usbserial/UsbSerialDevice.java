/*
 * Stand-in for the UsbSerial library's UsbSerialDevice, which no registry here serves, and for the
 * RVM's Modbus RTU controller board behind the port (slave 1), which these machines do not have.
 * Coils and holding registers are numbered as the project numbers them: the wire address plus
 * one. Every frame written is kept in received; while the port is open it is answered from the
 * board's state, on a thread of its own, through the read callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsbSerialDevice {

    public final boolean[] coils = new boolean[0x10001];
    public final int[] registers = new int[0x10001];
    public final List<byte[]> received = new ArrayList<>();

    private boolean open;
    private UsbSerialInterface.UsbReadCallback callback;

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device,
                                                        UsbDeviceConnection connection) {
        return new UsbSerialDevice();
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void read(UsbSerialInterface.UsbReadCallback callback) {
        this.callback = callback;
    }

    public void write(byte[] data) {
        received.add(data);
        if (!open || callback == null) {
            return;
        }
        byte[] reply = answer(data);
        new Thread(() -> callback.onReceivedData(reply)).start();
    }

    private byte[] answer(byte[] request) {
        int address = ((request[2] & 0xFF) << 8 | (request[3] & 0xFF)) + 1;
        int value = (request[4] & 0xFF) << 8 | (request[5] & 0xFF);
        byte[] reply;
        switch (request[1]) {
            case 3:
                reply = Arrays.copyOf(request, 3 + 2 * value);
                reply[2] = (byte) (2 * value);
                for (int i = 0; i < value; i++) {
                    reply[3 + 2 * i] = (byte) (registers[address + i] >> 8);
                    reply[4 + 2 * i] = (byte) registers[address + i];
                }
                break;
            case 5:
                coils[address] = value == 0xFF00;
                reply = Arrays.copyOf(request, 6);
                break;
            case 6:
                registers[address] = value;
                reply = Arrays.copyOf(request, 6);
                break;
            default:
                reply = new byte[]{request[0], (byte) (request[1] | 0x80), 1};
        }
        int crc = crc16(reply);
        reply = Arrays.copyOf(reply, reply.length + 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        return reply;
    }

    /** Modbus CRC-16: start 0xFFFF, reflected polynomial 0xA001. */
    private static int crc16(byte[] frame) {
        int crc = 0xFFFF;
        for (byte b : frame) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
