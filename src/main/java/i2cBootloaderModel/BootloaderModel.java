package i2cBootloaderModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import observers.ABootloaderObserver;

/**
 * Passes what the device commands learn on to their observers: the raw version reply, and the
 * progress of the write commands.
 */
public class BootloaderModel {

    /**
     * Copy-on-write lists let observers be added while an event is being sent.
     */
    private final List<ABootloaderObserver> listeners = new CopyOnWriteArrayList<>();
    /**
     * Progress goes only to these; versions go only to the other list.
     */
    private final List<ABootloaderObserver> consoleListeners = new CopyOnWriteArrayList<>();

    public void addPropertyChangeListener(ABootloaderObserver observer) {
        listeners.add(observer);
    }

    public void addConsolePropertyChangeListener(ABootloaderObserver observer) {
        consoleListeners.add(observer);
    }

    /**
     * Fires "Version" with the whole reply, one char per byte (ISO-8859-1).
     */
    public void setVersion(String reply) {
        for (ABootloaderObserver observer : listeners) {
            observer.handleEvent(this, "Version", reply);
        }
    }

    /**
     * Text such as "50%", built by the command from the frames sent.
     */
    public void setProgress(String progress) {
        for (ABootloaderObserver observer : consoleListeners) {
            observer.handleEvent(this, "Progress", progress);
        }
    }
}
