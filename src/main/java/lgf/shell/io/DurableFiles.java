package lgf.shell.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

/** Opérations disque qui survivent à une coupure : écriture atomique, suppression d'arbre. */
public final class DurableFiles {

    private DurableFiles() {
    }

    /** Espace disponible pour ce process sur le volume de {@code path}. */
    public static long usableSpace(Path path) throws IOException {
        return Files.getFileStore(path).getUsableSpace();
    }

    /** Supprime un arbre, au mieux : ne lève jamais, un chemin absent convient. */
    public static void deleteTree(Path root) {
        // Files.walk does not follow links, so a link inside the tree is removed, not its target.
        try (Stream<Path> tree = Files.walk(root)) {
            tree.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // Best effort: what is left is retried by the next sweep.
                }
            });
        } catch (IOException | RuntimeException e) {
            // Absent root or unreadable folder: nothing more to do.
        }
    }

    /**
     * Remplace {@code target} par {@code content} : fichier temporaire dans le même dossier, forcé
     * sur disque, puis renommage atomique. Un lecteur voit l'ancien contenu ou le nouveau, jamais un
     * mélange.
     */
    public static void writeAtomically(Path target, byte[] content) throws IOException {
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName() + ".", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(content);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
