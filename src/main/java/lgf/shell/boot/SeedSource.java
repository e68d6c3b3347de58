package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/**
 * Locates the payload bundled with the shell inside the application image:
 * <pre>
 *   {app}/seed/&lt;jar&gt;.jar
 *   {app}/seed/seed-manifest.json
 * </pre>
 * It gives the launcher something to run when no other payload is available.
 */
public final class SeedSource {

    private static final String SEED_MANIFEST = "seed-manifest.json";
    private SeedSource() {
    }

    public static Optional<Path> locate() {
        // jpackage sets this property in its native launchers; without it no seed is found.
        return locate(System.getProperty("jpackage.app-path"));
    }

    /**
     * Finds the {@code seed} directory from jpackage's launcher path by probing, in order,
     * {@code app/seed} beside the launcher's directory, then {@code lib/app/seed} and
     * {@code app/seed} under its parent.
     */
    public static Optional<Path> locate(String appPath) {
        if (appPath == null || appPath.isBlank()) {
            return Optional.empty();
        }
        // Example: /opt/lgf/bin/LGF-Launcher probes /opt/lgf/bin/app/seed, then
        // /opt/lgf/lib/app/seed, then /opt/lgf/app/seed.
        Path parent = Path.of(appPath).toAbsolutePath().getParent();
        if (parent == null) {
            return Optional.empty();
        }
        Path beside = parent.resolve("app").resolve("seed");
        if (Files.isDirectory(beside)) {
            return Optional.of(beside);
        }
        Path root = parent.getParent();
        if (root == null) {
            return Optional.empty();
        }
        Path underLib = root.resolve("lib").resolve("app").resolve("seed");
        if (Files.isDirectory(underLib)) {
            return Optional.of(underLib);
        }
        Path underApp = root.resolve("app").resolve("seed");
        return Files.isDirectory(underApp) ? Optional.of(underApp) : Optional.empty();
    }

    /**
     * Loads the bundled seed manifest, checks this shell can run it, and verifies every jar against the manifest's
     * sha512.
     * @param shellVersion this shell's version, compared against {@link Manifest#minShellVersion()}
     * @return the resolved seed, or empty if the directory is missing, the manifest cannot be read or parsed, the
     * shell is too old, or a jar does not match its hash.
     */
    public static Optional<ResolvedPayload> resolve(Path seedDir, long shellVersion) {
        if (seedDir == null || !Files.isDirectory(seedDir)) {
            return Optional.empty();
        }
        Manifest manifest;
        try {
            // RuntimeException is caught too, so a malformed manifest yields empty instead of
            // aborting the boot.
            manifest = ManifestParser.parseSeedManifest(Files.readAllBytes(seedDir.resolve(SEED_MANIFEST)));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
        // A seed that needs a newer shell is ignored, e.g. minShellVersion 5 with shell version 4.
        if (manifest.minShellVersion() > shellVersion) {
            return Optional.empty();
        }
        // Classpath order follows the manifest's jar order.
        List<Path> classpath = manifest.jars().stream().map(j -> seedDir.resolve(j.name())).toList();
        // Every jar is rehashed on each call. With an empty jar list allMatch is true, so the seed
        // resolves with an empty classpath.
        boolean hashed = manifest.jars().stream()
                .allMatch(j -> Hashing.matchesSha512(seedDir.resolve(j.name()), j.sha512()));
        return hashed ? Optional.of(
                new ResolvedPayload(seedDir, manifest.revision(), manifest, classpath))
                : Optional.empty();
    }
}
