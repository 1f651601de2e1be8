package toplevel;

import java.util.function.Consumer;

import unified.bootloader.model.IDeviceModel;

/**
 * Passes each valid entry of a hex text field on to its setting, formatted by the validator; an
 * invalid entry makes the field pulse and leaves the setting as it was.
 */
public class HexTextFieldChangeListener<T extends IDeviceModel> extends JavaFXTextFieldChangeListener<T> {

    private final Consumer<String> setting;

    public HexTextFieldChangeListener(javafx.scene.control.TextField textField, T device, Consumer<String> setting) {
        super(textField, device);
        this.setting = setting;
    }

    @Override
    public void changed(javafx.beans.value.ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Without a validator every entry is passed on raw. validate returns null for an invalid
        // entry.
        String value = validator == null ? newValue : validator.validate(newValue);
        if (value == null) {
            animation.play();
            return;
        }
        // A valid entry ends any pulse and restores full opacity.
        animation.stop();
        textField.setOpacity(1.0);
        setting.accept(validator == null ? value : validator.display(value));
    }
}
