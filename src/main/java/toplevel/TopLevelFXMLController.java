package toplevel;

import console.Console;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import targetdevice.ITargetDevice;

import unified.bootloader.model.UBootModel;
import unified.bootloader.model32bit.UBootModel32bit;
import unified.bootloader32bit.UBoot32;
import unified.bootloader8bit.UBoot;

/**
 * FXML Controller class
 *
 * Controller of the top level window. Attaches the 8-bit or 32-bit
 * bootloader viewer and handles the menu actions.
 */
public class  TopLevelFXMLController implements Initializable {
    /**
     * Set once in the constructor. It is used for the dialog owner window and the current file
     * name.
     */
    TopLevel application;
    UBoot32 uBoot32;
    
    private static final Logger LOGGER = Logger.getLogger(TopLevelFXMLController.class.getName());
    
    
    public TopLevelFXMLController(TopLevel application){
        this.application = application;
    }
    
    // Version numbers shown in the About dialog
    private final String versionMajor = "0";
    private final String versionMinor = "1";
    /**
     * Shown only in the About dialog. It is separate from project.version, which goes in the
     * window title.
     */
    private final String versionPatch = "14";
    // ComboBox for 8-bit or 32-bit design selection
    @FXML
    private ComboBox<String> deviceArchitectureOptions;
    // Holds the model viewer that 8 or 32 bit graphical features live
    @FXML
    private Pane attachingPane;
    // Displays the loaded hex and if it has loaded it successfully
    @FXML
    private Label labelSelectedHex;
    //File Menu to open and close an open hex file
    @FXML
    private Menu menuFile;
    // Open menu item for File menu to open a hex file for programming
    @FXML
    private MenuItem menuOpen;
    // Close menu item for File menu will exit()
    @FXML
    private MenuItem menuClose;
    // Settings menu for accessing the different settings per bootloader type
    @FXML
    private Menu menuSettings;
    // Serial Communications Port options to connect to target device
    @FXML
    private MenuItem menuSerial;
    // UDP Ethernet options to connect to target device
    @FXML
    private MenuItem menuUDP;
    // USB options to connect to target device
    @FXML
    private MenuItem menuUSB;
    // I2C options to connect to target device
    @FXML
    private MenuItem menuI2C;
    // Tools menu
    @FXML
    private Menu menuTools;
    // Console menu item to show the debug console
    @FXML
    private MenuItem menuConsole;
    // Help menu for the build version and app info
    @FXML
    private Menu menuHelp;
    // About menu item for about version and info
    @FXML
    private MenuItem menuAbout;
    // used to easily open a file dialog
    FileChooser fileOpenDialog = new FileChooser();
    // Debug console
    Console consoleTopLevel = null;
    
    // Selection option values for the 8 and 32 bit architectures
    private final String arch8Bit = "8-bit";
    private final String arch32Bit = "32-bit";
    // Protocol names
    private final String protSerial = "UART";
    private final String protUDP = "UDP";
    private final String protUSB = "USB";
    private final String protI2C = "I2C";
  
   
    
    /**
     * Both device objects exist before initialize runs. That lets protocol listeners be attached
     * to both and the hex path be pushed to both, whichever architecture is picked later.
     */
    ITargetDevice<UBootModel> dev = new UBoot();
    ITargetDevice<UBootModel32bit> dev32 = new UBoot32();

