/*
 * Runs the full programming sequence for a 32-bit device: it lays out memory models from the
 * device's settings, loads a hex file into a static MCU32 memory model, then reads the bootloader
 * version, erases, writes flash and resets the device. setupDevice must run before the command
 * chain, because it builds the memory maps, creates the version command and registers observers on
 * the BootloaderModel that initializeCommands hands to every command. The remaining commands are
 * created only after the version read succeeds. Version replies become a display string on the
 * device, console updates become its progress text, and any TransactionFailureException from the
 * chain is reported and rethrown.
 */
package commands;

import com.microchip.mcu8.commandcore.ACommandBase;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderController.CommandChecksumUSBMCU32;
import i2cBootloaderController.CommandEraseDeviceUSBMCU32;
import i2cBootloaderController.CommandReadVersionProtocolUSBMCU32;
import i2cBootloaderController.CommandResetDeviceUSBMCU32;
import i2cBootloaderController.CommandWriteDeviceFlashUSBMCU32;

import i2cBootloaderModel.BootloaderModel;
import i2cBootloaderModel.DeviceArchitecture;

import java.io.File;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import observers.ABootloaderObserver;

import readFileController.IFileIO;
import readFileController.TextFileIO;

import readFileModel.MCU32MemoryModel;
import readFileModel.MemoryModel;

import unified.bootloader.model32bit.UBootModel32bit;

/**
 * A task to read a hexfile and offload it to the target device.
 */
public class BootloadUSBDFUFED32bit extends ACommand<UBootModel32bit> {

    // Commands which need to be sent to the device to program in the .hex file

    protected String fileName;

    /**
     * Created in createCommands during setupDevice, so it exists before the chain starts in
     * execute.
     */
    protected ACommandBase readVersionCommand;
    /**
     * Built with the write, checksum and reset commands in createAllExceptReadVersion, so these
     * fields stay null until the version read has succeeded.
     */
    protected ACommandBase eraseDeviceCommand;

    protected ACommandBase checksumCommand;
    protected ACommandBase resetCommand;

    protected ACommandBase writeCommand;
    protected ACommandBase writeCommandEE;
    protected ACommandBase writeCommandConfig;

    public BootloadUSBDFUFED32bit() {
        // Sets the inherited retry count and timeout; each command object gets its own values
        // later through initializeCommands.
        this.retryCount = 5;
        this.timeout = 100;
    }

