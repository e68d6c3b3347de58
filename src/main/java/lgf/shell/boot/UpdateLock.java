package lgf.shell.boot;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import lgf.shell.fs.AppLayout;

/** Verrou système sur {@code update.lock} : une seule instance gère l'état et les mises à jour. */
final class UpdateLock implements AutoCloseable {

    private final FileChannel channel;

    private UpdateLock(FileChannel channel) {
        this.channel = channel;
    }

    /** Vide si un autre process détient le verrou. */
    static Optional<UpdateLock> tryAcquire(AppLayout layout) throws IOException {
        FileChannel channel = FileChannel.open(layout.lockFile(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            if (lock != null) {
                return Optional.of(new UpdateLock(channel));
            }
        } catch (OverlappingFileLockException e) {
            // Already held inside this JVM.
        }
        channel.close();
        return Optional.empty();
    }

    /** Fermer le canal libère le verrou. */
    @Override
    public void close() throws IOException {
        channel.close();
    }
}
