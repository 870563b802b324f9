/*
 * Builds Modbus RTU request frames and writes them to a USB serial port taken from a UsbService.
 * Each helper packs a PDU (function code, zero-based address, then quantity or value), and sendPDU
 * puts the slave ID in front, appends a CRC-16 and writes the frame. Replies are not read here;
 * they reach the callback that setCallBack registers. setUsbService must run first and open must
 * succeed, otherwise sendPDU writes nothing and returns null.
 */
package com.dornevan.rvmcontroller;

import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.IOException;

public class ModbusTPS {


    /**
     * Set only by setUsbService and null until then, which sends open, close and sendPDU down
     * their no-port paths.
     */
    private UsbSerialDevice serialPort;
    private UsbService usbService;

    /**
     * Modbus function codes, placed in the first PDU byte.
     */
    private static final byte WriteMultipleCoil = 15;
    private static final byte WritesMultipleRegister = 16;
    private static final byte WriteSingleRegister = 6;
    private static final byte WriteSingleCoil = 5;
    private static final byte ReadHldReg = 3;
    private static final byte ReadIPReg = 4;
    private static final byte ReadCoidStatusFunctionCode = 1;
    private static final byte ReadInputstatusFunctionCode = 2;

    public UsbService getUsbService() {
        return usbService;
    }

    public void setUsbService(UsbService service) {
        this.usbService = service;
        serialPort = service.getSerialPort();
    }

    /**
     * Returns the request frame that was written, not the reply; the reply arrives later through
     * the read callback.
     */
    protected byte[] readRegisters(byte fc, int slaveID, int address, int qtyCoil)
            throws IOException {
        byte[] pdu = new byte[5];
        pdu[0] = fc;
        // Callers use one-based addresses, so address 12 becomes protocol address 11, sent high
        // byte first as 0x00 0x0B.
        address -= 1;
        pdu[1] = (byte) (address >> 8);
        pdu[2] = (byte) address;
        pdu[3] = (byte) (qtyCoil >> 8);
        pdu[4] = (byte) qtyCoil;
        return sendPDU(slaveID, pdu);
    }

    protected byte[] writeSingleCoil(int slaveID, int address, boolean val)
            throws IOException {
        byte[] pdu = new byte[5];
        pdu[0] = WriteSingleCoil;
        address -= 1;
        pdu[1] = (byte) (address >> 8);
        pdu[2] = (byte) address;
        // Modbus encodes ON as 0xFF00 and OFF as 0x0000 in the value field.
        pdu[3] = val ? (byte) 0xFF : 0x00;
        pdu[4] = 0;
        return sendPDU(slaveID, pdu);
    }

    protected byte[] writeSingleRegister(int slaveID, int address, int val)
            throws IOException {
        byte[] pdu = new byte[5];
        pdu[0] = WriteSingleRegister;
        address -= 1;
        pdu[1] = (byte) (address >> 8);
        pdu[2] = (byte) address;
        // Only the low 16 bits of val are sent, high byte first, so 300 goes out as 0x01 0x2C.
        pdu[3] = (byte) ((val & 0xFF00) >> 8);
        pdu[4] = (byte) (val & 0xff);
        return sendPDU(slaveID, pdu);
    }

    protected byte[] writeMultipleRegister(int slaveID, int address, int[] val)
            throws IOException {
        int qty = val.length;
        int byteCount = 2 * qty;
        // Six header bytes (function, address, quantity, byte count) plus two per register, so
        // three values give a 12-byte PDU.
        byte[] pdu = new byte[6 + byteCount];
        pdu[0] = WritesMultipleRegister;
        address -= 1;
        pdu[1] = (byte) (address >> 8);
        pdu[2] = (byte) address;
        pdu[3] = (byte) (qty >> 8);
        pdu[4] = (byte) qty;
        pdu[5] = (byte) byteCount;
        for (int i = 0; i < qty; i++) {
            pdu[6 + 2 * i] = (byte) (val[i] >> 8);
            pdu[7 + 2 * i] = (byte) val[i];
        }
        return sendPDU(slaveID, pdu);
    }

