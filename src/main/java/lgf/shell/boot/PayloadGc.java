package lgf.shell.boot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;

/** Purge des révisions de payload devenues inutiles. */
final class PayloadGc {

    private PayloadGc() {
    }

    /**
     * Supprime chaque dossier de révision hormis la révision résolue, celle du seed, la révision
     * commitée et la dernière saine. Retourne les révisions supprimées, croissantes ; ne lève jamais.
     */
    static List<Long> sweep(AppLayout layout, State state, long resolvedRevision, long seedRevision) {
        List<Long> keep = List.of(resolvedRevision, seedRevision, state.revision(), state.healthyRevision());
        List<Long> removed = new ArrayList<>();
        for (long revision : BootResolver.revisionsOnDisk(layout)) {
            Path dir = layout.payloadDir(revision);
            if (!keep.contains(revision)) {
                DurableFiles.deleteTree(dir);
                if (!Files.exists(dir)) {
                    removed.add(revision);
                }
            }
        }
        return removed.reversed();
    }
}
