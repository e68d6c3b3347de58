package lgf.shell.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Contrôle d'empreinte d'un fichier, lu en flux. */
public final class Hashing {

    private Hashing() {
    }

    /** Vrai si le sha512 du fichier vaut {@code hex} ; faux s'il diffère ou si le fichier est illisible. */
    public static boolean matchesSha512(Path file, String hex) {
        return matches(file, hex, "SHA-512");
    }

    /** Vrai si le sha256 du fichier vaut {@code hex} ; faux s'il diffère ou si le fichier est illisible. */
    public static boolean matchesSha256(Path file, String hex) {
        return matches(file, hex, "SHA-256");
    }

    private static boolean matches(Path file, String hex, String algorithm) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(hex);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
