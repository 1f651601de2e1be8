package readFileModel;

import i2cBootloaderModel.DeviceArchitecture;

import java.util.Arrays;

/**
 * The memory image of an 8-bit device: program memory from address 0, EEPROM and configuration
 * words at their offsets. All sizes and addresses are in bytes; bytes not in the hex file are 0xFF.
 */
public class MemoryModel {

    public final DeviceArchitecture deviceFamily;
    public int byteAlignedProgramMemorySize;
    public int byteAlignedBootloaderOffset;
    public int byteAlignedEraseRowSize;
    public int byteAlignedWriteBlockSize;
    public int byteAlignedEepromSize;
    public int byteAlignedEepromMemoryOffset;
    public int byteAlignedConfigurationWordsOffset;
    public int byteAlignedConfigurationWordsSize;
    public boolean skipErasedFlashLocationsFlag;
    /**
     * These maps stay empty until the create calls run, and every put before that is dropped.
     */
    public byte[] programMemory = new byte[0];
    public byte[] eepromMemory = new byte[0];
    public byte[] configurationWordsMemory = new byte[0];

    public MemoryModel(DeviceArchitecture deviceFamily) {
        this.deviceFamily = deviceFamily;
    }

    public void setbyteAlignedprogramMemorySize(int size) {
        byteAlignedProgramMemorySize = size;
    }

    public void setbyteAlignedbootloaderOffset(int offset) {
        byteAlignedBootloaderOffset = offset;
    }

    public void setbyteAlignedEraseRowSize(int size) {
        byteAlignedEraseRowSize = size;
    }

    public void setbyteAlignedWriteBlockSize(int size) {
        byteAlignedWriteBlockSize = size;
    }

    public void setbyteAlignedeepromSize(int size) {
        byteAlignedEepromSize = size;
    }

    public void setbyteAlignedeepromMemoryOffset(int offset) {
        byteAlignedEepromMemoryOffset = offset;
    }

    public void setbyteAlignedconfigurationWordsOffset(int offset) {
        byteAlignedConfigurationWordsOffset = offset;
    }

    public void setbyteAlignedconfigurationWordsSize(int size) {
        byteAlignedConfigurationWordsSize = size;
    }

    public void setskipErasedFlashLocationsFlag(boolean skip) {
        skipErasedFlashLocationsFlag = skip;
    }

    /**
     * Call after the size setters. Each create call makes a new 0xFF map and discards the bytes
     * put earlier.
     */
    public void createProgramMemoryMap() {
        programMemory = erased(byteAlignedProgramMemorySize);
    }

    public void createEEPROMMap() {
        eepromMemory = erased(byteAlignedEepromSize);
    }

    public void createConfigurationWordsMap() {
        configurationWordsMemory = erased(byteAlignedConfigurationWordsSize);
    }

    /**
     * A negative size throws NegativeArraySizeException.
     */
    private static byte[] erased(int size) {
        byte[] map = new byte[size];
        Arrays.fill(map, (byte) 0xFF);
        return map;
    }

    /**
     * Stores one byte of the hex file in the map that holds its address; a byte outside all maps
     * is left out.
     */
    public void put(long address, byte value) {
        // Program memory is tested first, so where its range overlaps EEPROM or configuration
        // words the byte goes to program memory.
        if (address >= 0 && address < programMemory.length) {
            programMemory[(int) address] = value;
        } else if (address >= byteAlignedEepromMemoryOffset && address < byteAlignedEepromMemoryOffset + (long) eepromMemory.length) {
            eepromMemory[(int) (address - byteAlignedEepromMemoryOffset)] = value;
        } else if (address >= byteAlignedConfigurationWordsOffset && address < byteAlignedConfigurationWordsOffset + (long) configurationWordsMemory.length) {
            configurationWordsMemory[(int) (address - byteAlignedConfigurationWordsOffset)] = value;
        }
    }

    /**
     * @return the program memory bytes from address on, 0xFF past the end of the map
     */
    public byte[] read(long address, int length) {
        // Starting from 0xFF covers addresses before 0 and past the end of the map.
        byte[] bytes = erased(length);
        for (int i = 0; i < length; i++) {
            if (address + i >= 0 && address + i < programMemory.length) {
                bytes[i] = programMemory[(int) (address + i)];
            }
        }
        return bytes;
    }
}
