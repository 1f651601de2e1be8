package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBase;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MemoryModel;

/**
 * Erases the application rows of an 8-bit device over UART.
 */
public class CommandEraseDeviceUART extends ACommandBase {

    /**
     * Same single row-count frame as over I2C, preceded by the 0x55 sync byte.
     */
    public CommandEraseDeviceUART(InputStream inputStream, OutputStream outputStream, MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, ERASE);
    }
}
