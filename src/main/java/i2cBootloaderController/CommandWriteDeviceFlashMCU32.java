package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseMCU32;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Writes the blocks holding hex data of a 32-bit device over UART or UDP.
 */
public class CommandWriteDeviceFlashMCU32 extends ACommandBaseMCU32 {

    /**
     * Sends full write blocks the model lists; the block size may come from a version reply.
     */
    public CommandWriteDeviceFlashMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, WRITE_FLASH);
    }
}
