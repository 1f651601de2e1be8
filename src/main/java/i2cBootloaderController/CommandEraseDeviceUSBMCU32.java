package i2cBootloaderController;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Erases the rows holding hex data of a 32-bit device over its USB CDC port.
 */
public class CommandEraseDeviceUSBMCU32 extends CommandEraseDeviceMCU32 {

    /**
     * Same per-row erase frames and checks as the UART and UDP form.
     */
    public CommandEraseDeviceUSBMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel);
    }
}
