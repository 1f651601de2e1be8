package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseI2C;
import com.microchip.scf.CommunicationsInterface;

import readFileModel.MemoryModel;

/**
 * Writes the application flash of an 8-bit device over I2C.
 */
public class CommandWriteDeviceFlash extends ACommandBaseI2C {

    /**
     * One frame per write block; all-0xFF blocks are left out when the model's skip flag is set.
     */
    public CommandWriteDeviceFlash(CommunicationsInterface communications, MemoryModel memoryModel) {
        super(communications, memoryModel, WRITE_FLASH);
    }
}
