package lgf.shell.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * macOS {@link ShellInstaller} : bascule le bundle {@code .app} au moyen d'un helper POSIX lancé
 * détaché, retire la quarantaine de l'arbre extrait et relance via LaunchServices.
 */
public final class MacShellInstaller implements ShellInstaller {

    static final String SETUP_NAME = "LGF-Launcher-Setup.tar.gz";

    /** Relative path, under the bundle root, of the native launcher jpackage executes. */
    private static final String LAUNCHER_REL = "Contents/MacOS/LGF-Launcher";

    /** Retire l'attribut de quarantaine de l'arbre extrait, avant la bascule. */
    private static final String AFTER_EXTRACT
            = "xattr -dr com.apple.quarantine \"$top\" 2>/dev/null\n";

    /** Relance par {@code open -n} sur le bundle, à défaut directement par le lanceur natif. */
    private static final String RELAUNCH = "{ open -n \"$root\" || \"$launcher\"; }";

    private final Path installRoot;

    public MacShellInstaller(Path installRoot) {
        // Made absolute because the helper runs from the temp directory.
        this.installRoot = installRoot.toAbsolutePath();
    }

    /**
     * Racine du bundle {@code .app}, ou vide si {@code appPath} n'est pas le lanceur
     * {@code Contents/MacOS/} d'un bundle contenant {@code Contents/app}.
     */
    static Optional<Path> installRoot(String appPath) {
        // Example: /Applications/LGF-Launcher.app/Contents/MacOS/LGF-Launcher gives
        // /Applications/LGF-Launcher.app, provided Contents/app is a directory inside it.
        if (appPath == null || appPath.isBlank()) {
            return Optional.empty();
        }
        Path launcher = Path.of(appPath).toAbsolutePath();
        Path macos = launcher.getParent();
        if (macos == null || !"MacOS".equals(macos.getFileName().toString())) {
            return Optional.empty();
        }
        Path contents = macos.getParent();
        if (contents == null || !"Contents".equals(contents.getFileName().toString())) {
            return Optional.empty();
        }
        Path root = contents.getParent();
        // Only a directory whose name ends in .app is accepted as the bundle root.
        if (root == null || !root.getFileName().toString().endsWith(".app")) {
            return Optional.empty();
        }
        if (!Files.isDirectory(contents.resolve("app"))) {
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
        // Detached as on Linux: streams closed, and the call returns once the process has started.
        new ProcessBuilder(PosixShellSwap.spawnCommand(helper))
                .directory(helper.getParent().toFile())
                .redirectInput(ProcessBuilder.Redirect.from(Path.of("/dev/null").toFile()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();                                 // best effort — on quitte juste après
    }

    /** Script du helper de bascule : quarantaine retirée après extraction, relance via LaunchServices. */
    static String buildHelperScript(Path setup, Path root, long shellPid) {
        // The quarantine attribute is removed before the swap; relaunch goes through open -n,
        // falling back to the native launcher if open fails.
        return PosixShellSwap.buildHelperScript(
                setup, root, shellPid, LAUNCHER_REL, AFTER_EXTRACT, RELAUNCH);
    }

}
