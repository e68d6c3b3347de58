package lgf.shell.boot;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;
import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;

/**
 * Téléchargement et application du setup shell annoncé par {@code latestShell*}.
 *
 * <p>Téléchargement dans le staging : allowlist stricte d'URL, taille annoncée
 * plafonnée, espace disque avec marge (refus net sinon), sha256 vérifié contre le
 * manifeste signé. Puis {@link #apply} : l'état passe en lancement et est commité
 * avant le lancement de l'installeur OS détaché. Le setup n'est jamais rendu s'il
 * ne correspond pas exactement au manifeste.
 *
 * <p>{@link ShellInstaller} : seule la brique OS-spécifique varie — la séquence
 * ici est commune à toutes les plateformes.
 */
public final class ShellUpdater {

    /** Préfixe URL autorisé pour tout setup. Fail-closed : tout le reste est refusé. */
    private static final String URL_PREFIX = "https://files.shell-updates.example/";
    /** Marge de disque exigée au-dessus de la taille annoncée. */
    private static final long SPACE_MARGIN_BYTES = 64L * 1024 * 1024;
    /** Plafond dur de taille annoncée ; au-delà, refus avant tout I/O. */
    private static final long MAX_SETUP_BYTES = 512L * 1024 * 1024;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final int BUFFER = 64 * 1024;

    private final HttpClient http;
    private final ShellInstaller installer;
    /**
     * Turns the manifest URL string into a URI. The public constructor uses URI::create, and the
     * package constructor accepts another resolver.
     */
    private final Function<String, URI> urlResolver;

    public ShellUpdater(HttpClient http, ShellInstaller installer) {
        this(http, installer, URI::create);
    }

    ShellUpdater(
            HttpClient http,
            ShellInstaller installer,
            Function<String, URI> urlResolver) {
        this.http = http;
        this.installer = installer;
        this.urlResolver = urlResolver;
    }

    /** Télécharge et vérifie le setup ; {@link Optional#empty} = échec, le
     * dossier de staging est alors supprimé. */
    public Optional<Path> download(AppLayout layout, Manifest.LatestShell shell) {
        var url = shell.url();
        // The prefix is checked on the raw string, before any resolution or I/O. A null URL is
        // refused the same way.
        if (url == null || !url.startsWith(URL_PREFIX)) {
            System.err.println("MAJ shell refusée : url hors allowlist " + URL_PREFIX);
            return Optional.empty();
        }
        // Zero, negative and over-512 MiB sizes are all refused before the disk is touched.
        if (shell.size() <= 0 || shell.size() > MAX_SETUP_BYTES) {
            System.err.println("MAJ shell refusée : taille annoncée invalide (" + shell.size() + " o)");
            return Optional.empty();
        }
        // Version, pid and a random UUID give each attempt its own folder, so retries never
        // collide with the CREATE_NEW in fetch.
        var dir = layout.stagingRoot()
                .resolve("shell-" + shell.version() + "-" + ProcessHandle.current().pid()
                        + "-" + UUID.randomUUID());
        var target = dir.resolve(installer.setupFileName());
        try {
            // This needs the announced size plus 64 MiB; a 100 MiB setup needs 164 MiB free. The
            // folder does not exist yet, so a refusal here leaves nothing to delete.
            if (DurableFiles.usableSpace(layout.stagingRoot()) < shell.size() + SPACE_MARGIN_BYTES) {
                System.err.println("MAJ shell refusée : espace disque insuffisant pour "
                        + shell.size() + " o");
                return Optional.empty();
            }
            Files.createDirectories(dir);
            fetch(http, urlResolver.apply(url), target, shell.size());
            // The hash is checked only after the size matched exactly. On a mismatch the whole
            // staging folder is removed, not just the file.
            if (!Hashing.matchesSha256(target, shell.sha256())) {
                System.err.println("MAJ shell refusée : sha256 du setup ne correspond pas au manifeste signé");
                DurableFiles.deleteTree(dir);
                return Optional.empty();
            }
            return Optional.of(target);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            DurableFiles.deleteTree(dir);
            return Optional.empty();
        } catch (IOException | RuntimeException e) {
            // Tout échec est logué et nettoyé ; le shell continue sans la MAJ.
            System.err.println("Téléchargement de la MAJ shell " + shell.version()
                    + " échoué : " + e.getMessage());
            DurableFiles.deleteTree(dir);
            return Optional.empty();
        }
    }

    /**
     * Applique un setup déjà téléchargé : commite d'abord l'état marqué « lancement »,
     * puis lance l'installeur détaché. Si le lancement échoue, l'état reçu est
     * recommité et l'exception propagée.
     */
    public void apply(AppLayout layout, State state, Manifest.LatestShell shell, Path setup)
            throws IOException {
        // The launching mark is committed before the detached installer can start, so it is
        // already durable if the launch succeeds.
        StateStore.commit(layout, ShellUpdatePolicy.markLaunching(state, shell.version()));
        try {
            // If the executable path is unknown, an empty command is passed, and the Windows
            // helper then skips the relaunch.
            installer.launchDetached(setup, ProcessHandle.current().info().command().orElse(""),
                    ProcessHandle.current().pid());
        } catch (IOException | RuntimeException e) {
            // Rolls back to the received state so a failed launch does not leave the launching
            // mark behind.
            StateStore.commit(layout, state);
            throw e;
        }
        System.err.println("MAJ shell " + shell.version() + " : installeur lancé, redémarrage imminent");
    }

    /** GET streamé vers {@code target} ; contrôle épinglé sur la taille
     * annoncée (jamais écrite au-delà). Sert aussi aux jars ({@link JarStager}). */
    static void fetch(HttpClient http, URI url, Path target, long expectedSize)
            throws IOException, InterruptedException {
        var response = http.send(
                HttpRequest.newBuilder(url).timeout(REQUEST_TIMEOUT)
                        .header("User-Agent", UserAgent.VALUE).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (var in = response.body()) {
            // The body is opened before the status check, so try-with-resources also closes it on
            // a non-200 response.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " sur " + url);
            }
            // CREATE_NEW fails if the file already exists, so a file is never overwritten.
            try (var out = Files.newOutputStream(target,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                var buffer = new byte[BUFFER];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The check runs before each write, so at most expectedSize bytes ever reach
                    // the disk.
                    if (total > expectedSize) {
                        throw new IOException("setup dépasse la taille annoncée (" + expectedSize + " o)");
                    }
                    out.write(buffer, 0, read);
                }
                // A short body, for example 80 of 100 bytes, also fails, and download() then
                // deletes the folder.
                if (total != expectedSize) {
                    throw new IOException("setup incomplet : " + total + "/" + expectedSize + " o");
                }
            }
            // Reopened after writing to force content and metadata to storage before the hash
            // check.
            try (var channel = FileChannel.open(target,
                    StandardOpenOption.WRITE)) {
                channel.force(true);
            }
        }
    }
}
