package com.microchip.scf;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link over a serial port: a UART, a USB CDC port, or the serial port of an I2C bridge. The
 * port is named as the system names it (COM3, /dev/ttyUSB0, or a pty path).
 */
public class SerialCommunications implements CommunicationsInterface {

    private final SerialPort port;

    /**
     * Opens the port.
     * @param stopBits and parity as jSerialComm numbers them
     * @throws IOException when the port cannot be opened
     */
    public SerialCommunications(String portName, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Only looks the port up; nothing is opened until openPort.
        port = SerialPort.getCommPort(portName);
        port.setComPortParameters(baudRate, dataBits, stopBits, parity);
        // A read returns once any byte arrives or 100 ms pass.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        // openPort reports failure by returning false, not by throwing.
        if (!port.openPort()) {
            throw new IOException("Could not open serial port " + portName);
        }
    }

    /**
     * @return the names of the serial ports the system knows
     */
    public static String[] portNames() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            // The system path, which getCommPort accepts back as a port name.
            names[i] = ports[i].getSystemPortPath();
        }
        return names;
    }

    @Override
    public InputStream getInputStream() {
        return port.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    @Override
    public void close() {
        port.closePort();
    }
}
