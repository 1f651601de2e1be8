/*
 * Holds the settings that both viewers show and edit, mostly as strings. The hex sizes and offsets
 * arrive already formatted by the field validator, and the program flags arrive as "Enabled" or
 * "Disabled".
 */
package unified.bootloader.model;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * The settings that the 8-bit and the 32-bit viewers both show and edit.
 */
public interface IUBootPoJo {

    public void setProtocolType(String protocolType);

    public String getProtocolType();

    /**
     * The viewer sets this flag to true on each model observer call.
     */
    public SimpleBooleanProperty getProtocolChanged();

    /**
     * Setting this to true asks the viewer to open the protocol dialog; the viewer then resets it
     * to false.
     */
    public SimpleBooleanProperty getConfigurationChangedState();

    /**
     * Setting this to true asks the viewer to show the console; the viewer then resets it to
     * false.
     */
    public SimpleBooleanProperty getConsoleState();

    public void setProgramEEData(String programEEData);

    public void setProgramConfigurationWords(String programConfigurationWords);

    public String getByteAlignedEraseRowSize();

    public void setByteAlignedEraseRowSize(String byteAlignedEraseRowSize);

    public String getWriteBlockSize();

    public void setWriteBlockSize(String writeBlockSize);

    public String getByteAlignedEepromSize();

    public void setByteAlignedEepromSize(String byteAlignedEepromSize);

    public String getByteAlignedeepromMemoryOffset();

    public void setByteAlignedeepromMemoryOffset(String byteAlignedeepromMemoryOffset);

    public String getByteAlignedConfigSize();

    public void setByteAlignedConfigSize(String byteAlignedConfigSize);

    public String getByteAlignedConfigMemoryOffset();

    public void setByteAlignedConfigMemoryOffset(String byteAlignedConfigMemoryOffset);
}
