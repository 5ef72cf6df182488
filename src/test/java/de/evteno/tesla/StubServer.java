/*
 * Launches the stub source file as a separate java process with the given NAME:STATE vehicles,
 * blocks until its first output line arrives, and stops the process on close.
 */
package de.evteno.tesla;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/TeslaOwnerApiStub.java as its own process on the port that Surefire's settings name.
 */
final class StubServer implements AutoCloseable {

    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private final Process process;

    StubServer(String... vehicles) throws IOException {
        // List.of rejects nulls, so an unset stub.source or stub.port property fails here with
        // NullPointerException.
        var command = new ArrayList<>(List.of(JAVA, System.getProperty("stub.source"), System.getProperty("stub.port")));
        command.addAll(List.of(vehicles));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // With stderr merged, a compile error or stack trace arrives as this line and fails the
        // check.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening"))
            throw new IllegalStateException("stand-in did not start: " + line);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
