/*
 * Builds a bootloader command's frames from the memory model, sends each over the given streams
 * and checks each reply. executeChain drives the path: frames() lists the frames, transact() adds
 * the sync byte when set, sends, retries on silence and compares the echo, and check() judges the
 * reply data. The memory model is read both to build frames and to compute the expected checksum,
 * and the bootloader model receives the version reply and the write progress. Timeout, retry count
 * and bootloader model are read only inside executeChain, so set them before calling it;
 * subclasses may clear sync or override frames and check.
 */
package com.microchip.mcu8.commandcore;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderModel.BootloaderModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import readFileModel.MemoryModel;

/**
 * One bootloader command and its exchange with the device. A frame is
 * [0x55 sync] cmd(1) length(2, LE) 0x55 0xAA address(4, LE) data; the reply echoes the sync byte
 * and the 9 header bytes, then carries the reply data. Subclasses only say which command they are;
 * what each command sends comes from the memory model.
 */
public abstract class ACommandBase {

    /**
     * Codes written into the first frame byte; READ_VERSION, RESET and any code without its own
     * case in frames() get a header-only frame at address zero.
     */
    protected static final int READ_VERSION = 0;
    protected static final int WRITE_FLASH = 2;
    protected static final int ERASE = 3;
    protected static final int WRITE_EE = 5;
    protected static final int WRITE_CONFIG = 7;
    protected static final int CHECKSUM = 8;
    protected static final int RESET = 9;
    /**
     * Header length without the sync byte; reply data starts right after this many echoed bytes,
     * plus one when sync is on.
     */
    private static final int HEADER = 9;

    protected final InputStream inputStream;
    protected final OutputStream outputStream;
    protected final MemoryModel memoryModel;
    protected final int command;
    /** Whether frames and replies start with the 0x55 sync byte (not on I2C). */
    protected boolean sync = true;
    /**
     * Milliseconds read() waits for a whole reply, counted from when it starts waiting, not per
     * byte.
     */
    protected int timeout = 1000;
    /**
     * Number of sends of one frame; at zero or below nothing is sent and the no-reply failure is
     * thrown at once.
     */
    protected int retryCount = 5;
    /**
     * The default instance has no listeners, so version and progress reach observers only after
     * setBootloaderModel.
     */
    protected BootloaderModel bootloaderModel = new BootloaderModel();

    protected ACommandBase(InputStream inputStream, OutputStream outputStream, MemoryModel memoryModel, int command) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.memoryModel = memoryModel;
        this.command = command;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setBootloaderModel(BootloaderModel bootloaderModel) {
        this.bootloaderModel = bootloaderModel;
    }

    /**
     * Sends every frame of this command and checks each reply; a write reports its progress as a
     * percentage.
     */
    public void executeChain() throws TransactionFailureException {
        // Streams are null when an I2C command was built without a link.
        if (inputStream == null || outputStream == null) {
            throw new TransactionFailureException("No communications port is set up");
        }
        List<byte[]> frames = frames();
        for (int i = 0; i < frames.size(); i++) {
            // Reply data starts after the echoed header: index 10 with sync, 9 without.
            check(frames.get(i), transact(frames.get(i)), sync ? HEADER + 1 : HEADER);
            // Only frames carrying data report progress; with 3 such frames integer division gives
            // 33%, 66% and 100%.
            if (frames.get(i).length > HEADER) {
                bootloaderModel.setProgress(100 * (i + 1) / frames.size() + "%");
            }
        }
    }

    /**
     * @return the frames of this command, without the sync byte
     */
    protected List<byte[]> frames() {
        MemoryModel model = memoryModel;
        // Flash commands cover the bytes from the bootloader offset up to the program memory size.
        int from = model.byteAlignedBootloaderOffset;
        int to = model.byteAlignedProgramMemorySize;
        switch (command) {
            case ERASE:
                int row = model.byteAlignedEraseRowSize;
                // The length field holds the row count rounded up: a 100-byte range with 64-byte
                // rows gives (100 + 63) / 64 = 2.
                return List.of(frame(ERASE, (to - from + row - 1) / row, from, null));
            case WRITE_FLASH:
                List<byte[]> frames = new ArrayList<>();
                // The last block is cut short to end at to; all-0xFF blocks send no frame when the
                // model's skip flag is set.
                for (long address = from; address < to; address += model.byteAlignedWriteBlockSize) {
                    byte[] data = model.read(address, (int) Math.min(model.byteAlignedWriteBlockSize, to - address));
                    if (!model.skipErasedFlashLocationsFlag || !isErased(data)) {
                        frames.add(frame(WRITE_FLASH, data.length, address, data));
                    }
                }
                return frames;
            case WRITE_EE:
                return List.of(frame(WRITE_EE, model.eepromMemory.length, model.byteAlignedEepromMemoryOffset, model.eepromMemory));
            case WRITE_CONFIG:
                return List.of(frame(WRITE_CONFIG, model.configurationWordsMemory.length, model.byteAlignedConfigurationWordsOffset, model.configurationWordsMemory));
            case CHECKSUM:
                // Carries the range length and no data; check() reads this same range back out of
                // the frame to compute its own sum.
                return List.of(frame(CHECKSUM, to - from, from, null));
            default:
                return List.of(frame(command, 0, 0, null));
        }
    }

