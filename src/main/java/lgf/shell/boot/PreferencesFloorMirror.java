package lgf.shell.boot;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Copie, hors du dossier de données, de la plus haute révision saine et du plancher shell : un
 * dossier de données effacé ou restauré ne fait pas accepter un manifeste plus ancien.
 */
final class PreferencesFloorMirror {

    private static final String FLOOR = "floor";
    private static final String SHELL_FLOOR = "shellFloor";

    private final Preferences node;

    PreferencesFloorMirror(Preferences node) {
        this.node = node;
    }

    long readFloor() {
        return node.getLong(FLOOR, 0);
    }

    /** Ne fait que monter. */
    void bumpTo(long revision) {
        bump(FLOOR, revision);
    }

    long readShellFloor() {
        return node.getLong(SHELL_FLOOR, 0);
    }

    /** Ne fait que monter. */
    void bumpShellTo(long version) {
        bump(SHELL_FLOOR, version);
    }

    private void bump(String key, long value) {
        if (value <= node.getLong(key, 0)) {
            return;
        }
        node.putLong(key, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            System.err.println("Plancher " + key + " non persisté : " + e.getMessage());
        }
    }
}
