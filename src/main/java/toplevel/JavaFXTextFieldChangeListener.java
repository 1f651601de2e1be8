package toplevel;

import unified.bootloader.model.IDeviceModel;

/**
 * Base change listener for a fxml TextField bound to a device model.
 * Provides a fade animation to signal invalid input and an optional
 * input validator.
 */
public abstract class JavaFXTextFieldChangeListener<T extends IDeviceModel> implements javafx.beans.value.ChangeListener<String>{
    protected javafx.animation.FadeTransition animation;       // fades the text field in and out if input is invalid
    protected static final int PULSE_MS = 500;             // Set the flashing of the TextField to a 1/2 sec.
    protected javafx.scene.control.TextField textField;       // Text field being listened to
    protected T device;
    /**
     * Stays null until setValidator is called, so subclasses must treat null as "no validation".
     */
    protected com.microchip.core.util.IValidator validator = null;
    
    
    /**
     * The fade is built here, before any changed() call, so subclasses can use the animation field
     * without a null check. It is only configured here, never started.
     */
    public JavaFXTextFieldChangeListener(javafx.scene.control.TextField textField, T device){
            this.textField = textField; 
            this.device = device;
            animate();
    }
    /*
    *  Animation code.
    *  @param none.
    *
    *  Make the TextField fade in and out to signify an invalid input.
    */
    public void animate() {
        // One cycle lasts PULSE_MS. With auto-reverse, opacity goes from 1.0 to 0.1 in 500 ms and
        // back in another 500 ms, so one full flash takes 1 s. It runs until stopped.
        animation =
          new javafx.animation.FadeTransition(javafx.util.Duration.millis(PULSE_MS), this.textField);
        animation.setFromValue(1.0);
        animation.setToValue(0.1);
        animation.setCycleCount(javafx.animation.FadeTransition.INDEFINITE);
        animation.setAutoReverse(true);
    }
    
    /**
     * Sets an input validator for verifying input on the text field.
     * @param validator - Validator to set for the text field to verify input.
     */
    public void setValidator(com.microchip.core.util.IValidator validator) {
        this.validator = validator;
    }
    
    /**
     *  Gets the input validator for verifying input on the text field.
     * @return validator - Validator used for the text field to verify input.
     */
    public com.microchip.core.util.IValidator getValidator() {
        return validator;    
    }
    
    /*
    *  Change listener override code.
    *  @param ObservableValue<? extends String> observable - the observed value
    *  @param String oldValue - the old value prior to the change
    *  @param String newValue - the new value after to the change
    *
    *  Implemented by the children.
    */
    @Override
    abstract public void changed(javafx.beans.value.ObservableValue<? extends String> observable,
                        String oldValue, String newValue);
}
