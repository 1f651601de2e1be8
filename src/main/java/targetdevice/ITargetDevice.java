/*
 * Declares the minimum a target device client offers: a name setter, a JavaFX view, injection of a
 * controller and of communications interfaces, and access to its device model of type T.
 */
package targetdevice;

import com.microchip.scf.CommunicationsInterface;

import javafx.scene.Parent;

import unified.bootloader.model.IDeviceModel;
import unified.bootloader8bit.IMVController;

/**
 * Minimal functionality the Target Device client should have.
 * 
 * Finish adding functionality as needed.
 *
 * 
 */
public interface ITargetDevice<T extends IDeviceModel> {
    public void setDeviceName(String deviceName);

    public Parent getViewer();

    public void injectController(IMVController mvController);
    
    public void injectModelCommunicationsController(CommunicationsInterface commsInterface);

    public T getModel();

    public void injectModelCommunicationInterface(CommunicationsInterface communications);
}
