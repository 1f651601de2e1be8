package com.microchip.scf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

import talvaRa.model.TalvaRaPojo32bit;

/**
 * A link over UDP to the address and port held in TalvaRaPojo32bit. Each flush of the output
 * stream sends what was written as one datagram; received datagrams are read from the input
 * stream in turn.
 */
public class UDPCommunications implements CommunicationsInterface {

    private final DatagramSocket socket;
    /**
     * Bytes from every datagram in arrival order; datagram boundaries are not kept.
     */
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();
    private final InputStream inputStream = new InputStream() {
        @Override
        public int available() {
            // The queued count, so callers polling available never block.
            return received.size();
        }

        @Override
        public int read() throws IOException {
            try {
                return received.take() & 0xFF;
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
        }
    };
    private final OutputStream outputStream = new ByteArrayOutputStream() {
        @Override
        public synchronized void flush() throws IOException {
            // Everything written since the last flush goes as one datagram; an empty flush sends
            // an empty datagram.
            socket.send(new DatagramPacket(toByteArray(), size()));
            reset();
        }
    };

    /**
     * @throws IOException when the address cannot be resolved or the socket cannot be opened
     */
    public UDPCommunications(TalvaRaPojo32bit address) throws IOException {
        socket = new DatagramSocket();
        try {
            // Fixes the peer: sends need no address and only its datagrams arrive. A non-numeric
            // port lands in the catch.
            socket.connect(new InetSocketAddress(address.getIpAddress(), Integer.parseInt(address.getIpPort().trim())));
        } catch (IllegalArgumentException ex) {
            // Closed before rethrowing so a failed constructor leaves no open socket.
            socket.close();
            throw new IOException("Invalid UDP address " + address.getIpAddress() + ":" + address.getIpPort(), ex);
        }
        Thread receiver = new Thread(() -> {
            // Fits any UDP payload; reuse is fine since bytes are queued before the next receive.
            byte[] buffer = new byte[65536];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    for (int i = 0; i < packet.getLength(); i++) {
                        received.add(buffer[i]);
                    }
                } catch (IOException ex) {
                    // Nothing listens at the port yet, or the socket was closed.
                }
            }
        }, "UDP receiver");
        // Daemon, so the thread does not keep the program running.
        receiver.setDaemon(true);
        receiver.start();
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() {
        socket.close();
    }
}
