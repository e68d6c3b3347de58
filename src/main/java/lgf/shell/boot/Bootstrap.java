package lgf.shell.boot;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import lgf.shell.fs.AppLayout;
import lgf.shell.fs.AppPaths;
import lgf.shell.trust.Manifest;
import lgf.shell.trust.ManifestKeys;

/**
 * Point d'entrée du shell : localise un payload de code et lui passe la main par réflexion.
 *
 * <p>Deux modes :
 * <ul>
 *   <li><b>dev</b> ({@code -Dlgf.dev.payload=<dossier>}) — lance directement le payload de ce
 *       dossier, sans manifest ni vérification ;</li>
 *   <li><b>géré</b> — mise à jour en ligne du payload sous verrou (si le verrou est obtenu), repli
 *       sur le seed embarqué, puis lancement du payload résolu sous watchdog avec suivi des échecs
 *       pour le rollback.</li>
 * </ul>
 */
public final class Bootstrap {

    /** Délai laissé au payload pour signaler qu'il est sain avant que le watchdog n'arrête le process. */
    private static final long WATCHDOG_TIMEOUT_MILLIS = 60_000;

    /** Code de sortie lorsque le payload est resté muet au-delà du délai du watchdog. */
    private static final int WATCHDOG_EXIT_CODE = 70;

    /** Point d'entrée public du payload, atteint uniquement par réflexion. */
    private static final String PAYLOAD_MAIN = "lgf.launcher.Main";

    /** Mode dev : lance un payload directement depuis ce dossier, sans manifest ni vérification. */
    private static final String DEV_PAYLOAD_PROPERTY = "lgf.dev.payload";

    /** URL de base des payloads, surchargeable via {@code -Dlgf.update.url=…}. */
    private static final String UPDATE_URL_PROPERTY = "lgf.update.url";
    private static final String DEFAULT_UPDATE_URL = "https://downloads.example/launcher/";

    /**
     * Budget dur du pipeline de mise à jour. Au-delà, l'essai est abandonné sur son fil daemon et le
     * lancement continue.
     */
    private static final long UPDATE_BUDGET_MILLIS = 120_000;

    /** Écran affiché quand des échecs structurels répétés bloquent le lancement. */
    private static final String BLOCKED_MESSAGE = """
            LGF-Launcher n'a pas pu démarrer après plusieurs tentatives.
            Un problème lié à votre environnement (carte graphique, antivirus...) empêche le lancement.
            Réinstallez la dernière version pour réparer le launcher.""";

    /** Écran affiché quand aucun payload (disque ou seed) n'est lançable. */
    private static final String NO_PAYLOAD_MESSAGE = """
            LGF-Launcher ne trouve aucune version exécutable à lancer.
            Réinstallez la dernière version pour réparer le launcher.""";

    private Bootstrap() {
    }

    /**
     * Lance le payload. Lève une exception (la JVM sort alors en erreur) si aucun payload n'est
     * trouvé ou si son {@code main} échoue.
     */
    static void main(String[] args) throws Exception {
        // Runs before any path or state is touched, in both dev and managed mode.
        SelfTest.run();
        AppPaths.migrateLegacyRoot();
        String dev = System.getProperty(DEV_PAYLOAD_PROPERTY);
        // Dev mode bypasses the lock, state file, seed, updates and watchdog; a blank value falls
        // through to managed mode.
        if (dev != null && !dev.isBlank()) {
            invokePayloadMain(List.of(Path.of(dev)), args);
            return;
        }
        launchManaged(AppLayout.resolve(), args);
    }

