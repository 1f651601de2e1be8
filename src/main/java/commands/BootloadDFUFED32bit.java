/*
 * Drives a full firmware load of a 32-bit device over the device's input and output streams. It
 * builds a memory layout from the device settings, loads the hex file into a shared memory image,
 * then runs the read-version, erase, write and reset command chains in that order. setupDevice
 * must run first, because it creates the read-version command and registers the listeners that
 * turn model changes into version text and progress updates. Each command built here gets the same
 * BootloaderModel and the same MCU32MemoryModel, so data passes between them through those two
 * objects. A transaction failure stops the sequence and is rethrown to the caller.
 */
package commands;

import com.microchip.mcu8.commandcore.ACommandBase;

import exceptionclasses.TransactionFailureException;

import i2cBootloaderController.CommandChecksumMCU32;
import i2cBootloaderController.CommandEraseDeviceMCU32;
import i2cBootloaderController.CommandReadVersionProtocolUARTMCU32;
import i2cBootloaderController.CommandResetDeviceMCU32;
import i2cBootloaderController.CommandWriteDeviceFlashMCU32;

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
 * The target's data model is held in the inherited device field, set through setDataModel. execute
 * reads its settings, streams and console from there, so setDataModel must be called before
 * execute.
 */
public class BootloadDFUFED32bit extends ACommand<UBootModel32bit>
{

    protected String fileName;
    /**
     * readVersionCommand is created in setupDevice; the other chains are created only after the
     * version read has returned.
     */
    protected ACommandBase readVersionCommand;
    protected ACommandBase eraseDeviceCommand;
    protected ACommandBase checksumCommand;
    protected ACommandBase resetCommand;
    protected ACommandBase writeCommand;
    protected ACommandBase writeCommandEE;
    protected ACommandBase writeCommandConfig;

    public BootloadDFUFED32bit()
    {
        // These set fields inherited from ACommand; each command chain gets its own retry count
        // and timeout from initializeCommands instead.
        retryCount = 5;
        timeout = 100;
    }

