/*
 * Exercises the rules the managed boot relies on, without starting any process: RollbackPolicy
 * tracks launches, failures, set-aside revisions and structural blocks per shell version;
 * FailureClass sorts a thrown error into PAYLOAD or STRUCTURAL; ShellUpdatePolicy decides whether
 * a newer shell is offered and raises the version floor; StateStore persists a State to one
 * properties file. The policy calls take a State and return one, so each test chains calls and
 * inspects the fields of the result. In the RollbackPolicy calls the shell version comes before
 * the revision, as in recordFailure(state, class, 4, 7, payloads) for shell 4 and revision 7.
 */
package lgf.shell.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lgf.shell.fs.AppLayout;
import lgf.shell.trust.Manifest;

/** Rollback, shell-update and persistence rules the managed boot rests on. */
class PolicyTest {

    /**
     * Two distinct payload sets: structural failures are tracked per set, so two sets count as two
     * payloads and the same set twice as one.
     */
    private static final Set<String> PAYLOAD_A = Set.of("a1", "a2");
    private static final Set<String> PAYLOAD_B = Set.of("b1");

    @Test
    void aRevisionIsSetAsideAfterConsecutiveFailuresAndHealthClearsTheCount() {
        // Marks revision 7 as launching, then records a payload failure: the launch mark clears
        // and the count starts at 1.
        State once = RollbackPolicy.recordFailure(RollbackPolicy.markLaunching(State.EMPTY, 4, 7, PAYLOAD_A),
                FailureClass.PAYLOAD, 4, 7, PAYLOAD_A);
        assertEquals(0, once.launchingRevision());
        assertEquals(1, once.failures());
        assertEquals(Set.of(), once.badRevisions());

        // A second consecutive failure of revision 7 reaches two and sets it aside.
        State twice = RollbackPolicy.recordFailure(once, FailureClass.PAYLOAD, 4, 7, PAYLOAD_A);
        assertEquals(Set.of(7L), twice.badRevisions());

        // A failure of another revision starts its own count.
        State other = RollbackPolicy.recordFailure(once, FailureClass.PAYLOAD, 4, 8, PAYLOAD_B);
        // From once, where revision 7 has one failure, a failure of 8 takes over the failing slot,
        // so nothing is set aside although two failures came in a row.
        assertEquals(8, other.failingRevision());
        assertEquals(Set.of(), other.badRevisions());

        // A healthy run resets the count, so a later failure of 7 starts again at 1 instead of
        // reaching 2.
        State healthy = RollbackPolicy.recordHealthy(RollbackPolicy.markLaunching(once, 4, 7, PAYLOAD_A), 4, 7);
        assertEquals(7, healthy.healthyRevision());
        assertEquals(0, healthy.launchingRevision());
        assertEquals(0, healthy.failures());
        assertEquals(1, RollbackPolicy.recordFailure(healthy, FailureClass.PAYLOAD, 4, 7, PAYLOAD_A).failures());
    }

    @Test
    void aLaunchStillMarkedAtBootIsCountedAsACrash() {
        // With no launch mark present, reconcile returns the state unchanged.
        assertEquals(State.EMPTY, RollbackPolicy.reconcile(State.EMPTY));
        // A launch mark still present at boot means the previous run never recorded health or
        // failure; reconcile turns it into one payload failure of revision 7, with no structural
        // entry.
        State crashed = RollbackPolicy.reconcile(RollbackPolicy.markLaunching(State.EMPTY, 4, 7, PAYLOAD_A));
        assertEquals(0, crashed.launchingRevision());
        assertEquals(7, crashed.failingRevision());
        assertEquals(1, crashed.failures());
        assertEquals(Set.of(), crashed.structuralPayloads());
    }

    @Test
    void structuralFailuresOfTwoPayloadsBlockOnlyThisShellVersion() {
        State one = RollbackPolicy.recordFailure(State.EMPTY, FailureClass.STRUCTURAL, 4, 7, PAYLOAD_A);
        // The same payload set failing twice is still one payload, so there is no block.
        State sameAgain = RollbackPolicy.recordFailure(one, FailureClass.STRUCTURAL, 4, 7, PAYLOAD_A);
        assertFalse(RollbackPolicy.isEnvironmentallyBlocked(sameAgain, 4), "one payload is not the environment");

        // A second, different set on shell 4 makes two payloads and blocks shell 4 only, never
        // shell 5.
        State two = RollbackPolicy.recordFailure(one, FailureClass.STRUCTURAL, 4, 8, PAYLOAD_B);
        assertTrue(RollbackPolicy.isEnvironmentallyBlocked(two, 4));
        assertFalse(RollbackPolicy.isEnvironmentallyBlocked(two, 5));

        // Shell 5 keeps its own record: one payload there does not block it, whatever shell 4
        // collected.
        State newShell = RollbackPolicy.recordFailure(two, FailureClass.STRUCTURAL, 5, 8, PAYLOAD_B);
        assertFalse(RollbackPolicy.isEnvironmentallyBlocked(newShell, 5));
        // A healthy run of revision 8 on shell 4 lifts that block.
        assertFalse(RollbackPolicy.isEnvironmentallyBlocked(RollbackPolicy.recordHealthy(two, 4, 8), 4));
    }

