package lgf.shell.boot;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;

import lgf.shell.trust.ManifestKeys;

/** Contrôle au démarrage que la JVM offre ce dont la vérification des payloads dépend. */
final class SelfTest {

    private SelfTest() {
    }

    /** {@link IllegalStateException} sans SHA-256, SHA-512, Ed25519 ou sans clé de confiance. */
    static void run() {
        try {
            MessageDigest.getInstance("SHA-256");
            MessageDigest.getInstance("SHA-512");
            Signature.getInstance("Ed25519");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("JVM incomplète pour vérifier les payloads : " + e.getMessage(), e);
        }
        if (ManifestKeys.PUBKEYS.isEmpty()) {
            throw new IllegalStateException("Aucune clé de confiance pour les manifestes");
        }
    }
}
