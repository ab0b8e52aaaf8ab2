/*
 * Tests the updater end to end in child processes. A shared HTTP server script runs on a free
 * local port over a temporary folder, serve places files in that folder under their URL paths, and
 * runUpdater launches the compiled updater headless in a chosen working folder, returning its exit
 * code and merged output. One test serves a runnable JAR of Marker and checks that the old JAR is
 * replaced and the new one started; the other checks that the old JAR stays when nothing matches,
 * the file is missing, or the body is empty.
 */
package com.beldelia.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the updater in its own process, headless, against stubs/UpdateServer.java
class SRUpdaterTest
{
    /**
     * Launching the java of the running runtime keeps the child processes on the same Java as the
     * tests.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Static, so one folder lives for the whole class and files served by one test stay served for
     * later tests.
     */
    @TempDir
    static Path served;
    private static Process server;
    private static String url;

    /**
     * Output holds stdout and stderr together, because runUpdater merges them.
     */
    private record Run(int exitCode, String output) {}

    // Main of the JAR on the server: writes a marker file in its working folder
    public static class Marker
    {
        public static void main(String[] args) throws IOException
        {
            // The relative path resolves against the process's working folder, where the test
            // later looks for it.
            Files.writeString(Path.of("marker"), "started");
        }
    }

    // Start the stand-in update server over a temporary folder
    @BeforeAll
    static void startServer() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
        // that port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Port and folder become the script's args[0] and args[1]; inheritIO lets the server's
        // messages show in the test log.
        server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", String.valueOf(port), served.toString()).inheritIO().start();
        url = "http://127.0.0.1:" + port + "/";

        // Wait until it takes connections
        for (int i = 0; i < 150; i++)
        {
            // A successful connect means the server listens; 150 tries of 100 ms give it about 15
            // seconds.
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException notYet)
            {
                Thread.sleep(100);
            }
        }
        fail("Update server did not start");
    }

    @AfterAll
    static void stopServer()
    {
        server.destroy();
    }

    // Put a file on the server
    private static void serve(String path, byte[] data) throws IOException
    {
        Path file = served.resolve(path);
        // Served paths are nested, so their folders must exist before writing.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    // Run the updater as a user does, in the given folder
    private static Run runUpdater(Path folder) throws Exception
    {
        // The classes path is made absolute because the child's working folder is changed to the
        // given folder.
        Process updater = new ProcessBuilder(JAVA, "-Djava.awt.headless=true", "-Dupdater.url=" + url,
                "-cp", Path.of("target/classes").toAbsolutePath().toString(), "com.beldelia.updater.SRUpdater")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(updater.getInputStream().readAllBytes());
        return new Run(updater.waitFor(), output);
    }

    // Runnable JAR holding the Marker class
    private static byte[] markerJar() throws IOException
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Marker.class.getName());
        // A nested class name such as com.beldelia.updater.SRUpdaterTest$Marker becomes the entry
        // com/beldelia/updater/SRUpdaterTest$Marker.class.
        String entry = Marker.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the JAR stream finishes the archive before toByteArray reads it.
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest); InputStream in = Marker.class.getResourceAsStream("/" + entry))
        {
            jar.putNextEntry(new JarEntry(entry));
            in.transferTo(jar);
        }
        return bytes.toByteArray();
    }

    @Test
    void updatesTheJarAndStartsIt(@TempDir Path folder) throws Exception
    {
        byte[] newJar = markerJar();
        serve("utilities/portscanner/latest/BeldeLiaPortScanner.jar", newJar);
        Path jar = folder.resolve("BeldeLiaPortScanner.jar");
        // Content that differs from the served JAR, so the replacement can be seen.
        Files.writeString(jar, "old");

        Run run = runUpdater(folder);
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Downloading:" + url + "utilities/portscanner/latest/BeldeLiaPortScanner.jar?v="), run.output());
        assertTrue(run.output().contains("Downloaded:BeldeLiaPortScanner.jar"), run.output());
        assertTrue(run.output().contains("COMPLETED"), run.output());
        assertArrayEquals(newJar, Files.readAllBytes(jar));
        assertFalse(Files.exists(folder.resolve("BeldeLiaPortScanner.jar_temp")));

        // The updated JAR was started
        Path marker = folder.resolve("marker");
        // The marker comes from a separate process and may appear after the updater exits, so this
        // polls for up to about 15 seconds.
        for (int i = 0; i < 150 && !Files.exists(marker); i++)
            Thread.sleep(100);
        assertTrue(Files.exists(marker), "updated JAR not started");
    }

    @Test
    void leavesTheOldJarWhenNothingComesDown(@TempDir Path folder) throws Exception
    {
        // No entry's JAR in the folder
        Files.writeString(folder.resolve("Other.jar"), "other");
        String output = runUpdater(folder).output();
        assertTrue(output.contains("No File to update"), output);
        assertFalse(output.contains("Downloading:"), output);

        // The server lacks the file
        Path jar = folder.resolve("BeldeLiaSAPConnector.jar");
        Files.writeString(jar, "old");
        output = runUpdater(folder).output();
        // The server's 404 for a missing file shows up in the updater's output as this exception.
        assertTrue(output.contains("java.io.FileNotFoundException"), output);
        assertFalse(output.contains("COMPLETED"), output);
        assertEquals("old", Files.readString(jar));

        // An empty file on the server
        serve("utilities/sapconnector/latest/BeldeLiaSAPConnector.jar", new byte[0]);
        output = runUpdater(folder).output();
        assertTrue(output.contains("Cannot download file:BeldeLiaSAPConnector.jar"), output);
        assertFalse(output.contains("COMPLETED"), output);
        assertEquals("old", Files.readString(jar));
    }
}