    IFileIO fileReader = new TextFileIO();
    /**
     * Replaced with a fresh PIC32 instance on every setupDevice call.
     */
    protected MemoryModel deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC32);
    /**
     * Static, so one memory image is shared by every instance of this class. It receives the hex
     * file contents and is passed to each command constructor.
     */
    private final static MCU32MemoryModel mcu32DeviceMemoryModel = new MCU32MemoryModel();

    /**
     * Attached to every command by initializeCommands; the listeners added in setupDevice observe
     * it.
     */
    protected BootloaderModel model = new BootloaderModel();
    private static final Logger LOGGER = Logger.getLogger(BootloadDFUFED32bit.class.getName());
    
    public void createCommands()
    {
        try
        {
            // Only the version command is built here; the rest wait until the device has answered
            // it.
            readVersionCommand = new CommandReadVersionProtocolUARTMCU32(device.getInputStream(),
                    device.getOutputStream(), mcu32DeviceMemoryModel);
            // Any failure here is printed and rethrown, so execute stops with its cause.
            initializeCommands(readVersionCommand, 5, 1000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Builds the erase, write, checksum and reset chains on the same streams and memory image.
     * Each gets 5 retries, and erase and checksum get the longest timeouts, 10000 against 1000 for
     * write and 100 for reset.
     */
    public void createAllExceptReadVersion()
    {
        eraseDeviceCommand = new CommandEraseDeviceMCU32(device.getInputStream(),
                device.getOutputStream(), mcu32DeviceMemoryModel);
        writeCommand = new CommandWriteDeviceFlashMCU32(device.getInputStream(),
                device.getOutputStream(), mcu32DeviceMemoryModel);
        checksumCommand = new CommandChecksumMCU32(device.getInputStream(),
                device.getOutputStream(), mcu32DeviceMemoryModel);
        resetCommand = new CommandResetDeviceMCU32(device.getInputStream(),
                device.getOutputStream(), mcu32DeviceMemoryModel);
        initializeCommands(eraseDeviceCommand, 5, 10000);
        initializeCommands(writeCommand, 5, 1000);
        initializeCommands(checksumCommand, 5, 10000);
        initializeCommands(resetCommand, 5, 100);
    }

    /**
     * Every size and offset is set before the program, EEPROM and configuration maps are created.
     */
    public void setMemoryModelForDevice(MemoryModel deviceMemoryModel,
            int byteAlignedProgramMemorySize,
            int byteAlignedbootloaderOffset,
            int byteAlignedEraseRowSize,
            int byteAlignedEepromSize,
            int byteAlignedConfigMemoryOffset,
            int byteAlignedConfigSize,
            int byteAlignedeepromMemoryOffset,
            boolean skipErasedFlashLocationsFlag,
            int byteAlignedWriteBlockSize)
    {
        //Device Memory Information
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
     * For the shared 32-bit image, only its program memory map is created; none of the layout
     * values are passed in.
     */
    public void setMemoryModelForDevice(MCU32MemoryModel mcu32DeviceMemoryModel)
    {
        mcu32DeviceMemoryModel.createProgramMemoryMap();
    }

    /**
     * Applies the timeout and retry count to the command and attaches the shared BootloaderModel
     * that the setupDevice listeners observe.
     */
    public void initializeCommands(ACommandBase command, int retryCount, int timeout)
    {
        command.setTimeout(timeout);
        command.setRetryCount(retryCount);
        command.setBootloaderModel(model);
    }

    protected void setupDevice()
    {
        // The console line is timestamped through timeStamp, while the log line is not.
        device.setConsoleText(super.timeStamp("Device: " + device.getDeviceName() + " Bootloading started"));
        LOGGER.log(Level.FINE, String.format("Device: " + device.getDeviceName() + " Bootloading started"));
        
        // Default memory layout, overwritten below by the device settings
        deviceMemoryModel = new MemoryModel(DeviceArchitecture.PIC32);
        setMemoryModelForDevice(deviceMemoryModel, 
                0x00010000,
                0x00000300,
                64,
                0x100,
                0x00300000,
                14,
                0x00F00000,
                false,
                64);
            

        // Memory layout taken from the device settings (hex strings)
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
        
        // The settings above are parsed after removing a lowercase "0x" prefix, with radix 16. The
        // offsets use parseUnsignedInt, so a value such as 0x9D000000 is accepted and stored as a
        // negative int, where parseInt would throw. A "0X" prefix or a null setting throws before
        // any command exists. After that, the shared 32-bit image gets its program memory map.
        setMemoryModelForDevice(mcu32DeviceMemoryModel);
        
        // Must follow the layout setup; only the read-version chain is created here.
        createCommands();

        // Only the "Version" property is expected here, which the assert checks when assertions
        // are enabled.
        model.addPropertyChangeListener(new ABootloaderObserver() {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed)
            {
                assert (whatChanged.equals("Version"));
                // ISO-8859-1 maps each char up to 0xFF to one byte, so index n of changedBytes is
                // char n of changed.
                byte[] changedBytes = changed.getBytes(Charset.forName("ISO-8859-1"));
                String versionFormat = "%s)        BLD_VER: %s          Device ID: 0x%02X           FL_ER: %s           FL_WR: %s           User ID: 0x%04X";

                // Device ID is little-endian from bytes 16 and 17: 0x34 and 0x12 give (0x12 << 8)
                // | 0x34 = 0x1234, and the masks drop the sign extension of negative bytes. User
                // ID combines bytes 22 to 25 the same way, so 0x78, 0x56, 0x34, 0x12 give
                // 0x12345678. Byte 10 prints as signed decimal through %s, and bytes 20 and 21
                // print as 0 to 255.
                String version = String.format(versionFormat, device.getDeviceName(), changedBytes[10],
                        (changedBytes[17] << 0x08 & 0xFFFF) | (changedBytes[16] & 0xFF),
                        changedBytes[20] & 0xFF, changedBytes[21] & 0xFF, changedBytes[25] << 24 & 0xFFFFFFFF | changedBytes[24] << 16 & 0x00FFFFFF | changedBytes[23] << 8 & 0x0000FFFF | changedBytes[22] & 0x000000FF);
                // Stores the formatted version line on the device data model.
                device.setVersion(version);
                 LOGGER.log(Level.FINE, String.format("%s: %s%n", whatChanged, version)); 
            }
        });
        model.addConsolePropertyChangeListener(new ABootloaderObserver() {
            @Override
            public void handleEvent(BootloaderModel value, String whatChanged, String changed)
            {
                // Each console change string is forwarded unchanged as the device's progress text.
                device.setProgress(changed);
            }
        });
    }

    @Override
    public void execute() throws TransactionFailureException
    {
        // Runs first so the version command and both listeners exist before any chain executes.
        setupDevice();
        // The reader gets the shared image before fread, so the file contents fill the same image
        // that the commands were built with.
        fileReader.setMemoryModel(mcu32DeviceMemoryModel);
         fileName = device.ubootPojo32Bit.getFileName();//Fetching File Path
        // A null or empty path fails before any traffic to the device. Transfer failures later are
        // logged and rethrown.
        if (fileName != null && !fileName.isEmpty())
        {
            File fp = fileReader.fopen(fileName);
            fileReader.fread(fp);
            device.setConsoleText(super.timeStamp("Hex File (re)loaded..."));
                LOGGER.log(Level.FINE, super.timeStamp("Hex File (re)loaded ..."));
            
            try
            {
                device.setConsoleText(super.timeStamp("Reading Version ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Reading Version ..."));
                // This reply must succeed before the remaining commands are created; a failure
                // jumps straight to the catch.
                readVersionCommand.executeChain();
                device.setConsoleText(super.timeStamp("Bootloader Version Read Successful"));
                LOGGER.log(Level.FINE, super.timeStamp("Bootloader Version Read Successful"));
                
                createAllExceptReadVersion();
                device.setConsoleText(super.timeStamp("Erasing Device ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Erasing Device ..."));
                // Erase, write and reset run strictly in this order, and a failure in any chain
                // skips the ones after it.
                eraseDeviceCommand.executeChain();
                device.setConsoleText(super.timeStamp("Erase Successful"));
                LOGGER.log(Level.FINE, super.timeStamp("Erase Successful"));
                
                device.setConsoleText(super.timeStamp("Programming Flash ..."));
                LOGGER.log(Level.FINE, super.timeStamp("Programming Flash ..."));
                writeCommand.executeChain();
                device.setConsoleText(super.timeStamp("Flashed Programmed"));
                LOGGER.log(Level.FINE, super.timeStamp("Flashed Programmed"));
                
                device.setConsoleText(super.timeStamp("Resetting Device"));
                LOGGER.log(Level.FINE, super.timeStamp("Resetting Device"));
                resetCommand.executeChain();
                device.setConsoleText(super.timeStamp("Device Reset"));
                LOGGER.log(Level.FINE, super.timeStamp("Device Reset"));
                // Reached only when all three chains after the version read have returned without
                // throwing.
                device.setConsoleText(super.timeStamp("Device: Bootloaded Successful"));
                LOGGER.log(Level.FINE, super.timeStamp("Device: Bootloaded Successful"));
            }
            catch (TransactionFailureException ex)
            {
                // The console gets a short message and the log gets the full exception at SEVERE
                // before it goes back to the caller.
                device.setConsoleText(super.timeStamp("Device Failed to respond to command..."));
                LOGGER.log(Level.SEVERE, "Chain Exception Thrown: ", ex);
                throw ex;
            }
        }
        else
        {            
             // Covers both a null and an empty path, so no stream traffic happens in this case.
             LOGGER.log(Level.SEVERE, "Hex File is Invalid");
            throw new TransactionFailureException("Hex File is Invalid");        
        }
    }

    @Override
    public void setDataModel(UBootModel32bit model)
    {
        // The parameter named model shadows the BootloaderModel field, but only device is
        // assigned.
        this.device = model;
    }

    @Override
    public UBootModel32bit getDataModel()
    {
        return this.device;
    }
}
