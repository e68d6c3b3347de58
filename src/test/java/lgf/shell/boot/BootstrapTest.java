/*
 * Each test starts the shell through Fixtures.shell with a fresh home directory and a list of JVM
 * options, then checks the exit code, the captured output and the state.properties file left under
 * that home. The helpers build what a run needs: data and state locate and read the persisted
 * state, offline yields an update URL with no listener, and appImageWithSeed lays out an app image
 * carrying revision 1 as its seed. The cases cover dev mode, a download from an update server
 * started as a separate process, the offline fallback to the seed, and the setting aside of a
 * revision that fails twice.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.Fixtures;
import lgf.shell.Fixtures.Run;

/** The shell's jobs, started as a user starts them: a child JVM with its own user.home. */
class BootstrapTest {

    @TempDir
    Path temp;

    /**
     * Directory under the given home where the shell keeps its state and revisions; the failure
     * test places a revision in its payloads folder and the shell runs it from there.
     */
    private Path data(Path home) {
        return home.resolve(".local/share/LGF-Launcher");
    }

    /**
     * Files.newBufferedReader throws when the shell never wrote state.properties, so call this
     * only after a run that must record state; the dev-mode test checks with Files.exists instead.
     */
    private Properties state(Path home) throws Exception {
        Properties state = new Properties();
        try (Reader in = Files.newBufferedReader(data(home).resolve("state.properties"))) {
            state.load(in);
        }
        return state;
    }

    /** An update URL on which nothing listens. */
    private static String offline() throws Exception {
        // Port 0 lets the OS pick a free loopback port, and the socket closes when the try block
        // ends, so the returned URL names a port with no listener and a connection to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "-Dlgf.update.url=https://localhost:" + socket.getLocalPort() + "/";
        }
    }

    /** An app-image whose seed is the stand-in payload as revision 1; the options that run it offline. */
    private List<String> appImageWithSeed() throws Exception {
        Path app = temp.resolve("LGF-Launcher");
        // Only the bin folder is created; the launcher file itself is never written, since the
        // option below needs just its path.
        Path launcher = Files.createDirectories(app.resolve("bin")).resolve("LGF-Launcher");
        // Revision 1 goes into lib/app/seed with no signing key, whereas the failure test
        // publishes its revision with Fixtures.stubSigningKey.
        Fixtures.publish(app.resolve("lib/app/seed"), 1, List.of(Fixtures.stubPayloadJar(temp, "payload.jar")), null);
        // The seed test expects the jar under lib/app/seed to run, so the shell must find the
        // image from this app path; the second option keeps any update check offline.
        return List.of("-Djpackage.app-path=" + launcher, offline());
    }

    @Test
    void devModeRunsThePayloadWithItsArguments() throws Exception {
        Path jar = Fixtures.stubPayloadJar(temp, "payload.jar");
        Path home = temp.resolve("home");

        // lgf.dev.payload names the jar directly; a and b follow as program arguments.
        Run run = Fixtures.shell(home, List.of("-Dlgf.dev.payload=" + jar), "a", "b");

        assertEquals(0, run.exit(), run.output());
        // The output must hold the jar path followed by "avec les arguments" and the argument
        // list, showing that both reached the payload.
        assertTrue(run.output().contains(temp + "/payload.jar avec les arguments [a, b]"), run.output());
        assertFalse(Files.exists(data(home).resolve("state.properties")), "dev mode writes no state");
    }

    @Test
    void managedModeStagesTheServedRevisionRunsItAndRecordsItHealthy() throws Exception {
        Path jar = Fixtures.stubPayloadJar(temp, "payload.jar");
        // Runs stubs/UpdateServer.java from source with an OS-chosen port and revision 1 built
        // from the jar; the relative path needs the project root as working directory, and stderr
        // is discarded rather than piped.
        Process server = new ProcessBuilder(Fixtures.JAVA, "stubs/UpdateServer.java", "--port", "0",
                "--revision", "1", jar.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String served = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Path home = temp.resolve("home");

            Run run = Fixtures.shell(home, List.of("-Dlgf.update.url=" + served.substring(served.indexOf("https://"))),
                    "x");

            assertEquals(0, run.exit(), run.output());
            // The jar ran from payloads/1, so the served revision was downloaded and staged before
            // the launch.
            assertTrue(run.output().contains("/payloads/1/payload.jar avec les arguments [x]"), run.output());
            assertEquals("1", state(home).getProperty("revision"));
            assertEquals("1", state(home).getProperty("healthyRevision"));
            // A launching.revision of 0 shows the launch mark was cleared after the successful
            // run.
            assertEquals("0", state(home).getProperty("launching.revision"));
        } finally {
            // The server runs until stopped, so it is destroyed even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    void theAppImageRunsItsSeedWhenNoServerAnswers() throws Exception {
        Path home = temp.resolve("home");

        // Nothing answers on the offline port, so revision 1 from the seed is the only one
        // available.
        Run run = Fixtures.shell(home, appImageWithSeed());

        assertEquals(0, run.exit(), run.output());
        assertTrue(run.output().contains("/lib/app/seed/payload.jar avec les arguments []"), run.output());
        // The seed revision is recorded as healthy just as a downloaded one is.
        assertEquals("1", state(home).getProperty("healthyRevision"));
    }

    @Test
    void aRevisionThatFailsTwiceIsSetAsideForTheSeed() throws Exception {
        Path home = temp.resolve("home");
        // This Main throws at once, so every launch of the revision fails inside the payload
        // rather than while loading it.
        Path failing = Fixtures.payloadJar(temp, "failing.jar", """
                package lgf.launcher;
                public final class Main {
                    public static void main(String[] args) {
                        throw new IllegalStateException("panne du payload");
                    }
                }
                """);
        // Signed revision 2 sits in the data directory and is newer than seed 1, so the shell
        // picks it first.
        Fixtures.publish(data(home).resolve("payloads/2"), 2, List.of(failing), Fixtures.stubSigningKey());
        // All three runs share these options, hence the same app image and the same offline port.
        List<String> options = appImageWithSeed();

        Run first = Fixtures.shell(home, options);
        assertNotEquals(0, first.exit(), first.output());
        assertTrue(first.output().contains("panne du payload"), first.output());
        // One failure so far: revision 2 with count 1, and bad.revisions written but empty.
        assertEquals("2", state(home).getProperty("failing.revision"));
        assertEquals("1", state(home).getProperty("failing.count"));
        assertEquals("", state(home).getProperty("bad.revisions"));

        assertNotEquals(0, Fixtures.shell(home, options).exit());
        // The second consecutive failure moves revision 2 into bad.revisions.
        assertEquals("2", state(home).getProperty("bad.revisions"));

        Run third = Fixtures.shell(home, options);
        assertEquals(0, third.exit(), third.output());
        // With revision 2 set aside, the third run falls back to seed revision 1 and succeeds.
        assertTrue(third.output().contains("/lib/app/seed/payload.jar"), third.output());
    }
}
