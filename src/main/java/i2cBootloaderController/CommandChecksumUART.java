package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBase;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MemoryModel;

/**
 * Checks the application checksum of an 8-bit device over UART.
 */
public class CommandChecksumUART extends ACommandBase {

    /**
     * One frame covering the whole application span; checksum bytes start at reply index 10.
     */
    public CommandChecksumUART(InputStream inputStream, OutputStream outputStream, MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, CHECKSUM);
    }
}
