package lgf.shell.boot;

import java.nio.file.Path;
import java.util.List;

import lgf.shell.trust.Manifest;

/**
 * Payload retenu pour le lancement.
 *
 * @param dir dossier de la révision (ou du seed)
 * @param revision sa révision
 * @param manifest son manifeste
 * @param classpath ses jars, dans l'ordre du manifeste
 */
public record ResolvedPayload(Path dir, long revision, Manifest manifest, List<Path> classpath) {}
