package com.microchip.mcu8.commandcore;

import exceptionclasses.TransactionFailureException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import readFileModel.MCU32MemoryModel;

/**
 * A bootloader command for a 32-bit device. Erase, write and checksum cover only the rows and
 * blocks that hold hex data; the version reply sets the model's erase row and write block sizes.
 */
public abstract class ACommandBaseMCU32 extends ACommandBase {

    protected ACommandBaseMCU32(InputStream inputStream, OutputStream outputStream, MCU32MemoryModel memoryModel, int command) {
        super(inputStream, outputStream, memoryModel, command);
    }

    @Override
    protected List<byte[]> frames() {
        // Version, reset, EEPROM and configuration writes use the base frames.
        if (command != ERASE && command != WRITE_FLASH && command != CHECKSUM) {
            return super.frames();
        }
        // Erase steps by row, write and checksum by block; the sizes are read when the chain runs.
        int size = command == ERASE ? memoryModel.byteAlignedEraseRowSize : memoryModel.byteAlignedWriteBlockSize;
        List<byte[]> frames = new ArrayList<>();
        for (long start : ((MCU32MemoryModel) memoryModel).blocks(size)) {
            // Each erase frame asks for one row; write and checksum frames always span a full
            // block.
            frames.add(frame(command, command == ERASE ? 1 : size, start,
                             command == WRITE_FLASH ? memoryModel.read(start, size) : null));
        }
        return frames;
    }

    @Override
    protected void check(byte[] frame, byte[] reply, int at) throws TransactionFailureException {
        if (command == READ_VERSION) {
            // Data bytes 10 and 11 of the 16-byte version reply give the sizes, 0 to 255.
            memoryModel.setbyteAlignedEraseRowSize(reply[at + 10] & 0xFF);
            memoryModel.setbyteAlignedWriteBlockSize(reply[at + 11] & 0xFF);
        }
        super.check(frame, reply, at);
    }
}
