package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseI2C;
import com.microchip.scf.CommunicationsInterface;

import readFileModel.MemoryModel;

/**
 * Erases the application rows of an 8-bit device over I2C.
 */
public class CommandEraseDevice extends ACommandBaseI2C {

    /**
     * One frame whose length field is the erase row count, rounded up.
     */
    public CommandEraseDevice(CommunicationsInterface communications, MemoryModel memoryModel) {
        super(communications, memoryModel, ERASE);
    }
}
