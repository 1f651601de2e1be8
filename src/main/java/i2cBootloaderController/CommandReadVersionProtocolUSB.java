package i2cBootloaderController;

import com.microchip.mcu8.commandcore.ACommandBaseI2C;
import com.microchip.scf.CommunicationsInterface;

import readFileModel.MemoryModel;

/**
 * Reads the bootloader version of an 8-bit device over I2C.
 */
public class CommandReadVersionProtocolUSB extends ACommandBaseI2C {

    /**
     * Sends over the given link without the sync byte; the reply is 25 bytes.
     */
    public CommandReadVersionProtocolUSB(CommunicationsInterface communications, MemoryModel memoryModel) {
        super(communications, memoryModel, READ_VERSION);
    }
}
