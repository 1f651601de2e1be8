package unified.bootloader.model;

import com.microchip.scf.CommunicationsInterface;

/**
 * Model of an 8-bit device: its settings, its serial link (UART), and the serial port of the
 * I2C bridge.
 */
public class UBootModel extends ADeviceModel {

    public UBootPoJo ubootPojo = new UBootPoJo(this);
    private CommunicationsInterface i2cCommunications;

    public synchronized void setI2CCommunicationInterface(CommunicationsInterface communications) {
        if (i2cCommunications != null && i2cCommunications != communications) {
            i2cCommunications.close();
        }
        i2cCommunications = communications;
    }

    public synchronized CommunicationsInterface getI2CCommunicationInterface() {
        return i2cCommunications;
    }
}
