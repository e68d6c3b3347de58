package lgf.shell.boot;

import java.util.Optional;

import lgf.shell.trust.Manifest;

/**
 * Décision de mise à jour du shell : une version plus récente est proposée tant que son
 * installation n'a pas été lancée {@link #MAX_ATTEMPTS} fois sans aboutir.
 */
final class ShellUpdatePolicy {

    static final int MAX_ATTEMPTS = 2;

    private ShellUpdatePolicy() {
    }

    /**
     * @param state état, plancher shell relevé
     * @param pending mise à jour du shell à appliquer, s'il y en a une
     */
    record ShellDecision(State state, Optional<Manifest.LatestShell> pending) {}

    /** Une installation lancée dont la version est déjà atteinte a abouti : elle est effacée. */
    static State reconcile(State state, long shellVersion) {
        State.ShellState shell = state.shell();
        if (shell.launching() == 0 || shell.launching() > shellVersion) {
            return state;
        }
        return withShell(state, new State.ShellState(shell.floor(), 0, 0));
    }

    /**
     * Relève le plancher au plus haut de l'état, du manifeste et du mirror, et propose
     * {@code latest} s'il est plus récent que ce shell et n'a pas épuisé ses tentatives.
     */
    static ShellDecision decide(State state, long minShellVersion, Manifest.LatestShell latest, long shellVersion,
            long mirrorShellFloor) {
        State.ShellState shell = state.shell();
        long floor = Math.max(shell.floor(), Math.max(minShellVersion, mirrorShellFloor));
        boolean exhausted = latest != null && shell.launching() == latest.version()
                && shell.attempts() >= MAX_ATTEMPTS;
        Optional<Manifest.LatestShell> pending = latest != null && latest.version() > shellVersion && !exhausted
                ? Optional.of(latest) : Optional.empty();
        return new ShellDecision(withShell(state, new State.ShellState(floor, shell.launching(), shell.attempts())),
                pending);
    }

    /** Marque l'installation de {@code version} comme lancée et compte la tentative. */
    static State markLaunching(State state, long version) {
        State.ShellState shell = state.shell();
        int attempts = shell.launching() == version ? shell.attempts() + 1 : 1;
        return withShell(state, new State.ShellState(shell.floor(), version, attempts));
    }

    private static State withShell(State s, State.ShellState shell) {
        return new State(s.revision(), s.minSafeRevision(), s.healthyRevision(), s.launchingRevision(),
                s.launchingShell(), s.launchingShas(), s.failingRevision(), s.failures(), s.badRevisions(),
                s.structuralShell(), s.structuralPayloads(), shell);
    }
}
