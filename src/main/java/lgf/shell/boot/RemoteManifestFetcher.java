package lgf.shell.boot;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Récupère le manifeste et sa signature sur le serveur de mise à jour. */
final class RemoteManifestFetcher {

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final HttpClient http;
    private final URI base;

    RemoteManifestFetcher(HttpClient http, URI base) {
        this.http = http;
        this.base = base;
    }

    /**
     * @param manifest octets exacts du manifeste, ceux que la signature couvre
     * @param signatureBase64 signature Ed25519, texte Base64
     */
    record Fetched(byte[] manifest, String signatureBase64) {}

    /** GET de {@code manifest.json} et {@code manifest.json.sig} ; un statut autre que 200 lève. */
    Fetched fetch() throws IOException, InterruptedException {
        byte[] manifest = get("manifest.json", HttpResponse.BodyHandlers.ofByteArray());
        return new Fetched(manifest, get("manifest.json.sig", HttpResponse.BodyHandlers.ofString()));
    }

    private <T> T get(String name, HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        URI url = base.resolve(name);
        HttpResponse<T> response = http.send(HttpRequest.newBuilder(url).timeout(REQUEST_TIMEOUT)
                .header("User-Agent", UserAgent.VALUE).GET().build(), handler);
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " sur " + url);
        }
        return response.body();
    }
}
