package unified.bootloader.model;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * What a bootload command needs of a device: its name, its link and where it reports.
 */
public interface IDeviceModel {

    public String getDeviceName();

    /**
     * These may be called from the bootload thread. ADeviceModel passes the texts on to the FX
     * thread.
     */
    public void setConsoleText(String text);

    public void setVersion(String version);

    public String getVersion();

    public void setProgress(String progress);

    public InputStream getInputStream();

    public OutputStream getOutputStream();
}
