/*
 * Sends RESET through ACommandBaseMCU32, which falls back to the base header-only frame led by the
 * sync byte and expects status 0x01.
 */
package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseMCU32;

import java.io.InputStream;
import java.io.OutputStream;

import readFileModel.MCU32MemoryModel;

/**
 * Resets a 32-bit device over UART or UDP.
 */
public class CommandResetDeviceMCU32 extends ACommandBaseMCU32 {

    public CommandResetDeviceMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel) {
        super(inputStream, outputStream, memoryModel, RESET);
    }
}
