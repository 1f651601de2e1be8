package com.microchip.scf;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open link to a device.
 */
public interface CommunicationsInterface {

    /**
     * Commands read replies here and write frames to the output stream.
     */
    public InputStream getInputStream();

    public OutputStream getOutputStream();

    public void close();
}
