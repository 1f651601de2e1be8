package i2cBootloaderController;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Writes the blocks holding hex data of a 32-bit device over its USB CDC port.
 */
public class CommandWriteDeviceFlashUSBMCU32 extends CommandWriteDeviceFlashMCU32 {

    /**
     * Same block frames and progress reports as the UART and UDP form.
     */
    public CommandWriteDeviceFlashUSBMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel);
    }
}
