/*
 * Runs a full I2C bootload of a PIC16 or PIC18 device from a hex file. It builds a memory model
 * from hex-string sizes in the device settings and loads the file into it. It then reads the
 * bootloader version, erases, writes flash and, optionally, EEPROM data and configuration words,
 * verifies a checksum unless a system property turns that off, and resets the device. Every step
 * is a command object wired to one shared BootloaderModel. A listener on that model turns the
 * version reply into a text line on the device, and execute then reparses that line for the block
 * sizes. Any command failure arrives as a TransactionFailureException, which stops the sequence
 * and is logged and rethrown.
 */
package commands;

import com.microchip.mcu8.commandcore.ACommandBaseI2C;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderController.CommandChecksum;
import i2cBootloaderController.CommandEraseDevice;
import i2cBootloaderController.CommandReadVersionProtocolUSB;
import i2cBootloaderController.CommandResetDevice;
import i2cBootloaderController.CommandWriteDeviceConfig;
import i2cBootloaderController.CommandWriteDeviceEE;
import i2cBootloaderController.CommandWriteDeviceFlash;

import i2cBootloaderModel.BootloaderModel;
import i2cBootloaderModel.DeviceArchitecture;

import java.io.File;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import observers.ABootloaderObserver;

import readFileController.HexFileIO;
import readFileController.IFileIO;

import readFileModel.MCU32MemoryModel;
import readFileModel.MemoryModel;

import unified.bootloader.model.UBootModel;

/**
 * Works on the inherited device field, which setDataModel must fill before execute, because nearly
 * every step reads settings or writes console text through it.
 */
public class BootloadI2CDFUFED extends ACommand<UBootModel> {

    private static final Logger LOGGER = Logger.getLogger(BootloadI2CDFUFED.class.getName());
    /**
     * True only when the system property i2c.skipChecksum is the text "true", ignoring case; it
     * drops the checksum step from execute.
     */
    boolean propI2cSkipChecksum = false;

    protected String fileName;
    protected ACommandBaseI2C readVersionCommand;
    protected ACommandBaseI2C eraseDeviceCommand;
    protected ACommandBaseI2C checksumCommand;
    protected ACommandBaseI2C resetCommand;
    protected ACommandBaseI2C writeCommand;
    protected ACommandBaseI2C writeCommandEE;
    protected ACommandBaseI2C writeCommandConfig;

    public BootloadI2CDFUFED() {
        this.retryCount = 5;
        this.timeout = 100;

        try {
            propI2cSkipChecksum = Boolean.getBoolean("i2c.skipChecksum");

        } catch (Exception ex) {
            // If reading the property throws, the flag stays false and the checksum step still
            // runs.
            LOGGER.log(Level.INFO, "Could not get configuration properties. Using defaults", ex);

        }
    }

