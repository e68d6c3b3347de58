package lgf.shell.trust;

/** Manifeste refusé : signature invalide, JSON illisible ou contenu hors schéma. */
public final class ManifestException extends RuntimeException {

    public ManifestException(String message) {
        super(message);
    }

    public ManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
