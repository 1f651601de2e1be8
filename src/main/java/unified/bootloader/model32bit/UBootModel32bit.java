package unified.bootloader.model32bit;

import talvaRa.model.TalvaRaPojo32bit;

import unified.bootloader.model.ADeviceModel;

/**
 * Model of a 32-bit device: its settings and the UDP address it is reached at.
 */
public class UBootModel32bit extends ADeviceModel {

    public UBootPoJo32bit ubootPojo32Bit = new UBootPoJo32bit(this);
    /**
     * Holds the UDP address and port, apart from the serial settings.
     */
    public TalvaRaPojo32bit talvaRaPojo32bit = new TalvaRaPojo32bit(this);
}
