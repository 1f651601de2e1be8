/*
 * Holds a UDP address and port as text, plus a configured flag, for one UBootModel32bit, with
 * every accessor synchronized on this instance. The flag is a JavaFX property, so callers can
 * listen to it instead of polling.
 */
package talvaRa.model;

import javafx.beans.property.SimpleBooleanProperty;

import unified.bootloader.model32bit.UBootModel32bit;

public class TalvaRaPojo32bit {
    
    UBootModel32bit model;
    
     public TalvaRaPojo32bit(UBootModel32bit model) {
         this.model = model;
     } 
    
    private String udpIpAddress="";
    private String udpIpPort="";
    private SimpleBooleanProperty Configured = new SimpleBooleanProperty(false);
    
    public synchronized void setIpAddress(String ipAddress){
        this.udpIpAddress=ipAddress;
    }
    
    public synchronized String getIpAddress(){
       return udpIpAddress;
    }
    
    public synchronized void setIpPort(String port){
        this.udpIpPort=port;
    }
    
    public synchronized String getIpPort(){
        return this.udpIpPort;
    }
    
    public synchronized void setConfigured(boolean state){
        this.Configured.setValue(state);
    }
    
    /**
     * Returns the field itself, so a listener added here sees every later setConfigured call.
     */
    public synchronized SimpleBooleanProperty getConfigured(){
        return this.Configured;
    }

    /**
     * @return the model
     */
    public synchronized UBootModel32bit getModel() {
        return model;
    }
    
}
