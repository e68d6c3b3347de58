package lgf.shell.boot;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Fenêtre modale de fin (erreur ou conseil) proposant d'ouvrir la page de
 * téléchargement de la dernière version. Sans écran disponible (headless),
 * le message part sur la console.
 */
public final class TerminalErrorScreen {

    private static final String SETUP_URL = "https://files.shell-updates.example/launcher/setup/";
    private static final String DOWNLOAD_LABEL = "Télécharger la dernière version";

    private TerminalErrorScreen() {}

    /** Message d'erreur : modale si possible, console sinon. */
    public static void show(String message) {
        show(message, JOptionPane.ERROR_MESSAGE, "Fermer");
    }

    /** Conseil non bloquant : même modale, en information. */
    public static void advise(String message) {
        show(message, JOptionPane.INFORMATION_MESSAGE, "Continuer");
    }

    /**
     * With no screen, the message only goes to the console and no download is offered.
     */
    private static void show(String message, int messageType, String dismissLabel) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("LGF-Launcher — " + message);
            return;
        }
        try {
            // The download button is first and the default, so YES_OPTION means download. Closing
            // the window returns another value and counts as dismissing.
            int choice = JOptionPane.showOptionDialog(null, message, "LGF-Launcher",
                    JOptionPane.YES_NO_OPTION, messageType, null,
                    new Object[] {DOWNLOAD_LABEL, dismissLabel}, DOWNLOAD_LABEL);
            if (choice == JOptionPane.YES_OPTION) {
                browseReleases();
            }
        } catch (RuntimeException headless) {
            // Modale impossible à créer malgré un écran détecté : même repli console.
            System.err.println("LGF-Launcher — " + message);
        }
    }

    private static void browseReleases() {
        // Every failure path prints the URL instead, so this method never throws.
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(SETUP_URL));
            } else {
                System.err.println("Téléchargez la dernière version : " + SETUP_URL);
            }
        } catch (IOException | RuntimeException ouvertureImpossible) {
            System.err.println("Téléchargez la dernière version : " + SETUP_URL);
        }
    }
}
