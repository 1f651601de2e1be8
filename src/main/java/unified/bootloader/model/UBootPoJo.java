/*
 * Keeps one device's bootloader settings as text, plus three JavaFX boolean flags, with every
 * accessor synchronized on this instance. Most setters only store the value. setWriteBlockSize and
 * setProtocolType also tell the owning UBootModel, which passes the change on to its observers.
 */
package unified.bootloader.model;

import javafx.beans.property.SimpleBooleanProperty;

public class UBootPoJo implements IUBootPoJo {

    /**
     * Back-reference used to notify observers and, in setProtocolType, to reach the model's
     * ubootPojo. It is never null-checked, so a null model makes those two setters throw
     * NullPointerException.
     */
    UBootModel model;

    public UBootPoJo(UBootModel model) {
        this.model = model;
    }

    /**
     * Sizes and offsets are hexadecimal text with a 0x prefix. Nothing here parses or validates
     * them, so callers that need numbers must parse them and handle bad text.
     */
    private String programMemorySize = "0x3C00";
    private String bootloaderOffset = "0x400";
    private String byteAlignedEraseRowSize = "0x40";
    private String byteAlignedEepromSize = "0x40";
    private String byteAlignedeepromMemoryOffset = "0x1E000";
    private String byteAlignedConfigMemoryOffset = "0x30000";
    private String byteAlignedConfigSize = "0x0E";
    private String writeBlockSize = "0x20";
    /**
     * Starts null, as do the fields below that have no initializer, so their getters return null
     * until a setter runs.
     */
    private String fileName = null;
    private String communicationDriver;
    private String communicationMedium;
    private String deviceArchitecture;
    /**
     * Starts as the text Disabled. The setters accept any string without checking it.
     */
    private String programEEData = "Disabled";
    private String programConfigurationWords = "Disabled";
    private String communicationProtocol;
    
    // state object to check if protocol was already set up
    private final SimpleBooleanProperty protocolChanged = new SimpleBooleanProperty(false);
    
    /**
     * Final, so listeners and bindings attached through the getters stay on the one property
     * object for the whole life of this instance.
     */
    private final SimpleBooleanProperty configurationState = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty consoleState= new SimpleBooleanProperty(false);
    

    /**
     * Like the other plain setters here, this stores the value and notifies no one, so anything
     * showing it must read the getter again.
     */
    public synchronized void setProgramEEData(String programEEData) {
        this.programEEData = programEEData;
    }

    public synchronized void setProgramConfigurationWords(String programConfigurationWords) {
        this.programConfigurationWords = programConfigurationWords;
    }

    /**
     * The value is stored before callWriteBlockSizeObservers runs, so an observer calling
     * getWriteBlockSize sees the new value. Observers run while this monitor is held, so other
     * threads using this object wait until they return.
     */
    public synchronized void setWriteBlockSize(String writeBlockSize) {
        this.writeBlockSize = writeBlockSize;
        model.callWriteBlockSizeObservers();
    }

    public synchronized void setByteAlignedConfigMemoryOffset(String byteAlignedConfigMemoryOffset) {
        this.byteAlignedConfigMemoryOffset = byteAlignedConfigMemoryOffset;
    }

    public synchronized void setByteAlignedConfigSize(String byteAlignedConfigSize) {
        this.byteAlignedConfigSize = byteAlignedConfigSize;
    }

    public synchronized void setByteAlignedEraseRowSize(String byteAlignedEraseRowSize) {
        this.byteAlignedEraseRowSize = byteAlignedEraseRowSize;
    }

    public synchronized void setByteAlignedEepromSize(String byteAlignedEepromSize) {
        this.byteAlignedEepromSize = byteAlignedEepromSize;
    }

    public synchronized void setByteAlignedeepromMemoryOffset(String byteAlignedeepromMemoryOffset) {
        this.byteAlignedeepromMemoryOffset = byteAlignedeepromMemoryOffset;
    }

    public synchronized void setCommunicationDriver(String communicationDriver) {
        this.communicationDriver = communicationDriver;
    }

    public synchronized void setCommunicationMedium(String communicationMedium) {
        this.communicationMedium = communicationMedium;
    }

    public synchronized void setDeviceArchitecture(String deviceArchitecture) {
        this.deviceArchitecture = deviceArchitecture;
    }

    public synchronized void setProgramMemorySize(String programMemorySize) {
        this.programMemorySize = programMemorySize;
    }

    public synchronized void setBootloaderOffset(String bootloaderOffset) {
        this.bootloaderOffset = bootloaderOffset;
    }

    public synchronized void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public synchronized String getProgramEEData() {
        return this.programEEData;
    }

    public synchronized String getProgramConfigurationWords() {
        return this.programConfigurationWords;
    }

    public synchronized String getWriteBlockSize() {
        return this.writeBlockSize;
    }

    public synchronized String getByteAlignedConfigMemoryOffset() {
        return this.byteAlignedConfigMemoryOffset;
    }

    public synchronized String getByteAlignedConfigSize() {
        return this.byteAlignedConfigSize;
    }

    public synchronized String getByteAlignedEraseRowSize() {
        return this.byteAlignedEraseRowSize;
    }

    public synchronized String getByteAlignedEepromSize() {
        return this.byteAlignedEepromSize;
    }

    public synchronized String getByteAlignedeepromMemoryOffset() {
        return this.byteAlignedeepromMemoryOffset;
    }

    public synchronized String getCommunicationDriver() {
        return this.communicationDriver;
    }

    public synchronized String getCommunicationMedium() {
        return this.communicationMedium;
    }

    public synchronized String getDeviceArchitecture() {
        return this.deviceArchitecture;
    }

    public synchronized String getProgramMemorySize() {
        return this.programMemorySize;
    }

    public synchronized String getBootloaderOffset() {
        return this.bootloaderOffset;
    }

    public synchronized String getFileName() {
        return this.fileName;
    }
    
    /**
     * setValue notifies listeners only when the value actually changes, so setting true twice
     * fires once. It throws if the property has been bound.
     */
    public synchronized void setConfigurationChangedState(boolean state) {
        this.configurationState.setValue(state);
    }
    
     public synchronized SimpleBooleanProperty getConfigurationChangedState() {
        return this.configurationState;
    }
     
     public synchronized void setConsoleState(boolean state) {
        this.consoleState.setValue(state);
    }
    
     public synchronized SimpleBooleanProperty getConsoleState() {
        return this.consoleState;
    }
     
    /**
     * Writes into the model's ubootPojo rather than this object, then calls callObservers.
     * getProtocolType reads this instance, so the two agree only while the model's ubootPojo is
     * this object. The lock held is this instance's, not the target's.
     */
    public synchronized void setProtocolType(String protocolType) {
        this.model.ubootPojo.communicationProtocol = protocolType;
        this.model.callObservers();
    }

    /**
     * Null until a value has been stored on this instance.
     */
    public synchronized String getProtocolType() {
        return this.communicationProtocol;
    }
    
    public synchronized void setProtocolChanged(boolean state){
        this.protocolChanged.setValue(state);
    }
    
    public synchronized SimpleBooleanProperty getProtocolChanged(){
       return this.protocolChanged;
    }
}
