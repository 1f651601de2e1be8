package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseI2C;
import com.microchip.scf.CommunicationsInterface;

import readFileModel.MemoryModel;

/**
 * Checks the application checksum of an 8-bit device over I2C.
 */
public class CommandChecksum extends ACommandBaseI2C {

    /**
     * Sums the whole application span; the two checksum bytes start at reply index 9.
     */
    public CommandChecksum(CommunicationsInterface communications, MemoryModel memoryModel) {
        super(communications, memoryModel, CHECKSUM);
    }
}
