/*
 * Runs 8-bit bootloads against StandIn processes: PIC18 and PIC16 over UART, and PIC18 over I2C
 * with EEPROM and configuration words. It also covers three failure paths: no hex file, a device
 * that never answers, and a checksum that differs from the file. model() sets the architecture on
 * both the model and its pojo, then writes the given lines to a temporary hex file.
 */
package commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microchip.scf.CommunicationsInterface;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderController.CommandChecksumUART;
import i2cBootloaderModel.DeviceArchitecture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import readFileModel.MemoryModel;

import support.StandIn;

import unified.bootloader.model.UBootModel;

class Bootload8BitTest {

    /**
     * A single 8-byte flash record at address 0x0400.
     */
    static final String FLASH = ":080400000102030405060708D0";
    /**
     * The type-04 records switch the upper address to 0x0001 and then to 0x0003. So A1 to A4 land
     * at 0x1E000 and CA FE at 0x30000, the EEPROM and configuration addresses the I2C test expects
     * in the device log.
     */
    static final String EEPROM_AND_CONFIG = ":020000040001F9\n:04E00000A1A2A3A492\n:020000040003F7\n:02000000CAFE36";

    @BeforeAll
    static void fx() {
        StandIn.startFx();
    }

    static UBootModel model(String architecture, String... hex) throws Exception {
        UBootModel model = new UBootModel();
        model.setDeviceName(architecture);
        model.ubootPojo.setDeviceArchitecture(architecture);
        model.ubootPojo.setFileName(StandIn.hexFile(hex));
        return model;
    }

    @Test
    void uartBootloadOfPic18AndPic16() throws Exception {
        for (String architecture : new String[] {"PIC18", "PIC16"}) {
            // Erase row 0x80 and write block 0x20. The device returns the erase row size in its
            // version reply, which is where "FL_ER: 128" in the version text comes from.
            try (StandIn device = new StandIn("uart", "0x80", "0x20")) {
                UBootModel model = model(architecture, FLASH, ":00000001FF");
                model.setCommunications(device);
                BootloadDFUFED bootload = new BootloadDFUFED();
                bootload.setDataModel(model);
                bootload.execute();
                assertTrue(model.getConsoleText().contains(architecture + " Bootloading Successful"), model.getConsoleText());
                // The FF after 08 shows that the byte following the record is still erased.
                assertTrue(device.log().contains("00000400: 01 02 03 04 05 06 07 08 FF"), device.log());
                // The version text begins with the architecture name followed by ")".
                assertTrue(model.getVersion().startsWith(architecture + ")"), model.getVersion());
                assertTrue(model.getVersion().contains("FL_ER: 128"), model.getVersion());
            }
        }
    }

    @Test
    void i2cBootloadWithEepromAndConfigWords() throws Exception {
        try (StandIn device = new StandIn("i2c")) {
            UBootModel model = model("PIC18", FLASH, EEPROM_AND_CONFIG, ":00000001FF");
            // Both passes are enabled so that the EEPROM and configuration records are programmed
            // along with flash.
            model.ubootPojo.setProgramEEData("Enabled");
            model.ubootPojo.setProgramConfigurationWords("Enabled");
            // The I2C command takes its link through its own setter rather than setCommunications.
            model.setI2CCommunicationInterface(device);
            BootloadI2CDFUFED bootload = new BootloadI2CDFUFED();
            bootload.setDataModel(model);
            bootload.execute();
            assertTrue(model.getConsoleText().contains("Configuration Words Programmed"), model.getConsoleText());
            assertTrue(model.getConsoleText().contains("PIC18 Bootloading Successful"), model.getConsoleText());
            assertTrue(device.log().contains("00000400: 01 02 03 04 05 06 07 08"), device.log());
            assertTrue(device.log().contains("0001E000: A1 A2 A3 A4"), device.log());
            assertTrue(device.log().contains("00030000: CA FE"), device.log());
        }
    }

    @Test
    void noHexFileIsRefusedBeforeAnyTraffic() throws Exception {
        // No communications link is set at all, so the command must refuse the empty file name
        // before it sends anything.
        UBootModel model = model("PIC18");
        model.ubootPojo.setFileName("");
        BootloadDFUFED bootload = new BootloadDFUFED();
        bootload.setDataModel(model);
        assertEquals("Hex File is Invalid", assertThrows(TransactionFailureException.class, bootload::execute).getMessage());
    }

    @Test
    void deviceThatNeverAnswersFailsAfterItsRetries() throws Exception {
        UBootModel model = model("PIC18", FLASH);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // An input that reports end of stream at once, and an output that keeps every byte sent,
        // so the test can count the tries.
        model.setCommunications(new CommunicationsInterface() {
            public InputStream getInputStream() {
                return InputStream.nullInputStream();
            }

            public OutputStream getOutputStream() {
                return sent;
            }

            public void close() {
            }
        });
        BootloadDFUFED bootload = new BootloadDFUFED();
        bootload.setDataModel(model);
        assertThrows(TransactionFailureException.class, bootload::execute);
        assertTrue(model.getConsoleText().contains("Device Failed to respond to command..."), model.getConsoleText());
        // A read-version frame carries no data, so on UART it is the 0x55 sync byte plus the 9
        // header bytes, 10 bytes in all. The 50 bytes sent therefore mean 5 tries.
        assertEquals(5 * 10, sent.size(), "the read version frame is sent once per try");
    }

    @Test
    void checksumThatDiffersFromTheHexFileFails() throws Exception {
        try (StandIn device = new StandIn("uart")) {
            // A 4-byte PIC18 program map, which the model creates erased.
            MemoryModel memory = new MemoryModel(DeviceArchitecture.PIC18);
            memory.setbyteAlignedprogramMemorySize(4);
            memory.createProgramMemoryMap();
            // The device sums its erased bytes to 4 × 0xFF = 0x3FC, which matches the erased map,
            // so this chain passes.
            new CommandChecksumUART(device.getInputStream(), device.getOutputStream(), memory).executeChain();
            // The erased device no longer matches once the hex file holds data.
            memory.put(0, (byte) 1);
            assertThrows(TransactionFailureException.class,
                         new CommandChecksumUART(device.getInputStream(), device.getOutputStream(), memory)::executeChain);
        }
    }
}
