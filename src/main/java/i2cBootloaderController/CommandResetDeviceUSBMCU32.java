package i2cBootloaderController;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Resets a 32-bit device over its USB CDC port.
 */
public class CommandResetDeviceUSBMCU32 extends CommandResetDeviceMCU32 {

    /**
     * Same reset frame and status check as the UART and UDP form.
     */
    public CommandResetDeviceUSBMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel);
    }
}
