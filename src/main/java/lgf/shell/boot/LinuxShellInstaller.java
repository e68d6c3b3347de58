package lgf.shell.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Linux {@link ShellInstaller} : bascule le répertoire de l'app-image jpackage au moyen d'un helper
 * POSIX lancé détaché, qui attend la fin du process courant avant de remplacer l'installation.
 */
public final class LinuxShellInstaller implements ShellInstaller {

    static final String SETUP_NAME = "LGF-Launcher-Setup.tar.gz";

    static final int WAIT_TIMEOUT_SECONDS = 120;

    /** Relative path, under the install root, of the native launcher jpackage executes. */
    private static final String LAUNCHER_REL = "bin/LGF-Launcher";

    private final Path installRoot;

    public LinuxShellInstaller(Path installRoot) {
        // Made absolute because the helper runs from the temp directory, not the current one.
        this.installRoot = installRoot.toAbsolutePath();
    }

    /**
     * Racine d'installation, ou vide si {@code appPath} n'est pas le lanceur {@code bin/} d'une
     * app-image jpackage Linux contenant {@code lib/app}.
     */
    static Optional<Path> installRoot(String appPath) {
        // Example: /opt/lgf/bin/LGF-Launcher gives /opt/lgf, provided /opt/lgf/lib/app is a
        // directory; any other layout gives empty.
        if (appPath == null || appPath.isBlank()) {
            return Optional.empty();
        }
        Path launcher = Path.of(appPath).toAbsolutePath();
        Path bin = launcher.getParent();
        if (bin == null || !"bin".equals(bin.getFileName().toString())) {
            return Optional.empty();
        }
        Path root = bin.getParent();
        if (root == null || !Files.isDirectory(root.resolve("lib").resolve("app"))) {
            return Optional.empty();
        }
        return Optional.of(root);
    }

    @Override
    public String setupFileName() {
        return SETUP_NAME;
    }

    @Override
    public void launchDetached(Path setup, String launcherCommand, long shellPid) throws IOException {
        // The helper script deletes itself as its last step.
        Path helper = Files.createTempFile("apply-shell-update-", ".sh");
        Files.writeString(helper, buildHelperScript(setup, installRoot, shellPid), StandardCharsets.UTF_8);
        // The helper's standard streams are detached and this method returns as soon as the
        // process starts, without waiting for it.
        new ProcessBuilder(spawnCommand(helper))
                .directory(helper.getParent().toFile())
                .redirectInput(ProcessBuilder.Redirect.from(Path.of("/dev/null").toFile()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();                                 // best effort — on quitte juste après
    }

    /** Commande qui lance le helper détaché de la session courante. */
    static List<String> spawnCommand(Path helper) {
        return PosixShellSwap.spawnCommand(helper);
    }

    /** Script du helper de bascule, relançant directement le lanceur natif. */
    static String buildHelperScript(Path setup, Path root, long shellPid) {
        // Nothing runs after extraction; the relaunch calls the native launcher directly.
        return PosixShellSwap.buildHelperScript(
                setup, root, shellPid, LAUNCHER_REL, "", "\"$launcher\"");
    }

    /** Shell-quotes a literal. */
    static String quote(String value) {
        return PosixShellSwap.quote(value);
    }

}
