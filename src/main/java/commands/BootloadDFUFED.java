/*
 * Runs one bootload of a PIC16 or PIC18 device over the device's input and output streams through
 * a fixed sequence of commands. execute first calls setupDevice. setupDevice builds a MemoryModel
 * from the hex strings in device.ubootPojo, creates the version command and registers listeners on
 * a shared BootloaderModel. The hex file is then read into that memory model. When the version
 * reply arrives, a listener formats it into the device's version text, and execute parses the
 * erase and write sizes back out of that text into the settings and memory model. Only then are
 * the other commands created. They erase, write flash, optionally write EEPROM and configuration
 * words, run the checksum and reset, and each step is echoed to the device console and the logger.
 */
package commands;

import com.microchip.mcu8.commandcore.ACommandBase;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderController.CommandChecksumUART;
import i2cBootloaderController.CommandEraseDeviceUART;
import i2cBootloaderController.CommandReadVersionProtocolUART;
import i2cBootloaderController.CommandResetDeviceUART;
import i2cBootloaderController.CommandWriteDeviceConfigUART;
import i2cBootloaderController.CommandWriteDeviceEEUART;
import i2cBootloaderController.CommandWriteDeviceFlashUART;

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

public class BootloadDFUFED extends ACommand<UBootModel>
{

    protected String fileName;
    /**
     * Each command field is null until created: the version command by createCommands, the rest by
     * createAllExceptReadVersion, so they must be created before execute reaches them.
     */
    protected ACommandBase readVersionCommand;
    protected ACommandBase eraseDeviceCommand;
    protected ACommandBase checksumCommand;
    protected ACommandBase resetCommand;
    protected ACommandBase writeCommand;
    protected ACommandBase writeCommandEE;
    protected ACommandBase writeCommandConfig;

    public BootloadDFUFED()
    {
        // These set the inherited retry and timeout values of this command object; each device
        // command gets its own values through initializeCommands.
        retryCount = 5;
        timeout = 100;
    }

    /**
     * execute points this reader at the memory model that setupDevice has just built, not at the
     * field's initial value.
     */
    IFileIO fileReader = new HexFileIO();

