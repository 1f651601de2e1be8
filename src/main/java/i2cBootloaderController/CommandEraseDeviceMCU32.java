package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseMCU32;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Erases the rows holding hex data of a 32-bit device over UART or UDP.
 */
public class CommandEraseDeviceMCU32 extends ACommandBaseMCU32 {

    /**
     * One frame per erase row the model lists, each asking for one row.
     */
    public CommandEraseDeviceMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, ERASE);
    }
}
