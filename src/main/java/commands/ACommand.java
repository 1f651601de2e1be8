package commands;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import unified.bootloader.model.IDeviceModel;

/**
 * A command that works on one device model, with the retry count and timeout it was given.
 */
public abstract class ACommand<T extends IDeviceModel> implements ICommand {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    protected int retryCount;
    protected int timeout;
    protected T device;

    /**
     * Prefixes the text with the current time, for the console.
     */
    public String timeStamp(String text) {
        // Local wall-clock time to the millisecond, as in "[09:05:03.042] done".
        return "[" + LocalTime.now().format(TIME) + "] " + text;
    }

    public abstract void setDataModel(T model);

    public abstract T getDataModel();
}
