/*
 * Builds the 32-bit viewer. For UDP the dialog fills the address pojo and injects a UDP link built
 * from it. For UART and USB the dialog fills the serial settings and opens a serial port. At
 * Program time, USB picks the USB bootload command, and UART and UDP both use the other one.
 */
package unified.bootloader32bit;

import com.microchip.scf.SerialCommunications;
import com.microchip.scf.UDPCommunications;

import commands.ACommand;
import commands.BootloadDFUFED32bit;
import commands.BootloadUSBDFUFED32bit;

import java.io.IOException;

import talvaRa.model.TalvaRaPojo32bit;

import targetdevice.ATargetDevice;

import unified.bootloader.model32bit.UBootModel32bit;
import unified.bootloader.model32bit.UBootPoJo32bit;

/**
 * The 32-bit viewer: a PIC32 device bootloaded over UART, its USB CDC port or UDP.
 */
public class UBoot32 extends ATargetDevice<UBootModel32bit> {

    private static final String USB = "USB";
    private static final String UDP = "UDP";

    public UBoot32() {
        this(new UBootModel32bit());
    }

    private UBoot32(UBootModel32bit model) {
        // The device list holds only "PIC32", so the device combo has a single value.
        super(model, model.ubootPojo32Bit, new String[] {"PIC32"}, new String[] {"UART", USB, UDP});
    }

    @Override
    protected ACommand<UBootModel32bit> createBootload() {
        // Any protocol other than USB, UDP included, gets BootloadDFUFED32bit.
        return USB.equals(model.ubootPojo32Bit.getProtocolType()) ? new BootloadUSBDFUFED32bit() : new BootloadDFUFED32bit();
    }

    /**
     * UDP takes the device's address and port; UART and USB take the serial line settings.
     */
    @Override
    protected void configure(String protocol) {
        TalvaRaPojo32bit udp = model.talvaRaPojo32bit;
        UBootPoJo32bit serial = model.ubootPojo32Bit;
        if (UDP.equals(protocol)) {
            // Each box starts at the pojo's current value, so OK without edits keeps the old
            // address and port.
            ask("UDP Settings", new String[] {"IP address", "Port"}, new String[] {udp.getIpAddress()}, new String[] {udp.getIpPort()}).ifPresent(values -> {
                udp.setIpAddress(values[0]);
                udp.setIpPort(values[1]);
                udp.setConfigured(true);
                try {
                    // The link is built from the pojo, so the new address and port are set on it
                    // first.
                    injectModelCommunicationInterface(new UDPCommunications(udp));
                } catch (IOException ex) {
                    failed(ex);
                }
            });
            return;
        }
        ask(protocol + " Settings", new String[] {"Port", "Baud rate", "Data bits", "Stop bits", "Parity"},
            SerialCommunications.portNames(), BAUD_RATES, new String[] {"8", "7", "6", "5"}, STOP_BITS, PARITIES).ifPresent(values -> {
            // The chosen port is stored as the USB device for USB and as the COM port for UART.
            if (USB.equals(protocol)) {
                serial.setUsbDevice(values[0]);
            } else {
                serial.setComPort(values[0]);
            }
            serial.setBaudRate(values[1]);
            serial.setDataBits(values[2]);
            serial.setStopBits(values[3]);
            serial.setParity(values[4]);
            openSerial(this::injectModelCommunicationInterface, values[0], values[1], values[2], values[3], values[4]);
        });
    }
}
