/*
 * Runs RVMController's commands against the board behind the port. Each test either sets the
 * board's registers and reads them back through the controller, or calls a command and compares
 * the board's registers or the hex frames it received.
 */
package com.dornevan.rvmcontroller;

import static org.junit.Assert.assertEquals;

import com.felhr.usbserial.UsbSerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RVMControllerTest {

    /**
     * JUnit builds a new instance for each test, so each test starts its own app with a board that
     * has empty state and no frames.
     */
    private final FullScreenActivity controller = AppStart.start(true).get();
    private final UsbSerialDevice board = controller.modbus.getUsbService().getSerialPort();

    /** The frames that the board received, each without its CRC. */
    private List<String> sent() {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : board.received) {
            frames.add(HexFormat.of().formatHex(frame, 0, frame.length - 2));
        }
        return frames;
    }

    @Test
    public void modeAndTimerSetTheirRegisters() {
        controller.setAutomativeMode(true);
        assertEquals(1, board.registers[11]);
        controller.setAutomativeMode(false);
        assertEquals(0, board.registers[11]);
        controller.setTimer(5);
        // setTimer(5) is expected to store 60 in register 21, not the 5 passed in.
        assertEquals(60, board.registers[21]);
    }

    @Test
    public void doorAndConveyorCommandsPulseTheirCoils() throws Exception {
        controller.openDoor();
        controller.closeDoor();
        controller.runConveyor();
        controller.startOneAutoCircle();
        // Each door or conveyor command sets its coil with ff00 and clears it with 0000.
        // startOneAutoCircle first writes 1 to register 11 (wire 000a), then pulses coil 1.
        assertEquals(List.of("01050000ff00", "010500000000", "01050001ff00", "010500010000",
                "01050002ff00", "010500020000", "0106000a0001", "01050000ff00", "010500000000"), sent());
    }

    @Test
    public void countsAndStatusAreReadFromTheBoard() {
        board.registers[12] = 200;
        board.registers[16] = 300;
        board.registers[6] = RVMController.StatusCodeConveyorRunning;
        assertEquals(200, controller.checkBottleCount());
        assertEquals(300, controller.checkAllBottleCount());
        assertEquals(RVMController.StatusCodeConveyorRunning, controller.getStatus());
        // Register 12 is read at wire address 000b, 16 at 000f and 6 at 0005, one register each.
        assertEquals(List.of("0103000b0001", "0103000f0001", "010300050001"), sent());
    }

    @Test
    public void lostRepliesAreNotTakenFromAnEarlierRead() {
        board.registers[6] = RVMController.StatusCodeConveyorRunning;
        controller.getStatus();
        board.read(null); // the board stops answering
        // With no reply, the count comes back 0 rather than the earlier status value, getStatus
        // keeps the status it last read, and getError gives ErrorCodeUnknown.
        assertEquals(0, controller.checkBottleCount());
        assertEquals(RVMController.StatusCodeConveyorRunning, controller.getStatus());
        assertEquals(RVMController.ErrorCodeUnknown, controller.getError(0));
    }

    @Test
    public void errorIsReadNamedAndCleared() {
        board.registers[15] = RVMController.ErrorCodeBagFull;
        int error = controller.getError(0);
        assertEquals("Bag Full", controller.getErrorString(error));
        assertEquals("Invalid error code 30", controller.getErrorString(RVMController.ErrorCodeUnknown));
        controller.clearError();
        assertEquals(0, board.registers[15]);
    }
}
