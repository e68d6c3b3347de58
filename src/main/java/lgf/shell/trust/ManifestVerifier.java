package lgf.shell.trust;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/** Vérification Ed25519 du manifeste, sur ses octets exacts. */
public final class ManifestVerifier {

    private ManifestVerifier() {
    }

    /** Retourne dès qu'une des clés vérifie la signature ; sinon {@link ManifestException}. */
    public static void verify(byte[] manifest, String signatureBase64, List<PublicKey> keys) {
        if (signatureBase64 == null || signatureBase64.isBlank()) {
            throw new ManifestException("signature du manifeste absente");
        }
        byte[] signature;
        try {
            // The .sig file may end with a newline.
            signature = Base64.getDecoder().decode(signatureBase64.strip());
        } catch (IllegalArgumentException e) {
            throw new ManifestException("signature du manifeste illisible (Base64 attendu)", e);
        }
        for (PublicKey key : keys) {
            try {
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(manifest);
                if (verifier.verify(signature)) {
                    return;
                }
            } catch (GeneralSecurityException e) {
                // A key of another kind or a malformed signature: try the next key.
            }
        }
        throw new ManifestException("signature du manifeste invalide");
    }
}
