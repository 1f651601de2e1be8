package unified.bootloader8bit;

import com.microchip.scf.CommunicationsInterface;
import com.microchip.scf.SerialCommunications;

import commands.ACommand;
import commands.BootloadDFUFED;
import commands.BootloadI2CDFUFED;

import targetdevice.ATargetDevice;

import unified.bootloader.model.UBootModel;

/**
 * The 8-bit viewer: a PIC16 or PIC18 device bootloaded over UART or through an I2C bridge.
 */
public class UBoot extends ATargetDevice<UBootModel> {

    private static final String I2C = "I2C";

    public UBoot() {
        this(new UBootModel());
    }

    private UBoot(UBootModel model) {
        super(model, model.ubootPojo, new String[] {"PIC18", "PIC16"}, new String[] {"UART", I2C});
        // These rows come after all the shared ones, since they are added once the base
        // constructor has run.
        addHexField("Program memory size", model.ubootPojo::getProgramMemorySize, model.ubootPojo::setProgramMemorySize);
        addHexField("Bootloader offset", model.ubootPojo::getBootloaderOffset, model.ubootPojo::setBootloaderOffset);
    }

    /**
     * The device name is also the architecture the bootload works to.
     */
    @Override
    public void setDeviceName(String deviceName) {
        // Also runs from the base constructor for the first device, "PIC18", so it may use only
        // the model.
        super.setDeviceName(deviceName);
        model.ubootPojo.setDeviceArchitecture(deviceName);
    }

    @Override
    protected ACommand<UBootModel> createBootload() {
        return I2C.equals(model.ubootPojo.getProtocolType()) ? new BootloadI2CDFUFED() : new BootloadDFUFED();
    }

    /**
     * UART and the I2C bridge are both serial ports: port and baud rate.
     */
    @Override
    protected void configure(String protocol) {
        // The I2C bridge opens on the I2C link and UART on the main one. Both use 8 data bits, one
        // stop bit and no parity.
        ask(protocol + " Settings", new String[] {"Port", "Baud rate"}, SerialCommunications.portNames(), BAUD_RATES).ifPresent(values ->
            openSerial(I2C.equals(protocol) ? this::injectModelCommunicationsController : this::injectModelCommunicationInterface,
                values[0], values[1], "8", STOP_BITS[0], PARITIES[0]));
    }

    @Override
    public void injectModelCommunicationsController(CommunicationsInterface commsInterface) {
        // Leaves the main link as it is.
        model.setI2CCommunicationInterface(commsInterface);
    }
}
