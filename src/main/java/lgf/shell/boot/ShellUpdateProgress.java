/*
 * Shows a small undecorated window with a label and an indeterminate progress bar while the shell
 * update runs, or prints the message to standard error when there is no display. Both show and
 * close queue their Swing work on the event dispatch thread, so close disposes the window only if
 * it is called after show.
 */
package lgf.shell.boot;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/** Petite fenêtre d'attente pendant le téléchargement et l'application de la mise à jour du shell. */
final class ShellUpdateProgress {

    private static final String MESSAGE = "Mise à jour de LGF-Launcher…";

    /**
     * Created and read only inside invokeLater tasks, so only the event dispatch thread touches
     * it; it stays null in headless mode.
     */
    private JWindow window;

    void show() {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(MESSAGE);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            JPanel panel = new JPanel(new BorderLayout(0, 8));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            panel.add(new JLabel(MESSAGE), BorderLayout.NORTH);
            panel.add(bar, BorderLayout.CENTER);
            window = new JWindow();
            window.setContentPane(panel);
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }

    void close() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // Queued after show's task, so the window exists by then.
        SwingUtilities.invokeLater(() -> {
            if (window != null) {
                window.dispose();
            }
        });
    }
}
