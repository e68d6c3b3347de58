package lgf.shell.trust;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

/**
 * Clés publiques Ed25519 de confiance pour la signature du manifeste.
 *
 * <p>La clé ci-dessous est celle du serveur de mise à jour de démonstration
 * ({@code stubs/manifest-signing.key}) : une release y met la clé de l'éditeur.
 */
public final class ManifestKeys {

    /** X.509 SubjectPublicKeyInfo, en Base64. */
    private static final List<String> ENCODED = List.of(
            "MCowBQYDK2VwAyEAvhqSRMKhy8h9VILntKe5BDie3x0MC/SCnvN1x3Pke4w=");

    public static final List<PublicKey> PUBKEYS = ENCODED.stream().flatMap(ManifestKeys::decode).toList();

    private ManifestKeys() {
    }

    /** An undecodable literal is left out, so SelfTest sees an empty list rather than a class init failure. */
    private static Stream<PublicKey> decode(String base64) {
        try {
            return Stream.of(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return Stream.empty();
        }
    }
}