    /**
     * Placeholder only; setupDevice replaces it with a model for the device family it reads.
     */
    protected MemoryModel deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC18);
    /**
     * One instance is handed to every command through initializeCommands and also carries the
     * listeners added in setupDevice.
     */
    protected BootloaderModel model = new BootloaderModel();

    private static final Logger LOGGER = Logger.getLogger(BootloadDFUFED.class.getName());

    public void createCommands()
    {
        // Needs device already set through setDataModel and deviceMemoryModel already rebuilt,
        // because the command is given the streams and the model reference at construction.
        readVersionCommand = new CommandReadVersionProtocolUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);
        initializeCommands(readVersionCommand, 5, 1000);
    }

    public void createAllExceptReadVersion()
    {
        // execute calls this only after the version-derived erase and write sizes are written into
        // deviceMemoryModel.
        eraseDeviceCommand = new CommandEraseDeviceUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);
        checksumCommand = new CommandChecksumUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);
        resetCommand = new CommandResetDeviceUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);
        writeCommand = new CommandWriteDeviceFlashUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);
        writeCommandEE = new CommandWriteDeviceEEUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);
        writeCommandConfig = new CommandWriteDeviceConfigUART(device.getInputStream(), device.getOutputStream(), deviceMemoryModel);

        // Every command gets 5 retries. Erase and checksum get the longest timeouts, and reset
        // gets the shortest.
        initializeCommands(eraseDeviceCommand, 5, 10000);
        initializeCommands(checksumCommand, 5, 20000);
        initializeCommands(resetCommand, 5, 100);
        initializeCommands(writeCommand, 5, 1000);
        initializeCommands(writeCommandConfig, 5, 1000);
        initializeCommands(writeCommandEE, 5, 1000);
    }

    public void setMemoryModelForDevice(MemoryModel deviceMemoryModel, int byteAlignedProgramMemorySize,
                                        int byteAlignedbootloaderOffset, int byteAlignedEraseRowSize,
                                        int byteAlignedEepromSize, int byteAlignedConfigMemoryOffset,
                                        int byteAlignedConfigSize, int byteAlignedeepromMemoryOffset,
                                        boolean skipErasedFlashLocationsFlag, int byteAlignedWriteBlockSize)
    {
        deviceMemoryModel.setbyteAlignedprogramMemorySize(byteAlignedProgramMemorySize);
        deviceMemoryModel.setbyteAlignedbootloaderOffset(byteAlignedbootloaderOffset);
        deviceMemoryModel.setbyteAlignedEraseRowSize(byteAlignedEraseRowSize);
        deviceMemoryModel.setbyteAlignedeepromSize(byteAlignedEepromSize);
        deviceMemoryModel.setbyteAlignedeepromMemoryOffset(byteAlignedeepromMemoryOffset);
        deviceMemoryModel.setskipErasedFlashLocationsFlag(skipErasedFlashLocationsFlag);
        deviceMemoryModel.setbyteAlignedWriteBlockSize(byteAlignedWriteBlockSize);
        deviceMemoryModel.setbyteAlignedconfigurationWordsOffset(byteAlignedConfigMemoryOffset);
        deviceMemoryModel.setbyteAlignedconfigurationWordsSize(byteAlignedConfigSize);
        // The program, EEPROM and configuration maps are created only after every size, offset and
        // flag above has been set.
        deviceMemoryModel.createProgramMemoryMap();
        deviceMemoryModel.createEEPROMMap();
        deviceMemoryModel.createConfigurationWordsMap();

    }

    public void setMemoryModelForDevice(MCU32MemoryModel mcu32DeviceMemoryModel)
    {
        // Only builds the program memory map; no sizes are set on the model here.
        mcu32DeviceMemoryModel.createProgramMemoryMap();
    }

    public void initializeCommands(ACommandBase command, int retryCount, int timeout)
    {
        command.setTimeout(timeout);
        command.setRetryCount(retryCount);
        // Sharing the model lets events raised by any command reach the listeners registered in
        // setupDevice.
        command.setBootloaderModel(model);
    }

    protected void setupDevice()
    {
        device.setConsoleText(super.timeStamp("Device: " + device.getDeviceName() + " Bootloading started"));
        LOGGER.log(Level.FINE, String.format("Device: " + device.getDeviceName() + " Bootloading started"));

        // Only an exact "PIC16" selects the PIC16 layout; any other architecture string gets
        // PIC18.
        if (device.ubootPojo.getDeviceArchitecture().compareTo("PIC16") == 0)
        {
            deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC16);
        }
        else
        {
            deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC18);
        }

        // Each setting is hex text: "0x" is stripped and the rest parsed in base 16, so "0x2000"
        // becomes 8192. Text without the prefix is still read as hex, and non-hex text throws
        // NumberFormatException. The argument order matches the parameter list, in which the
        // configuration offset comes before the configuration size and the EEPROM offset.
        setMemoryModelForDevice(deviceMemoryModel, Integer.parseInt(device.ubootPojo.getProgramMemorySize().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo.getBootloaderOffset().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo.getByteAlignedEraseRowSize().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo.getByteAlignedEepromSize().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo.getByteAlignedConfigMemoryOffset().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo.getByteAlignedConfigSize().replace("0x", ""), 16),
                                Integer.parseInt(device.ubootPojo.getByteAlignedeepromMemoryOffset().replace("0x", ""), 16),
                                true,
                                Integer.parseInt(device.ubootPojo.getWriteBlockSize().replace("0x", ""), 16));

        // Runs after the model is rebuilt, so the version command holds the new model.
        createCommands();

        model.addPropertyChangeListener(new ABootloaderObserver()
        {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed)
            {
                assert (whatChanged.equals("Version"));

                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so index n of the
                // array matches char n of the reply string.
                byte[] changedBytes = changed.getBytes(Charset.forName("ISO-8859-1"));

                String versionFormat = "%s)        BLD_VER: %s          Device ID: 0x%02X           FL_ER: %s           FL_WR: %s           User ID: 0x%04X";

                // Version response bytes: 10 = bootloader version, 16-17 = device ID,
                // 20 = erase row size, 21 = write block size, 22-25 = user ID (little endian)
                String version = String.format(versionFormat,
                                               device.getDeviceName(),
                                               changedBytes[10],
                                               changedBytes[17] << 8 & 0xFFFF | changedBytes[16] & 0xFF,
                                               changedBytes[20] & 0xFF, changedBytes[21] & 0xFF,
                                               ((changedBytes[25] << 24) & 0xFFFFFFFF) | ((changedBytes[24] << 16) & 0xFFFFFF) | ((changedBytes[23] << 8) & 0xFFFF) | ((changedBytes[22]) & 0xFF)

                );


                device.setVersion(version);
                LOGGER.log(Level.FINE, String.format("%s: %s%n", whatChanged, version));

            }
        });

        model.addConsolePropertyChangeListener(new ABootloaderObserver()
        {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed)
            {
                // Console events from the commands are passed straight on to the device as
                // progress text.
                device.setProgress(changed);
            }
        });
    }

    @Override
    public void execute() throws TransactionFailureException
    {
        setupDevice();

        fileReader.setMemoryModel(deviceMemoryModel);
        fileName = device.ubootPojo.getFileName();

        // This check runs after setupDevice but before any command talks to the device.
        if (fileName == null || fileName.isEmpty())
        {
            LOGGER.log(Level.SEVERE, "Hex File is Invalid");
            throw new TransactionFailureException("Hex File is Invalid");
        }

        File fp = fileReader.fopen(fileName);

        fileReader.fread(fp);

        device.setConsoleText(super.timeStamp("Hex File (re)loaded..."));
        LOGGER.log(Level.FINE, super.timeStamp("Hex File (re)loaded ..."));

        try
        {
            device.setConsoleText(super.timeStamp("Reading Version ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Reading Version ..."));
            // The version listener fills device.getVersion() during this call, and the parsing
            // below reads that text.
            readVersionCommand.executeChain();
            device.setConsoleText(super.timeStamp("Bootloader Version Read Successful"));
            LOGGER.log(Level.FINE, super.timeStamp("Bootloader Version Read Successful"));

            //Strip Erase Data from Version Data to set up erase command
            if (deviceMemoryModel.deviceFamily.equals(DeviceArchitecture.PIC16))
            {
                // The substring skips the 7 characters of "FL_WR: " and drops the 11 padding
                // characters before the next label; a field showing "64" becomes "0x40".
                String parsedEraseSize = "0x" + Integer.toHexString(Integer.parseInt(device.getVersion().subSequence(device.getVersion().indexOf("FL_WR") + 7, device.getVersion().indexOf("User ID") - 11).toString()));
                // Both converted values are read from ubootPojo before its setters run below. The
                // memory model therefore gets the configured sizes doubled, for example "0x20" to
                // 32 to 64, while ubootPojo stores the text parsed from the reply.
                Integer convertedEraseValue = Integer.parseInt(device.ubootPojo.getByteAlignedEraseRowSize().replace("0x", ""), 16);

                String parsedWriteSize = "0x" + Integer.toHexString(Integer.parseInt(device.getVersion().subSequence(device.getVersion().indexOf("FL_WR") + 7, device.getVersion().indexOf("User ID") - 11).toString()));
                Integer convertedWriteValue = Integer.parseInt(device.ubootPojo.getWriteBlockSize().replace("0x", ""), 16);

                device.ubootPojo.setWriteBlockSize(parsedWriteSize);
                convertedWriteValue = convertedWriteValue * 2;
                deviceMemoryModel.setbyteAlignedWriteBlockSize(convertedWriteValue);

                device.ubootPojo.setByteAlignedEraseRowSize(parsedEraseSize);
                convertedEraseValue = convertedEraseValue * 2;
                deviceMemoryModel.setbyteAlignedEraseRowSize(convertedEraseValue);

            }
            else // 18F Devices or non-PIC16 Cores
            {

                // Here the erase size comes from the FL_ER field and the write size from FL_WR,
                // and the model takes the parsed values unchanged. For example, an FL_ER field of
                // 64 is stored as "0x40" and then read back as 64.
                device.ubootPojo.setByteAlignedEraseRowSize("0x" + Integer.toHexString(Integer.parseInt(device.getVersion().subSequence(device.getVersion().indexOf("FL_ER") + 7, device.getVersion().indexOf("FL_WR") - 11).toString())));
                deviceMemoryModel.setbyteAlignedEraseRowSize(Integer.parseInt(device.ubootPojo.getByteAlignedEraseRowSize().replace("0x", ""), 16));

                device.ubootPojo.setWriteBlockSize("0x" + Integer.toHexString(Integer.parseInt(device.getVersion().subSequence(device.getVersion().indexOf("FL_WR") + 7, device.getVersion().indexOf("User ID") - 11).toString())));
                deviceMemoryModel.setbyteAlignedWriteBlockSize(Integer.parseInt(device.ubootPojo.getWriteBlockSize().replace("0x", ""), 16));

            }

            Integer checkNumber;
            // A warning is raised when there is any remainder, or when offset / block / 2 is odd.
            // For example, offset 8192 with block 64 gives 128, halved to 64, which is even, so
            // there is no warning.
            boolean remainderExist = (deviceMemoryModel.byteAlignedBootloaderOffset % deviceMemoryModel.byteAlignedWriteBlockSize) != 0;
            // Another case: offset 768 with block 128 gives 6, halved to 3, which is odd, so the
            // warning is shown. A write block size of 0 makes the modulo above throw
            // ArithmeticException.
            checkNumber = deviceMemoryModel.byteAlignedBootloaderOffset / deviceMemoryModel.byteAlignedWriteBlockSize;
            checkNumber = checkNumber / 2;
            boolean dividesOdd = ((checkNumber & 1) != 0);

            // The warning does not stop the run; programming continues.
            if (dividesOdd || remainderExist)
            {
                device.setConsoleText(super.timeStamp("WARNING: Application Offset exist between ROWS/PAGE boundaries."));
                device.setConsoleText(super.timeStamp("WARNING: Application Bootload may fail."));
                LOGGER.log(Level.SEVERE, super.timeStamp("WARNING: Application Offset exist between ROWS/PAGE boundaries."));
                LOGGER.log(Level.SEVERE, super.timeStamp("WARNING: Application Bootload may fail."));
            }
            // Created after the reply-derived sizes are in the memory model and ubootPojo.
            createAllExceptReadVersion();

            device.setConsoleText(super.timeStamp("Erasing Device ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Erasing Device ..."));
            // A TransactionFailureException from this or any later step skips the remaining steps
            // and goes to the catch below.
            eraseDeviceCommand.executeChain();
            device.setConsoleText(super.timeStamp("Erase Successful"));
            LOGGER.log(Level.FINE, super.timeStamp("Erase Successful"));

            device.setConsoleText(super.timeStamp("Programming Flash ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Programming Flash ..."));
            writeCommand.executeChain();
            device.setConsoleText(super.timeStamp("Flashed Programmed"));
            LOGGER.log(Level.FINE, super.timeStamp("Flashed Programmed"));

            // Only the exact, case-sensitive string "Enabled" turns on the EEPROM write; the
            // configuration-word step below follows the same rule.
            if (device.ubootPojo.getProgramEEData().compareTo("Enabled") == 0)
            {
                device.setConsoleText(super.timeStamp("Programming EEData ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Programming EEData ..."));
                writeCommandEE.executeChain();
                device.setConsoleText(super.timeStamp("EEData Programmed"));
                LOGGER.log(Level.FINE, super.timeStamp("EEData Programmed"));

            }

            if (device.ubootPojo.getProgramConfigurationWords().compareTo("Enabled") == 0)
            {
                device.setConsoleText(super.timeStamp("Programming Configuration Words ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Programming Configuration Words ..."));
                writeCommandConfig.executeChain();
                device.setConsoleText(super.timeStamp("Configuration Words Programmed"));
                LOGGER.log(Level.FINE, super.timeStamp("Configuration Words Programmed"));
            }

            device.setConsoleText(super.timeStamp("Retrieving Checksum ..."));
            LOGGER.log(Level.FINE, super.timeStamp("Retrieving Checksum ..."));
            // Runs after all enabled writes, so the checksum covers everything programmed.
            checksumCommand.executeChain();
            device.setConsoleText(super.timeStamp("Checksum Matched"));
            LOGGER.log(Level.FINE, super.timeStamp("Checksum Matched"));

            device.setConsoleText(super.timeStamp("Resetting Device"));
            LOGGER.log(Level.FINE, super.timeStamp("Resetting Device"));
            // Reset comes last; the success line is printed only if it returns without an
            // exception.
            resetCommand.executeChain();
            device.setConsoleText(super.timeStamp("Device Reset"));
            LOGGER.log(Level.FINE, super.timeStamp("Device Reset"));

            device.setConsoleText(super.timeStamp("Device: " + device.getDeviceName() + " Bootloading Successful"));
            LOGGER.log(Level.FINE, super.timeStamp("Device: " + device.getDeviceName() + " Bootloading Successful"));


        } catch (TransactionFailureException ex)
        {
            // Only TransactionFailureException is caught. A NumberFormatException from the size
            // parsing passes up without this console line. The rethrow lets the caller see the
            // failure.
            device.setConsoleText(super.timeStamp("Device Failed to respond to command..."));
            LOGGER.log(Level.SEVERE, "Chain Exception Thrown: ", ex);
            throw ex;
        }
    }

    @Override
    public void setDataModel(UBootModel model)
    {
        // The device model set here supplies the streams, settings and console for every method,
        // so it must be set before execute.
        device = model;
    }

    @Override
    public UBootModel getDataModel()
    {
        return device;
    }
}
