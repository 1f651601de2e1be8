/*
 * Reads Intel HEX lines into memory models through HexFileIO and TextFileIO and checks where each
 * byte lands. read() writes the lines to a temporary file, hands the model to the reader, and then
 * calls fopen and fread. MemoryModel keeps separate program, EEPROM and configuration arrays, each
 * with its own size and offset. MCU32MemoryModel instead keeps one entry per address read.
 */
package readFileController;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderModel.DeviceArchitecture;

import org.junit.jupiter.api.Test;

import readFileModel.MCU32MemoryModel;
import readFileModel.MemoryModel;

import support.StandIn;

class HexFileIOTest {

    static void read(IFileIO reader, MemoryModel model, String... lines) throws Exception {
        reader.setMemoryModel(model);
        reader.fread(reader.fopen(StandIn.hexFile(lines)));
    }

    @Test
    void programEepromAndConfigLandInTheirMaps() throws Exception {
        MemoryModel model = new MemoryModel(DeviceArchitecture.PIC18);
        // The sizes and offsets are set before the create calls build the maps; the EEPROM and
        // configuration arrays checked below have the 8 and 2 bytes set here.
        model.setbyteAlignedprogramMemorySize(0x2000);
        model.setbyteAlignedeepromSize(8);
        model.setbyteAlignedeepromMemoryOffset(0x1E000);
        model.setbyteAlignedconfigurationWordsSize(2);
        model.setbyteAlignedconfigurationWordsOffset(0x30000);
        model.createProgramMemoryMap();
        model.createEEPROMMap();
        model.createConfigurationWordsMap();
        // Data at 0x400, at segment 0x1000 + 0x10 = 0x10010 (outside every map), EEPROM and config.
        read(new HexFileIO(), model, ":080400000102030405060708D0", ":020000021000EC", ":01001000559A",
             ":020000040001F9", ":04E00000A1A2A3A492", ":020000040003F7", ":02000000CAFE36", ":00000001FF", ":0100000001FE");
        // Reading from 0x3FF to 0x408 shows that the bytes just before and after the record stay
        // 0xFF.
        assertArrayEquals(new byte[] {(byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF}, model.read(0x3FF, 10));
        // The record fills only 4 of the 8 EEPROM bytes, and the rest stay 0xFF (-1 as a byte).
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, -1, -1, -1, -1}, model.eepromMemory);
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, model.configurationWordsMemory);
        // The record placed after the end record would write 0x01 at address 0, so an erased byte
        // there shows it was skipped.
        assertEquals((byte) 0xFF, model.programMemory[0], "records after the end record are not read");
    }

    @Test
    void everyByteGoesIntoTheMcu32Model() throws Exception {
        MCU32MemoryModel model = new MCU32MemoryModel();
        // Upper address 0x9D00 plus offset 0x0100 gives 0x9D000100, which is read back with a long
        // address.
        read(new TextFileIO(), model, ":020000049D005D", ":04010000DEADBEEFC3", ":00000001FF");
        // One map entry for each of the four bytes read.
        assertEquals(4, model.memory.size());
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, model.read(0x9D000100L, 4));
        // Creating the program map empties the collected bytes.
        model.createProgramMemoryMap();
        assertEquals(0, model.memory.size());
    }

    @Test
    void badRecordsAndMissingFilesAreRefused() {
        MemoryModel model = new MemoryModel(DeviceArchitecture.PIC18);
        // The same record as a valid flash line, but with checksum D1 in place of D0.
        assertThrows(TransactionFailureException.class, () -> read(new HexFileIO(), model, ":080400000102030405060708D1"));
        // The byte count says 08, but only 7 data bytes follow and there is no checksum.
        assertThrows(TransactionFailureException.class, () -> read(new HexFileIO(), model, ":0804000001020304050607"));
        // A line with no leading colon.
        assertThrows(TransactionFailureException.class, () -> read(new HexFileIO(), model, "0102030405"));
        // A missing file is reported as a TransactionFailureException at fopen.
        assertThrows(TransactionFailureException.class, () -> new HexFileIO().fopen("/no/such/file.hex"));
    }
}
