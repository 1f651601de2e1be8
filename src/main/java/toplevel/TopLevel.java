package toplevel;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;

import unified.bootloader8bit.IMVController;
import unified.bootloader8bit.MVController;

/**
 * Main JavaFX application class of the bootloader tool.
 *
 * The start method loads the main FXML form, sets the application icon
 * and shows the primary stage with the version in its title.
 */
public class TopLevel extends Application{
    
    private static final Logger LOGGER = Logger.getLogger(TopLevel.class.getName());
    protected IMVController mvcController = new MVController();
    
    public static javafx.scene.Parent root = null;
    private String fileName = null;
    private String version =  "";
    
    /**
     * Method is overridden to start the Application primary
     * window and set the application icon.
     * @param stage JavaFX primary stage to build application interface
     * @throws Exception 
     */
    @Override
    public void start(javafx.stage.Stage stage) throws Exception{
        // A missing version.properties makes getResourceAsStream return null, and prop.load then
        // throws. The catch logs this at INFO and carries on, so the window still opens with an
        // empty version.
        try {
            
            java.util.Properties prop = new java.util.Properties();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream stream = loader.getResourceAsStream("version.properties");
            // load a properties file
            try (stream) { prop.load(stream); }
            // The default "" leaves the title as the fixed text plus a trailing space.
            version = prop.getProperty("project.version", "");
        }catch(Exception ex){
            LOGGER.log(Level.INFO,"Version properties file not found"+ex.toString(),ex);
            
        }   
        // Load the Main header from the FXML form responsible for this view
        javafx.scene.Parent rootScene = loadFxmlMainForm("TopLevelFXML.fxml");
        // root is static. The controller reads application.root to parent its file dialog, so it
        // must be set before any menu action runs.
        this.root = rootScene;
        javafx.scene.Scene scene = new javafx.scene.Scene(rootScene); 
 
        // The icon is resolved relative to this class's package. If it is missing, getResource
        // returns null and start() fails here.
        stage.getIcons().add(new javafx.scene.image.Image(this.getClass().getResource("memory.png").toExternalForm()));  
        stage.setScene(scene); 
        stage.setTitle("Unified Bootloader Application " + version);  
        stage.show(); 
    }
    /**
     * Loads the file that defines main primary form for the
     * main application
     * @throws IOException
     */
    private javafx.scene.Parent loadFxmlMainForm(String file) throws java.io.IOException{
        // Controller for the FXML form
        TopLevelFXMLController form = new TopLevelFXMLController(this);
        
        // Load the Main header from the FXML form responsible for this view
        java.net.URL location = this.getClass().getResource(file);
        javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(location);
        // The controller is supplied in code, so the FXML must not declare fx:controller as well,
        // or load() fails. Passing this lets the controller reach root and setFileName.
        loader.setController(form);
        return loader.load();
    }

    /*
    *  Main.
    *  @param String [] args - command line argument currently passed.
    *
    *  Launches the JavaFX application.
    */
    public static void main(String[] args) {
        // Main Application launch! All GUI work will begin at the start method and flow from there...
        launch(args);
    }
    
    /**
     * System.exit ends the JVM even if non-daemon threads are still running after the window
     * closes.
     */
    @Override
    public void stop()throws Exception{
        super.stop();
        System.exit(0);
    }
    
    
    /*
    *  Set the file name of the current file in use.
    *  @param String path of file to set
    *
    */
    public synchronized void setFileName(String fileName) {
        // The setter and getter are synchronized as a pair, so a path set on the FX thread is seen
        // consistently by other threads.
        this.fileName = fileName;
    }
    
    /*
    *  Get the file name of the current file in use.
    *  @param none
    *  @return String path of current file
    */
    public synchronized String getFileName() {
        return fileName;
    }
   
    
}
