/*
 * Checks which payload BootResolver picks from revision folders under a temporary data root and
 * from a seed folder, what PayloadGc sweeps, and what the ShellCapabilities gate admits. Each test
 * gets a fresh Ed25519 key pair: disk revisions are signed with its private half through
 * Fixtures.publish, and the resolver receives only its public half, so a signature from another
 * key is refused. Seeds are published unsigned. The fallback test changes the same folders step by
 * step, so each of its assertions depends on the changes made before it.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.Fixtures;
import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/** Which payload a boot runs: disk revisions and the seed, with every fallback. */
class BootResolverTest {

    /**
     * Accepts every requirement, so the requirements never decide the outcome in the tests that
     * use it.
     */
    private static final Predicate<Manifest.Requires> ANY = requires -> true;

    @TempDir
    Path root;

    private AppLayout layout;
    private KeyPair keys;

    @BeforeEach
    void setUp() throws Exception {
        // The data root is a subfolder of the temp dir, which keeps the jar and seed folders
        // outside the layout.
        layout = new AppLayout(root.resolve("data"));
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private Path jar(String name) throws Exception {
        // A separate folder per call and nanoTime in the content mean two jars with the same name
        // share neither a path nor a sha512.
        Path dir = Files.createDirectories(root.resolve("jars").resolve(name + System.nanoTime()));
        return Files.writeString(dir.resolve(name), "contenu de " + name + " " + System.nanoTime());
    }

    private Path onDisk(long revision) throws Exception {
        // The manifest revision equals the folder name, the pairing that the folder-5 check later
        // breaks.
        Fixtures.publish(layout.payloadDir(revision), revision, List.of(jar("p" + revision + ".jar")), keys.getPrivate());
        return layout.payloadDir(revision);
    }

    private ResolvedPayload seed(long revision) throws Exception {
        Path dir = root.resolve("seed" + revision);
        // A null key writes seed-manifest.json without a signature; orElseThrow fails the test if
        // SeedSource refuses the folder.
        Fixtures.publish(dir, revision, List.of(jar("seed.jar")), null);
        return SeedSource.resolve(dir, 4).orElseThrow();
    }

    private Optional<ResolvedPayload> resolve(State state, ResolvedPayload seed, Predicate<Manifest.Requires> gate) {
        return BootResolver.resolve(layout, state, List.of(keys.getPublic()), 4, seed, gate);
    }

    @Test
    void theHighestRevisionWinsAndDiskBeatsTheSeedOnATie() throws Exception {
        onDisk(2);
        Path three = onDisk(3);
        ResolvedPayload seedThree = seed(3);

        // Disk and seed both hold revision 3, and the disk folder is chosen, with a classpath
        // naming the jar inside that folder.
        ResolvedPayload resolved = resolve(State.EMPTY, seedThree, ANY).orElseThrow();
        assertEquals(3, resolved.revision());
        assertEquals(three, resolved.dir());
        assertEquals(List.of(three.resolve("p3.jar")), resolved.classpath());

        ResolvedPayload seedFour = seed(4);
        // A seed at 4, above disk revision 3, is returned as is.
        assertEquals(seedFour, resolve(State.EMPTY, seedFour, ANY).orElseThrow());
    }

    @Test
    void aRevisionThatFailsAnyCheckFallsBackToTheNextOne() throws Exception {
        onDisk(2);
        Path three = onDisk(3);
        ResolvedPayload seed = seed(1);

        State badThree = new State(0, 0, 0, 0, 0, Set.of(), 3, 2, Set.of(3L), 0, Set.of(), new State.ShellState(0, 0, 0));
        // With this state, revision 3 is passed over although its files are intact, so 2 is
        // chosen.
        assertEquals(2, resolve(badThree, seed, ANY).orElseThrow().revision());

        // Overwriting the jar breaks its sha512 against the signed manifest; revision 3 stays
        // broken for the rest of this test.
        Files.writeString(three.resolve("p3.jar"), "altéré");
        assertEquals(2, resolve(State.EMPTY, seed, ANY).orElseThrow().revision());

        // A folder named 5 holding revision 2's signed manifest is not revision 5.
        Path five = Files.createDirectories(layout.payloadDir(5));
        for (String name : List.of("manifest.json", "manifest.json.sig", "p2.jar")) {
            Files.copy(layout.payloadDir(2).resolve(name), five.resolve(name));
        }
        // Revision 3 is still altered, so 2 remains the highest revision that passes.
        assertEquals(2, resolve(State.EMPTY, seed, ANY).orElseThrow().revision());

        // Signed by another key: not trusted.
        KeyPair stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Files.writeString(layout.payloadDir(2).resolve("manifest.json.sig"),
                Fixtures.sign(stranger.getPrivate(), Files.readAllBytes(layout.payloadDir(2).resolve("manifest.json"))));
        // No disk revision passes any more, so the seed at revision 1 is returned.
        assertEquals(seed, resolve(State.EMPTY, seed, ANY).orElseThrow());

        // A gate that refuses everything also rejects the seed, which leaves nothing to run.
        assertEquals(Optional.empty(), resolve(State.EMPTY, seed, requires -> false));
        State minSafeTwo = new State(0, 2, 0, 0, 0, Set.of(), 0, 0, Set.of(), 0, Set.of(), new State.ShellState(0, 0, 0));
        // With this state, the revision-1 seed is refused as well.
        assertEquals(Optional.empty(), resolve(minSafeTwo, seed, ANY));
    }

    @Test
    void theSweepKeepsTheRevisionsStillInUse() throws Exception {
        for (long revision = 1; revision <= 6; revision++) {
            Files.createDirectories(layout.payloadDir(revision));
        }
        State state = new State(5, 0, 3, 0, 0, Set.of(), 0, 0, Set.of(), 0, Set.of(), new State.ShellState(0, 0, 0));

        // Of the six folders, 1 and 4 are removed; 5 and 3, both set in the state, survive along
        // with 6 and 2.
        assertEquals(List.of(1L, 4L), PayloadGc.sweep(layout, state, 6, 2));
        // The listing returns the surviving revisions from highest to lowest.
        assertEquals(List.of(6L, 5L, 3L, 2L), BootResolver.revisionsOnDisk(layout));
    }

    @Test
    void theGateAdmitsOnlyWhatThisJvmOffers() {
        ShellCapabilities jvm = new ShellCapabilities(25, Set.of("java.base", "javafx.base", "javafx.controls"),
                Optional.of("21.0.2"), Set.of("ALL-UNNAMED"));
        Predicate<Manifest.Requires> gate = jvm.gate();
        List<String> fx = List.of("javafx.controls");
        List<String> base = List.of("java.base");
        List<String> unnamed = List.of("ALL-UNNAMED");

        // The accepted case asks only for what this JVM offers; a JavaFX version of "21" is
        // admitted against "21.0.2".
        assertTrue(gate.test(new Manifest.Requires(25, "21", fx, base, unnamed)));
        // Each refused case changes one argument of the accepted one: feature 26 above 25, an
        // unoffered java.sql, version "22", then an unoffered javafx.graphics grant.
        assertFalse(gate.test(new Manifest.Requires(26, "21", fx, base, unnamed)));
        assertFalse(gate.test(new Manifest.Requires(21, "21", fx, List.of("java.sql"), unnamed)));
        assertFalse(gate.test(new Manifest.Requires(21, "22", fx, base, unnamed)));
        assertFalse(gate.test(new Manifest.Requires(21, "21", fx, base, List.of("javafx.graphics"))));
        // A JVM with no JavaFX version refuses a requirement that names JavaFX modules.
        assertFalse(new ShellCapabilities(25, Set.of("java.base", "javafx.controls"), Optional.empty(), Set.of())
                .gate().test(new Manifest.Requires(21, "21", fx, base, List.of())));

        // Built from the running JVM's feature version and java.base alone, so the detected
        // capabilities must accept it wherever the test runs.
        Manifest.Requires plain = new Manifest.Requires(Runtime.version().feature(), "21", List.of(), base, List.of());
        assertTrue(ShellCapabilities.detect().gate().test(plain));
    }
}
