/*
 * Holds the 32-bit bootloader settings as text, together with serial and USB link parameters, for
 * one UBootModel32bit, with every accessor synchronized on this instance. The memory setters store
 * locally, and setWriteBlockSize also notifies the model's write-block observers. The protocol
 * setter and each link-parameter setter write through the model's ubootPojo32Bit and then call
 * callObservers. Three JavaFX flags and a separate configurationChanged string track protocol,
 * configuration and console state.
 */
package unified.bootloader.model32bit;

import javafx.beans.property.SimpleBooleanProperty;

import unified.bootloader.model.IUBootPoJo;

public class UBootPoJo32bit implements IUBootPoJo {
    
    /**
     * Never null-checked: a null model makes setWriteBlockSize and each write-through setter throw
     * NullPointerException.
     */
    UBootModel32bit model;
    
     public UBootPoJo32bit(UBootModel32bit model) {
         this.model = model;
     }
     
    /**
     * Hexadecimal text that is never parsed here. This class declares no setter for
     * programMemorySize, bootloaderOffset or deviceArchitecture, so within it they keep their
     * initial values and deviceArchitecture stays null.
     */
    private String programMemorySize = "0x4000";
    private String bootloaderOffset = "0x400";
    private String byteAlignedEraseRowSize = "0x40";
    private String byteAlignedEepromSize = "0x40";
    private String byteAlignedeepromMemoryOffset = "0x1E000";
    private String byteAlignedConfigMemoryOffset = "0x30000";
    private String byteAlignedConfigSize = "0x0E";
    private String writeBlockSize = "0x20";
    private String deviceArchitecture;
    private String programEEData = "Disabled";
    private String programConfigurationWords = "Disabled";
    /**
     * Null until setFileName runs. communicationProtocol and the link fields below likewise start
     * null.
     */
    private String fileName = null;
    private String communicationProtocol;
    
    /**
     * Final, so bindings made through the getters keep pointing at the same property objects.
     */
    private final SimpleBooleanProperty protocolChanged = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty configurationState = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty consoleState= new SimpleBooleanProperty(false);
    /**
     * A plain string, separate from the configurationState property. Setting one does not change
     * the other, and setting this notifies no listener.
     */
    private String configurationChanged;
    //Uart
    private String uartComPort; // The variable to store Uart COM Port
    
    //Usb
    private String usbDevice;// The variable to store Usb Device
    
    //Uart&Usb
    private String uartBaudRate;
    /**
     * Each of these link fields stays null until its setter runs.
     */
    private String uartDataBits;
    private String uartStopBits;
    private String uartParity;
    
     /**
      * Stores only; no observer is told, unlike setWriteBlockSize.
      */
     public synchronized void setProgramEEData(String programEEData) {
        this.programEEData = programEEData;
    }
     
     public synchronized void setProgramConfigurationWords(String programConfigurationWords){
         this.programConfigurationWords = programConfigurationWords;
     }
     
      /**
       * The value is stored before observers are called, so they read the new size. They run with
       * this monitor held.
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
    
    public synchronized String getProgramEEData(){
        return this.programEEData;
    }
    
    public synchronized String getProgramConfigurationWords(){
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
    
    public synchronized String getDeviceArchitecture(){
        return this.deviceArchitecture;
    }
    
    public synchronized String getProgramMemorySize(){
     return this.programMemorySize;
    }
    
    public synchronized String getBootloaderOffset(){
        return this.bootloaderOffset;
    }
    
    public synchronized void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public synchronized String getFileName() {
        return this.fileName;
    }
    
    /**
     * Stores on the model's ubootPojo32Bit, while getProtocolType reads this instance, so the two
     * agree only while they are the same object.
     */
    public synchronized void setProtocolType(String protocolType) {
        this.model.ubootPojo32Bit.communicationProtocol = protocolType;
        this.model.callObservers();
    }
    
    public synchronized String getProtocolType(){
        return this.communicationProtocol;
    }
    
    public synchronized void setProtocolChanged(boolean state){
        this.protocolChanged.setValue(state);
    }
    
    public synchronized SimpleBooleanProperty getProtocolChanged(){
       return this.protocolChanged;
    }
    
    /**
     * setValue fires listeners only on an actual change, and it throws if the property is bound.
     */
    public synchronized void setConfigurationChangedState(boolean state) {
        this.configurationState.setValue(state);
    }
    
     public synchronized SimpleBooleanProperty getConfigurationChangedState() {
        return this.configurationState;
    }
     /**
      * Any string is stored as given, including null.
      */
     public synchronized void setConfigurationChanged(String state){
         this.configurationChanged=state;
     }
     public synchronized String getConfigurationChanged(){
         return this.configurationChanged;
     }
     //Uart
    public synchronized void setComPort(String comPort) {
        // Same write-through as setProtocolType: getComPort reads this instance, so it reflects
        // the stored value only while the model's ubootPojo32Bit is this object.
        this.model.ubootPojo32Bit.uartComPort = comPort;
        this.model.callObservers();
    }

    public synchronized String getComPort() {
        return this.uartComPort;
    }

    /**
     * Stored and announced like the COM port. Both fields can be set at once; nothing here clears
     * one when the other changes.
     */
    public synchronized void setUsbDevice(String device) {
        this.model.ubootPojo32Bit.usbDevice = device;
        this.model.callObservers();
    }

    public synchronized String getUsbDevice() {
        return this.usbDevice;
    }

    /**
     * Each link setter triggers its own callObservers. Setting baud rate, data bits, stop bits and
     * parity in a row therefore notifies four times, and the first observers see only the baud
     * rate updated.
     */
    public synchronized void setBaudRate(String bitPerSec) {
        this.model.ubootPojo32Bit.uartBaudRate = bitPerSec;
        this.model.callObservers();
    }

    public synchronized String getBaudRate() {
        return this.uartBaudRate;
    }

    public synchronized void setDataBits(String dataBits) {
        this.model.ubootPojo32Bit.uartDataBits = dataBits;
        this.model.callObservers();
    }

    public synchronized String getDataBits() {
        return this.uartDataBits;
    }

    public synchronized void setStopBits(String stopBits) {
        this.model.ubootPojo32Bit.uartStopBits = stopBits;
        this.model.callObservers();
    }

    public synchronized String getStopBits() {
        return this.uartStopBits;
    }

    public synchronized void setParity(String parity) {
        this.model.ubootPojo32Bit.uartParity = parity;
        this.model.callObservers();
    }

    public synchronized String getParity() {
        return this.uartParity;
    }
    /**
     * The flag changes and listeners fire only when the new state differs from the current one.
     */
    public synchronized void setConsoleState(boolean state) {
        this.consoleState.setValue(state);
    }
    
     public synchronized SimpleBooleanProperty getConsoleState() {
        return this.consoleState;
    }
}
