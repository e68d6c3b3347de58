package lgf.shell.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Brique OS-spécifique Windows : un helper {@code .cmd} masqué, lancé via un
 * wrapper VBScript, attend la fin du shell, exécute le setup en silencieux puis
 * relance le launcher.
 */
public final class WindowsShellInstaller implements ShellInstaller {

    static final String SETUP_NAME = "LGF-Launcher-Setup.exe";
    static final String SILENT_FLAG = "/qn";
    /**
     * This is a count of PID polls, each spaced by about one second via ping, so the setup starts
     * after roughly 120 s at most even if the shell is still alive.
     */
    static final int WAIT_TIMEOUT_SECONDS = 120;

    @Override
    public String setupFileName() {
        return SETUP_NAME;
    }

    @Override
    public void launchDetached(Path setupExe, String launcherCommand, long shellPid) throws IOException {
        // Le `.cmd` est lancé par un wrapper `wscript.exe //B` jetable, qui ouvre
        // un seul cmd.exe masqué puis s'autosupprime.
        var helper = Files.createTempFile("apply-shell-update-", ".cmd");
        Files.writeString(helper, buildHelperScript(setupExe, launcherCommand, shellPid),
                StandardCharsets.UTF_8);
        var wrapper = Files.createTempFile("apply-shell-update-", ".vbs");
        // UTF-16LE with a leading byte-order mark lets Windows Script Host read non-ASCII paths in
        // the wrapper.
        Files.writeString(wrapper, "\uFEFF" + buildVbsWrapper(helper), StandardCharsets.UTF_16LE);
        // Started without waiting, so the shell can exit while the helper keeps running.
        new ProcessBuilder(spawnCommand(wrapper))
                .directory(wrapper.getParent().toFile())
                .start();
    }

    /** `wscript.exe //B` : Windows Script Host en mode batch, sans bannière. */
    static List<String> spawnCommand(Path wrapper) {
        return List.of("wscript.exe", "//B", "//Nologo", wrapper.toString());
    }

    /**
     * Wrapper VBScript : lance le helper {@code .cmd} masqué sans l'attendre,
     * puis supprime son propre fichier.
     */
    static String buildVbsWrapper(Path helper) {
        // Window style 0 hides cmd and False means it is not awaited. The doubled quotes keep a
        // path with spaces as one argument.
        return "CreateObject(\"Wscript.Shell\").Run \"cmd /c \"\"" + helper + "\"\"\", 0, False\r\n"
                + "CreateObject(\"Scripting.FileSystemObject\").DeleteFile WScript.ScriptFullName\r\n";
    }

    /**
     * Script détaché : poll {@code tasklist} jusqu'à disparition du PID du shell
     * (au plus 120 essais), lance le setup en {@code /qn}, relance le launcher
     * s'il existe encore, puis s'efface.
     */
    static String buildHelperScript(Path setupExe, String launcherCommand, long shellPid) {
        var setup = escapePercent(setupExe.toString());
        // A null or blank command produces no relaunch line.
        var relaunch = launcherCommand == null || launcherCommand.isBlank()
                ? ""
                : "if exist \"" + escapePercent(launcherCommand) + "\" start \"\" \""
                        + escapePercent(launcherCommand) + "\"\r\n";
        // chcp 65001 makes cmd read the UTF-8 file correctly. find returns errorlevel 1 once the
        // PID no longer appears.
        return "@echo off\r\n"
                + "chcp 65001 >nul\r\n"
                + "set /a tries=0\r\n"
                + ":wait\r\n"
                + "tasklist /FI \"PID eq " + shellPid + "\" /NH 2>nul | find \"" + shellPid + "\" >nul\r\n"
                + "if errorlevel 1 goto proceed\r\n"
                + "set /a tries+=1\r\n"
                + "if %tries% geq " + WAIT_TIMEOUT_SECONDS + " goto proceed\r\n"
                + "ping -n 2 127.0.0.1 >nul\r\n"
                + "goto wait\r\n"
                + ":proceed\r\n"
                + "\"" + setup + "\" " + SILENT_FLAG + "\r\n"
                + relaunch
                + "del \"%~f0\" >nul 2>&1\r\n";
    }

    /** Double les {@code %} pour qu'un chemin n'y soit pas lu comme une variable
     * par cmd.exe. */
    private static String escapePercent(String value) {
        // For example, C:\a%b becomes C:\a%%b.
        return value.replace("%", "%%");
    }
}
