package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestParser;

/**
 * Mise à jour en ligne du payload : manifeste signé vérifié, jars stagés et contrôlés, dossier
 * de révision mis en place, puis état commité.
 */
final class RemoteUpdater {

    private final RemoteManifestFetcher fetcher;
    private final JarStager stager;
    private final List<PublicKey> keys;
    private final long shellVersion;
    private final Predicate<Manifest.Requires> gate;
    private final PreferencesFloorMirror mirror;

    RemoteUpdater(RemoteManifestFetcher fetcher, JarStager stager, List<PublicKey> keys, long shellVersion,
            Predicate<Manifest.Requires> gate, PreferencesFloorMirror mirror) {
        this.fetcher = fetcher;
        this.stager = stager;
        this.keys = keys;
        this.shellVersion = shellVersion;
        this.gate = gate;
        this.mirror = mirror;
    }

    /** Vide {@code staging/} en le gardant ; ne lève jamais. */
    static void purgeStaging(AppLayout layout) {
        try (Stream<Path> leftovers = Files.list(layout.stagingRoot())) {
            leftovers.forEach(DurableFiles::deleteTree);
        } catch (IOException | RuntimeException e) {
            System.err.println("Purge du staging incomplète : " + e.getMessage());
        }
    }

    /**
     * Récupère le manifeste et, s'il annonce une révision nouvelle et lançable, la stage et la
     * commite. Ne lève jamais : un échec est logué et donne {@link UpdateOutcome#EMPTY}.
     */
    UpdateOutcome tryUpdate(AppLayout layout, State state, long seedRevision) {
        Path staging = null;
        try {
            RemoteManifestFetcher.Fetched fetched = fetcher.fetch();
            Manifest manifest = ManifestParser.parseVerified(fetched.manifest(), fetched.signatureBase64(), keys);
            // A validly signed but older manifest is a replay: the mirror survives a wiped data folder.
            long revision = manifest.revision();
            long floor = mirror.readFloor();
            if (revision < floor) {
                System.err.println("Manifeste refusé : révision " + revision + " sous le plancher " + floor);
                return UpdateOutcome.EMPTY;
            }
            if (revision <= state.revision() || revision <= seedRevision || state.badRevisions().contains(revision)
                    || manifest.minShellVersion() > shellVersion || !gate.test(manifest.requires())) {
                return new UpdateOutcome(Optional.empty(), Optional.of(manifest));
            }
            staging = Files.createTempDirectory(layout.stagingRoot(), "payload-" + revision + "-");
            for (Manifest.Jar jar : manifest.jars()) {
                stager.stage(jar, staging);
            }
            Files.write(staging.resolve("manifest.json"), fetched.manifest());
            Files.writeString(staging.resolve("manifest.json.sig"), fetched.signatureBase64());
            Path target = layout.payloadDir(revision);
            // Left by a run that died before its commit: this revision is not committed yet.
            DurableFiles.deleteTree(target);
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            StateStore.commit(layout, new State(revision, Math.max(state.minSafeRevision(), manifest.minSafeRevision()),
                    state.healthyRevision(), state.launchingRevision(), state.launchingShell(), state.launchingShas(),
                    state.failingRevision(), state.failures(), state.badRevisions(), state.structuralShell(),
                    state.structuralPayloads(), state.shell()));
            return new UpdateOutcome(Optional.of(revision), Optional.of(manifest));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            System.err.println("Mise à jour interrompue");
        } catch (IOException | RuntimeException e) {
            // The message alone may be null (a refused connection, say).
            System.err.println("Mise à jour impossible : " + e);
        }
        if (staging != null) {
            DurableFiles.deleteTree(staging);
        }
        return UpdateOutcome.EMPTY;
    }
}
