/*
 * Stand-in update server: the real one is an outside program. Run from the project root with JDK 25:
 *
 *   java stubs/UpdateServer.java [--revision N] [--port P] [--shell-linux SETUP.tar.gz --shell-version V] JAR...
 *   java stubs/UpdateServer.java [--revision N] --seed DIR JAR...
 *
 * It publishes the jars as one revision: manifest.json (the schema ManifestParser reads) signed with
 * Ed25519 by stubs/manifest-signing.key into manifest.json.sig, all served over HTTPS (stubs/tls.p12,
 * password changeit) under https://localhost:P/payload/ until stopped. --shell-linux also announces
 * and serves a Linux shell setup as latestShellLinux, under https://files.shell-updates.example/.
 * --seed writes the jars and an unsigned seed-manifest.json into DIR instead of serving.
 */

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.SimpleFileServer;

public final class UpdateServer {

    private static final Path SIGNING_KEY = Path.of("stubs", "manifest-signing.key");
    private static final Path TLS_STORE = Path.of("stubs", "tls.p12");
    private static final char[] TLS_PASSWORD = "changeit".toCharArray();
    private static final String SHELL_HOST = "https://files.shell-updates.example";

    private UpdateServer() {
    }

    static void main(String[] args) throws Exception {
        long revision = 1;
        int port = 8443;
        long shellVersion = 5;
        Path shellSetup = null;
        Path seed = null;
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--revision" -> revision = Long.parseLong(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--shell-linux" -> shellSetup = Path.of(args[++i]);
                case "--shell-version" -> shellVersion = Long.parseLong(args[++i]);
                case "--seed" -> seed = Path.of(args[++i]);
                default -> jars.add(Path.of(args[i]));
            }
        }
        if (jars.isEmpty()) {
            throw new IllegalArgumentException("au moins un jar de payload attendu");
        }
        if (seed != null) {
            Files.createDirectories(seed);
            Files.writeString(seed.resolve("seed-manifest.json"),
                    manifest(revision, publish(jars, seed, "https://localhost/payload/"), ""));
            System.out.println("Seed de la révision " + revision + " écrit dans " + seed.toAbsolutePath());
            return;
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        String base = "https://localhost:" + server.getAddress().getPort() + "/payload/";
        Path root = Files.createTempDirectory("lgf-update-server");
        Path payload = Files.createDirectories(root.resolve("payload"));
        String latestShell = "";
        if (shellSetup != null) {
            Path setupDir = Files.createDirectories(root.resolve("launcher").resolve("setup"));
            Path setup = Files.copy(shellSetup, setupDir.resolve(shellSetup.getFileName()));
            latestShell = ",\"latestShellLinux\":{\"version\":" + shellVersion
                    + ",\"url\":\"" + SHELL_HOST + "/launcher/setup/" + setup.getFileName()
                    + "\",\"sha256\":\"" + digest("SHA-256", setup) + "\",\"size\":" + Files.size(setup) + "}";
        }
        byte[] manifest = manifest(revision, publish(jars, payload, base), latestShell)
                .getBytes(StandardCharsets.UTF_8);
        Files.write(payload.resolve("manifest.json"), manifest);
        Files.writeString(payload.resolve("manifest.json.sig"), sign(manifest));
        server.createContext("/", SimpleFileServer.createFileHandler(root));
        server.start();
        System.out.println("Révision " + revision + " servie sur " + base);
    }

    /** Copies the jars into {@code dir} and returns their manifest entries. */
    private static List<String> publish(List<Path> jars, Path dir, String base) throws Exception {
        List<String> entries = new ArrayList<>();
        for (Path jar : jars) {
            Path copy = Files.copy(jar, dir.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            entries.add("{\"name\":\"" + copy.getFileName() + "\",\"url\":\"" + base + copy.getFileName()
                    + "\",\"sha512\":\"" + digest("SHA-512", copy) + "\",\"size\":" + Files.size(copy) + "}");
        }
        return entries;
    }

    private static String manifest(long revision, List<String> jars, String latestShell) {
        return "{\"schema\":1,\"revision\":" + revision + ",\"displayVersion\":\"1.0." + revision + "\""
                + ",\"generatedAt\":\"" + Instant.now() + "\",\"minSafeRevision\":0"
                + ",\"requires\":{\"minJreFeature\":25,\"javafxVersion\":\"21\",\"javafxModules\":[]"
                + ",\"jdkModules\":[],\"nativeGrants\":[]}"
                + ",\"jars\":[" + String.join(",", jars) + "]" + latestShell + "}\n";
    }

    private static String sign(byte[] manifest) throws Exception {
        byte[] pkcs8 = Base64.getDecoder().decode(Files.readString(SIGNING_KEY).strip());
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
        signer.update(manifest);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static String digest(String algorithm, Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file)));
    }

    private static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(TLS_STORE.toFile())) {
            store.load(in, TLS_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, TLS_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
