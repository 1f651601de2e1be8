package observers;

import i2cBootloaderModel.BootloaderModel;

/**
 * Receives the events a bootloader model fires.
 */
public abstract class ABootloaderObserver {

    /**
     * From BootloaderModel, whatChanged is "Version" or "Progress" and changed holds the text.
     */
    public abstract void handleEvent(BootloaderModel value, String whatChanged, String changed);
}