    protected byte[] writeMultipleCoil(int slaveID, int address, boolean[] val)
            throws IOException {
        int qty = val.length;
        // One byte for each started group of eight coils: 10 coils give 2 bytes, and the second
        // carries coils 8 and 9 in bits 0 and 1.
        byte len = (byte) Math.ceil(qty / 8.0);
        byte[] pdu = new byte[6 + len];
        pdu[0] = WriteMultipleCoil;
        address -= 1;
        pdu[1] = (byte) (address >> 8);
        pdu[2] = (byte) address;
        pdu[3] = (byte) (qty >> 8);
        pdu[4] = (byte) qty;
        pdu[5] = len;
        int offset = 0;
        byte frameIdx = 6;
        for (int i = 0; i < len; i++) {
            byte b = 0;
            // Pack up to 8 coil states per byte, least significant bit first
            for (int j = 0; j < 8 && offset < qty; j++, offset++) {
                b |= (val[offset] ? 1 : 0) << j;
            }
            pdu[frameIdx++] = b;
        }
        return sendPDU(slaveID, pdu);
    }

    /**
     * Returns false and logs when setUsbService supplied no port; otherwise returns whether the
     * library opened it.
     */
    public boolean open() {
        if (serialPort != null) {
            return serialPort.open();
        } else {
            Log.e("Error", "Usbservice is null");
        }

        return false;
    }

    public void close() {
        if (serialPort != null) {
            serialPort.close();
            Log.e("Info", "Usbservice close");
        } else {
            Log.e("Error", "Usbservice is null");
        }
    }

    /**
     * Uses serialPort directly, so calling this before setUsbService throws NullPointerException;
     * the controller calls it only after open succeeds.
     */
    public void setCallBack(UsbSerialInterface.UsbReadCallback callback) {
        serialPort.read(callback);
    }

    protected byte[] sendPDU(int slaveID, byte[] pdu)
            throws IOException {
        byte[] result = null;
        byte[] dataToSend = new byte[pdu.length + 1];
        dataToSend[0] = (byte) slaveID;
        System.arraycopy(pdu, 0, dataToSend, 1, pdu.length);
        // The frame is built before this check, but it is written and returned only when the port
        // exists and is open; otherwise the result stays null.
        if (serialPort != null && serialPort.isOpen()) {
            dataToSend = AddCRC(dataToSend);
            serialPort.write(dataToSend);
            result = dataToSend;
        }


        return result;
    }

    /**
     * *************************************************************************************************
     * HELPERS
     * *************************************************************************************************
     */

    private byte[] AddCRC(byte[] data) {
        // Appends the CRC low byte first, as Modbus RTU requires: a CRC of 0x0A84 is appended as
        // 0x84, then 0x0A.
        byte[] buffer = new byte[data.length + 2];
        int crc = getCRC(data);
        System.arraycopy(data, 0, buffer, 0, data.length);
        buffer[buffer.length - 2] = (byte) crc;
        buffer[buffer.length - 1] = (byte) (crc >> 8);
        return buffer;
    }

    /**
     * Standard Modbus CRC-16, starting at 0xFFFF and working through each byte bit by bit with the
     * reflected polynomial 0xA001, so the value never exceeds 16 bits.
     */
    private int getCRC(byte[] data) {
        int crc = 0xFFFF;
        int polynomial = 0xA001;

        for (byte aData : data) {
            // Masking with 0xFF stops negative bytes from sign-extending into the upper bits.
            crc ^= (0x00ff & aData);
            for (int i = 0; i < 8; i++) {
                boolean lastbit = ((crc & 0x0001) == 1);
                crc >>>= 1;
                if (lastbit)
                    crc ^= polynomial;
            }
        }
        return crc;
    }
}
