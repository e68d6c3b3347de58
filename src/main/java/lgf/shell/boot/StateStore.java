/*
 * Maps State to flat string properties and back: load reads each key with a default of zero or
 * empty, and commit writes every field in a fixed text form. Sets become separator-joined lists,
 * and the nested structural payload sets use ';' between payloads and ',' between hashes. A parse
 * failure falls back to State.EMPTY with a log line instead of throwing. I/O errors other than a
 * missing file reach the caller.
 */
package lgf.shell.boot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lgf.shell.fs.AppLayout;
import lgf.shell.io.DurableFiles;

/** Lecture et écriture atomique de {@link State} dans {@code state.properties}. */
final class StateStore {

    private StateStore() {
    }

    /** Sans fichier : {@link State#EMPTY}. Contenu illisible : {@link State#EMPTY} et une ligne de log. */
    static State load(AppLayout layout) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(layout.stateFile())) {
            p.load(in);
        } catch (NoSuchFileException e) {
            return State.EMPTY;
        } catch (IllegalArgumentException e) {
            return unreadable(layout, e);
        }
        // A key absent from the file counts as 0 or empty, so a file with fewer keys still loads;
        // only a non-numeric value reaches the catch below.
        try {
            return new State(number(p, "revision"), number(p, "minSafeRevision"), number(p, "healthyRevision"),
                    number(p, "launching.revision"), number(p, "launching.shell"), shas(p.getProperty("launching.shas", "")),
                    number(p, "failing.revision"), (int) number(p, "failing.count"),
                    set(p.getProperty("bad.revisions", ""), ",", Long::valueOf),
                    number(p, "structural.shell"), set(p.getProperty("structural.payloads", ""), ";", StateStore::shas),
                    new State.ShellState(number(p, "shell.floor"), number(p, "shell.launching"),
                            (int) number(p, "shell.attempts")));
        } catch (NumberFormatException e) {
            return unreadable(layout, e);
        }
    }

    /** Écrit l'état entier, atomiquement. */
    static void commit(AppLayout layout, State state) throws IOException {
        Properties p = new Properties();
        p.setProperty("revision", Long.toString(state.revision()));
        p.setProperty("minSafeRevision", Long.toString(state.minSafeRevision()));
        p.setProperty("healthyRevision", Long.toString(state.healthyRevision()));
        p.setProperty("launching.revision", Long.toString(state.launchingRevision()));
        p.setProperty("launching.shell", Long.toString(state.launchingShell()));
        p.setProperty("launching.shas", join(state.launchingShas(), ","));
        p.setProperty("failing.revision", Long.toString(state.failingRevision()));
        p.setProperty("failing.count", Integer.toString(state.failures()));
        p.setProperty("bad.revisions", join(state.badRevisions(), ","));
        p.setProperty("structural.shell", Long.toString(state.structuralShell()));
        // Each payload's hashes are joined with ',' and the payloads with ';', so load splits them
        // back correctly only while no hash contains either character.
        p.setProperty("structural.payloads", join(
                state.structuralPayloads().stream().map(shas -> join(shas, ",")).toList(), ";"));
        p.setProperty("shell.floor", Long.toString(state.shell().floor()));
        p.setProperty("shell.launching", Long.toString(state.shell().launching()));
        p.setProperty("shell.attempts", Integer.toString(state.shell().attempts()));
        // Serialized in memory first, so an exception from store leaves the existing state file
        // unchanged.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, "LGF-Launcher shell state");
        DurableFiles.writeAtomically(layout.stateFile(), out.toByteArray());
    }

    private static State unreadable(AppLayout layout, RuntimeException e) {
        System.err.println("État illisible (" + layout.stateFile() + "), repart de zéro : " + e.getMessage());
        return State.EMPTY;
    }

    private static long number(Properties p, String key) {
        // Surrounding whitespace is removed before parsing: for example, ' 12 ' gives 12, while
        // '12a' throws NumberFormatException.
        return Long.parseLong(p.getProperty(key, "0").strip());
    }

    private static Set<String> shas(String text) {
        return set(text, ",", Function.identity());
    }

    private static <T> Set<T> set(String text, String separator, Function<String, T> parse) {
        // Blank items are dropped, so an empty text gives an empty set. For example, 'a, ,b' split
        // on ',' gives {a, b}, and 'x,y;z' split on ';' and then parsed by shas gives {{x, y},
        // {z}}.
        return Arrays.stream(text.split(separator)).map(String::strip).filter(s -> !s.isEmpty())
                .map(parse).collect(Collectors.toSet());
    }

    /** Sorted, so the same state always gives the same text. */
    private static String join(Collection<?> values, String separator) {
        return values.stream().map(String::valueOf).sorted().collect(Collectors.joining(separator));
    }
}
