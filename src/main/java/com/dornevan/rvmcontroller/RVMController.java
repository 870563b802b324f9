/*
 * Drives Modbus slave 1 over USB serial from an Activity, with a ModbusTPS doing the framing. Door
 * and conveyor actions pulse a coil on and then off. Mode, timer and error clearing each write one
 * holding register, while counts, status and error each read one. Replies come in through
 * mCallback into lastData: each read empties lastData, sends its request, sleeps THREADTIMER
 * milliseconds and then parses whatever lastData holds. prepareModbus must run first; until a
 * UsbService is set, every bus method does nothing and returns its default.
 */
package com.dornevan.rvmcontroller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialInterface;

import java.io.IOException;
import java.util.Arrays;

public class RVMController extends Activity {
    private static final byte ReadHldReg = 3;

    private static final int SLAVEID = 1;
    private static final int StatusRegID = 6;
    private Context context;
    private static final int TIMERREGISTER = 20;
    private static final int AUTOMODE = 10;

    /**
     * Milliseconds each step waits for the slave to answer or act; the calling thread is blocked
     * for that time.
     */
    private static final int THREADTIMER = 800;
    /**
     * Coil addresses pulsed by openDoor, closeDoor and runConveyor.
     */
    private static final byte DoorOpen = 1;
    private static final byte DoorClose = 2;
    private static final byte Conveyor = 3;

    /**
     * One-based holding register addresses; ModbusTPS subtracts one before sending, so 12 is read
     * at protocol address 11.
     */
    private static final byte CheckBottleCountID = 12;
    private static final byte CheckBottleCountAllID = 16;
    private static final byte CheckErrorID = 15;
    private static final byte CheckStatusID = 6;

    private static final byte LimitSwitch1ID = 1;
    private static final byte LimitSwitch2ID = 2;
    private static final byte PS1ID = 3;
    private static final byte PS2ID = 4;
    private static final byte PS3ID = 5;
    private static final byte RS1ID = 6;
    private static final byte RS2ID = 7;

    /**
     * Status codes read from the controller's status register.
     */
    static final byte
            StatusCodeDoNothing = 0x00,
            StatusCodeDoorOpening = 0x01,
            StatusCodeDoorOpened = 0x02,
            StatusCodeDoorClosing = 0x03,
            StatusCodeDoorClosed = 0x04,
            StatusCodeConveyorRunning = 0x05,
            StatusCodeConveyorStop = 0x06,
            StatusCodeBagfull = 0x07;

    /**
     * Error codes read from the controller's error register.
     */
    static final byte
            ErrorCodeNoError = 0x00,
            ErrorCodeBagFull = 0x01,
            ErrorCodeLimitSwitchForward = 0x02,
            ErrorCodeLimitSwitchReverse = 0x03,
            ErrorCodeInvalidObject = 0x04,
            ErrorCodeUnknown = 0x1E;

    /**
     * Holds the latest chunk delivered by the serial callback. Each read empties it before its
     * request goes out, but a late reply may still not be the reply to the latest request.
     */
    private volatile byte[] lastData = new byte[0];
    /**
     * Status from the last reply getStatus parsed; it is returned again when a later read gets no
     * usable reply.
     */
    int lastStatus = 0; //place Status Code
    int lastError = 0; //place Error Code
    byte[] sendData = new byte[0];

