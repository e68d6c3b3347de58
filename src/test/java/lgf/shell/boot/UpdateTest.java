/*
 * Drives RemoteUpdater and ShellUpdater against an HTTPS server from Fixtures.serve that serves
 * the www folder of a temporary root, while the shell's data layout lives under data in the same
 * root. setUp gives each test a fresh server, client, layout, Ed25519 key pair and Preferences
 * node; serveRevision publishes a signed manifest and its jar under www/payload, and tryUpdate
 * runs one update trusting only the test key. The payload tests check what reaches StateStore and
 * the disk, including that each refused update leaves nothing behind; the last test covers a shell
 * setup's download, digest check and hand-off to a recording installer.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import lgf.shell.Fixtures;
import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/** Payload and shell updates against an HTTPS server on loopback. */
class UpdateTest {

    @TempDir
    Path root;

    private Path www;
    private HttpsServer server;
    private HttpClient http;
    private String origin;
    private AppLayout layout;
    private KeyPair keys;
    private Preferences node;
    private PreferencesFloorMirror mirror;

    @BeforeEach
    void setUp() throws Exception {
        // Everything under www is served, so www/payload answers at the /payload/ path the
        // manifests point to.
        www = Files.createDirectories(root.resolve("www/payload"));
        server = Fixtures.serve(root.resolve("www"));
        http = Fixtures.client();
        // Built from the port the server actually bound, so any free port works.
        origin = "https://localhost:" + server.getAddress().getPort();
        layout = new AppLayout(root.resolve("data"));
        // Both roots exist up front; assertNothingStaged lists stagingRoot, which Files.list
        // cannot do on a missing directory.
        Files.createDirectories(layout.stagingRoot());
        Files.createDirectories(layout.payloadsRoot());
        // Only this key's public half is trusted by tryUpdate, so a signature from any other key
        // must be rejected.
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // A random node name keeps each test's floor mirror apart in the persistent user
        // preferences tree, which is why tearDown removes the node.
        node = Preferences.userRoot().node("lgf-test-" + UUID.randomUUID());
        mirror = new PreferencesFloorMirror(node);
    }

    @AfterEach
    void tearDown() throws Exception {
        server.stop(0);
        node.removeNode();
    }

    /** Serves a signed manifest of {@code revision} with one jar, whose served bytes may differ. */
    private void serveRevision(long revision, long minSafeRevision, String servedJar) throws Exception {
        // The jar text includes the revision, so each revision gets its own digests.
        Path jar = Files.writeString(root.resolve("p" + revision + ".jar"), "payload " + revision);
        // The manifest is built from the local jar and lists it under origin plus /payload/.
        byte[] manifest = Fixtures.manifest(revision, minSafeRevision, origin + "/payload/", List.of(jar), "")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(www.resolve("manifest.json"), manifest);
        Files.writeString(www.resolve("manifest.json.sig"), Fixtures.sign(keys.getPrivate(), manifest));
        // servedJar replaces the bytes actually served, so the download no longer matches what the
        // manifest lists; null serves the listed bytes unchanged.
        Files.writeString(www.resolve(jar.getFileName()), servedJar == null ? Files.readString(jar) : servedJar);
    }

    private UpdateOutcome tryUpdate(State state, long seedRevision) {
        // The requires -> true filter accepts whatever the manifest requires, so requirements
        // never cause a refusal here.
        RemoteUpdater updater = new RemoteUpdater(new RemoteManifestFetcher(http, URI.create(origin + "/payload/")),
                new JarStager(http), List.of(keys.getPublic()), 4, requires -> true, mirror);
        return updater.tryUpdate(layout, state, seedRevision);
    }

    private void assertNothingStaged() throws Exception {
        // No state file, no revision directory and an empty staging area: a refused update left no
        // trace.
        assertFalse(Files.exists(layout.stateFile()));
        assertEquals(List.of(), BootResolver.revisionsOnDisk(layout));
        try (var leftovers = Files.list(layout.stagingRoot())) {
            assertEquals(0, leftovers.count());
        }
    }

