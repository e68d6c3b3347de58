package lgf.shell.boot;

/**
 * {@code User-Agent} des requêtes du shell. Format stable :
 * {@code LGF-Launcher-Shell/<version> (<plateforme>)}.
 */
public final class UserAgent {

    /** Calculée une fois au chargement de la classe. */
    public static final String VALUE =
            "LGF-Launcher-Shell/" + ShellVersion.current()
                    + " (" + ShellPlatform.current().label() + ")";

    /**
     * Holder for VALUE only; never instantiated.
     */
    private UserAgent() {}
}
