package support;

import com.microchip.scf.CommunicationsInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs the device stand-in of stubs/ as a user does, and is the link to it over its stdin and
 * stdout.
 */
public class StandIn implements CommunicationsInterface, AutoCloseable {

    private final Process process;
    /**
     * StringBuffer, because the reader thread appends while the test thread reads.
     */
    private final StringBuffer log = new StringBuffer();
    private final Thread reader;

    public StandIn(String... args) throws Exception {
        this(command(args));
    }

    private StandIn(List<String> command) throws Exception {
        process = new ProcessBuilder(command).start();
        // Tests may write only after the device process prints "ready". The 60 seconds leave time
        // for the source launcher to compile the file.
        CountDownLatch ready = new CountDownLatch(1);
        reader = new Thread(() -> {
            // Stdout carries the protocol bytes, so the log comes on stderr.
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    log.append(line).append('\n');
                    if (line.contains("ready")) {
                        ready.countDown();
                    }
                }
            } catch (IOException ex) {
                // The stand-in has ended.
            }
        });
        // As a daemon, a reader still blocked on stderr cannot keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stand-in did not start: " + log);
        }
    }

    private static List<String> command(String... args) {
        // This uses the running JVM's own binary, so the same Java runs the source file. The
        // relative path means tests run from the project root.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "stubs/DeviceStandIn.java"));
        command.addAll(List.of(args));
        return command;
    }

    /** Runs the stand-in behind socat, on a pty linked at the path, as the README shows. */
    public static StandIn onPty(String link, String... args) throws Exception {
        // The command is joined with spaces, so no argument may contain a space.
        return new StandIn(List.of("socat", "pty,raw,echo=0,link=" + link, "EXEC:" + String.join(" ", command(args))));
    }

    /** Ends the stand-in, and gives all it has logged. */
    public String log() throws InterruptedException {
        // Closing first ends the process. The join then waits until the reader has drained all of
        // stderr, so the log is complete.
        close();
        reader.join();
        return log.toString();
    }

    @Override
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    @Override
    public void close() {
        // Only the signal: Process.destroy() would also close this end of its stderr, dropping
        // lines the reader has not yet read.
        process.toHandle().destroy();
    }

    /** Writes the lines to a new .hex file. */
    public static String hexFile(String... lines) throws IOException {
        File file = File.createTempFile("test", ".hex");
        file.deleteOnExit();
        Files.write(file.toPath(), List.of(lines));
        return file.getAbsolutePath();
    }

    /** Starts the FX toolkit once, for the models' screen updates. */
    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs.
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // Already running.
        }
        // Otherwise closing the last window would end the toolkit, and it cannot be started again
        // in this JVM.
        Platform.setImplicitExit(false);
    }
}
