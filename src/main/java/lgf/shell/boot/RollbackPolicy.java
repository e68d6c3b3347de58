package lgf.shell.boot;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lgf.shell.trust.Manifest;

/**
 * Suivi des lancements et des échecs : une révision qui échoue {@link #MAX_FAILURES} fois de
 * suite est écartée ; des échecs structurels de deux payloads distincts sous la même version du
 * shell désignent l'environnement et bloquent le lancement.
 */
final class RollbackPolicy {

    static final int MAX_FAILURES = 2;

    private RollbackPolicy() {
    }

    /** Les sha512 des jars du manifeste : l'identité d'un payload. */
    static Set<String> shaSet(Manifest manifest) {
        return manifest.jars().stream().map(Manifest.Jar::sha512).collect(Collectors.toUnmodifiableSet());
    }

    /** Marque un lancement en cours, à commiter avant de passer la main au payload. */
    static State markLaunching(State s, long shellVersion, long revision, Set<String> shas) {
        return new State(s.revision(), s.minSafeRevision(), s.healthyRevision(), revision, shellVersion, shas,
                s.failingRevision(), s.failures(), s.badRevisions(), s.structuralShell(), s.structuralPayloads(),
                s.shell());
    }

    /** Le payload s'est déclaré sain : lancement, compteur d'échecs et échecs structurels effacés. */
    static State recordHealthy(State s, long shellVersion, long revision) {
        return new State(s.revision(), s.minSafeRevision(), revision, 0, 0, Set.of(), 0, 0, s.badRevisions(),
                0, Set.of(), s.shell());
    }

    /**
     * Compte un échec de {@code revision} ; à {@link #MAX_FAILURES} échecs consécutifs elle rejoint
     * les révisions écartées. Un échec structurel retient aussi le payload sous {@code shellVersion}.
     */
    static State recordFailure(State s, FailureClass failureClass, long shellVersion, long revision,
            Set<String> shas) {
        int failures = s.failingRevision() == revision ? s.failures() + 1 : 1;
        Set<Long> bad = new HashSet<>(s.badRevisions());
        if (failures >= MAX_FAILURES) {
            bad.add(revision);
        }
        long structuralShell = s.structuralShell();
        Set<Set<String>> structural = new HashSet<>(s.structuralPayloads());
        if (failureClass == FailureClass.STRUCTURAL) {
            // Failures under another shell version say nothing about this one.
            if (structuralShell != shellVersion) {
                structural.clear();
                structuralShell = shellVersion;
            }
            structural.add(shas);
        }
        return new State(s.revision(), s.minSafeRevision(), s.healthyRevision(), 0, 0, Set.of(), revision,
                failures, bad, structuralShell, structural, s.shell());
    }

    /** Un lancement encore marqué veut dire que le dernier run est mort (crash, watchdog) : échec PAYLOAD. */
    static State reconcile(State s) {
        if (s.launchingRevision() == 0) {
            return s;
        }
        return recordFailure(s, FailureClass.PAYLOAD, s.launchingShell(), s.launchingRevision(), s.launchingShas());
    }

    /** Vrai quand deux payloads distincts ont échoué structurellement sous cette version du shell. */
    static boolean isEnvironmentallyBlocked(State s, long shellVersion) {
        return s.structuralShell() == shellVersion && s.structuralPayloads().size() >= 2;
    }
}
