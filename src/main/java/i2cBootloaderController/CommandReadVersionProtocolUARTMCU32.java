package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseMCU32;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Reads the bootloader version and sizes of a 32-bit device over UART or UDP.
 */
public class CommandReadVersionProtocolUARTMCU32 extends ACommandBaseMCU32 {

    /**
     * Also stores reply data bytes 10 and 11 as the erase row and write block sizes.
     */
    public CommandReadVersionProtocolUARTMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, READ_VERSION);
    }
}