    private static void launchManaged(AppLayout layout, String[] args) throws Exception {
        long shellVersion = ShellVersion.CURRENT;
        ShellCapabilities capabilities = ShellCapabilities.detect();
        // A null resource is legal in try-with-resources and is simply not closed. The lock stays
        // held until the payload's main returns, because runPayload runs inside this block.
        try (UpdateLock lock = UpdateLock.tryAcquire(layout).orElse(null)) {
            // Sans le verrou, une autre instance gère l'état : on lance sans mise à jour ni écriture.
            boolean managed = lock != null;
            State state = StateStore.load(layout);
            // Resolved before any update so its revision can go to the updater and be kept by the
            // GC; a missing or invalid seed gives null, which counts as revision 0.
            ResolvedPayload seed = SeedSource.locate()
                    .flatMap(dir -> SeedSource.resolve(dir, shellVersion))
                    .orElse(null);

            if (managed) {
                // Reconciliation is committed before the blocked check reads the state.
                state = reconcile(layout, state, shellVersion);
                if (RollbackPolicy.isEnvironmentallyBlocked(state, shellVersion)) {
                    TerminalErrorScreen.show(BLOCKED_MESSAGE);
                    throw new IllegalStateException(
                            "Lancement bloqué : échecs structurels répétés (environnement)");
                }
                // Résidus de staging d'un essai précédent.
                RemoteUpdater.purgeStaging(layout);
                UpdateOutcome outcome = boundedUpdate(remoteUpdater(capabilities), layout, state,
                        seedRevision(seed));
                // The updater commits the new revision itself, so the in-memory state is stale and
                // is read back from disk.
                if (outcome.committedRevision().isPresent()) {
                    state = StateStore.load(layout);
                }
                Manifest manifest = outcome.manifest().orElse(null);
                // A manifest exists only when the update step fetched one; offline or timed-out
                // boots skip the shell decision.
                if (manifest != null) {
                    ShellUpdatePolicy.ShellDecision decision = decideShellUpdate(layout, state, manifest,
                            shellVersion);
                    state = decision.state();
                    if (decision.pending().isPresent()) {
                        // Does not return once the shell helper has started: the process exits
                        // with code 0.
                        maybeUpdateShell(layout, state, decision.pending().get());
                    }
                }
            }

            // Runs after the update so a freshly committed revision is a candidate; the seed is
            // the fallback.
            ResolvedPayload resolved = BootResolver
                    .resolve(layout, state, ManifestKeys.PUBKEYS, shellVersion, seed, capabilities.gate())
                    .orElse(null);
            if (resolved == null) {
                TerminalErrorScreen.show(NO_PAYLOAD_MESSAGE);
                throw new IllegalStateException("Aucun payload bootable (révision disque ou seed)");
            }
            if (managed) {
                State launching = RollbackPolicy.markLaunching(
                        state, shellVersion, resolved.revision(), RollbackPolicy.shaSet(resolved.manifest()));
                // A crash or watchdog stop inside the payload therefore still leaves this launch
                // recorded on disk.
                StateStore.commit(layout, launching); // commit AVANT de lancer le payload
                // Started only after the commit, so the sweep works from the launching state; the
                // resolved and seed revisions are passed to be kept.
                scheduleGc(layout, launching, resolved.revision(), seedRevision(seed));
                runPayload(resolved, args, layout, shellVersion, managed, launching);
            } else {
                // Without the lock nothing is written: the state is passed unchanged and
                // runPayload records neither health nor failure.
                runPayload(resolved, args, layout, shellVersion, managed, state);
            }
        }
    }

    /** Persiste la réconciliation si elle a réellement changé quelque chose. */
    private static State reconcile(AppLayout layout, State state, long shellVersion) throws IOException {
        State reconciled = ShellUpdatePolicy.reconcile(RollbackPolicy.reconcile(state), shellVersion);
        // Skips the write when both reconciliations were no-ops.
        if (!reconciled.equals(state)) {
            StateStore.commit(layout, reconciled);
        }
        return reconciled;
    }

    /**
     * Décide d'une éventuelle mise à jour du shell à partir du manifest et du plancher shell du
     * mirror, persiste l'état s'il change et relève le plancher shell du mirror.
     */
    private static ShellUpdatePolicy.ShellDecision decideShellUpdate(AppLayout layout, State state,
            Manifest manifest, long shellVersion) throws IOException {
        // Same preferences node as in remoteUpdater and persistHealthy.
        var mirror = new PreferencesFloorMirror(Preferences.userRoot().node("lgf/launcher"));
        var latestShell = ShellPlatform.current().latestShell(manifest).orElse(null);
        ShellUpdatePolicy.ShellDecision decision = ShellUpdatePolicy.decide(state, manifest.minShellVersion(),
                latestShell, shellVersion, mirror.readShellFloor());
        if (!decision.state().equals(state)) {
            StateStore.commit(layout, decision.state());
        }
        // Bumped even when the state did not change.
        mirror.bumpShellTo(decision.state().shell().floor());
        return decision;
    }

