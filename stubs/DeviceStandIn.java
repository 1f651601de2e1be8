/*
 * A stand-in for the target device and its bootloader, not part of the product. No device is
 * attached here, so this program answers the bootloader protocol in its place, with a real memory
 * that starts erased (0xFF): erase, write and checksum work on it. It logs each command to stderr,
 * and on reset a summary with every 16-byte line of memory that holds data.
 *
 *   java stubs/DeviceStandIn.java uart [eraseRowSize writeBlockSize]    frames on stdin/stdout
 *   java stubs/DeviceStandIn.java i2c [eraseRowSize writeBlockSize]     the same without sync byte
 *   java stubs/DeviceStandIn.java udp PORT [eraseRowSize writeBlockSize]  datagrams on 127.0.0.1
 *
 * Behind a serial port: socat pty,raw,echo=0,link=/tmp/ttyV0 EXEC:"java stubs/DeviceStandIn.java uart"
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.TreeMap;

public class DeviceStandIn {

    private static final int HEADER = 9;
    private final TreeMap<Long, Byte> memory = new TreeMap<>();
    private final int eraseRowSize;
    private final int writeBlockSize;
    private int commands;

    public DeviceStandIn(int eraseRowSize, int writeBlockSize) {
        this.eraseRowSize = eraseRowSize;
        this.writeBlockSize = writeBlockSize;
    }

    public static void main(String[] args) throws IOException {
        String mode = args.length > 0 ? args[0] : "uart";
        int sizes = mode.equals("udp") ? 2 : 1;
        DeviceStandIn device = new DeviceStandIn(args.length > sizes ? Integer.decode(args[sizes]) : 64,
                                                 args.length > sizes + 1 ? Integer.decode(args[sizes + 1]) : 64);
        if (mode.equals("udp")) {
            device.serveUdp(Integer.parseInt(args[1]));
        } else {
            device.serve(System.in, System.out, mode.equals("uart"));
        }
    }

    /**
     * Answers the frames read from in on out until in ends; with sync, each frame and reply
     * starts with 0x55.
     */
    public void serve(InputStream in, OutputStream out, boolean sync) throws IOException {
        DataInputStream frames = new DataInputStream(in);
        log("ready: " + (sync ? "uart" : "i2c"));
        try {
            while (true) {
                if (sync && frames.readUnsignedByte() != 0x55) {
                    continue;
                }
                byte[] header = new byte[HEADER];
                frames.readFully(header);
                byte[] data = new byte[isWrite(header) ? length(header) : 0];
                frames.readFully(data);
                out.write(sync ? withSync(answer(header, data)) : answer(header, data));
                out.flush();
            }
        } catch (EOFException ex) {
            log("link closed");
        }
    }

    private void serveUdp(int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            log("ready: udp 127.0.0.1:" + port);
            byte[] buffer = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() < HEADER + 1 || buffer[0] != 0x55) {
                    continue;
                }
                byte[] header = Arrays.copyOfRange(buffer, 1, HEADER + 1);
                byte[] data = Arrays.copyOfRange(buffer, HEADER + 1, packet.getLength());
                byte[] reply = withSync(answer(header, data));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }

    private static boolean isWrite(byte[] header) {
        return header[0] == 2 || header[0] == 5 || header[0] == 7;
    }

    private static int length(byte[] header) {
        return header[1] & 0xFF | (header[2] & 0xFF) << 8;
    }

    private static byte[] withSync(byte[] reply) {
        byte[] packet = new byte[reply.length + 1];
        packet[0] = 0x55;
        System.arraycopy(reply, 0, packet, 1, reply.length);
        return packet;
    }

    /**
     * Carries out one command on the memory.
     * @return the 9 header bytes followed by the reply data
     */
    public byte[] answer(byte[] header, byte[] data) {
        commands++;
        int length = length(header);
        long address = header[5] & 0xFF | (header[6] & 0xFF) << 8 | (header[7] & 0xFF) << 16 | (header[8] & 0xFFL) << 24;
        byte[] reply = {1};
        if (header[3] != 0x55 || header[4] != (byte) 0xAA) {
            log("bad frame, command " + header[0]);
            reply[0] = 0;
        } else if (header[0] == 0) {
            log("read version");
            reply = new byte[] {2, 1, 0, 1, 0, 0, (byte) 0xD0, 0x30, 0, 0, (byte) eraseRowSize, (byte) writeBlockSize, 0x78, 0x56, 0x34, 0x12};
        } else if (isWrite(header)) {
            log(String.format("write %s %d bytes at 0x%08X", header[0] == 2 ? "flash" : header[0] == 5 ? "EEPROM" : "config", data.length, address));
            for (int i = 0; i < data.length; i++) {
                memory.put(address + i, data[i]);
            }
        } else if (header[0] == 3) {
            log(String.format("erase %d rows of %d bytes at 0x%08X", length, eraseRowSize, address));
            memory.subMap(address, address + (long) length * eraseRowSize).clear();
        } else if (header[0] == 8) {
            int sum = 0;
            for (long a = address; a < address + length; a++) {
                sum += memory.getOrDefault(a, (byte) 0xFF) & 0xFF;
            }
            log(String.format("checksum of %d bytes at 0x%08X: 0x%04X", length, address, sum & 0xFFFF));
            reply = new byte[] {(byte) sum, (byte) (sum >> 8)};
        } else if (header[0] == 9) {
            log("reset after " + commands + " commands; memory:");
            summary();
        } else {
            log("unknown command " + header[0]);
            reply[0] = 0;
        }
        byte[] answer = Arrays.copyOf(header, HEADER + reply.length);
        System.arraycopy(reply, 0, answer, HEADER, reply.length);
        return answer;
    }

    private void summary() {
        long line = -1;
        for (long address : memory.keySet()) {
            if (address - address % 16 == line) {
                continue;
            }
            line = address - address % 16;
            StringBuilder text = new StringBuilder(String.format("%08X:", line));
            boolean data = false;
            for (long a = line; a < line + 16; a++) {
                byte b = memory.getOrDefault(a, (byte) 0xFF);
                data |= b != (byte) 0xFF;
                text.append(String.format(" %02X", b));
            }
            if (data) {
                log(text.toString());
            }
        }
    }

    private static void log(String text) {
        System.err.println("[stand-in] " + text);
    }
}
