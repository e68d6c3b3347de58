/*
 * Turns raw manifest bytes into a Manifest record by decoding them as UTF-8, parsing them with
 * Json.parse and walking the resulting maps and lists through small typed helpers that check each
 * field and throw ManifestException at the first mismatch. parseVerified checks the signature on
 * the raw bytes before any parsing, while parseSeedManifest goes straight to the same strict
 * parse. The requires, jar and shell-target objects reject unknown keys. No state is shared beyond
 * the immutable patterns and key sets.
 */
package lgf.shell.trust;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parsing/validation stricte du manifeste signé.
 * <p>
 * Les champs inconnus sont refusés dans requires, les jars et les cibles du
 * shell ; les plages numériques sont bornées et les chaînes doivent être non
 * vides. L'URL de téléchargement du shell est restreinte à une allowlist HTTPS,
 * celle des jars doit être en HTTPS avec un hôte. Tout écart lève une
 * {@link ManifestException}.
 */
public final class ManifestParser {

    /**
     * The only schema accepted. parse stores this constant in the Manifest rather than the value
     * it read, which is equal anyway once the check passes.
     */
    private static final int SCHEMA = 1;
    /**
     * matches() must cover the whole string, so only exactly 128 lowercase hex digits pass.
     * Uppercase digits are rejected.
     */
    private static final Pattern SHA512_HEX = Pattern.compile("[0-9a-f]{128}");

    /** Pattern restrictif : pas de séparateur de chemin. */
    private static final Pattern JAR_NAME = Pattern.compile("[A-Za-z0-9._-]+\\.jar");
    /**
     * Shell URLs must start with this exact prefix and carry at least one more character after it.
     */
    private static final String SHELL_URL_PREFIX = "https://files.shell-updates.example/";
    /** Digest du SHELL = sha256, distinct du sha512 des jars. */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");

    /** Noms réservés Windows. */
    private static final Set<String> RESERVED = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * These three sets are the complete key lists for requires, a jar entry and a shell target.
     * Any other key makes rejectUnknown throw.
     */
    private static final Set<String> REQUIRES_KEYS =
            Set.of("minJreFeature", "javafxVersion", "javafxModules", "jdkModules", "nativeGrants");

    private static final Set<String> JAR_KEYS = Set.of("name", "url", "sha512", "size");

    private static final Set<String> LATEST_SHELL_KEYS = Set.of("version", "url", "sha256", "size");

    private ManifestParser() {
    }

    /**
     * Vérifie la signature du manifeste puis le parse : signature d'abord,
     * contenu ensuite.
     */
    public static Manifest parseVerified(byte[] manifestBytes, String signatureBase64,
            List<PublicKey> keys) {
        // The signature covers the exact bytes that parse then decodes, so the check comes first.
        ManifestVerifier.verify(manifestBytes, signatureBase64, keys);
        return parse(manifestBytes);
    }

    /**
     * Parse le manifeste de SEED sans vérifier de signature. Le parsage reste
     * strict.
     */
    public static Manifest parseSeedManifest(byte[] manifestBytes) {
        return parse(manifestBytes);
    }

