package lgf.shell.trust;

import java.util.List;
import java.util.Optional;

/**
 * Manifeste de runtime signé. Décrit la version publiée (jars), la révision
 * minimale sûre (minSafeRevision) et les exigences du runtime
 * (JRE/JavaFX/grants natifs).
 *
 * @param schema version de schéma du manifeste
 * @param revision révision du manifeste, strictement positive
 * @param displayVersion version publique affichée
 * @param generatedAt horodatage de génération (informatif)
 * @param minSafeRevision révision minimale sûre, comprise entre 0 et revision
 * @param minShellVersion plancher de version du SHELL. 0 = aucun.
 * @param requires environnement JRE/JavaFX/JDK/grants requis
 * @param jars jars du runtime, chacun avec son URL, son digest et sa taille
 * @param latestShell version cible du SHELL et son téléchargement (champ optionnel)
 */
public record Manifest(
        int schema,
        long revision,
        String displayVersion,
        String generatedAt,
        long minSafeRevision,
        long minShellVersion,
        Requires requires,
        List<Jar> jars,
        Optional<LatestShell> latestShell,
        Optional<LatestShell> latestShellLinux,
        Optional<LatestShell> latestShellMac) {

    /**
     * Stores an unmodifiable copy, so later changes to the caller's list do not show through. A
     * null list or a null element throws NullPointerException.
     */
    public Manifest {
        jars = List.copyOf(jars);
    }

    /** Linux/Mac absents. */
    public Manifest(int schema, long revision, String displayVersion, String generatedAt,
                    long minSafeRevision, long minShellVersion, Requires requires, List<Jar> jars,
                    Optional<LatestShell> latestShell) {
        // Platform targets that are left out become Optional.empty(), never null.
        this(schema, revision, displayVersion, generatedAt, minSafeRevision, minShellVersion,
                requires, jars, latestShell, Optional.empty(), Optional.empty());
    }

    /** Mac absent. */
    public Manifest(int schema, long revision, String displayVersion, String generatedAt,
                    long minSafeRevision, long minShellVersion, Requires requires, List<Jar> jars,
                    Optional<LatestShell> latestShell, Optional<LatestShell> latestShellLinux) {
        this(schema, revision, displayVersion, generatedAt, minSafeRevision, minShellVersion,
                requires, jars, latestShell, latestShellLinux, Optional.empty());
    }

    public record Requires(
            int minJreFeature,
            String javafxVersion,
            List<String> javafxModules,
            List<String> jdkModules,
            List<String> nativeGrants) {

        /**
         * These lists are copied the same way as the jar list, so each of the three must be
         * non-null and hold no null element.
         */
        public Requires {
            javafxModules = List.copyOf(javafxModules);
            jdkModules = List.copyOf(jdkModules);
            nativeGrants = List.copyOf(nativeGrants);
        }
    }

    /**
     * Values come through ManifestParser: name is a bare file name, sha512 is 128 lowercase hex
     * digits and size is positive.
     */
    public record Jar(String name, String url, String sha512, long size) {}

    /** Cible de mise à jour du SHELL : digest sha256, distinct du digest jar. */
    public record LatestShell(long version, String url, String sha256, long size) {}
}
