package lgf.shell.boot;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;

import lgf.shell.io.Hashing;
import lgf.shell.trust.Manifest;

/** Télécharge un jar du manifeste dans un dossier de staging et contrôle sa taille et son sha512. */
final class JarStager {

    private final HttpClient http;

    JarStager(HttpClient http) {
        this.http = http;
    }

    /** Écrit {@code dir/<nom du jar>} ; lève si la taille ou le sha512 diffère du manifeste. */
    void stage(Manifest.Jar jar, Path dir) throws IOException, InterruptedException {
        Path target = dir.resolve(jar.name());
        ShellUpdater.fetch(http, URI.create(jar.url()), target, jar.size());
        if (!Hashing.matchesSha512(target, jar.sha512())) {
            throw new IOException("sha512 de " + jar.name() + " ne correspond pas au manifeste signé");
        }
    }
}
