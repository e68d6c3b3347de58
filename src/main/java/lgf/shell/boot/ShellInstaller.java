package lgf.shell.boot;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Bascule du shell propre à chaque plateforme : {@link MacShellInstaller}, {@link LinuxShellInstaller}.
 */
public interface ShellInstaller {

    /** Nom du fichier setup. */
    String setupFileName();

    /**
     * Lance le helper détaché qui remplace l'installation du shell.
     *
     * @param setup   archive téléchargée sur disque
     * @param launcherCommand commande du launcher
     * @param shellPid pid du process courant (le helper attend sa fin avant de basculer)
     */
    void launchDetached(Path setup, String launcherCommand, long shellPid)
            throws IOException;
}
