/*
 * Builds the shared viewer as a VBox with a settings grid and the Program row. Each combo, hex
 * field and check box writes into the pojo through a Consumer. The pojo's boolean flags open the
 * protocol dialog and the console. Subclasses choose the bootload command and the link dialog. The
 * Program button hands a task to the injected controller, and the progress and version labels stay
 * bound to the model's properties.
 */
package targetdevice;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.microchip.core.util.HexValidator;
import com.microchip.scf.CommunicationsInterface;
import com.microchip.scf.SerialCommunications;

import commands.ACommand;

import console.Console;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import task.LoraTask;

import toplevel.HexTextFieldChangeListener;

import unified.bootloader.model.ADeviceModel;
import unified.bootloader.model.IUBootPoJo;
import unified.bootloader8bit.IMVController;

/**
 * The viewer code that the 8-bit and 32-bit viewers share: the device and protocol choices, the
 * hex fields for the settings, the Program button with version and progress, and the settings
 * dialogs and console that the model's flags open.
 */
public abstract class ATargetDevice<T extends ADeviceModel> implements ITargetDevice<T> {

    /**
     * The first entry of each array is the default the dialogs select. STOP_BITS and PARITIES are
     * also matched by index in openSerial, so reordering them changes the port settings.
     */
    protected static final String[] BAUD_RATES = {"115200", "9600", "19200", "38400", "57600", "230400", "460800"};
    protected static final String[] STOP_BITS = {"1", "1.5", "2"};
    protected static final String[] PARITIES = {"None", "Odd", "Even", "Mark", "Space"};

    protected final T model;
    protected final IUBootPoJo pojo;
    protected final GridPane settings = new GridPane();
    protected final ComboBox<String> protocolOptions = new ComboBox<>();
    private final VBox viewer = new VBox(8);
    /**
     * Stays null until injectController is called, and program() needs it set by then.
     */
    private IMVController mvController;
    /**
     * Created on the first console request and reused after that, so one window keeps showing the
     * model's text.
     */
    private Console console;

