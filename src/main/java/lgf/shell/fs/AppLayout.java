package lgf.shell.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Arborescence du dossier de données : {@code staging/}, {@code payloads/<révision>/},
 * {@code state.properties} et {@code update.lock}.
 */
public record AppLayout(Path root) {

    /** Dossier de données de {@link AppPaths#root()}, créé avec {@code staging/} et {@code payloads/}. */
    public static AppLayout resolve() throws IOException {
        AppLayout layout = new AppLayout(AppPaths.root());
        Files.createDirectories(layout.stagingRoot());
        Files.createDirectories(layout.payloadsRoot());
        return layout;
    }

    public Path stagingRoot() {
        return root.resolve("staging");
    }

    public Path payloadsRoot() {
        return root.resolve("payloads");
    }

    public Path payloadDir(long revision) {
        return payloadsRoot().resolve(Long.toString(revision));
    }

    public Path stateFile() {
        return root.resolve("state.properties");
    }

    public Path lockFile() {
        return root.resolve("update.lock");
    }
}
