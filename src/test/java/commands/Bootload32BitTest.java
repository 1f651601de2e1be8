/*
 * Bootloads one hex file into a 32-bit model over UART, USB and UDP and checks the result on both
 * sides. model() builds the shared setup, and bootload() runs a command and then checks the
 * model's console and the memory lines the StandIn process logged. Each link is backed by a
 * StandIn process, and StandIn.log() ends that process before reading its log.
 */
package commands;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microchip.scf.UDPCommunications;

import exceptionclasses.TransactionFailureException;

import java.net.DatagramSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.StandIn;

import unified.bootloader.model32bit.UBootModel32bit;

class Bootload32BitTest {

    /**
     * The type-04 record sets the upper address to 0x9D00. The 16 bytes at 0x0000 therefore land
     * at 0x9D000000, and DE AD BE EF at 0x0100 land at 0x9D000100, which are the two memory lines
     * bootload() looks for.
     */
    static final String[] HEX = {":020000049D005D", ":10000000101112131415161718191A1B1C1D1E1F78", ":04010000DEADBEEFC3", ":00000001FF"};

    @BeforeAll
    static void fx() {
        StandIn.startFx();
    }

    static UBootModel32bit model() throws Exception {
        UBootModel32bit model = new UBootModel32bit();
        model.setDeviceName("PIC32");
        model.ubootPojo32Bit.setFileName(StandIn.hexFile(HEX));
        return model;
    }

    static void bootload(ACommand<UBootModel32bit> bootload, UBootModel32bit model, StandIn device) throws Exception {
        bootload.setDataModel(model);
        bootload.execute();
        assertTrue(model.getConsoleText().contains("Device: Bootloaded Successful"), model.getConsoleText());
        assertTrue(device.log().contains("9D000000: 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F"), device.log());
        // The device logs whole 16-byte lines, so the FF after EF shows the next byte is still
        // erased.
        assertTrue(device.log().contains("9D000100: DE AD BE EF FF"), device.log());
    }

    @Test
    void uartBootload() throws Exception {
        try (StandIn device = new StandIn("uart")) {
            UBootModel32bit model = model();
            model.setCommunications(device);
            bootload(new BootloadDFUFED32bit(), model, device);
        }
    }

    @Test
    void usbBootload() throws Exception {
        // The two extra arguments set the device's erase row size to 128 and its write block size
        // to 32.
        try (StandIn device = new StandIn("uart", "128", "32")) {
            UBootModel32bit model = model();
            model.setCommunications(device);
            bootload(new BootloadUSBDFUFED32bit(), model, device);
        }
        // With no link the read-version command fails, and so does the bootload.
        BootloadUSBDFUFED32bit unlinked = new BootloadUSBDFUFED32bit();
        unlinked.setDataModel(model());
        assertThrows(TransactionFailureException.class, unlinked::execute);
    }

    @Test
    void udpBootload() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, and the socket is closed again so
        // the StandIn process can bind that port itself.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        try (StandIn device = new StandIn("udp", String.valueOf(port))) {
            UBootModel32bit model = model();
            model.talvaRaPojo32bit.setIpAddress("localhost");
            model.talvaRaPojo32bit.setIpPort(String.valueOf(port));
            // Over UDP the model talks to the address and port stored in talvaRaPojo32bit, not to
            // the StandIn's stdin and stdout.
            model.setCommunications(new UDPCommunications(model.talvaRaPojo32bit));
            bootload(new BootloadDFUFED32bit(), model, device);
        }
    }
}