    /**
     * Pointed at the static MCU32 model in execute, so the parsed hex data lands in the same model
     * the USB commands are built with.
     */
    IFileIO fileReader = new TextFileIO();
    /**
     * Replaced by a fresh instance on every setupDevice call, so one run's layout never carries
     * into the next.
     */
    protected MemoryModel deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC32);
    /**
     * Static, so every instance of this class and every command it builds share this one model and
     * the hex data loaded into it.
     */
    private static final MCU32MemoryModel mcu32DeviceMemoryModel = new MCU32MemoryModel();
    /**
     * Every command receives this model through initializeCommands; the observers registered in
     * setupDevice listen on it for version and console events.
     */
    protected BootloaderModel model = new BootloaderModel();
    private static final Logger LOGGER = Logger.getLogger(BootloadUSBDFUFED32bit.class.getName());

    /**
     * Creates the read version command
     */
    public void createCommands() {

        try {
            // Reads device streams, so the device data model must already be set through
            // setDataModel.
            readVersionCommand = new CommandReadVersionProtocolUSBMCU32(device.getInputStream(), device.getOutputStream(), mcu32DeviceMemoryModel);

            // Gets a timeout of 1000 and 5 retries, in the same units the other commands use.
            initializeCommands(readVersionCommand, 5, 1000);
        } catch (Exception ex) {
            // A failure here is printed and rethrown, so execute stops with its cause.
            ex.printStackTrace();
            throw ex;
        }

    }

    /**
     * Creates the erase, write, checksum and reset commands
     */
    public void createAllExceptReadVersion() {

        eraseDeviceCommand = new CommandEraseDeviceUSBMCU32(device.getInputStream(), device.getOutputStream(), mcu32DeviceMemoryModel);
        writeCommand = new CommandWriteDeviceFlashUSBMCU32(device.getInputStream(), device.getOutputStream(), mcu32DeviceMemoryModel);
        checksumCommand = new CommandChecksumUSBMCU32(device.getInputStream(), device.getOutputStream(), mcu32DeviceMemoryModel);
        resetCommand = new CommandResetDeviceUSBMCU32(device.getInputStream(), device.getOutputStream(), mcu32DeviceMemoryModel);

        // Erase, write and checksum get a timeout of 10000 while reset gets only 100; all four get
        // 5 retries and the shared bootloader model.
        initializeCommands(eraseDeviceCommand, 5, 10000);
        initializeCommands(writeCommand, 5, 10000);
        initializeCommands(checksumCommand, 5, 10000);
        initializeCommands(resetCommand, 5, 100);
    }

    /**
     * Sets up the given memory model with the device's memory layout
     */
    public void setMemoryModelForDevice(MemoryModel deviceMemoryModel, int byteAlignedProgramMemorySize, int byteAlignedbootloaderOffset, int byteAlignedEraseRowSize, int byteAlignedEepromSize,
            int byteAlignedConfigMemoryOffset, int byteAlignedConfigSize, int byteAlignedeepromMemoryOffset, boolean skipErasedFlashLocationsFlag, int byteAlignedWriteBlockSize) {
        // All nine size and offset setters run before the three create calls at the end of this
        // method.
        deviceMemoryModel.setbyteAlignedprogramMemorySize(byteAlignedProgramMemorySize);
        deviceMemoryModel.setbyteAlignedbootloaderOffset(byteAlignedbootloaderOffset);
        deviceMemoryModel.setbyteAlignedEraseRowSize(byteAlignedEraseRowSize);
        deviceMemoryModel.setbyteAlignedeepromSize(byteAlignedEepromSize);
        deviceMemoryModel.setbyteAlignedeepromMemoryOffset(byteAlignedeepromMemoryOffset);
        deviceMemoryModel.setskipErasedFlashLocationsFlag(skipErasedFlashLocationsFlag);
        deviceMemoryModel.setbyteAlignedWriteBlockSize(byteAlignedWriteBlockSize);
        deviceMemoryModel.setbyteAlignedconfigurationWordsOffset(byteAlignedConfigMemoryOffset);
        deviceMemoryModel.setbyteAlignedconfigurationWordsSize(byteAlignedConfigSize);

        deviceMemoryModel.createProgramMemoryMap();
        deviceMemoryModel.createEEPROMMap();
        deviceMemoryModel.createConfigurationWordsMap();
    }

    /**
     * Sets up the memory model for the 32 bit MCU
     */
    public void setMemoryModelForDevice(MCU32MemoryModel mcu32DeviceMemoryModel) {

        // Only the program memory map is built here; this overload does not use the sizes that the
        // MemoryModel overload sets.
        mcu32DeviceMemoryModel.createProgramMemoryMap();
    }

    /**
     * Initializes a command with its timeout, retry count and bootloader model
     */
    public void initializeCommands(ACommandBase command, int retryCount, int timeout) {

        command.setTimeout(timeout);
        command.setRetryCount(retryCount);
        command.setBootloaderModel(model);
    }

    /**
     * Sets up a device with the appropriate memory model and commands before bootloading
     */
    protected void setupDevice() {
        device.setConsoleText(super.timeStamp("Device: " + device.getDeviceName() + " Bootloading started"));
        LOGGER.log(Level.FINE, String.format("Device: " + device.getDeviceName() + " Bootloading started"));

        //set the memory model//////////////////////////////
        deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC32);
        // Lays out fixed default values first; the next call on the same model overwrites them
        // with the values from the device settings.
        setMemoryModelForDevice(deviceMemoryModel, 65536, 768, 64, 256, 0x300000, 14, 0xF00000, false, 64);

        // Each setting is a hex string; stripping "0x" and parsing with radix 16 turns "0x40" into
        // 64. Offsets use parseUnsignedInt, so "0x80000000" becomes Integer.MIN_VALUE rather than
        // throwing as parseInt would. An uppercase "0X" prefix is not stripped and makes the parse
        // throw NumberFormatException.
        setMemoryModelForDevice(deviceMemoryModel,
                                Integer.parseInt(device.ubootPojo32Bit.getProgramMemorySize().replace("0x", ""), 16),
                                Integer.parseUnsignedInt(device.ubootPojo32Bit.getBootloaderOffset().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo32Bit.getByteAlignedEraseRowSize().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo32Bit.getByteAlignedEepromSize().replace("0x", ""), 16),
                                Integer.parseUnsignedInt(device.ubootPojo32Bit.getByteAlignedConfigMemoryOffset().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo32Bit.getByteAlignedConfigSize().replace("0x", ""), 16),
                                Integer.parseUnsignedInt(device.ubootPojo32Bit.getByteAlignedeepromMemoryOffset().replace("0x", ""), 16),
                                false,
                                Integer.parseInt(device.ubootPojo32Bit.getWriteBlockSize().replace("0x", ""), 16));

        // Builds the program memory map of the shared MCU32 model before commands are created with
        // it and before the hex file is read into it.
        setMemoryModelForDevice(mcu32DeviceMemoryModel);

        //create the commands to be sent//////////////////
        createCommands();

        // Register a property change observer to boot loader model /////////
        model.addPropertyChangeListener(
        new ABootloaderObserver() {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed) {
                // Only checked when assertions are enabled; otherwise any event is decoded as a
                // version reply.
                assert (whatChanged.equals("Version"));
                // ISO-8859-1 maps each char to exactly one byte, so byte offsets match the
                // positions in the reply string. Fewer than 26 bytes makes the indexing below
                // throw.
                byte[] changedBytes = changed.getBytes(Charset.forName("ISO-8859-1"));

                String versionFormat = "%s)        BLD_VER: %s          Device ID: 0x%02X           FL_ER: %s           FL_WR: %s           User ID: 0x%04X";
                // Bytes 16-17 and 22-25 are read little-endian, and the masks undo sign extension.
                // For example, byte 17 = (byte)0x92 gives -110 << 8 = 0xFFFF9200, masked to
                // 0x9200; with byte 16 = 0x34 the result is 0x9234. Byte 10 is printed as a signed
                // value.
                String version = String.format(versionFormat,
                                               device.getDeviceName(),
                                               changedBytes[10],
                                               (changedBytes[17] << 8) & 0xFFFF | (changedBytes[16] & 0xFF),
                                               changedBytes[20] & 0xFF,
                                               changedBytes[21] & 0xFF,
                                               (changedBytes[25] << 24) & 0xFFFFFFFF |
                                               (changedBytes[24] << 16) & 0xFFFFFF |
                                               (changedBytes[23] << 8) & 0xFFFF |
                                               (changedBytes[22] & 0xFF));
                device.setVersion(version);

                LOGGER.log(Level.FINE, String.format("%s: %s%n", whatChanged, version));

            }
        });

        // Register a console property change observer to boot loader model /////////
        model.addConsolePropertyChangeListener(
        new ABootloaderObserver() {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed) {
                // Each console event's text is passed straight to the device as its progress.
                device.setProgress(changed);
            }
        });

    }

    /**
     * This method is called to execute this task
     */
    @Override
    public void execute() throws TransactionFailureException {
        // Must come first: it builds the memory maps, creates readVersionCommand and registers the
        // observers on the shared model.
        setupDevice();

        //point the file reader at the memory model and get the designated .hex file
        fileReader.setMemoryModel(mcu32DeviceMemoryModel);
        fileName = device.ubootPojo32Bit.getFileName();

        // Rejects a null or empty name before fopen, so the failure shows up as a
        // TransactionFailureException like chain failures do.
        if (fileName == null || fileName.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Hex File is Invalid");
            throw new TransactionFailureException("Hex File is Invalid");
        }

        File fp = fileReader.fopen(fileName);

        //parse through the hex file
        fileReader.fread(fp);

        device.setConsoleText(super.timeStamp("Hex File (re)loaded ..."));
        LOGGER.log(Level.FINE, super.timeStamp("Hex File (re)loaded ..."));

        /* The chain of commands in the order executed to bootload a device*/
        try {

            device.setConsoleText(super.timeStamp("Reading Version ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Reading Version ..."));
            // A successful read fires the version event, which fills in the device's version
            // string through the observer.
            readVersionCommand.executeChain();
            device.setConsoleText(super.timeStamp("Bootloader Version Read Successful"));
            LOGGER.log(Level.FINE, super.timeStamp("Bootloader Version Read Successful"));

            // The remaining commands are built only after the version read, so a failed read
            // leaves them uncreated and goes straight to the catch.
            createAllExceptReadVersion();

            device.setConsoleText(super.timeStamp("Erasing Device ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Erasing Device ..."));
            eraseDeviceCommand.executeChain();
            device.setConsoleText(super.timeStamp("Erase Successful"));
            LOGGER.log(Level.FINE, super.timeStamp("Erase Successful"));

            device.setConsoleText(super.timeStamp("Programming Flash ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Programming Flash ..."));
            // Writes from the shared MCU32 model that fread filled earlier in this method.
            writeCommand.executeChain();
            device.setConsoleText(super.timeStamp("Flashed Programmed"));
            LOGGER.log(Level.FINE, super.timeStamp("Flashed Programmed"));

            device.setConsoleText(super.timeStamp("Resetting Device"));
            LOGGER.log(Level.FINE, super.timeStamp("Resetting Device"));
            // Reset runs last, after erase and write have both completed without throwing.
            resetCommand.executeChain();
            device.setConsoleText(super.timeStamp("Device Reset"));
            LOGGER.log(Level.FINE, super.timeStamp("Device Reset"));

            device.setConsoleText(super.timeStamp("Device: Bootloaded Successful"));
            LOGGER.log(Level.FINE, super.timeStamp("Device: Bootloaded Successful"));
        }
        catch (TransactionFailureException ex) {

            device.setConsoleText(super.timeStamp("Device Failed to respond to command..."));
            LOGGER.log(Level.SEVERE, "Chain Exception Thrown: ", ex);
            // Rethrown so the caller also sees the failure after the console message and log
            // entry.
            throw ex;
        }
    }

    @Override
    public void setDataModel(UBootModel32bit model) {
        // Must be called before execute, because setupDevice and the command builders read streams
        // and settings from this device model.
        device = model;
    }

    @Override
    public UBootModel32bit getDataModel() {
        return device;
    }
}