    /**
     * Lays out the header little endian: length 0x0140 gives 0x40, 0x01 and address 0x1234 gives
     * 0x34, 0x12, 0x00, 0x00; only the low 16 bits of length and 32 bits of address fit.
     */
    protected static byte[] frame(int command, int length, long address, byte[] data) {
        byte[] frame = new byte[HEADER + (data == null ? 0 : data.length)];
        frame[0] = (byte) command;
        frame[1] = (byte) length;
        frame[2] = (byte) (length >> 8);
        frame[3] = 0x55;
        frame[4] = (byte) 0xAA;
        for (int i = 0; i < 4; i++) {
            frame[5 + i] = (byte) (address >> 8 * i);
        }
        if (data != null) {
            System.arraycopy(data, 0, frame, HEADER, data.length);
        }
        return frame;
    }

    private static boolean isErased(byte[] data) {
        for (byte b : data) {
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds bytes as unsigned values and keeps the low 16 bits, the width of the checksum in the
     * reply.
     */
    private static int sum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * Checks the reply to one frame; its data starts at index at. The version reply goes to the
     * bootloader model whole, the checksum must match the memory model's own sum, and every other
     * reply must carry status 0x01.
     */
    protected void check(byte[] frame, byte[] reply, int at) throws TransactionFailureException {
        if (command == READ_VERSION) {
            bootloaderModel.setVersion(new String(reply, StandardCharsets.ISO_8859_1));
        } else if (command == CHECKSUM) {
            // Length and address come back out of the frame, so the sum covers exactly the range
            // the device was asked for.
            int length = frame[1] & 0xFF | (frame[2] & 0xFF) << 8;
            long address = frame[5] & 0xFF | (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF) << 16 | (frame[8] & 0xFFL) << 24;
            int expected = sum(memoryModel.read(address, length));
            // The device's checksum is little endian in the two bytes after the echo.
            int read = reply[at] & 0xFF | (reply[at + 1] & 0xFF) << 8;
            if (read != expected) {
                throw new TransactionFailureException(String.format("Checksum mismatch: device 0x%04X, hex file 0x%04X", read, expected));
            }
        } else if (reply[at] != 1) {
            throw new TransactionFailureException("Device refused command " + command + " with status " + reply[at]);
        }
    }

    /**
     * Sends one frame and reads its reply, sending again when no whole reply comes within the
     * timeout.
     */
    private byte[] transact(byte[] frame) throws TransactionFailureException {
        // With sync on, the 0x55 byte leads the packet, so the echo check covers it too.
        byte[] packet = frame;
        if (sync) {
            packet = new byte[frame.length + 1];
            packet[0] = 0x55;
            System.arraycopy(frame, 0, packet, 1, frame.length);
        }
        int echo = sync ? HEADER + 1 : HEADER;
        // Expected reply: the echo plus 16 version bytes, 2 checksum bytes or 1 status byte; with
        // sync a checksum reply is 12 bytes.
        int size = echo + (command == READ_VERSION ? 16 : command == CHECKSUM ? 2 : 1);
        try {
            for (int attempt = 0; attempt < retryCount; attempt++) {
                // Drops bytes left from an earlier attempt so they are not taken as this reply.
                inputStream.skip(inputStream.available());
                outputStream.write(packet);
                outputStream.flush();
                byte[] reply = read(size);
                if (reply != null) {
                    // A reply with a wrong echo fails at once without another try; only a missing
                    // reply is retried.
                    if (!Arrays.equals(reply, 0, echo, packet, 0, echo)) {
                        throw new TransactionFailureException("Device reply does not match command " + command);
                    }
                    return reply;
                }
            }
        } catch (IOException | InterruptedException ex) {
            throw new TransactionFailureException("Communications failed: " + ex.getMessage());
        }
        throw new TransactionFailureException("No reply to command " + command + " after " + retryCount + " tries");
    }

    private byte[] read(int size) throws IOException, InterruptedException {
        byte[] reply = new byte[size];
        int got = 0;
        // The deadline is fixed when waiting starts; slowly arriving bytes do not extend it.
        long end = System.currentTimeMillis() + timeout;
        while (got < size) {
            int available = inputStream.available();
            if (available > 0) {
                // Reads no more than what is already available and still needed.
                got += inputStream.read(reply, got, Math.min(available, size - got));
            } else if (System.currentTimeMillis() > end) {
                return null;
            } else {
                // Polls every millisecond while nothing has arrived.
                Thread.sleep(1);
            }
        }
        return reply;
    }
}
