package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/**
 * Choix du payload à lancer parmi les révisions sur disque et le seed : la plus haute qui passe
 * toutes les règles, le disque avant le seed à révision égale.
 */
final class BootResolver {

    private static final String MANIFEST = "manifest.json";
    private static final String SIGNATURE = "manifest.json.sig";

    private BootResolver() {
    }

    private record Candidate(long revision, Supplier<Optional<ResolvedPayload>> load) {}

    /**
     * Premier candidat, de la plus haute révision à la plus basse, qui n'est pas écarté, atteint
     * {@code minSafeRevision}, accepte ce shell et passe {@code gate} ; une révision sur disque doit
     * en plus avoir un manifeste signé par {@code keys}, de la même révision, et des jars intacts.
     *
     * @param seed payload embarqué, ou {@code null}
     */
    static Optional<ResolvedPayload> resolve(AppLayout layout, State state, List<PublicKey> keys, long shellVersion,
            ResolvedPayload seed, Predicate<Manifest.Requires> gate) {
        List<Candidate> candidates = new ArrayList<>();
        for (long revision : revisionsOnDisk(layout)) {
            candidates.add(new Candidate(revision,
                    () -> fromDisk(layout.payloadDir(revision), revision, keys, shellVersion, gate)));
        }
        if (seed != null) {
            candidates.add(new Candidate(seed.revision(),
                    () -> Optional.of(seed).filter(s -> runnable(s.manifest(), shellVersion, gate))));
        }
        // A stable sort: the seed, added last, stays behind a disk revision of the same number.
        candidates.sort(Comparator.comparingLong(Candidate::revision).reversed());
        return candidates.stream()
                .filter(c -> !state.badRevisions().contains(c.revision()) && c.revision() >= state.minSafeRevision())
                .map(c -> c.load().get())
                .flatMap(Optional::stream)
                .findFirst();
    }

    /** Révisions des dossiers numériques de {@code payloads/}, décroissantes ; vide si illisible. */
    static List<Long> revisionsOnDisk(AppLayout layout) {
        try (Stream<Path> dirs = Files.list(layout.payloadsRoot())) {
            return dirs.filter(Files::isDirectory)
                    .map(dir -> dir.getFileName().toString())
                    .filter(name -> name.matches("[0-9]{1,18}"))
                    .map(Long::valueOf)
                    .sorted(Comparator.reverseOrder())
                    .toList();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    private static boolean runnable(Manifest manifest, long shellVersion, Predicate<Manifest.Requires> gate) {
        return manifest.minShellVersion() <= shellVersion && gate.test(manifest.requires());
    }

    private static Optional<ResolvedPayload> fromDisk(Path dir, long revision, List<PublicKey> keys,
            long shellVersion, Predicate<Manifest.Requires> gate) {
        try {
            Manifest manifest = ManifestParser.parseVerified(Files.readAllBytes(dir.resolve(MANIFEST)),
                    Files.readString(dir.resolve(SIGNATURE)), keys);
            if (manifest.revision() != revision) {
                throw new IOException("le manifeste annonce la révision " + manifest.revision());
            }
            if (!runnable(manifest, shellVersion, gate)) {
                return Optional.empty();
            }
            List<Path> classpath = manifest.jars().stream().map(jar -> dir.resolve(jar.name())).toList();
            for (Manifest.Jar jar : manifest.jars()) {
                if (!Hashing.matchesSha512(dir.resolve(jar.name()), jar.sha512())) {
                    throw new IOException("sha512 de " + jar.name() + " ne correspond pas");
                }
            }
            return Optional.of(new ResolvedPayload(dir, revision, manifest, classpath));
        } catch (IOException | RuntimeException e) {
            System.err.println("Révision " + revision + " écartée : " + e.getMessage());
            return Optional.empty();
        }
    }
}
