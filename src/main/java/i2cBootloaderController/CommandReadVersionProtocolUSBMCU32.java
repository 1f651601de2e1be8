package i2cBootloaderController;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Reads the bootloader version and sizes of a 32-bit device over its USB CDC port.
 */
public class CommandReadVersionProtocolUSBMCU32 extends CommandReadVersionProtocolUARTMCU32 {

    /**
     * Same frame and size update as the UART and UDP form.
     */
    public CommandReadVersionProtocolUSBMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel);
    }
}
