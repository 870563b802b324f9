/*
 * Checks the exact bytes that ModbusTPS builds for each frame, and that a closed port receives
 * nothing.
 */
package com.dornevan.rvmcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class ModbusTPSTest {

    @Test
    public void framesCarryTheirCountsBitsAndCrcLowByteFirst() throws Exception {
        ModbusTPS modbus = AppStart.start(true).get().modbus;
        HexFormat hex = HexFormat.of();
        assertEquals("010300000001840a", hex.formatHex(modbus.readRegisters((byte) 3, 1, 1, 1)));
        // Register 11 goes out as wire address 000a, and 0x10203 is sent as its low 16 bits, 0203.
        assertEquals("0110000a00020400010203" + "6371",
                hex.formatHex(modbus.writeMultipleRegister(1, 11, new int[]{1, 0x10203})));
        boolean[] coils = {true, false, true, true, false, false, false, false, false, true};
        // Coil 1 is wire address 0, and the ten flags pack low bit first: coils 1, 3 and 4 make
        // 0d, and coil 10 makes 02.
        assertEquals("010f0000000a020d02" + "6069", hex.formatHex(modbus.writeMultipleCoil(1, 1, coils)));
    }

    @Test
    public void nothingIsSentWhenThePortIsNotOpen() throws Exception {
        ModbusTPS modbus = AppStart.start(true).get().modbus;
        modbus.close();
        assertNull(modbus.writeSingleCoil(1, 1, true));
        // The board keeps every frame written in received, so a size of 0 means no frame was
        // written at all.
        assertEquals(0, modbus.getUsbService().getSerialPort().received.size());
    }
}