    public void initialize(URL url, ResourceBundle rb)
    {
        // Both viewers run their bootloads through the application's controller.
        dev.injectController(application.mvcController);
        dev32.injectController(application.mvcController);
          
 
        
        // Nothing is selected after this, so getValue() stays null until the user picks.
        // settingsMenuUpdate, actionSettings and actionConsole all assume a selection has been
        // made.
        this.deviceArchitectureOptions.getSelectionModel().clearSelection();
        this.deviceArchitectureOptions.getItems().add(arch8Bit);
        this.deviceArchitectureOptions.getItems().add(arch32Bit);
        // Don't allow any settings or console selection until the architecture
        // options has been selected.
        this.menuConsole.setDisable(true);
        this.menuSerial.setDisable(true);
        this.menuUDP.setDisable(true);
        this.menuUSB.setDisable(true);
        this.menuI2C.setDisable(true);
        
        deviceArchitectureOptions.getSelectionModel().selectedItemProperty().addListener(new javafx.beans.value.ChangeListener<String>() {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends String> observable, String oldValue, String newValue) {
                
                // Any architecture change falls back to the serial settings menu until a protocol
                // change event runs settingsMenuUpdate.
                menuConsole.setDisable(false);
                menuSerial.setDisable(false);
                menuUDP.setDisable(true);
                menuUSB.setDisable(true);
                menuI2C.setDisable(true);
                // If the 8-bit option was selected then remove current panel view
                // and load the 8-bit panel view
                if (newValue.compareTo(arch8Bit) == 0){
                    // If the pane is empty, allow load, else replace what is in pane
                    if(attachingPane.getChildren().size() != 0){
                        // The pane holds at most one viewer. The old one at index 0 is removed
                        // before the new one is added, which keeps that rule.
                        attachingPane.getChildren().remove(0);    
                    }
                    attachingPane.getChildren().add(dev.getViewer());
                    
                }// Else if the 32-bit option was selected
                else if (newValue.compareTo(arch32Bit) == 0){
                    // If the pane is empty, allow load, else replace what is in pane
                    if(attachingPane.getChildren().size() != 0){
                        attachingPane.getChildren().remove(0);    
                    }
                    attachingPane.getChildren().add(dev32.getViewer());
                }
                else {                    
                    // Otherwise just clear the pane
                    if(attachingPane.getChildren().size() != 0){
                        attachingPane.getChildren().remove(0);
                    }
                } 
            }
        }); 
        
