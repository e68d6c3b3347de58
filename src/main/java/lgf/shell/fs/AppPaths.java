package lgf.shell.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Dossier de données de l'utilisateur, propre à chaque système. */
public final class AppPaths {

    private static final String APP_NAME = "LGF-Launcher";
    private static final String LEGACY_NAME = ".lgf-launcher";

    private AppPaths() {
    }

    /**
     * {@code %APPDATA%\LGF-Launcher} sous Windows, {@code ~/Library/Application Support/LGF-Launcher}
     * sous macOS, {@code ~/.local/share/LGF-Launcher} ailleurs.
     */
    public static Path root() {
        // Everything but APPDATA derives from user.home, so -Duser.home isolates a run.
        Path home = Path.of(System.getProperty("user.home"));
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            Path base = appData == null || appData.isBlank() ? home.resolve("AppData").resolve("Roaming") : Path.of(appData);
            return base.resolve(APP_NAME);
        }
        if (os.contains("mac")) {
            return home.resolve("Library").resolve("Application Support").resolve(APP_NAME);
        }
        return home.resolve(".local").resolve("share").resolve(APP_NAME);
    }

    /** Déplace l'ancien dossier {@code ~/.lgf-launcher} vers {@link #root()} s'il n'y est pas encore. */
    public static void migrateLegacyRoot() {
        Path legacy = Path.of(System.getProperty("user.home")).resolve(LEGACY_NAME);
        Path root = root();
        if (!Files.isDirectory(legacy) || Files.exists(root)) {
            return;
        }
        try {
            Files.createDirectories(root.getParent());
            Files.move(legacy, root);
        } catch (IOException | RuntimeException e) {
            // The boot goes on with a fresh root; the legacy folder stays where it is.
            System.err.println("Migration de " + legacy + " vers " + root + " échouée : " + e);
        }
    }
}