    ModbusTPS modbus = new ModbusTPS();
    /**
     * Registered with the serial port by prepareModbus; each received chunk replaces lastData and
     * is logged.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        byte[] streamData = new byte[0];

        @Override
        public void onReceivedData(byte[] data) {
            lastData = data;
            showResponseData(lastData, "On Received Data");



        }

    };

    /**
     * Enables automatic mode, then pulses the door-open coil. I/O and interrupt failures are only
     * printed, and the call blocks for about three THREADTIMER periods (2400 ms).
     */
    public void startOneAutoCircle() {
        setAutomativeMode(true);
        try {
            openDoor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setAutomativeMode(boolean _state) {
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Setting automative mode");
            byte[] tempData = new byte[0];
            try {
                // Register 11 gets 1 to enable and 0 to disable, and ModbusTPS sends it to
                // protocol address 10.
                int val = 0;
                if (_state) {
                    val = 1;
                }
                tempData = modbus.writeSingleRegister(SLAVEID, 11, val);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // tempData holds the sent frame, or null when the port is closed, in which case
            // showResponseData shows a toast; after an IOException it stays empty.
            showResponseData(tempData, "Send Data");
            try {
                Thread.sleep(THREADTIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTimer(int seconds) {
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Setting timer");
            byte[] tempData = new byte[0];
            try {
                // Writes (seconds + 1) * 10 to register 21 (protocol address 20), so 5 seconds
                // becomes 60.
                tempData = modbus.writeSingleRegister(SLAVEID, 21, (seconds + 1) * 10);
            } catch (IOException e) {
                e.printStackTrace();
            }

            showResponseData(tempData, "Send Data");
            try {
                Thread.sleep(THREADTIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void openDoor() throws IOException, InterruptedException {
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Door opening...");
            // A pulse: the coil is set, left on for THREADTIMER, then cleared, and a second wait
            // follows before the method returns.
            byte[] tempData = modbus.writeSingleCoil(SLAVEID, DoorOpen, true);
            showResponseData(tempData, "Send Data open door");
            Thread.sleep(THREADTIMER);
            modbus.writeSingleCoil(SLAVEID, DoorOpen, false);
            Thread.sleep(THREADTIMER);
        }
    }

    public void closeDoor() throws IOException, InterruptedException {
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Door closing...");
            byte[] tempData = modbus.writeSingleCoil(SLAVEID, DoorClose, true);
            showResponseData(tempData, "Send Data");
            Thread.sleep(THREADTIMER);
            tempData = modbus.writeSingleCoil(SLAVEID, DoorClose, false);
            showResponseData(tempData, "Send Data close door");
            Thread.sleep(THREADTIMER);
        }
    }

    public void runConveyor() throws IOException, InterruptedException {
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Running conveyor...");
            // Same pulse on the conveyor coil, but with no trailing wait, so the method returns
            // right after the OFF write.
            byte[] tempData = modbus.writeSingleCoil(SLAVEID, Conveyor, true);
            showResponseData(tempData, "Send Data Conveyor run");
            Thread.sleep(THREADTIMER);
            tempData = modbus.writeSingleCoil(SLAVEID, Conveyor, false);
            showResponseData(tempData, "Send Data Conveyour run");
        }
    }

    public int checkBottleCount() {
        int result = 0;
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Checking bottle...");
            int bottleCount = 0;
            // Emptying lastData first means a missing reply fails the length check and gives 0,
            // rather than reusing an older reply.
            lastData = new byte[0];
            try {
                byte[] tempData = modbus.readRegisters(ReadHldReg, SLAVEID, CheckBottleCountID, 1);
                showResponseData(tempData, "Send Data");
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(THREADTIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("Controller", "Got bottle!");
            // A read reply is [slave, fc, byteCount, hi, lo, crcLo, crcHi]. Both register bytes
            // are taken, unsigned, so 0x012C yields 300.
            if (lastData.length > 4) {
                // The function-code check skips Modbus exception replies, whose function byte has
                // the high bit set.
                if (lastData[1] == ReadHldReg) {
                    bottleCount = (lastData[3] & 0xFF) << 8 | lastData[4] & 0xFF;
                }
                Log.i("Controller", Integer.toString(bottleCount));
            }
            result = bottleCount;
            showResponseData(lastData, "Return Data");
            Log.i("Controller", Integer.toString(result));
        }
        return result;
    }

    public int checkAllBottleCount() {
        int result = 0;
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Checking all bottle...");
            int bottleCount = 0;
            lastData = new byte[0];
            try {
                // Same sequence as checkBottleCount, reading register 16 (protocol address 15).
                modbus.readRegisters(ReadHldReg, SLAVEID, CheckBottleCountAllID, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(THREADTIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("Controller", "Got all bottle!");
            if (lastData.length > 4) {
                if (lastData[1] == ReadHldReg) {
                    bottleCount = (lastData[3] & 0xFF) << 8 | lastData[4] & 0xFF;
                }
                Log.i("Controller", Integer.toString(bottleCount));
            }
            result = bottleCount;
            showResponseData(lastData, "Return Data");
            Log.i("Controller", Integer.toString(result));
        }
        return result;
    }

    public int getStatus() {
        // Starts from lastStatus, so a missing reply or an unexpected function byte returns the
        // previous status instead of 0.
        int result = lastStatus;
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Getting status...");
            lastData = new byte[0];
            try {
                modbus.readRegisters(ReadHldReg, SLAVEID, CheckStatusID, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(THREADTIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (lastData.length > 4) {
                Log.i("Controller", "Got Status!");
                if (lastData[1] == ReadHldReg) {
                    // Only the low register byte is used, read as a signed byte: the reply 01 03
                    // 02 00 04 gives 4, StatusCodeDoorClosed.
                    result = lastData[4];
                }
                lastStatus = result;
                showResponseData(lastData, "Return Data");
                Log.i("Controller", Integer.toString(result));
            }

        }
        return result;
    }

    public int getError(int extraTimeDelay) {
        int result = 0;
        if (modbus.getUsbService() != null) {
            Log.i("Controller", "Getting error...");
            // If no reply longer than four bytes arrives during the wait, this default of 0x1E
            // (30) is returned.
            byte errorCode = ErrorCodeUnknown;
            lastData = new byte[0];
            try {
                modbus.readRegisters(ReadHldReg, SLAVEID, CheckErrorID, 1);
                Log.i("Controller", "Got error!");
                try {
                    // extraTimeDelay lengthens the wait, so a value of 200 gives a 1000 ms sleep.
                    Thread.sleep(THREADTIMER + extraTimeDelay);
                    if (lastData.length > 4) {
                        if (lastData[1] == ReadHldReg) {
                            errorCode = lastData[4];
                        }
                        Log.i("Controller", Integer.toString(errorCode));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An interrupted wait skips parsing, so errorCode is still ErrorCodeUnknown here.
                result = errorCode;
            } catch (IOException e) {
                e.printStackTrace();
                result = ErrorCodeUnknown;
            }
            showResponseData(lastData, "Return Data");
        }
        return result;
    }

    /**
     * ErrorCodeUnknown falls into the default case.
     */
    public String getErrorString(int errorCode) {
        String errorString = "";
        // Codes 0 to 4 map to fixed text; any other value, including negatives from signed bytes,
        // gets the generic message with its number.
        switch (errorCode) {
            case ErrorCodeNoError:
                errorString = "No Error";
                break;
            case ErrorCodeBagFull:
                errorString = "Bag Full";
                break;
            case ErrorCodeLimitSwitchForward:
                errorString = "Litmi Switch Forward at x0 failed";
                break;
            case ErrorCodeLimitSwitchReverse:
                errorString = "Litmi Switch Reversed at x1 failed";
                break;
            case ErrorCodeInvalidObject:
                errorString = "Invalid Object";
                break;
            default:
                errorString = "Invalid error code " + Integer.toString(errorCode);
                break;
        }
        return errorString;
    }

    public void clearError() {
        Log.i("Controller", "Clearing error...");
        if (modbus.getUsbService() != null) {
            byte[] tempData = new byte[0];
            try {
                // Writes 0 to register 15, the same address getError reads.
                tempData = modbus.writeSingleRegister(SLAVEID, CheckErrorID, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }

            showResponseData(tempData, "Snd Data");
            try {
                Thread.sleep(THREADTIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.i("Controller", "Not initialised UsbService!");
        }
    }

    /**
     * *************************************************************************************************
     * HELPER
     * *************************************************************************************************
     */
    public void prepareModbus(UsbService service) {
        Log.i("Info", "Modbus prepared");
        // Throws NullPointerException for a null service, since ModbusTPS calls getSerialPort on
        // it.
        modbus.setUsbService(service);
        // The callback is registered only after the port opens; if opening fails, reads never fill
        // lastData and return their defaults.
        if (modbus.open()) {
            modbus.setCallBack(mCallback);
        } else {
            Log.d("SERIAL", "PORT IS NULL");
        }
    }

    private void disconnectModbus() {
        modbus.close();
    }

    @Override
    protected void onDestroy() {
        // Releases the serial port when the Activity is destroyed.
        disconnectModbus();
        super.onDestroy();
    }

    private void showResponseData(byte[] returnData, String title) {
        Log.i("blog", "============" + title + "================");
        if (returnData != null) {

            // The last two bytes of a frame are the CRC
            int crcPos = returnData.length - 2;

            Log.i("Received:", Arrays.toString(returnData));
            String txtDec = "DEC: ";
            String txtHex = "HEX: ";
            // For arrays shorter than two bytes crcPos is negative and matches no index, so no CRC
            // label is printed.
            for (int index = 0; index < returnData.length; index++) {
                txtDec += (index == crcPos) ? "\n" + "CRC: " : "  ";
                txtDec += Integer.toString(returnData[index]);
                txtHex += (index == crcPos) ? "\n" + "CRC: " : "  ";
                // toHexString receives the sign-extended int, so the byte 0xFF prints as ffffffff.
                txtHex += Integer.toHexString(returnData[index]);
            }
            Log.i(" Data", txtDec);
            Log.i("  Data Hex", txtHex);

        } else {
            // A null frame means sendPDU found no open port.
            Toast.makeText(getApplicationContext(), "NO DATA RECEIVED!", Toast.LENGTH_LONG).show();
            Log.e("ERROR", "No return data");
        }
    }


}
