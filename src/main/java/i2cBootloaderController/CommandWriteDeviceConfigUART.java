package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBase;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MemoryModel;

/**
 * Writes the configuration words of an 8-bit device over UART.
 */
public class CommandWriteDeviceConfigUART extends ACommandBase {

    /**
     * Sends all configuration words in one frame, sync byte first, and expects status 0x01.
     */
    public CommandWriteDeviceConfigUART(InputStream inputStream, OutputStream outputStream, MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, WRITE_CONFIG);
    }
}