    @Test
    void aNewRevisionIsStagedCommittedAndThenBootable() throws Exception {
        serveRevision(3, 2, null);

        UpdateOutcome outcome = tryUpdate(State.EMPTY, 1);

        // Revision 3 is newer than both the empty state and seed 1, so it is committed.
        assertEquals(Optional.of(3L), outcome.committedRevision());
        State state = StateStore.load(layout);
        assertEquals(3, state.revision());
        assertEquals(2, state.minSafeRevision());
        // BootResolver, checking the committed revision with the same trusted key, picks 3 to
        // boot.
        assertEquals(3, BootResolver.resolve(layout, state, List.of(keys.getPublic()), 4, null, requires -> true)
                .orElseThrow().revision());

        // Served again, the same revision is not new: the manifest comes back, nothing is written.
        UpdateOutcome again = tryUpdate(state, 1);
        assertEquals(Optional.empty(), again.committedRevision());
        assertEquals(3, again.manifest().orElseThrow().revision());
        assertEquals(state, StateStore.load(layout));
    }

    @Test
    void refusedUpdatesWriteNothing() throws Exception {
        // The served jar reads "payload 9" while the manifest describes "payload 3", so its digest
        // differs and the outcome is UpdateOutcome.EMPTY, not even a manifest.
        serveRevision(3, 0, "payload 9");
        assertEquals(UpdateOutcome.EMPTY, tryUpdate(State.EMPTY, 0), "jar whose sha512 differs");
        assertNothingStaged();

        serveRevision(3, 0, null);
        // Revision 3 against seed 3 is not newer, so nothing is committed; only committedRevision
        // is checked.
        assertEquals(Optional.empty(), tryUpdate(State.EMPTY, 3).committedRevision(), "not newer than the seed");
        assertNothingStaged();

        // Raising the mirrored floor to 4 makes the still-served revision 3 an older manifest,
        // refused as a replay.
        mirror.bumpTo(4);
        assertEquals(UpdateOutcome.EMPTY, tryUpdate(State.EMPTY, 0), "replayed manifest older than the floor");
        assertNothingStaged();

        // The signature now comes from an unrelated key over other bytes, so verification with the
        // test key fails.
        Files.writeString(www.resolve("manifest.json.sig"), Fixtures.sign(
                KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate(), new byte[] {1}));
        assertEquals(UpdateOutcome.EMPTY, tryUpdate(State.EMPTY, 0), "bad signature");
        assertNothingStaged();
    }

    /** Records the launch instead of starting an OS helper. */
    private static final class RecordingInstaller implements ShellInstaller {
        /**
         * Setup paths in call order; an empty list means the installer was never reached.
         */
        final List<Path> launched = new ArrayList<>();

        @Override
        public String setupFileName() {
            return "setup.tar.gz";
        }

        @Override
        public void launchDetached(Path setup, String launcherCommand, long shellPid) {
            launched.add(setup);
        }
    }

    @Test
    void aShellSetupIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // The archive sits under www/launcher/setup, the path named in the announced URL.
        Path setup = Files.writeString(Files.createDirectories(root.resolve("www/launcher/setup")).resolve("s.tar.gz"),
                "archive du shell 5");
        String url = "https://files.shell-updates.example/launcher/setup/s.tar.gz";
        RecordingInstaller installer = new RecordingInstaller();
        // The mapper swaps the announced host for the loopback origin, so the download reaches the
        // test server while the manifest keeps the announced host.
        ShellUpdater updater = new ShellUpdater(http, installer,
                announced -> URI.create(announced.replace("https://files.shell-updates.example", origin)));

        // A digest of zeros cannot match the archive, so runShellUpdate returns false before the
        // installer is called.
        Manifest.LatestShell tampered = new Manifest.LatestShell(5, url, "0".repeat(64), Files.size(setup));
        assertFalse(Bootstrap.runShellUpdate(updater, layout, State.EMPTY, tampered, 10_000));
        assertEquals(List.of(), installer.launched);

        // Fixtures.sha supplies the archive's real SHA-256, so the check passes.
        Manifest.LatestShell five = new Manifest.LatestShell(5, url, Fixtures.sha("SHA-256", setup), Files.size(setup));
        assertTrue(Bootstrap.runShellUpdate(updater, layout, State.EMPTY, five, 10_000));
        assertEquals("archive du shell 5", Files.readString(installer.launched.getFirst()));
        // The shell record is committed with version 5 and one attempt.
        assertEquals(new State.ShellState(0, 5, 1), StateStore.load(layout).shell());
    }
}
