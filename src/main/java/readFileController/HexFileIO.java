/*
 * Reads a hex file line by line, checks each record's form, length and checksum, and stores each
 * data byte into the memory model at the current base plus the record address. setMemoryModel must
 * be called before fread, which fills the model it was given; fopen only confirms that the path
 * names a regular file.
 */
package readFileController;

import exceptionclasses.TransactionFailureException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import readFileModel.MemoryModel;

/**
 * Reads an Intel HEX file (data, end of file, extended segment and extended linear address
 * records) into the memory model, byte by byte at its address.
 */
public class HexFileIO implements IFileIO {

    protected MemoryModel memoryModel;

    @Override
    public void setMemoryModel(MemoryModel memoryModel) {
        this.memoryModel = memoryModel;
    }

    @Override
    public File fopen(String fileName) throws TransactionFailureException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new TransactionFailureException("Hex File not found: " + fileName);
        }
        return file;
    }

    @Override
    public void fread(File file) throws TransactionFailureException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException ex) {
            throw new TransactionFailureException("Hex File could not be read: " + ex.getMessage());
        }
        // Upper address set by the latest type 2 or 4 record; zero until one appears.
        long base = 0;
        for (int n = 0; n < lines.size(); n++) {
            // Line numbers in messages count from one.
            byte[] record = parse(lines.get(n).trim(), n + 1);
            if (record == null) {
                continue;
            }
            int length = record[0] & 0xFF;
            int address = (record[1] & 0xFF) << 8 | record[2] & 0xFF;
            switch (record[3]) {
                case 0:
                    for (int i = 0; i < length; i++) {
                        memoryModel.put(base + address + i, record[4 + i]);
                    }
                    break;
                case 1:
                    // The end-of-file record stops reading; later lines are not checked.
                    return;
                case 2:
                    // Segment base: data 0x12 0x34 gives 0x1234 << 4 = 0x12340.
                    base = (long) ((record[4] & 0xFF) << 8 | record[5] & 0xFF) << 4;
                    break;
                case 4:
                    // Linear base: data 0x00 0x01 gives 0x10000, the upper 16 bits of a 32-bit
                    // address.
                    base = (long) ((record[4] & 0xFF) << 8 | record[5] & 0xFF) << 16;
                    break;
                case 3:
                // Start address records are accepted and ignored.
                case 5:
                    break;
                default:
                    throw new TransactionFailureException("Hex File line " + (n + 1) + ": unknown record type " + record[3]);
            }
        }
    }

    /**
     * @return the bytes of one record, checked against its length and checksum, or null for a
     * blank line
     */
    private static byte[] parse(String line, int lineNumber) throws TransactionFailureException {
        if (line.isEmpty()) {
            return null;
        }
        // A colon and at least five hex pairs: length, two address bytes, type and checksum.
        if (!line.matches(":([0-9A-Fa-f]{2}){5,}")) {
            throw new TransactionFailureException("Hex File line " + lineNumber + " is not a record");
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
            sum += record[i];
        }
        // The pair count must equal the data length plus those five bytes, all bytes including the
        // checksum must sum to zero mod 256 (adding signed bytes keeps the low 8 bits right), and
        // address records must carry exactly two data bytes.
        if (record.length != (record[0] & 0xFF) + 5 || (sum & 0xFF) != 0
                || (record[3] == 2 || record[3] == 4) && record[0] != 2) {
            throw new TransactionFailureException("Hex File line " + lineNumber + " has a bad length or checksum");
        }
        return record;
    }
}
