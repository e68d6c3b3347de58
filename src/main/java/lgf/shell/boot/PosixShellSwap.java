package lgf.shell.boot;

import java.nio.file.Path;
import java.util.List;

/**
 * Socle Unix de bascule d'un répertoire d'installation : attente du process, extraction,
 * vérification, échange de répertoires avec retour arrière, puis relance.
 */
final class PosixShellSwap {

    /** Nombre maximal de secondes d'attente de la fin du process avant de basculer quand même. */
    static final int WAIT_TIMEOUT_SECONDS = 120;

    private PosixShellSwap() {
    }

    /** Lance le helper détaché, via {@code setsid} si disponible, sinon via {@code nohup}. */
    static List<String> spawnCommand(Path helper) {
        // The helper path is passed as $0 after the -c script, so it is never spliced into the
        // command text. The trailing & lets the outer sh exit at once; setsid, when present, also
        // detaches the helper from the session.
        return List.of("sh", "-c",
                "if command -v setsid >/dev/null 2>&1; then "
                        + "setsid sh \"$0\" </dev/null >/dev/null 2>&1 & "
                        + "else nohup sh \"$0\" </dev/null >/dev/null 2>&1 & "
                        + "fi", helper.toString());
    }

    /**
     * @param launcherRel  chemin relatif du binaire jpackage natif
     * @param afterExtract ligne propre à la plateforme, exécutée sur l'arbre vérifié
     * @param relaunchCommand commande du relançage non bloquant
     */
    static String buildHelperScript(Path setup, Path root, long shellPid, String launcherRel,
            String afterExtract, String relaunchCommand) {
        // Waits at most about 120 one-second polls for the shell to exit, then swaps anyway. The
        // new tree must hold an executable launcher in its first top-level directory; if moving it
        // into place fails, the old tree is moved back. The EXIT trap removes the helper on early
        // exits too.
        return "#!/bin/sh\n"
                + "# LGF-Launcher : bascule de la coque (généré, s'auto-supprime)\n"
                + "trap 'rm -f \"$0\"' EXIT\n"
                + "setup=" + quote(setup.toString()) + "\n"
                + "root=" + quote(root.toString()) + "\n"
                + "pid=" + shellPid + "\n"
                + "launcher=\"$root/" + launcherRel + "\"\n"
                + "tries=0\n"
                + "while kill -0 \"$pid\" 2>/dev/null; do\n"
                + "  tries=$((tries + 1))\n"
                + "  if [ \"$tries\" -ge " + WAIT_TIMEOUT_SECONDS + " ]; then break; fi\n"
                + "  sleep 1\n"
                + "done\n"
                + "new=\"$root.new-$pid\"\n"
                + "old=\"$root.old-$pid\"\n"
                + "rm -rf \"$new\" \"$old\"\n"
                + "mkdir -p \"$new\" || exit 1\n"
                + "tar -xzf \"$setup\" -C \"$new\" || { rm -rf \"$new\"; exit 1; }\n"
                + "top=$(find \"$new\" -mindepth 1 -maxdepth 1 -type d | head -n 1)\n"
                + "if [ -z \"$top\" ] || [ ! -x \"$top/" + launcherRel + "\" ]; then rm -rf \"$new\"; exit 1; fi\n"
                + afterExtract
                + "mv \"$root\" \"$old\" || { rm -rf \"$new\"; exit 1; }\n"
                + "if mv \"$top\" \"$root\"; then\n"
                + "  rm -rf \"$old\" \"$new\"\n"
                + "else\n"
                + "  mv \"$old\" \"$root\"\n"
                + "  rm -rf \"$new\"\n"
                + "  exit 1\n"
                + "fi\n"
                + "rm -f \"$setup\"\n"
                + "if [ -x \"$launcher\" ]; then\n"
                + "  cd \"$(dirname \"$root\")\" && " + relaunchCommand + " </dev/null >/dev/null 2>&1 &\n"
                + "fi\n"
                + "rm -f \"$0\"\n";
    }

    /** Met une valeur entre apostrophes pour sh, en échappant les apostrophes qu'elle contient. */
    static String quote(String value) {
        // Example: it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
