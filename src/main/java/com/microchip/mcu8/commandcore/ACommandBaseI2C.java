package com.microchip.mcu8.commandcore;

import com.microchip.scf.CommunicationsInterface;

import readFileModel.MemoryModel;

/**
 * A bootloader command sent through the I2C bridge: the same frames, without the sync byte.
 */
public abstract class ACommandBaseI2C extends ACommandBase {

    /**
     * A null link gives null streams, so executeChain fails before sending.
     */
    protected ACommandBaseI2C(CommunicationsInterface communications, MemoryModel memoryModel, int command) {
        super(communications == null ? null : communications.getInputStream(),
              communications == null ? null : communications.getOutputStream(), memoryModel, command);
        // Reply data then starts at index 9.
        sync = false;
    }
}
