package lgf.shell;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.SimpleFileServer;

/** Shared test material: payload jars, signed manifests, the HTTPS stand-in's TLS, child shells. */
public final class Fixtures {

    public static final Path CLASSES = Path.of("target", "classes");
    public static final Path STUB_PAYLOAD = Path.of("stubs", "payload", "lgf", "launcher", "Main.java");
    public static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private Fixtures() {
    }

    /** Output and exit code of a finished child process. */
    public record Run(int exit, String output) {}

    /** Compiles {@code source} (an lgf.launcher.Main) against the shell's classes into {@code dir/name}. */
    public static Path payloadJar(Path dir, String name, String source) throws Exception {
        Path src = Files.createTempDirectory(dir, "src");
        Path file = Files.writeString(src.resolve("Main.java"), source);
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", CLASSES.toString(), "-d", src.toString(), file.toString());
        if (rc != 0) {
            throw new IllegalStateException("payload source does not compile");
        }
        Path jar = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("lgf/launcher/Main.class"));
            out.write(Files.readAllBytes(src.resolve("lgf/launcher/Main.class")));
        }
        return jar;
    }

    /** The stand-in payload of stubs/, compiled into {@code dir/name}. */
    public static Path stubPayloadJar(Path dir, String name) throws Exception {
        Files.createDirectories(dir);
        return payloadJar(dir, name, Files.readString(STUB_PAYLOAD));
    }

    public static String sha(String algorithm, Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file)));
    }

    /** A manifest in ManifestParser's schema; {@code extra} is appended as more top-level fields. */
    public static String manifest(long revision, long minSafeRevision, String base, List<Path> jars, String extra)
            throws Exception {
        List<String> entries = new ArrayList<>();
        for (Path jar : jars) {
            entries.add("{\"name\":\"" + jar.getFileName() + "\",\"url\":\"" + base + jar.getFileName()
                    + "\",\"sha512\":\"" + sha("SHA-512", jar) + "\",\"size\":" + Files.size(jar) + "}");
        }
        return "{\"schema\":1,\"revision\":" + revision + ",\"displayVersion\":\"1." + revision
                + "\",\"generatedAt\":\"2026-12-01T00:00:00Z\",\"minSafeRevision\":" + minSafeRevision
                + ",\"requires\":{\"minJreFeature\":21,\"javafxVersion\":\"21\",\"javafxModules\":[],"
                + "\"jdkModules\":[\"java.base\"],\"nativeGrants\":[]},\"jars\":[" + String.join(",", entries) + "]"
                + extra + "}";
    }

    public static String sign(PrivateKey key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(data);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** The private half of ManifestKeys.PUBKEYS, which the stand-in update server signs with. */
    public static PrivateKey stubSigningKey() throws Exception {
        byte[] pkcs8 = Base64.getDecoder().decode(Files.readString(Path.of("stubs", "manifest-signing.key")).strip());
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /**
     * Writes {@code jars} with manifest.json and its signature into {@code dir}, as the updater
     * leaves a revision folder (or, with {@code key} null, as a seed folder).
     */
    public static void publish(Path dir, long revision, List<Path> jars, PrivateKey key) throws Exception {
        Files.createDirectories(dir);
        List<Path> copies = new ArrayList<>();
        for (Path jar : jars) {
            copies.add(Files.copy(jar, dir.resolve(jar.getFileName())));
        }
        byte[] manifest = manifest(revision, 0, "https://localhost/", copies, "").getBytes(StandardCharsets.UTF_8);
        if (key == null) {
            Files.write(dir.resolve("seed-manifest.json"), manifest);
        } else {
            Files.write(dir.resolve("manifest.json"), manifest);
            Files.writeString(dir.resolve("manifest.json.sig"), sign(key, manifest));
        }
    }

    private static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Serves {@code root} over HTTPS on a free loopback port, with the stand-in's certificate. */
    public static HttpsServer serve(Path root) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", SimpleFileServer.createFileHandler(root.toAbsolutePath()));
        server.start();
        return server;
    }

    /** A client that trusts the stand-in's certificate. */
    public static HttpClient client() throws Exception {
        return HttpClient.newBuilder().sslContext(tls()).build();
    }

    /** Starts the shell as a user does, in a child JVM whose data lives under {@code home}. */
    public static Run shell(Path home, List<String> options, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + home,
                "-Djavax.net.ssl.trustStore=stubs/tls.p12", "-Djavax.net.ssl.trustStorePassword=changeit"));
        command.addAll(options);
        command.addAll(List.of("-cp", CLASSES.toString(), "lgf.shell.boot.Bootstrap"));
        command.addAll(List.of(args));
        return run(command);
    }

    public static Run run(List<String> command) throws Exception {
        // Output goes to a file, so a hung child meets the timeout instead of blocking a pipe read.
        Path log = Files.createTempFile("lgf-run", ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        String output = Files.readString(log);
        Files.delete(log);
        return new Run(process.exitValue(), output);
    }
}