    @Test
    void failuresAreClassifiedByWhetherThePayloadCouldBeReached() {
        // Errors raised when the payload's classes cannot be loaded are STRUCTURAL; what the
        // payload itself throws is PAYLOAD.
        assertEquals(FailureClass.STRUCTURAL, FailureClass.classify(new ClassNotFoundException("lgf.launcher.Main")));
        assertEquals(FailureClass.STRUCTURAL, FailureClass.classify(new NoClassDefFoundError("x")));
        assertEquals(FailureClass.PAYLOAD, FailureClass.classify(new IllegalStateException("panne")));
    }

    @Test
    void aShellUpdateIsOfferedUntilItsAttemptsRunOut() {
        Manifest.LatestShell five = new Manifest.LatestShell(5, "https://files.shell-updates.example/s.tar.gz",
                "0".repeat(64), 10);
        // decide offers the announced shell only when its version is above the fourth argument: 5
        // over 4 is offered, 5 over 5 is not, and nothing is offered when no shell is announced.
        assertEquals(Optional.of(five), ShellUpdatePolicy.decide(State.EMPTY, 0, five, 4, 0).pending());
        assertEquals(Optional.empty(), ShellUpdatePolicy.decide(State.EMPTY, 0, five, 5, 0).pending());
        assertEquals(Optional.empty(), ShellUpdatePolicy.decide(State.EMPTY, 0, null, 4, 0).pending());

        // Each markLaunching for the same version adds one attempt.
        State first = ShellUpdatePolicy.markLaunching(State.EMPTY, 5);
        State second = ShellUpdatePolicy.markLaunching(first, 5);
        assertEquals(2, second.shell().attempts());
        // After one attempt shell 5 is still offered; after two it is not.
        assertEquals(Optional.of(five), ShellUpdatePolicy.decide(first, 0, five, 4, 0).pending());
        assertEquals(Optional.empty(), ShellUpdatePolicy.decide(second, 0, five, 4, 0).pending());
        // A different version restarts the count at 1.
        assertEquals(1, ShellUpdatePolicy.markLaunching(second, 6).shell().attempts());

        // Still on shell 4: the install did not go through and stays counted; on 5 it did.
        assertEquals(second, ShellUpdatePolicy.reconcile(second, 4));
        // Once the running shell is 5, the whole shell record, floor included, returns to zeros.
        assertEquals(new State.ShellState(0, 0, 0), ShellUpdatePolicy.reconcile(second, 5).shell());
    }

    @Test
    void theShellFloorIsTheHighestOfStateManifestAndMirror() {
        // The floor is the highest of the state's floor, the second argument and the fifth: max(0,
        // 6, 3) = 6 and max(0, 2, 3) = 3.
        assertEquals(6, ShellUpdatePolicy.decide(State.EMPTY, 6, null, 4, 3).state().shell().floor());
        assertEquals(3, ShellUpdatePolicy.decide(State.EMPTY, 2, null, 4, 3).state().shell().floor());
        State high = ShellUpdatePolicy.decide(State.EMPTY, 9, null, 4, 0).state();
        // A floor of 9 already in the state is kept although both other sources are lower: max(9,
        // 2, 3) = 9.
        assertEquals(9, ShellUpdatePolicy.decide(high, 2, null, 4, 3).state().shell().floor());
    }

    @Test
    void theStateSurvivesARoundTripAndUnreadableContentStartsAfresh(@TempDir Path root) throws Exception {
        AppLayout layout = new AppLayout(root);
        // A missing state file loads as EMPTY rather than throwing.
        assertEquals(State.EMPTY, StateStore.load(layout));

        // Every field holds a non-default value, so a field lost by commit or load breaks the
        // equality below.
        State state = new State(9, 3, 8, 9, 4, PAYLOAD_A, 8, 1, Set.of(5L, 6L), 4, Set.of(PAYLOAD_A, PAYLOAD_B),
                new State.ShellState(5, 6, 2));
        StateStore.commit(layout, state);
        assertEquals(state, StateStore.load(layout));
        // Only state.properties remains after commit, so commit leaves no other file in the
        // directory.
        assertEquals(List.of("state.properties"), Files.list(root).map(p -> p.getFileName().toString()).toList());

        // One non-numeric value makes the whole file unreadable, and load returns EMPTY instead of
        // failing.
        Files.writeString(layout.stateFile(), "revision=douze\n");
        assertEquals(State.EMPTY, StateStore.load(layout));
    }
}
