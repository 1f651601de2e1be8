/*
 * Opens the real TopLevel window and drives it through lookups of its controls, menu items and
 * dialogs, then checks the models and console text behind them. All scene access goes through
 * fx(), which runs a Callable on the FX thread and waits for its result; until() polls a condition
 * the same way. One stage is shared by every test, so each test first picks its own architecture
 * and protocol with choose(). Open dialogs are found among all windows by their DialogPane root.
 */
package toplevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import console.Console;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.StandIn;

import targetdevice.ATargetDevice;

import unified.bootloader.model.UBootModel;
import unified.bootloader.model32bit.UBootModel32bit;

/**
 * Drives the real main window, headless under Xvfb.
 */
class TopLevelTest {

    /**
     * Opened once in start() and reused by every test, so a test's settings can still be in place
     * when the next test runs.
     */
    static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        StandIn.startFx();
        stage = open();
    }

    /**
     * TopLevel.start builds JavaFX nodes, so it runs on the FX thread through fx().
     */
    static Stage open() throws Exception {
        return fx(() -> {
            Stage window = new Stage();
            new TopLevel().start(window);
            return window;
        });
    }

    /**
     * The FutureTask passes the result, or any exception thrown on the FX thread, back to the
     * caller. get throws TimeoutException after 10 seconds.
     */
    static <V> V fx(Callable<V> action) throws Exception {
        FutureTask<V> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 200 checks 50 ms apart, about 10 seconds plus the time each check takes. The last
        // assert checks once more, so a timeout fails as an assertion.
        for (int i = 0; i < 200 && !fx(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(fx(condition));
    }

    static MenuItem menuItem(String text) {
        return menuItem(stage, text);
    }

    static MenuItem menuItem(Stage window, String text) {
        // Expects a BorderPane root with a MenuBar on top and returns the first item in any menu
        // whose text matches exactly. orElseThrow fails when no item matches.
        return ((MenuBar) ((BorderPane) window.getScene().getRoot()).getTop()).getMenus().stream()
                .flatMap(menu -> menu.getItems().stream()).filter(item -> item.getText().equals(text)).findFirst().orElseThrow();
    }

    /**
     * The cast is unchecked, so the caller's declared type decides T; the viewer's user data is
     * the target device.
     */
    @SuppressWarnings("unchecked")
    static <T extends ATargetDevice<?>> T choose(String architecture, String protocol) throws Exception {
        return fx(() -> {
            ((ComboBox<String>) stage.getScene().lookup("#deviceArchitectureOptions")).setValue(architecture);
            // The viewer is read after the architecture is set, so it is the viewer for that
            // architecture, and the protocol is chosen on it.
            Node viewer = ((Pane) stage.getScene().lookup("#attachingPane")).getChildren().get(0);
            ((ComboBox<String>) viewer.lookup("#protocolOptions")).setValue(protocol);
            return (T) viewer.getUserData();
        });
    }

    /** Opens the settings dialog of the menu item, types the values into its boxes, and presses OK. */
    static void settings(String item, String... values) throws Exception {
        // The item is fired without waiting on it; the test thread stays free to poll for the
        // dialog it opens.
        Platform.runLater(() -> menuItem(item).fire());
        // The settings dialog is recognised as the one open dialog pane that has a content node.
        until(() -> dialogs().anyMatch(dialog -> dialog.getContent() != null));
        fx(() -> {
            DialogPane dialog = dialogs().filter(pane -> pane.getContent() != null).findFirst().orElseThrow();
            // The values go into the combo-box editors in lookup order, so the i-th value fills
            // the i-th box. More values than boxes would overrun the array.
            Object[] boxes = dialog.getContent().lookupAll(".combo-box").toArray();
            for (int i = 0; i < values.length; i++) {
                ((ComboBox<?>) boxes[i]).getEditor().setText(values[i]);
            }
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /**
     * Every open window whose scene root is a DialogPane.
     */
    static Stream<DialogPane> dialogs() {
        return Window.getWindows().stream().map(window -> window.getScene().getRoot())
                .filter(root -> root instanceof DialogPane).map(root -> (DialogPane) root);
    }

    static boolean alertSays(String text) {
        // True when any open dialog's content text contains the text.
        return dialogs().anyMatch(dialog -> dialog.getContentText() != null && dialog.getContentText().contains(text));
    }

    static void closeDialogs() throws Exception {
        fx(() -> {
            // toList takes a snapshot first, because pressing OK closes a dialog and so changes
            // the window list being streamed.
            dialogs().toList().forEach(dialog -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
            return null;
        });
    }

    @Test
    void windowOpensWithVersionTitleAndIcon() {
        assertTrue(stage.isShowing());
        // The title ends in a version of three dot-separated numbers.
        assertTrue(stage.getTitle().matches("Unified Bootloader Application \\d+\\.\\d+\\.\\d+"), stage.getTitle());
        assertEquals(1, stage.getIcons().size());
    }

    @Test
    void aboutShowsTheBuildInformation() throws Exception {
        Platform.runLater(() -> menuItem("About").fire());
        until(() -> alertSays("Unified Bootloader Application v0.1.14"));
        closeDialogs();
    }

    @Test
    void settingsItemsFollowTheChosenProtocol() throws Exception {
        choose("8-bit", "I2C");
        // Choosing I2C disables the Serial item and enables I2C; UART does the reverse.
        assertTrue(fx(() -> menuItem("Serial").isDisable() && !menuItem("I2C").isDisable()));
        choose("8-bit", "UART");
        assertTrue(fx(() -> !menuItem("Serial").isDisable() && menuItem("I2C").isDisable()));
        choose("32-bit", "UDP");
        // For 32-bit UDP, the UDP item is enabled, while Serial and USB are disabled.
        assertTrue(fx(() -> menuItem("Serial").isDisable() && !menuItem("UDP").isDisable() && menuItem("USB").isDisable()));
    }

    @Test
    void invalidHexEntryPulsesAndKeepsTheSetting() throws Exception {
        ATargetDevice<UBootModel> device = choose("8-bit", "UART");
        // The field is found by its accessible text rather than an id.
        TextField field = fx(() -> (TextField) device.getViewer().lookupAll(".text-field").stream()
                .filter(node -> "Bootloader offset".equals(node.getAccessibleText())).findFirst().orElseThrow());
        fx(() -> {
            field.setText("0xZZ");
            return null;
        });
        // Invalid text leaves the stored offset unchanged, and the field then fades below full
        // opacity.
        assertEquals("0x400", device.getModel().ubootPojo.getBootloaderOffset());
        until(() -> field.getOpacity() < 1.0);
        fx(() -> {
            field.setText("2048");
            return null;
        });
        // Decimal 2048 is stored in its hex form, 0x800, and the field returns to full opacity.
        assertEquals("0x800", device.getModel().ubootPojo.getBootloaderOffset());
        assertEquals(1.0, fx(field::getOpacity));
    }

    @Test
    void programWithoutHexFileTellsTheConsole() throws Exception {
        // Before an architecture is chosen there is no console to show.
        Stage fresh = open();
        assertTrue(fx(() -> menuItem(fresh, "Console").isDisable()));
        fx(() -> {
            fresh.close();
            return null;
        });
        // Choosing an architecture enables the Console item.
        ATargetDevice<UBootModel> device = choose("8-bit", "UART");
        assertFalse(fx(() -> menuItem("Console").isDisable()));
        fx(() -> {
            ((Button) device.getViewer().lookup("#program")).fire();
            return null;
        });
        // With no hex file set, pressing program ends with the same message that the command tests
        // expect.
        until(() -> device.getModel().getConsoleText().contains("Hex File is Invalid"));
        fx(() -> {
            menuItem("Console").fire();
            return null;
        });
        // The console is a Console window whose scene root is a TextArea holding the model's
        // console text.
        until(() -> Window.getWindows().stream().anyMatch(window -> window instanceof Console
                && ((TextArea) window.getScene().getRoot()).getText().contains("Hex File is Invalid")));
        assertFalse(device.getModel().ubootPojo.getConsoleState().get());
    }

    @Test
    void udpSettingsPointTheDeviceAtTheAddress() throws Exception {
        ATargetDevice<UBootModel32bit> device = choose("32-bit", "UDP");
        // The first two boxes of the UDP dialog take the host and the port.
        settings("UDP", "localhost", "6234");
        // The output stream appears only after OK has been handled, so it is polled for.
        until(() -> device.getModel().getOutputStream() != null);
        assertEquals("localhost", device.getModel().talvaRaPojo32bit.getIpAddress());
        assertEquals("6234", device.getModel().talvaRaPojo32bit.getIpPort());
        // The UDP settings are marked configured, and the pending-change flag is cleared.
        assertTrue(device.getModel().talvaRaPojo32bit.getConfigured().get());
        assertFalse(device.getModel().ubootPojo32Bit.getConfigurationChangedState().get());
    }

    @Test
    void serialSettingsTakeThePortInUseAgain() throws Exception {
        // The path includes this process's id, so each run gets its own pty link.
        String port = System.getProperty("java.io.tmpdir") + "/ttyTopLevelTest" + ProcessHandle.current().pid();
        ATargetDevice<UBootModel> uboot = choose("8-bit", "UART");
        // A hex file is set so that programming can run to the end.
        uboot.getModel().ubootPojo.setFileName(StandIn.hexFile(":080400000102030405060708D0", ":00000001FF"));
        // The StandIn process runs behind socat on a pty linked at the path.
        try (StandIn device = StandIn.onPty(port, "uart")) {
            // The same port is applied twice. The second apply must reopen the port the first one
            // took, which the missing "Could not open" text confirms.
            settings("Serial", port, "115200");
            settings("Serial", port, "9600");
            fx(() -> {
                ((Button) uboot.getViewer().lookup("#program")).fire();
                return null;
            });
            until(() -> uboot.getModel().getConsoleText().contains("Bootloading Successful"));
            assertFalse(uboot.getModel().getConsoleText().contains("Could not open"), uboot.getModel().getConsoleText());
        } finally {
            // Any alert left open is closed, so later dialog lookups do not find it.
            closeDialogs();
            fx(() -> {
                // The file name is cleared so that a later test on the shared window finds no hex
                // file, whatever order the tests run in.
                uboot.getModel().ubootPojo.setFileName(null);
                return null;
            });
        }
    }

    @Test
    void aPortThatDoesNotExistIsNamedInAnAlertAndTheConsole() throws Exception {
        ATargetDevice<UBootModel> device = choose("8-bit", "I2C");
        // A path that does not exist must be named both in an alert and in the console text.
        settings("I2C", "/tmp/nope");
        until(() -> alertSays("/tmp/nope"));
        assertTrue(device.getModel().getConsoleText().contains("/tmp/nope"), device.getModel().getConsoleText());
        closeDialogs();
    }
}