        // settingsMenuUpdate resets the flag to false, which fires this listener once more. That
        // pass reapplies the same menu state, and setting false again causes no further event. The
        // reset is what lets the next true register as a change.
        dev32.getModel().ubootPojo32Bit.getProtocolChanged().addListener(new javafx.beans.value.ChangeListener<Boolean>() {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Update the settings menu selection for the new protocol
                settingsMenuUpdate();    
            }
                    
        });
        dev.getModel().ubootPojo.getProtocolChanged().addListener(new javafx.beans.value.ChangeListener<Boolean>() {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Update the settings menu selection for the new protocol
                settingsMenuUpdate();    
            }
                    
        });
        
    }
    
    @FXML
    void actionClose(ActionEvent event) {
		// Exits the JVM directly, so TopLevel.stop is not run on this path.
		System.exit(0);
    }
    
    @FXML
    void actionAbout(ActionEvent event) {
        
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("About");
        alert.setHeaderText("Bootloader Build Information");
        
        alert.setContentText("Unified Bootloader Application v"+versionMajor+"."+versionMinor+"."+versionPatch+"\n For more information visit: http://vendor.example/bootloader\n");
        
        alert.showAndWait();
    }
    
    /*
    *  Load Hex File.
    *  @param none.
    *
    *  Loads a hex file when the open file menu item is clicked.
    */
    @FXML
    void actionOpenHex() {
        // The dialog opens in the folder saved under "FilePath", or in the user's home if none is
        // saved. If the saved folder no longer exists, the dialog throws IllegalArgumentException.
        // The catch below retries once from the home folder.
        try{
            // Set the last folder to open the file from to the last folder the hex
            // was opened from.
            fileOpenDialog.setInitialDirectory(new File(java.util.prefs.Preferences.userNodeForPackage(this.getClass()).get("FilePath",System.getProperty("user.home"))));
            fileOpenDialog.getExtensionFilters().setAll(new javafx.stage.FileChooser.ExtensionFilter(".hex", "*.hex"));
            File fileChosen = fileOpenDialog.showOpenDialog(application.root.getScene().getWindow());
            if(fileChosen!=null){
                labelSelectedHex.setText(fileChosen.getName()+" loaded");
                application.setFileName(fileChosen.getAbsolutePath());
                // The path goes to both models so the later architecture choice does not matter.
                // The saved folder is the path cut before the file name, e.g. /home/u/fw.hex gives
                // /home/u/.
                dev.getModel().ubootPojo.setFileName(fileChosen.getAbsolutePath());
                dev32.getModel().ubootPojo32Bit.setFileName(fileChosen.getAbsolutePath());
                // Set the directory to the last hex file opened
                java.util.prefs.Preferences.userNodeForPackage(this.getClass()).put("FilePath", (fileChosen.getAbsolutePath().substring(0, fileChosen.getAbsolutePath().lastIndexOf(fileChosen.getName()))));
            }
        }catch(IllegalArgumentException ex){
            // If the path does not exist then reset it to the home path
            if(ex.getMessage() != null && ex.getMessage().contains("Folder parameter must be a valid folder")){
                // The retry starts from home, so it does not depend on the stale saved folder.
                fileOpenDialog.setInitialDirectory(new File (System.getProperty("user.home")));
                fileOpenDialog.getExtensionFilters().setAll(new javafx.stage.FileChooser.ExtensionFilter(".hex", "*.hex"));
                File fileChosen = fileOpenDialog.showOpenDialog(application.root.getScene().getWindow());
                if(fileChosen!=null){
                    labelSelectedHex.setText(fileChosen.getName()+" loaded");
                    application.setFileName(fileChosen.getAbsolutePath());
                    dev.getModel().ubootPojo.setFileName(fileChosen.getAbsolutePath());
                    dev32.getModel().ubootPojo32Bit.setFileName(fileChosen.getAbsolutePath());
                    // Set the directory to the last hex file opened
                    java.util.prefs.Preferences.userNodeForPackage(this.getClass()).put("FilePath", (fileChosen.getAbsolutePath().substring(0, fileChosen.getAbsolutePath().lastIndexOf(fileChosen.getName()))));
 
                }
            } else {
                // Any other IllegalArgumentException is logged and rethrown. The new exception
                // carries only the text of the original, not the original as its cause.
                LOGGER.log(Level.SEVERE, "Illegal Argument passed."+ex.toString(), ex);
                throw new IllegalArgumentException("Illegal Argument passed."+ex);
            }
        }
    }
    
    /*
    *  Enables or Disables menu items for protocols.
    *  @param none.
    *  
    *  Updates the menu items in the settings menu based on current protocol
    *  and device architecture selected.
    */
    private void settingsMenuUpdate(){
        // 32-bit offers UART, UDP or USB, and 8-bit offers UART or I2C. Matching uses contains,
        // and the first match wins. If nothing matches, the menus are left as they were, but the
        // flag is still reset.
        if(deviceArchitectureOptions.getValue().contains(arch32Bit)){
            if(dev32.getModel().ubootPojo32Bit.getProtocolType().contains(protSerial)){
                menuSerial.setDisable(false);
                menuUDP.setDisable(true);
                menuUSB.setDisable(true);
                menuI2C.setDisable(true);
                menuI2C.setDisable(true);
            }else if(dev32.getModel().ubootPojo32Bit.getProtocolType().contains(protUDP)){
                menuSerial.setDisable(true);
                menuUDP.setDisable(false);
                menuUSB.setDisable(true);
                menuI2C.setDisable(true);
            }else if(dev32.getModel().ubootPojo32Bit.getProtocolType().contains(protUSB)){
                menuSerial.setDisable(true);
                menuUDP.setDisable(true);
                menuUSB.setDisable(false);
                menuI2C.setDisable(true); 
            } 
            // Set the protocol change check prop to false when settings menu is updated
            dev32.getModel().ubootPojo32Bit.setProtocolChanged(false);
        }else if(deviceArchitectureOptions.getValue().contains(arch8Bit)){
            if(dev.getModel().ubootPojo.getProtocolType().contains(protSerial)){
                menuSerial.setDisable(false);
                menuUDP.setDisable(true);
                menuUSB.setDisable(true);
                menuI2C.setDisable(true);
                menuI2C.setDisable(true);
            }else if(dev.getModel().ubootPojo.getProtocolType().contains(protI2C)){
                menuSerial.setDisable(true);
                menuUDP.setDisable(true);
                menuUSB.setDisable(true);
                menuI2C.setDisable(false);
            }
            // Set the protocol change check prop to false when settings menu is updated
            dev.getModel().ubootPojo.setProtocolChanged(false);
        }
    }
    
    
    @FXML
    void actionSettings() {
        // Any selection other than 8-bit goes to the 32-bit model. This controller only raises the
        // flag and never clears it.
        if(deviceArchitectureOptions.getValue().contains(arch8Bit)){
            dev.getModel().ubootPojo.setConfigurationChangedState(true);
        }else{
            dev32.getModel().ubootPojo32Bit.setConfigurationChangedState(true);
        }
    }
    
    @FXML
    void actionConsole() {
        // Same routing as actionSettings: 8-bit goes to its own model, anything else to the 32-bit
        // model.
        if(deviceArchitectureOptions.getValue().contains(arch8Bit)){
            dev.getModel().ubootPojo.setConsoleState(true);
        }else{
            dev32.getModel().ubootPojo32Bit.setConsoleState(true);
        }
    }
    
    
    @FXML
    void actionUSB() {
        
    }

    @FXML
    void actionUDP() {
        
    }
}
