package lgf.shell.boot;

import java.util.Optional;

import lgf.shell.trust.Manifest;

/**
 * Résultat d'un essai de mise à jour.
 *
 * @param committedRevision révision stagée et commitée par cet essai
 * @param manifest manifeste vérifié obtenu du serveur, même sans nouvelle révision
 */
record UpdateOutcome(Optional<Long> committedRevision, Optional<Manifest> manifest) {

    /** Rien obtenu : hors ligne, refus ou échec. */
    static final UpdateOutcome EMPTY = new UpdateOutcome(Optional.empty(), Optional.empty());
}
