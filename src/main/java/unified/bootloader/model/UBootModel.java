package unified.bootloader.model;

import com.microchip.scf.CommunicationsInterface;

/**
 * Model of an 8-bit device: its settings, its serial link (UART), and the serial port of the
 * I2C bridge.
 */
public class UBootModel extends ADeviceModel {

    public UBootPoJo ubootPojo = new UBootPoJo(this);
    /**
     * A second link, kept apart from the main one. Setting a new one closes the one it replaces.
     */
    private CommunicationsInterface i2cCommunications;

    public synchronized void setI2CCommunicationInterface(CommunicationsInterface communications) {
        i2cCommunications = replace(i2cCommunications, communications);
    }

    public synchronized CommunicationsInterface getI2CCommunicationInterface() {
        return i2cCommunications;
    }
}