    IFileIO fileReader = new HexFileIO();
    /**
     * Starts as a PIC18 model, but setupDevice replaces it on every execute; the commands and the
     * file reader must be handed the replacement, not this instance.
     */
    protected MemoryModel deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC18);
    /**
     * One model is shared by every command through initializeCommands, so the version and progress
     * listeners added in setupDevice hear from all of them.
     */
    protected BootloaderModel model = new BootloaderModel();

    public void createCommands() {
        // Built against whatever deviceMemoryModel holds now, so it must run after setupDevice has
        // rebuilt the model.
        readVersionCommand = new CommandReadVersionProtocolUSB(this.device.getI2CCommunicationInterface(), deviceMemoryModel);
        initializeCommands(readVersionCommand, 5, 10000);

    }

    public void createAllExceptReadVersion() {
        eraseDeviceCommand = new CommandEraseDevice(this.device.getI2CCommunicationInterface(), deviceMemoryModel);
        checksumCommand = new CommandChecksum(this.device.getI2CCommunicationInterface(), deviceMemoryModel);
        resetCommand = new CommandResetDevice(this.device.getI2CCommunicationInterface(), deviceMemoryModel);
        writeCommand = new CommandWriteDeviceFlash(this.device.getI2CCommunicationInterface(), deviceMemoryModel);
        writeCommandEE = new CommandWriteDeviceEE(this.device.getI2CCommunicationInterface(), deviceMemoryModel);
        writeCommandConfig = new CommandWriteDeviceConfig(this.device.getI2CCommunicationInterface(), deviceMemoryModel);

        // Each command gets 5 retries; the checksum has the longest timeout (20000) and the reset
        // the shortest (100).
        initializeCommands(eraseDeviceCommand, 5, 10000);
        initializeCommands(checksumCommand, 5, 20000);
        initializeCommands(resetCommand, 5, 100);
        initializeCommands(writeCommand, 5, 1000);
        initializeCommands(writeCommandConfig, 5, 1000);
        initializeCommands(writeCommandEE, 5, 1000);

    }

    /**
     * The parameter order differs from the setter order: the configuration offset is the fifth
     * argument and the EEPROM offset the seventh, so callers must pass them in that order.
     */
    public void setMemoryModelForDevice(MemoryModel deviceMemoryModel, int byteAlignedProgramMemorySize,
            int byteAlignedbootloaderOffset,
            int byteAlignedEraseRowSize,
            int byteAlignedEepromSize,
            int byteAlignedConfigMemoryOffset,
            int byteAlignedConfigSize,
            int byteAlignedeepromMemoryOffset,
            boolean skipErasedFlashLocationsFlag,
            int byteAlignedWriteBlockSize) {

        deviceMemoryModel.setbyteAlignedprogramMemorySize(byteAlignedProgramMemorySize);
        deviceMemoryModel.setbyteAlignedbootloaderOffset(byteAlignedbootloaderOffset);
        deviceMemoryModel.setbyteAlignedEraseRowSize(byteAlignedEraseRowSize);
        deviceMemoryModel.setbyteAlignedeepromSize(byteAlignedEepromSize);
        deviceMemoryModel.setbyteAlignedeepromMemoryOffset(byteAlignedeepromMemoryOffset);
        deviceMemoryModel.setskipErasedFlashLocationsFlag(skipErasedFlashLocationsFlag);
        deviceMemoryModel.setbyteAlignedWriteBlockSize(byteAlignedWriteBlockSize);
        deviceMemoryModel.setbyteAlignedconfigurationWordsOffset(byteAlignedConfigMemoryOffset);
        deviceMemoryModel.setbyteAlignedconfigurationWordsSize(byteAlignedConfigSize);

        // The three maps are created only after every size and offset above has been set on the
        // model.
        deviceMemoryModel.createProgramMemoryMap();
        deviceMemoryModel.createEEPROMMap();
        deviceMemoryModel.createConfigurationWordsMap();
    }

    /**
     * Only the program memory map is built here; no sizes are set on the MCU32 model.
     */
    public void setMemoryModelForDevice(MCU32MemoryModel mcu32DeviceMemoryModel) {
        mcu32DeviceMemoryModel.createProgramMemoryMap();
    }

    public void initializeCommands(ACommandBaseI2C command, int retryCount, int timeout) {
        command.setTimeout(timeout);
        command.setRetryCount(retryCount);
        // Attaching the shared model is what routes each command's version and progress events to
        // the listeners.
        command.setBootloaderModel(model);
    }

    protected void setupDevice() {

        this.device.setConsoleText(super.timeStamp("Device: " + this.device.getDeviceName() + " Bootloading started"));
        LOGGER.log(Level.FINE, String.format("Device: " + this.device.getDeviceName() + " Bootloading started"));
        // The match is exact and case-sensitive; any other text, including "pic16", selects PIC18.
        if (device.ubootPojo.getDeviceArchitecture().compareTo("PIC16") == 0) {
            deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC16);
        } else {
            deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC18);
        }

        // Each size is a hex string with "0x" stripped, so "0x2000" and "2000" both give 8192; an
        // uppercase "0X" prefix is not stripped and parseInt throws NumberFormatException.
        // Skipping erased flash locations is always turned on.
        setMemoryModelForDevice(deviceMemoryModel,
                Integer.parseInt(this.device.ubootPojo.getProgramMemorySize().replace("0x", ""), 16),
                Integer.parseInt(this.device.ubootPojo.getBootloaderOffset().replace("0x", ""), 16),
                Integer.parseInt(this.device.ubootPojo.getByteAlignedEraseRowSize().replace("0x", ""), 16),
                Integer.parseInt(this.device.ubootPojo.getByteAlignedEepromSize().replace("0x", ""), 16),
                Integer.parseInt(this.device.ubootPojo.getByteAlignedConfigMemoryOffset().replace("0x", ""), 16),
                Integer.parseInt(this.device.ubootPojo.getByteAlignedConfigSize().replace("0x", ""), 16),
                Integer.parseInt(this.device.ubootPojo.getByteAlignedeepromMemoryOffset().replace("0x", ""), 16),
                true,
                Integer.parseInt(this.device.ubootPojo.getWriteBlockSize().replace("0x", ""), 16)
        );

        createCommands();

        model.addPropertyChangeListener(new ABootloaderObserver() {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed) {
                assert (whatChanged.equals("Version"));

                // ISO-8859-1 maps every character 0–255 to one byte, so the array indexes match
                // the raw reply bytes. A reply shorter than 25 characters makes the reads below
                // throw ArrayIndexOutOfBoundsException.
                byte[] changedBytes = changed.getBytes(Charset.forName("ISO-8859-1"));
                String versionFormat = "%s)        BLD_VER: %s          Device ID: 0x%02X           FL_ER: %s           FL_WR: %s           User ID: 0x%04X";
                // multi-byte fields in the version response are little-endian
                int device_id = 0x00, firmware_id = 0x0000;
                // With byte 15 = 0x34 and byte 16 = 0x12, device_id becomes 0x1234; the masks drop
                // the sign extension a negative byte would bring.
                device_id = 0xFF & changedBytes[15];
                device_id |= 0xFF00 & (changedBytes[16] << 8);
                firmware_id = 0xFF & changedBytes[21];
                firmware_id |= 0xFF00 & (changedBytes[22] << 8);
                firmware_id |= 0xFF0000 & (changedBytes[23] << 16);
                // Byte 24 needs no mask because shifting by 24 pushes any sign-extended bits out;
                // bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678, and %04X pads shorter values to
                // four digits.
                firmware_id |= changedBytes[24] << 24;

                // Byte 9 is printed as a signed decimal byte, so values above 127 show as negative;
                // bytes 19 and 20 (erase row and write block sizes) are printed unsigned.
                String version = String.format(versionFormat, device.getDeviceName(), changedBytes[9], device_id, changedBytes[19] & 0xFF, changedBytes[20] & 0xFF, firmware_id);

                // execute cuts the FL_ER and FL_WR numbers out of this exact string by fixed
                // offsets, so changing the labels or spacing in versionFormat breaks that parsing.
                device.setVersion(version);
                LOGGER.log(Level.FINE, String.format("%s: %s%n", whatChanged, version));
            }
        });

        model.addConsolePropertyChangeListener(new ABootloaderObserver() {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed) {
                // Progress text from any command goes straight to the device's progress display.
                device.setProgress(changed);

            }
        });

    }

    @Override
    public void execute() throws TransactionFailureException {
        setupDevice();
        // Must follow setupDevice, which replaces deviceMemoryModel; otherwise the hex data would
        // land in a model the commands never see.
        fileReader.setMemoryModel(deviceMemoryModel);

        this.fileName = this.device.ubootPojo.getFileName();

        if (fileName != null && !fileName.isEmpty()) {
            // Opening and reading the file happen outside the try below, so any exception from
            // them skips the "Device Failed to respond" console message.
            File file = fileReader.fopen(fileName);
            fileReader.fread(file);

            this.device.setConsoleText(super.timeStamp("Hex File (re)loaded..."));
            LOGGER.log(Level.FINE, super.timeStamp("Hex File (re)loaded ..."));

            try {
                this.device.setConsoleText(super.timeStamp("Reading Version ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Reading Version ..."));
                // The parsing that follows reads the version string that the listener on model
                // stores on the device, so it depends on that string being set once this call
                // returns.
                readVersionCommand.executeChain();
                this.device.setConsoleText(super.timeStamp("Bootloader Version Read Successful"));
                LOGGER.log(Level.FINE, super.timeStamp("Bootloader Version Read Successful"));

                if (deviceMemoryModel.deviceFamily.equals(DeviceArchitecture.PIC16)) {
                    // The start index skips the 7 characters of "FL_WR: " and the end index steps
                    // back over the padding before "User ID", leaving only the decimal number; for
                    // example "64" becomes "0x40".
                    String parsedEraseSize = "0x" + Integer.toHexString(Integer.parseInt(this.device.getVersion().subSequence(((this.device.getVersion().indexOf("FL_WR")) + 7), (this.device.getVersion().indexOf("User ID")) - 11).toString()));
                    Integer convertedEraseValue = Integer.parseInt(this.device.ubootPojo.getByteAlignedEraseRowSize().replace("0x", ""), 16);
                    String parsedWriteSize = "0x" + Integer.toHexString(Integer.parseInt(this.device.getVersion().subSequence(((this.device.getVersion().indexOf("FL_WR")) + 7), (this.device.getVersion().indexOf("User ID")) - 11).toString()));
                    Integer convertedWriteValue = Integer.parseInt(this.device.ubootPojo.getWriteBlockSize().replace("0x", ""), 16);

                    // The settings receive the sizes the device reported, while the memory model
                    // gets the configured values read just above. Because setupDevice reads the
                    // settings, a later execute builds its model from the reported sizes.
                    this.device.ubootPojo.setWriteBlockSize(parsedWriteSize);
                    // On PIC16 a configured write block of 64 is stored as 32; other values pass
                    // through unchanged.
                    if (convertedWriteValue == 64) {
                        convertedWriteValue = 32;
                    }
                    deviceMemoryModel.setbyteAlignedWriteBlockSize(convertedWriteValue);

                    this.device.ubootPojo.setByteAlignedEraseRowSize(parsedEraseSize);
                    // On PIC16 the erase row is doubled, so a configured 0x20 (32) becomes 64 in
                    // the memory model.
                    convertedEraseValue = convertedEraseValue * 2;
                    deviceMemoryModel.setbyteAlignedEraseRowSize(convertedEraseValue);
                } else {
                    // Here the erase size is cut from the FL_ER field and the write size from
                    // FL_WR, and the memory model keeps both configured values unchanged.
                    String parsedEraseSize = "0x" + Integer.toHexString(Integer.parseInt(this.device.getVersion().subSequence(((this.device.getVersion().indexOf("FL_ER")) + 7), (this.device.getVersion().indexOf("FL_WR")) - 11).toString()));
                    Integer convertedEraseValue = Integer.parseInt(this.device.ubootPojo.getByteAlignedEraseRowSize().replace("0x", ""), 16);
                    String parsedWriteSize = "0x" + Integer.toHexString(Integer.parseInt(this.device.getVersion().subSequence(((this.device.getVersion().indexOf("FL_WR")) + 7), (this.device.getVersion().indexOf("User ID")) - 11).toString()));
                    Integer convertedWriteValue = Integer.parseInt(this.device.ubootPojo.getWriteBlockSize().replace("0x", ""), 16);

                    this.device.ubootPojo.setWriteBlockSize(parsedWriteSize);
                    deviceMemoryModel.setbyteAlignedWriteBlockSize(convertedWriteValue);

                    this.device.ubootPojo.setByteAlignedEraseRowSize(parsedEraseSize);
                    deviceMemoryModel.setbyteAlignedEraseRowSize(convertedEraseValue);
                }

                // Any nonzero remainder sets this flag.
                boolean remainderExist = ((deviceMemoryModel.byteAlignedBootloaderOffset) % (deviceMemoryModel.byteAlignedWriteBlockSize)) != 0;
                // A write block size of zero throws ArithmeticException here, outside the
                // TransactionFailureException catch. For example, offset 384 with block 64 gives
                // 6, halved to 3, which is odd and triggers the warning; offset 8192 with block 64
                // gives 128, halved to 64, which is even and gives no warning.
                Integer checkNumber = (deviceMemoryModel.byteAlignedBootloaderOffset) / (deviceMemoryModel.byteAlignedWriteBlockSize);
                checkNumber = checkNumber / 2;
                boolean dividesOdd = (checkNumber & 1) != 0;

                if (dividesOdd || remainderExist) {
                    this.device.setConsoleText(super.timeStamp("WARNING: Application Offset exist between ROWS/PAGE boundaries."));
                    this.device.setConsoleText(super.timeStamp("WARNING: Application Bootload may fail."));

                    LOGGER.log(Level.SEVERE, super.timeStamp("WARNING: Application Offset exist between ROWS/PAGE boundaries."));
                    LOGGER.log(Level.SEVERE, super.timeStamp("WARNING: Application Bootload may fail."));
                }

                // The remaining commands are created only now, against the memory model whose
                // sizes were just adjusted.
                createAllExceptReadVersion();

                this.device.setConsoleText(super.timeStamp("Erasing Device ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Erasing Device ..."));
                // The steps run in a fixed order: erase, flash, optional EEPROM, optional
                // configuration, checksum, reset. A throw at any step skips everything after it,
                // including the reset.
                eraseDeviceCommand.executeChain();
                this.device.setConsoleText(super.timeStamp("Erase Successful"));
                LOGGER.log(Level.FINE, super.timeStamp("Erase Successful"));

                this.device.setConsoleText(super.timeStamp("Programming Flash ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Programming Flash ..."));
                writeCommand.executeChain();
                this.device.setConsoleText(super.timeStamp("Flashed Programmed"));
                LOGGER.log(Level.FINE, super.timeStamp("Flashed Programmed"));

                // Only the exact, case-sensitive text "Enabled" turns this step on; the
                // configuration words step below uses the same test.
                if (this.device.ubootPojo.getProgramEEData().compareTo("Enabled") == 0) {
                    this.device.setConsoleText(super.timeStamp("Programming EEData ..."));
                    LOGGER.log(Level.FINE, super.timeStamp("Programming EEData ..."));
                    writeCommandEE.executeChain();
                    this.device.setConsoleText(super.timeStamp("EEData Programmed"));
                    LOGGER.log(Level.FINE, super.timeStamp("EEData Programmed"));
                }

                if (this.device.ubootPojo.getProgramConfigurationWords().compareTo("Enabled") == 0) {
                    this.device.setConsoleText(super.timeStamp("Programming Configuration Words ..."));
                    LOGGER.log(Level.FINE, super.timeStamp("Programming Configuration Words ..."));
                    writeCommandConfig.executeChain();
                    this.device.setConsoleText(super.timeStamp("Configuration Words Programmed"));
                    LOGGER.log(Level.FINE, super.timeStamp("Configuration Words Programmed"));
                }
                if (!propI2cSkipChecksum) {
                    this.device.setConsoleText(super.timeStamp("Retrieving Checksum ..."));
                    LOGGER.log(Level.FINE, super.timeStamp("Retrieving Checksum ..."));
                    // The "Checksum Matched" message below relies on executeChain returning
                    // without throwing.
                    checksumCommand.executeChain();
                    this.device.setConsoleText(super.timeStamp("Checksum Matched"));
                    LOGGER.log(Level.FINE, super.timeStamp("Checksum Matched"));
                }

                this.device.setConsoleText(super.timeStamp("Resetting Device"));
                LOGGER.log(Level.FINE, super.timeStamp("Resetting Device"));
                // Reached only when every earlier step has succeeded.
                resetCommand.executeChain();
                this.device.setConsoleText(super.timeStamp("Device Reset"));
                LOGGER.log(Level.FINE, super.timeStamp("Device Reset"));

                this.device.setConsoleText(super.timeStamp("Device: " + this.device.getDeviceName() + " Bootloading Successful"));
                LOGGER.log(Level.FINE, super.timeStamp("Device: " + this.device.getDeviceName() + " Bootloading Successful"));

            } catch (TransactionFailureException ex) {
                this.device.setConsoleText(super.timeStamp("Device Failed to respond to command..."));
                LOGGER.log(Level.SEVERE, "Chain Exception Thrown: ", ex);
                // Rethrown after logging so the caller still sees the failure.
                throw ex;
            }

        } else {
            // A null or empty file name throws before any I2C traffic.
            LOGGER.log(Level.SEVERE, "Hex File is Invalid");
            throw new TransactionFailureException("Hex File is Invalid");
        }

    }

    @Override
    public void setDataModel(UBootModel model) {
        // This sets the device settings that setupDevice and execute read, so it must be called
        // before execute.
        this.device = model;
    }

    @Override
    public UBootModel getDataModel() {
        return this.device;
    }
}
