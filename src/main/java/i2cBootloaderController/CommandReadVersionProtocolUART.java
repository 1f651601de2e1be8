package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBase;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MemoryModel;

/**
 * Reads the bootloader version of an 8-bit device over UART.
 */
public class CommandReadVersionProtocolUART extends ACommandBase {

    /**
     * The whole 26-byte reply, echo included, goes to the bootloader model as text.
     */
    public CommandReadVersionProtocolUART(InputStream inputStream, OutputStream outputStream, MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, READ_VERSION);
    }
}