    static Manifest parse(byte[] manifestBytes) {
        Object root;
        try {
            // Any RuntimeException from Json.parse is wrapped, so malformed input always reaches
            // the caller as a ManifestException.
            root = Json.parse(new String(manifestBytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new ManifestException("Manifeste JSON illisible", e);
        }

        // The root must be a JSON object. An array or scalar root fails here.
        Map<String, Object> map = object(root, "manifeste");

        // A missing key reads as null and fails the Long check the same way a wrong type does.
        long schema = longField(map, "schema", "manifeste");
        if (schema != SCHEMA) {
            throw new ManifestException("schema attendu " + SCHEMA + ", reçu " + schema);
        }

        long revision = longField(map, "revision", "manifeste");
        if (revision <= 0) {
            throw new ManifestException("revision doit être strictement positive");
        }

        // minSafeRevision ≤ revision : la ligne de révocation ne peut pas dépasser
        // le manifeste qui la publie.
        long minSafeRevision = longField(map, "minSafeRevision", "manifeste");
        // For example, with revision 5 the values 0 to 5 are accepted, while 6 or -1 throw.
        if (minSafeRevision < 0 || minSafeRevision > revision) {
            throw new ManifestException(
                    "minSafeRevision hors bornes [0," + revision + "]: " + minSafeRevision);
        }

        // This field is optional: if it is absent or null, it stays 0, which means no floor. If it
        // is present, it must be a non-negative Long.
        long minShellVersion = 0;
        if (map.get("minShellVersion") != null) {
            if (!(map.get("minShellVersion") instanceof Long v)) {
                throw new ManifestException("entier attendu pour « minShellVersion » dans manifeste");
            }
            minShellVersion = v;
            if (minShellVersion < 0) {
                throw new ManifestException("minShellVersion négatif: " + minShellVersion);
            }
        }

        // Each platform target is parsed on its own. Any of them may be absent while the others
        // are present.
        Optional<Manifest.LatestShell> latestShell = parseOptionalShell(map, "latestShell");
        Optional<Manifest.LatestShell> latestShellLinux = parseOptionalShell(map, "latestShellLinux");
        Optional<Manifest.LatestShell> latestShellMac = parseOptionalShell(map, "latestShellMac");

        // Field arguments are evaluated in order, so string, requires and jars errors surface only
        // after the shell targets have passed.
        return new Manifest(
                SCHEMA,
                revision,
                stringField(map, "displayVersion", "manifeste"),
                stringField(map, "generatedAt", "manifeste"),
                minSafeRevision,
                minShellVersion,
                parseRequires(object(map.get("requires"), "requires")),
                parseJars(array(map.get("jars"), "jars")),
                latestShell,
                latestShellLinux,
                latestShellMac);
    }

    /** Cible de mise à jour du shell optionnelle (absente → Optional.empty()). */
    private static Optional<Manifest.LatestShell> parseOptionalShell(Map<String, Object> map, String key) {
        // Both a missing key and an explicit JSON null yield Optional.empty().
        if (map.get(key) == null) {
            return Optional.empty();
        }
        if (!(map.get(key) instanceof Map<?, ?> obj)) {
            throw new ManifestException("objet attendu pour « " + key + " » dans manifeste");
        }
        return Optional.of(parseLatestShell(obj, key));
    }

    /** Cible de mise à jour du shell : version, URL allowlistée, digest sha256, taille. */
    private static Manifest.LatestShell parseLatestShell(Map<?, ?> raw, String where) {
        Map<String, Object> map = object(raw, where);
        rejectUnknown(map, LATEST_SHELL_KEYS, where);

        long version = longField(map, "version", where);
        if (version <= 0) {
            throw new ManifestException(where + ".version doit être strictement positive: " + version);
        }

        String url = stringField(map, "url", where);
        // For example, the prefix alone fails the length test, while the prefix followed by "a"
        // passes.
        if (!url.startsWith(SHELL_URL_PREFIX) || url.length() == SHELL_URL_PREFIX.length()) {
            throw new ManifestException(where + ".url hors allowlist " + SHELL_URL_PREFIX + ": " + url);
        }

        String sha256 = stringField(map, "sha256", where);
        if (!SHA256_HEX.matcher(sha256).matches()) {
            throw new ManifestException(where + ".sha256 invalide (64 hexadécimaux attendus)");
        }

        long size = longField(map, "size", where);
        if (size <= 0) {
            throw new ManifestException(where + ".size invalide: " + size);
        }

        return new Manifest.LatestShell(version, url, sha256, size);
    }

    private static Manifest.Requires parseRequires(Map<String, Object> map) {
        rejectUnknown(map, REQUIRES_KEYS, "requires");
        long minJreFeature = longField(map, "minJreFeature", "requires");
        // The upper bound also makes the later cast to int lossless.
        if (minJreFeature <= 0 || minJreFeature > 1000) {
            throw new ManifestException("minJreFeature hors bornes [1,1000]: " + minJreFeature);
        }
        return new Manifest.Requires(
                (int) minJreFeature,
                stringField(map, "javafxVersion", "requires"),
                stringList(map.get("javafxModules"), "javafxModules"),
                stringList(map.get("jdkModules"), "jdkModules"),
                stringList(map.get("nativeGrants"), "nativeGrants"));
    }

    private static List<Manifest.Jar> parseJars(List<Object> raw) {
        // An empty jars array is rejected, so a valid manifest always lists at least one jar.
        if (raw.isEmpty()) {
            throw new ManifestException("manifeste sans jar");
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // Every entry is fully validated before duplicates are checked, so a malformed entry is
        // reported before an earlier duplicate would be. Names are compared exactly, so "A.jar"
        // and "a.jar" are both kept.
        List<Manifest.Jar> jars = raw.stream().map(ManifestParser::parseJar).toList();
        jars.forEach(jar -> {
            if (!names.add(jar.name())) {
                throw new ManifestException("nom de jar dupliqué: " + jar.name());
            }
        });
        return jars;
    }

    private static Manifest.Jar parseJar(Object value) {
        Map<String, Object> map = object(value, "jar");
        rejectUnknown(map, JAR_KEYS, "jar");

        String name = stringField(map, "name", "jar");
        // The pattern allows no slash or backslash. Since single dots are allowed, ".." is refused
        // separately. isReserved runs only after both checks pass.
        if (!JAR_NAME.matcher(name).matches()
                || name.contains("..")
                || isReserved(name)) {
            throw new ManifestException("nom de jar invalide: " + name);
        }

        String url = stringField(map, "url", "jar");
        // Exige seulement qu'un hôte suive le schéma (https://x).
        if (!url.startsWith("https://") || url.length() == 8 || url.charAt(8) == '/') {
            throw new ManifestException("url invalide (https + hôte requis) pour le jar " + name + ": " + url);
        }

        String sha512 = stringField(map, "sha512", "jar");
        if (!SHA512_HEX.matcher(sha512).matches()) {
            throw new ManifestException("sha512 invalide pour le jar " + name);
        }

        long size = longField(map, "size", "jar");
        if (size <= 0) {
            throw new ManifestException("taille invalide pour le jar " + name + ": " + size);
        }

        return new Manifest.Jar(name, url, sha512, size);
    }

    private static boolean isReserved(String name) {
        // A name matching JAR_NAME always contains a dot, so indexOf never returns -1. The text
        // before the first dot is compared case-insensitively, so "CON.x.jar" yields "con" and is
        // rejected.
        String lower = name.substring(0, name.indexOf('.')).toLowerCase(Locale.ROOT);
        return RESERVED.contains(lower);
    }

    private static void rejectUnknown(Map<String, Object> map, Set<String> known, String where) {
        // Only the first unknown key in the map's iteration order is reported, even if there are
        // several.
        map.keySet().stream()
                .filter(k -> !known.contains(k))
                .findFirst()
                .ifPresent(k -> {
                    throw new ManifestException("champ inattendu dans " + where + ": " + k);
                });
    }

    private static long longField(Map<String, Object> map, String key, String where) {
        // A value counts as an integer only if it is a Long, so a null, String or any other number
        // type is refused.
        if (!(map.get(key) instanceof Long v)) {
            throw new ManifestException("entier attendu pour « " + key + " » dans " + where);
        }
        return v;
    }

    private static String stringField(Map<String, Object> map, String key, String where) {
        // isBlank also rejects strings made only of whitespace, not just empty ones.
        if (!(map.get(key) instanceof String v) || v.isBlank()) {
            throw new ManifestException("chaîne non vide attendue pour « " + key + " » dans " + where);
        }
        return v;
    }

    private static List<String> stringList(Object value, String where) {
        List<Object> list = array(value, where);
        // Every element must be a non-blank String, and the order is kept. An empty array is
        // accepted and gives an empty list.
        return list.stream().map(o -> {
            if (!(o instanceof String s) || s.isBlank()) {
                throw new ManifestException("chaîne non vide attendue dans « " + where + " »");
            }
            return s;
        }).toList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, String where) {
        // Only the Map type is checked. Keys and values are cast unchecked and then examined field
        // by field by the callers.
        if (!(value instanceof Map<?, ?>)) {
            throw new ManifestException("objet attendu pour « " + where + " »");
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> array(Object value, String where) {
        // Only the List type is checked. Elements stay untyped until stringList or parseJar
        // inspects each one.
        if (!(value instanceof List<?>)) {
            throw new ManifestException("tableau attendu pour « " + where + " »");
        }
        return (List<Object>) value;
    }
}