    /**
     * Mise à jour du shell au boot, best-effort : ne télécharge que si la plateforme n'a pas de
     * blocage connu et dispose d'un installeur. En cas de succès le process quitte pour laisser le
     * helper basculer le shell ; tout échec laisse le lancement normal continuer.
     */
    private static void maybeUpdateShell(AppLayout layout, State state, Manifest.LatestShell pending) {
        System.err.println("Mise à jour du shell disponible : version " + pending.version()
                + " (" + pending.url() + ")");
        var platform = ShellPlatform.current();
        String blocker = platform.updateBlocker().orElse(null);
        // A known blocker is shown to the user and the update is skipped; only its first line is
        // logged.
        if (blocker != null) {
            System.err.println("MAJ shell " + pending.version() + " non applicable ici : "
                    + blocker.lines().findFirst().orElse(""));
            TerminalErrorScreen.advise(blocker);
            return;
        }
        ShellInstaller installer = platform.installer().orElse(null);
        if (installer == null) {
            System.err.println("MAJ shell " + pending.version()
                    + " ignorée : pas d'installeur pour cette plateforme ou hors app-image");
            return;
        }
        // The 5 s timeout bounds only the connection; the whole download is bounded by
        // UPDATE_BUDGET_MILLIS.
        var updater = new ShellUpdater(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5)).build(), installer);
        // Indicateur visible pendant le téléchargement et l'application.
        var progress = new ShellUpdateProgress();
        progress.show();
        try {
            if (runShellUpdate(updater, layout, state, pending, UPDATE_BUDGET_MILLIS)) {
                // Helper lancé : on quitte pour qu'il puisse remplacer le shell.
                System.exit(0);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Application de la MAJ shell échouée, démarrage normal : " + e.getMessage());
        } finally {
            progress.close();
        }
    }

    /**
     * Télécharge la MAJ shell sous budget puis l'applique. Retourne {@code true} seulement si
     * {@link ShellUpdater#apply} a été invoqué ; {@code false} si le téléchargement a échoué ou
     * dépassé le budget.
     */
    static boolean runShellUpdate(ShellUpdater updater, AppLayout layout, State state,
            Manifest.LatestShell pending, long budgetMillis) throws IOException {
        Path setup = boundedShellDownload(updater, layout, pending, budgetMillis);
        // Covers both a failed download and an exceeded budget.
        if (setup == null) {
            return false;
        }
        updater.apply(layout, state, pending, setup);
        return true;
    }

    /** Lance le téléchargement sur un fil daemon ; {@code null} en cas d'échec ou de budget dépassé. */
    private static Path boundedShellDownload(ShellUpdater updater, AppLayout layout, Manifest.LatestShell pending,
            long budgetMillis) {
        // Stays null if the download yields nothing, throws, or is still running at the deadline.
        AtomicReference<Path> result = new AtomicReference<>();
        Thread worker = new Thread(
                () -> result.set(updater.download(layout, pending).orElse(null)), "lgf-shell-update");
        // Daemon, so a download still running after the budget cannot keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        try {
            worker.join(budgetMillis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the isAlive check below still decides the result.
            Thread.currentThread().interrupt();
        }
        if (worker.isAlive()) {
            worker.interrupt();
            System.err.println("Téléchargement de la MAJ shell interrompu : budget de "
                    + budgetMillis + " ms dépassé");
            return null;
        }
        return result.get();
    }

    /** Révision du seed, ou 0 sans seed. */
    private static long seedRevision(ResolvedPayload seed) {
        return seed == null ? 0 : seed.revision();
    }

    /**
     * Purge best-effort des payloads obsolètes sur un fil daemon, sans bloquer le lancement. La
     * révision résolue et celle du seed sont transmises pour être conservées.
     */
    private static void scheduleGc(AppLayout layout, State state, long resolvedRevision, long seedRevision) {
        // Runs as a daemon: it may be cut short when the JVM exits.
        Thread gc = new Thread(() -> {
            List<Long> removed = PayloadGc.sweep(layout, state, resolvedRevision, seedRevision);
            if (!removed.isEmpty()) {
                System.err.println("Payloads obsolètes purgés : " + removed);
            }
        }, "lgf-payload-gc");
        gc.setDaemon(true);
        gc.start();
    }

    private static RemoteUpdater remoteUpdater(ShellCapabilities capabilities) {
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        URI base = URI.create(System.getProperty(UPDATE_URL_PROPERTY, DEFAULT_UPDATE_URL));
        var mirror = new PreferencesFloorMirror(Preferences.userRoot().node("lgf/launcher"));
        return new RemoteUpdater(new RemoteManifestFetcher(http, base), new JarStager(http),
                ManifestKeys.PUBKEYS, ShellVersion.CURRENT, capabilities.gate(), mirror);
    }

    /** Exécute {@link RemoteUpdater#tryUpdate} sur un fil daemon, sous le budget de mise à jour. */
    private static UpdateOutcome boundedUpdate(RemoteUpdater updater, AppLayout layout, State state,
            long seedRevision) {
        // Starts as EMPTY so a timeout or an exception thrown by tryUpdate yields EMPTY rather
        // than null.
        AtomicReference<UpdateOutcome> result = new AtomicReference<>(UpdateOutcome.EMPTY);
        Thread worker = new Thread(
                () -> result.set(updater.tryUpdate(layout, state, seedRevision)), "lgf-update");
        worker.setDaemon(true);
        worker.start();
        try {
            worker.join(UPDATE_BUDGET_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (worker.isAlive()) {
            worker.interrupt(); // best effort; a blocked socket read ignores this
            System.err.println("Mise à jour interrompue : budget de " + UPDATE_BUDGET_MILLIS
                    + " ms dépassé");
            return UpdateOutcome.EMPTY;
        }
        return result.get();
    }

    /**
     * Runs the resolved payload under a watchdog. The health beacon disarms the watchdog and, in
     * managed mode, persists the healthy state; a reflective or linkage error is recorded for
     * rollback in managed mode and rethrown.
     */
    private static void runPayload(ResolvedPayload resolved, String[] args, AppLayout layout,
            long shellVersion, boolean managed, State launching) throws Exception {
        // Unless the health beacon fires within 60 000 ms, the watchdog stops the process with
        // exit code 70.
        Watchdog watchdog = Watchdog.halting(WATCHDOG_TIMEOUT_MILLIS, WATCHDOG_EXIT_CODE);
        // Registered before arming and before main runs, so the payload can signal health at any
        // point.
        HealthBeacon.set(() -> onHealthy(layout, watchdog, launching, shellVersion, resolved.revision(),
                managed));
        watchdog.arm();
        try {
            invokePayloadMain(resolved.classpath(), args);
        } catch (ReflectiveOperationException | LinkageError e) {
            watchdog.disarm(); // an error is not a silent timeout
            if (managed) {
                recordFailure(layout, shellVersion, resolved, rootCause(e));
            }
            throw e;
        }
    }

    /**
     * Health beacon body: disarms the watchdog and, in managed mode, hands the healthy state to a
     * daemon thread for persistence.
     */
    private static void onHealthy(AppLayout layout, Watchdog watchdog, State launching,
            long shellVersion, long revision, boolean managed) {
        // Disarms in both modes; only managed mode writes the healthy state.
        watchdog.disarm();
        if (!managed) {
            return;
        }
        // Built from the launching snapshot, not reloaded from disk.
        State healthy = RollbackPolicy.recordHealthy(launching, shellVersion, revision);
        // Persisted off the beacon caller's thread so signalling health does not wait on disk I/O;
        // as a daemon it may not finish if the JVM exits first.
        Thread persister = new Thread(() -> persistHealthy(layout, healthy, revision), "lgf-shell-healthy");
        persister.setDaemon(true);
        persister.start();
    }

    private static void persistHealthy(AppLayout layout, State healthy, long revision) {
        try {
            StateStore.commit(layout, healthy);
            // Le plancher du mirror ne monte qu'après le commit de l'état.
            new PreferencesFloorMirror(Preferences.userRoot().node("lgf/launcher")).bumpTo(revision);
        } catch (IOException e) {
            System.err.println("État sain non persisté : " + e.getMessage());
        }
    }

    private static void recordFailure(AppLayout layout, long shellVersion, ResolvedPayload resolved,
            Throwable failure) {
        try {
            // Starts from the state on disk rather than the launching snapshot, and writes only if
            // the failure changed it.
            State state = StateStore.load(layout);
            State updated = RollbackPolicy.recordFailure(state, FailureClass.classify(failure),
                    shellVersion, resolved.revision(), RollbackPolicy.shaSet(resolved.manifest()));
            if (!updated.equals(state)) {
                StateStore.commit(layout, updated);
            }
        } catch (IOException e) {
            System.err.println("Échec de lancement non persisté : " + e.getMessage());
        }
    }

    private static void invokePayloadMain(List<Path> classpath, String[] args) throws Exception {
        URLClassLoader loader = newChildLoader(classpath);
        // Payload code that loads through the context class loader then sees the payload jars.
        Thread.currentThread().setContextClassLoader(loader);
        // initialize=true runs the class's static initializers here. The (Object) cast passes args
        // as the single String[] parameter instead of spreading it as varargs.
        Class.forName(PAYLOAD_MAIN, true, loader)
                .getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }

    /**
     * Builds the child loader for the payload: its classes load from {@code classpath}, with the
     * shell's loader as parent so shared shell classes stay visible.
     */
    static URLClassLoader newChildLoader(List<Path> classpath) {
        // Parent-first delegation: a class present both in the shell and in a payload jar is taken
        // from the shell.
        return new URLClassLoader("lgf-payload",
                classpath.stream().map(Bootstrap::toUrl).toArray(URL[]::new),
                Bootstrap.class.getClassLoader());
    }

    private static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException("URL de payload invalide : " + path, e);
        }
    }

    /** Unwraps the reflective wrapper so {@link FailureClass} classifies the real cause. */
    private static Throwable rootCause(Throwable failure) {
        // Unwraps one level only; a wrapper without a cause is kept as is.
        return failure instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : failure;
    }

}
