/*
 * Checks ManifestParser and Json directly, with no network: parseVerified must accept only bytes
 * signed by one of the given keys, parseSeedManifest parses without any signature, and the
 * announced Linux shell setup must come from one exact host. The manifest helper builds revision 2
 * with one jar through Fixtures.manifest and inserts raw JSON text for extra fields. The Json
 * tests pin down the Java types the parser returns and the inputs it must reject with
 * IllegalArgumentException.
 */
package lgf.shell.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.Fixtures;

/** The signed manifest: signature, strict JSON and the shell-update allowlist. */
class ManifestTest {

    @TempDir
    Path root;

    private byte[] manifest(String extra) throws Exception {
        Path jar = Files.writeString(root.resolve("p.jar"), "payload");
        // extra is inserted as raw text, so the callers start it with a comma to add a further
        // field.
        return Fixtures.manifest(2, 1, "https://localhost/", List.of(jar), extra).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void onlyASignatureByATrustedKeyOverTheExactBytesIsAccepted() throws Exception {
        KeyPair trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] bytes = manifest("");
        String signature = Fixtures.sign(trusted.getPrivate(), bytes);

        // Two keys are offered and only the second signed, so one matching key suffices; a
        // trailing newline on the signature is tolerated.
        Manifest parsed = ManifestParser.parseVerified(bytes, signature + "\n", List.of(other.getPublic(), trusted.getPublic()));
        assertEquals(2, parsed.revision());
        assertEquals("p.jar", parsed.jars().getFirst().name());

        // The change keeps valid JSON, as the unsigned parse below shows, so the later rejection
        // can come only from the signature.
        byte[] tampered = new String(bytes, StandardCharsets.UTF_8).replace("\"1.2\"", "\"1.9\"")
                .getBytes(StandardCharsets.UTF_8);
        ManifestParser.parseSeedManifest(tampered);
        assertThrows(ManifestException.class, () -> ManifestParser.parseVerified(tampered, signature, List.of(trusted.getPublic())));
        assertThrows(ManifestException.class, () -> ManifestParser.parseVerified(bytes, signature, List.of(other.getPublic())));
        // A missing, blank or non-Base64 signature also gives ManifestException rather than
        // another exception type.
        for (String bad : new String[] {null, " ", "pas du base64 !"}) {
            assertThrows(ManifestException.class, () -> ManifestParser.parseVerified(bytes, bad, List.of(trusted.getPublic())));
        }
    }

    @Test
    void aShellSetupIsAcceptedOnlyFromTheHostTheUpdaterDownloadsFrom() throws Exception {
        // Closes the url string and adds sha256 and size, completing the latestShellLinux object.
        String sha256 = "\",\"sha256\":\"" + "a".repeat(64) + "\",\"size\":10}";
        Manifest manifest = ManifestParser.parseSeedManifest(manifest(
                ",\"latestShellLinux\":{\"version\":5,\"url\":\"https://files.shell-updates.example/s.tar.gz" + sha256));
        assertEquals("https://files.shell-updates.example/s.tar.gz", manifest.latestShellLinux().orElseThrow().url());

        // A host that merely begins with the allowed name is refused, so the match is on the exact
        // host, not a prefix.
        assertThrows(ManifestException.class, () -> ManifestParser.parseSeedManifest(manifest(
                ",\"latestShellLinux\":{\"version\":5,\"url\":\"https://files.shell-updates.example.evil/s" + sha256)));
        // A stray character after a value makes the manifest invalid JSON and thus a
        // ManifestException.
        assertThrows(ManifestException.class, () -> ManifestParser.parseSeedManifest(manifest(",\"extra\":{}x")));
    }

    @Test
    void jsonValuesKeepTheirTypesAndOrder() {
        // Keys come out of alphabetical order, so the result shows insertion order is kept.
        Object value = Json.parse(" {\"b\":[1,-2.5e1,true,null,\"\\u00e9\\n\\\"\"],\"a\":{},\"c\":0} ");
        Map<?, ?> map = (Map<?, ?>) value;
        assertEquals(List.of("b", "a", "c"), List.copyOf(map.keySet()));
        List<?> list = (List<?>) map.get("b");
        assertEquals(1L, list.get(0));
        assertEquals(-25.0, list.get(1));
        assertEquals(Boolean.TRUE, list.get(2));
        assertNull(list.get(3));
        assertEquals("é\n\"", list.get(4));
        assertEquals(Map.of(), map.get("a"));
        // The largest long parses; one more, in the rejected list below, overflows.
        assertEquals(Long.MAX_VALUE, Json.parse("9223372036854775807"));
    }

    @Test
    void jsonThatIsNotStrictlyValidIsRefused() {
        for (String bad : List.of("{\"a\":1,\"a\":2}", "{\"a\":null,\"a\":null}", "{} {}", "9223372036854775808",
                "01", "1.", "-", "[1,]", "{\"a\":1,}", "\"\\x\"", "\"a\tb\"", "\"abc", "tru", "NaN", "", "'a'",
                "\"\\u12\"")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
