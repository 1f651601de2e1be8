package console;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import unified.bootloader.model.ADeviceModel;

/**
 * The debug console: a window showing all of a device model's console text, new lines appended
 * as they come.
 */
public class Console extends Stage {

    public Console(ADeviceModel model) {
        // Starts with the text already there.
        TextArea text = new TextArea(model.consoleTextProperty().get());
        text.setEditable(false);
        model.consoleTextProperty().addListener((observable, oldValue, newValue) ->
                text.appendText(newValue.substring(oldValue.length())));
        setTitle("Console");
        setScene(new Scene(text, 640, 400));
    }
}
