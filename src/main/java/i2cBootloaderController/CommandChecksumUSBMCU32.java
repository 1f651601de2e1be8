package i2cBootloaderController;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Checks the blocks holding hex data of a 32-bit device over its USB CDC port.
 */
public class CommandChecksumUSBMCU32 extends CommandChecksumMCU32 {

    /**
     * Same frames and checks as the UART and UDP form; only the streams differ.
     */
    public CommandChecksumUSBMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel);
    }
}
