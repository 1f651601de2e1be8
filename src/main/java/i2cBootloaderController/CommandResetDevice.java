/*
 * Sends RESET to an 8-bit device over I2C as one header-only frame without the sync byte,
 * requiring reply status 0x01.
 */
package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseI2C;
import com.microchip.scf.CommunicationsInterface;

import readFileModel.MemoryModel;

/**
 * Resets an 8-bit device over I2C.
 */
public class CommandResetDevice extends ACommandBaseI2C {

    public CommandResetDevice(CommunicationsInterface communications, MemoryModel memoryModel) {
        super(communications, memoryModel, RESET);
    }
}