    protected ATargetDevice(T model, IUBootPoJo pojo, String[] devices, String[] protocols) {
        this.model = model;
        this.pojo = pojo;
        settings.setHgap(8);
        settings.setVgap(4);
        // setDeviceName may be overridden, and the override runs here, inside this constructor,
        // before the subclass constructor body.
        addChoice("Device", new ComboBox<>(), devices, this::setDeviceName);
        protocolOptions.setId("protocolOptions");
        addChoice("Protocol", protocolOptions, protocols, pojo::setProtocolType);
        // Only protocol changes after this one are news to the settings menu.
        model.addObserver(() -> pojo.getProtocolChanged().set(true));
        addHexField("Erase row size", pojo::getByteAlignedEraseRowSize, pojo::setByteAlignedEraseRowSize);
        TextField writeBlockSize = addHexField("Write block size", pojo::getWriteBlockSize, pojo::setWriteBlockSize);
        // A bootload sets the size the device reports; the user's own entries stay as typed.
        model.addWriteBlockSizeObserver(() -> {
            if (!Platform.isFxApplicationThread()) {
                // setText must run on the FX thread, because this observer is called from the
                // bootload thread. The new text passes through the field's hex listener and so
                // back into the pojo setting.
                Platform.runLater(() -> writeBlockSize.setText(pojo.getWriteBlockSize()));
            }
        });
        addHexField("EEPROM size", pojo::getByteAlignedEepromSize, pojo::setByteAlignedEepromSize);
        addHexField("EEPROM offset", pojo::getByteAlignedeepromMemoryOffset, pojo::setByteAlignedeepromMemoryOffset);
        addHexField("Config words size", pojo::getByteAlignedConfigSize, pojo::setByteAlignedConfigSize);
        addHexField("Config words offset", pojo::getByteAlignedConfigMemoryOffset, pojo::setByteAlignedConfigMemoryOffset);
        addCheckBox("Program EEPROM", pojo::setProgramEEData);
        addCheckBox("Program config words", pojo::setProgramConfigurationWords);

        Button program = new Button("Program");
        program.setId("program");
        program.setOnAction(event -> program());
        Label progress = new Label();
        progress.textProperty().bind(model.progressProperty());
        Label version = new Label();
        version.textProperty().bind(model.versionProperty());
        version.setWrapText(true);
        version.setMaxWidth(480);
        viewer.getChildren().addAll(settings, new HBox(8, program, progress), version);
        // Stores this object on the Parent, so code that holds only the viewer node can reach the
        // target device.
        viewer.setUserData(this);

        pojo.getConfigurationChangedState().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // The flag is reset first, because a property only notifies on a change. Without
                // the reset, a second request of true would open no dialog.
                pojo.getConfigurationChangedState().set(false);
                configure(pojo.getProtocolType());
            }
        });
        pojo.getConsoleState().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                pojo.getConsoleState().set(false);
                // The window is built once; later requests just show it again and bring it to the
                // front.
                if (console == null) {
                    console = new Console(model);
                }
                console.show();
                console.toFront();
            }
        });
    }

    /**
     * @return the bootload command for the protocol chosen now
     */
    protected abstract ACommand<T> createBootload();

    /**
     * Opens the settings dialog of the protocol and injects the link it sets up.
     */
    protected abstract void configure(String protocol);

    /**
     * The listener is added before setValue, so the setting receives options[0] at once. options
     * must be non-empty, or options[0] throws.
     */
    protected void addChoice(String label, ComboBox<String> choice, String[] options, Consumer<String> setting) {
        choice.getItems().addAll(options);
        choice.valueProperty().addListener((observable, oldValue, newValue) -> setting.accept(newValue));
        choice.setValue(options[0]);
        settings.addRow(settings.getRowCount(), new Label(label), choice);
    }

    protected TextField addHexField(String label, Supplier<String> value, Consumer<String> setting) {
        // The field starts with the supplier's current text. The listener is attached only
        // afterwards, so this initial text is not written back to the setting.
        TextField field = new TextField(value.get());
        field.setAccessibleText(label);
        HexValidator validator = new HexValidator(31);
        validator.setUnits(HexValidator.Units.HEX);
        HexTextFieldChangeListener<T> listener = new HexTextFieldChangeListener<>(field, model, setting);
        listener.setValidator(validator);
        field.textProperty().addListener(listener);
        settings.addRow(settings.getRowCount(), new Label(label), field);
        // Returned so a caller can update the field later, as the write block size observer does.
        return field;
    }

    protected void addCheckBox(String label, Consumer<String> setting) {
        // The box starts unchecked, and nothing is sent until the user toggles it. Then the
        // setting gets "Enabled" or "Disabled".
        CheckBox box = new CheckBox();
        box.selectedProperty().addListener((observable, oldValue, newValue) -> setting.accept(newValue ? "Enabled" : "Disabled"));
        settings.addRow(settings.getRowCount(), new Label(label), box);
    }

    /**
     * Runs the bootload as a task through the injected controller; a failure goes to the console.
     */
    protected void program() {
        // The command is created at click time, so it follows the protocol selected at that
        // moment.
        ACommand<T> bootload = createBootload();
        bootload.setDataModel(model);
        LoraTask task = new LoraTask();
        task.addCommand(bootload);
        task.setOnFailed(event -> model.setConsoleText(bootload.timeStamp(
                Objects.toString(task.getException().getMessage(), task.getException().toString()))));
        mvController.runTask(task);
    }

    /**
     * Shows a dialog with an editable choice per label, the first choice selected.
     * @return the values chosen, or empty if the dialog was cancelled
     */
    protected Optional<String[]> ask(String title, String[] labels, String[]... choices) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(4);
        // There must be one choices array per label, since choices[i] is indexed by the label
        // loop.
        ComboBox<?>[] boxes = new ComboBox<?>[labels.length];
        for (int i = 0; i < labels.length; i++) {
            ComboBox<String> box = new ComboBox<>();
            box.setEditable(true);
            box.getItems().addAll(choices[i]);
            // An empty choices array gives the box an empty starting value.
            box.setValue(choices[i].length > 0 ? choices[i][0] : "");
            boxes[i] = box;
            grid.addRow(i, new Label(labels[i]), box);
        }
        dialog.getDialogPane().setContent(grid);
        // Closing the dialog without a button counts as Cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return Optional.empty();
        }
        // The editor text is read rather than the selected item, so a typed entry missing from the
        // list is returned too, trimmed. For example, " COM7 " comes back as "COM7".
        return Optional.of(Arrays.stream(boxes).map(box -> box.getEditor().getText().trim()).toArray(String[]::new));
    }

    /**
     * Opens a serial port and injects it, or tells the user why it could not be opened. The link
     * that it replaces is closed first, so the port in use can be opened again. Stop bits and
     * parity are given as in STOP_BITS and PARITIES.
     */
    protected void openSerial(Consumer<CommunicationsInterface> inject, String port, String baudRate, String dataBits, String stopBits, String parity) {
        // Injecting null closes the current link through the model's replace, which frees the
        // port. If the open below fails, no link remains.
        inject.accept(null);
        try {
            inject.accept(new SerialCommunications(port, Integer.parseInt(baudRate), Integer.parseInt(dataBits),
                    Math.max(0, Arrays.asList(STOP_BITS).indexOf(stopBits)) + SerialPort.ONE_STOP_BIT, Math.max(0, Arrays.asList(PARITIES).indexOf(parity))));
        } catch (IOException | NumberFormatException | SerialPortInvalidPortException ex) {
            failed(ex);
        }
    }

    protected void failed(Exception ex) {
        model.setConsoleText(ex.getMessage());
        // The message is written to the console log as well as shown in a blocking error alert.
        new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait();
    }

    @Override
    public void setDeviceName(String deviceName) {
        model.setDeviceName(deviceName);
    }

    @Override
    public Parent getViewer() {
        return viewer;
    }

    @Override
    public void injectController(IMVController mvController) {
        this.mvController = mvController;
    }

    @Override
    public void injectModelCommunicationsController(CommunicationsInterface commsInterface) {
        // Here this goes to the main link; a viewer with a second link can override it.
        injectModelCommunicationInterface(commsInterface);
    }

    @Override
    public T getModel() {
        return model;
    }

    @Override
    public void injectModelCommunicationInterface(CommunicationsInterface communications) {
        model.setCommunications(communications);
    }
}
