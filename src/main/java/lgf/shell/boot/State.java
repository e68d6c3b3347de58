package lgf.shell.boot;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * État persistant du shell, immuable ; {@link #EMPTY} est celui d'un premier démarrage.
 *
 * @param revision révision commitée par la mise à jour, 0 = aucune
 * @param minSafeRevision plus basse révision encore lançable
 * @param healthyRevision dernière révision ayant signalé qu'elle est saine
 * @param launchingRevision révision en cours de lancement, 0 = aucun lancement en cours
 * @param launchingShell version du shell qui l'a lancée
 * @param launchingShas sha512 des jars lancés
 * @param failingRevision révision dont {@code failures} compte les échecs consécutifs
 * @param failures nombre d'échecs consécutifs de {@code failingRevision}
 * @param badRevisions révisions écartées après trop d'échecs
 * @param structuralShell version du shell sous laquelle les échecs structurels sont comptés
 * @param structuralPayloads un ensemble de sha512 par payload distinct en échec structurel
 * @param shell suivi de la mise à jour du shell
 */
public record State(
        long revision,
        long minSafeRevision,
        long healthyRevision,
        long launchingRevision,
        long launchingShell,
        Set<String> launchingShas,
        long failingRevision,
        int failures,
        Set<Long> badRevisions,
        long structuralShell,
        Set<Set<String>> structuralPayloads,
        ShellState shell) {

    public static final State EMPTY = new State(0, 0, 0, 0, 0, Set.of(), 0, 0, Set.of(), 0, Set.of(),
            new ShellState(0, 0, 0));

    public State {
        launchingShas = Set.copyOf(launchingShas);
        badRevisions = Set.copyOf(badRevisions);
        structuralPayloads = structuralPayloads.stream().map(Set::copyOf).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @param floor plancher de version du shell
     * @param launching version du shell dont l'installation a été lancée, 0 = aucune
     * @param attempts nombre de lancements de l'installation de {@code launching}
     */
    public record ShellState(long floor, long launching, int attempts) {}
}
