/*
 * Keeps the shared state of a device model: one communications link, two observer lists, and the
 * console, version and progress texts. A bootload running on a worker thread reports through the
 * setters, which store or append the value and then post the update of the matching JavaFX
 * property to the FX thread. The viewers bind to those properties. Access to the link is
 * synchronized, and a newly injected link closes the link it replaces.
 */
package unified.bootloader.model;

import com.microchip.scf.CommunicationsInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * What the 8-bit and 32-bit device models share: the link, the observers, and the console,
 * version and progress texts. Bootloads run off the FX thread, so the texts are stored at once
 * and shown through Platform.runLater.
 */
public abstract class ADeviceModel implements IDeviceModel {

    /**
     * A copy-on-write list can be added to while another thread is running forEach over it. That
     * loop walks a snapshot of the list.
     */
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private final List<Runnable> writeBlockSizeObservers = new CopyOnWriteArrayList<>();
    /**
     * A StringBuffer, because both the task thread and the FX thread can append to it.
     */
    private final StringBuffer consoleText = new StringBuffer();
    private final SimpleStringProperty console = new SimpleStringProperty("");
    private final SimpleStringProperty versionText = new SimpleStringProperty("");
    private final SimpleStringProperty progress = new SimpleStringProperty("");
    /**
     * volatile, so a value set on one thread is seen by getters on another.
     */
    private volatile String version = "";
    private volatile String deviceName = "";
    private CommunicationsInterface communications;

    /**
     * Runs on the FX thread, at once if this is it.
     */
    private static void onFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public void addObserver(Runnable observer) {
        observers.add(observer);
    }

    public void addWriteBlockSizeObserver(Runnable observer) {
        writeBlockSizeObservers.add(observer);
    }

    public void callObservers() {
        observers.forEach(Runnable::run);
    }

    public void callWriteBlockSizeObservers() {
        writeBlockSizeObservers.forEach(Runnable::run);
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void setConsoleText(String text) {
        consoleText.append(text).append('\n');
        // toString runs when the posted update runs, so the property always receives the whole log
        // up to that point.
        onFxThread(() -> console.set(consoleText.toString()));
    }

    public String getConsoleText() {
        return consoleText.toString();
    }

    public ReadOnlyStringProperty consoleTextProperty() {
        return console;
    }

    @Override
    public void setVersion(String version) {
        // The value is stored at once, so getVersion returns the new version before the label
        // updates.
        this.version = version;
        onFxThread(() -> versionText.set(version));
    }

    @Override
    public String getVersion() {
        return version;
    }

    public ReadOnlyStringProperty versionProperty() {
        return versionText;
    }

    @Override
    public void setProgress(String progress) {
        // Progress exists only in the property, with no field for a plain getter to read.
        onFxThread(() -> this.progress.set(progress));
    }

    public ReadOnlyStringProperty progressProperty() {
        return progress;
    }

    /**
     * Closes a link that a newly opened one replaces.
     * @return the new link
     */
    protected static CommunicationsInterface replace(CommunicationsInterface old, CommunicationsInterface link) {
        // Injecting the same link again does not close it. Injecting null closes the old link and
        // leaves none.
        if (old != null && old != link) {
            old.close();
        }
        return link;
    }

    public synchronized void setCommunications(CommunicationsInterface communications) {
        this.communications = replace(this.communications, communications);
    }

    @Override
    public synchronized InputStream getInputStream() {
        // Returns null while no link is injected.
        return communications == null ? null : communications.getInputStream();
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        return communications == null ? null : communications.getOutputStream();
    }
}
