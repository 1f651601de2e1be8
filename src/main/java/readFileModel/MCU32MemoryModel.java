package readFileModel;

import i2cBootloaderModel.DeviceArchitecture;

import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The memory image of a 32-bit device: only the bytes the hex file holds, by address (such as
 * 0x9D000000). The erase row and write block sizes come from the device's version reply.
 */
public class MCU32MemoryModel extends MemoryModel {

    public final TreeMap<Long, Byte> memory = new TreeMap<>();

    public MCU32MemoryModel() {
        super(DeviceArchitecture.PIC32);
    }

    @Override
    public void createProgramMemoryMap() {
        // There is no fixed map: clearing drops the bytes of an earlier file.
        memory.clear();
    }

    @Override
    public void put(long address, byte value) {
        memory.put(address, value);
    }

    @Override
    public byte[] read(long address, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Addresses the file left out read as 0xFF, the erased value.
            bytes[i] = memory.getOrDefault(address + i, (byte) 0xFF);
        }
        return bytes;
    }

    /**
     * @return the start address of each block of the given size that holds data
     */
    public SortedSet<Long> blocks(int size) {
        SortedSet<Long> starts = new TreeSet<>();
        for (long address : memory.keySet()) {
            // Rounds down to the block start: 0x9D000123 with size 0x100 gives 0x9D000100. A size
            // of 0 throws ArithmeticException.
            starts.add(address - address % size);
        }
        return starts;
    }
}
