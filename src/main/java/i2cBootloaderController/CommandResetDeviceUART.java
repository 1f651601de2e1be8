/*
 * Sends RESET over the given streams as one header-only frame led by the 0x55 sync byte, requiring
 * reply status 0x01.
 */
package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBase;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MemoryModel;

/**
 * Resets an 8-bit device over UART.
 */
public class CommandResetDeviceUART extends ACommandBase {

    public CommandResetDeviceUART(InputStream inputStream, OutputStream outputStream, MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, RESET);
    }
}
