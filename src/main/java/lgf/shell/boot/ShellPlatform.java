package lgf.shell.boot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import lgf.shell.trust.Manifest;

/**
 * Cible MAJ shell par plateforme : quelle {@code latestShell*} du manifeste
 * s'applique, quelle brique Java pose la mise à jour, et le test de swappabilité
 * pour les plateformes qui remplacent l'installation sur place (Linux, macOS).
 *
 * <p>Sur Linux et macOS, une installation dont la racine ou son dossier parent
 * n'est pas inscriptible ne peut pas être mise à jour automatiquement :
 * {@link #updateBlocker} renvoie alors le message invitant à la mise à jour
 * manuelle. {@link #MACOS_INTEL} et {@link #OTHER} n'ont ni setup, ni
 * installeur, ni avertissement.
 */
public enum ShellPlatform {
    WINDOWS("windows"),
    LINUX("linux"),
    MACOS("macos"),
    /** macOS sur Intel (x86_64) : aucun setup ni installeur, et pas
     * d'avertissement {@link #updateBlocker} non plus. */
    MACOS_INTEL("macos-x64"),
    OTHER("other");

    /** Nom de l'application. */
    static final String LAUNCHER_NAME = "LGF-Launcher";

    /** Property jpackage donnant le chemin de l'application installée. */
    private static final String APP_PATH_PROPERTY = "jpackage.app-path";

    /** Avertissement Linux/macOS quand l'installation n'est pas swappable en place. */
    static final String PROTECTED_INSTALL_MESSAGE =
            "Une nouvelle version du launcher est disponible, mais ton installation est "
                    + "dans un dossier protégé.\nTélécharge la nouvelle version sur shell-updates.example "
                    + "et remplace-la à la main (extrais-la dans ton dossier personnel pour "
                    + "que les prochaines mises à jour soient automatiques).";

    private final String label;

    ShellPlatform(String label) {
        this.label = label;
    }

    /**
     * A missing os.name or os.arch becomes an empty string, so of() never receives null.
     */
    public static ShellPlatform current() {
        return of(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
    }

    /** Pur (testable sur n'importe quel OS hôte). macOS distingue Apple Silicon
     * de l'Intel (case dédiée, même silence que {@link #OTHER}). */
    static ShellPlatform of(String osName, String osArch) {
        // The root locale keeps lower-casing independent of the user's locale, so "WIN" always
        // turns into "win".
        var os = osName.toLowerCase(Locale.ROOT);
        // These are substring tests and the first match decides, so the order of the checks
        // matters.
        if (os.contains("win")) {
            return WINDOWS;
        } else if (os.contains("linux")) {
            return LINUX;
        } else if (os.contains("mac")) {
            // On macOS, any architecture other than aarch64 or arm64, including an empty os.arch,
            // becomes MACOS_INTEL.
            return isArm64(osArch) ? MACOS : MACOS_INTEL;
        } else {
            return OTHER;
        }
    }

    /** Vrai pour une JVM ARM64 ({@code aarch64} ou {@code arm64}). */
    private static boolean isArm64(String osArch) {
        var arch = osArch.toLowerCase(Locale.ROOT);
        return arch.contains("aarch64") || arch.contains("arm64");
    }

    /** Libellé stable de la plateforme, repris dans le {@code User-Agent} du shell. */
    public String label() {
        return label;
    }

    /** Le {@code latestShell*} du manifeste correspondant à cette plateforme. */
    public Optional<Manifest.LatestShell> latestShell(Manifest manifest) {
        // The switch has no default, so a new constant will not compile until it is mapped to a
        // manifest entry.
        return switch (this) {
            case WINDOWS -> manifest.latestShell();
            case LINUX -> manifest.latestShellLinux();
            case MACOS -> manifest.latestShellMac();
            case MACOS_INTEL, OTHER -> Optional.empty();
        };
    }

    /** L'installeur OS de la plateforme ; vide si aucun ne s'applique (racine
     * d'installation introuvable sur Linux/macOS, {@link #MACOS_INTEL}, {@link #OTHER}). */
    public Optional<ShellInstaller> installer() {
        return switch (this) {
            case WINDOWS -> Optional.of(new WindowsShellInstaller());
            // The root comes from jpackage.app-path. If that property is absent or no root is
            // found, the result is empty and no installer is offered.
            case LINUX -> LinuxShellInstaller.installRoot(System.getProperty(APP_PATH_PROPERTY))
                    .map(LinuxShellInstaller::new);
            case MACOS -> MacShellInstaller.installRoot(System.getProperty(APP_PATH_PROPERTY))
                    .map(MacShellInstaller::new);
            case MACOS_INTEL, OTHER -> Optional.empty();
        };
    }

    /**
     * {@link #PROTECTED_INSTALL_MESSAGE} quand une installation Linux/macOS localisée
     * n'est pas swappable en place ; {@link Optional#empty()} sinon.
     */
    public Optional<String> updateBlocker() {
        // This is the same root lookup as installer(), so the warning only concerns an
        // installation the installer could target.
        Path root = switch (this) {
            case LINUX -> LinuxShellInstaller.installRoot(System.getProperty(APP_PATH_PROPERTY))
                    .orElse(null);
            case MACOS -> MacShellInstaller.installRoot(System.getProperty(APP_PATH_PROPERTY))
                    .orElse(null);
            default -> null;
        };
        // With no located root, or on any other platform, there is nothing to warn about.
        if (root == null) {
            return Optional.empty();
        }
        return isSwappable(root) ? Optional.empty() : Optional.of(PROTECTED_INSTALL_MESSAGE);
    }

    /**
     * Le swap en place exige d'écrire dans le répertoire parent de l'install-root
     * ET dans l'install-root lui-même : les deux doivent être inscriptibles.
     */
    static boolean isSwappable(Path root) {
        // toAbsolutePath runs first so a relative root still has a parent. A root with no parent
        // counts as not swappable.
        var parent = root.toAbsolutePath().getParent();
        return parent != null && Files.isWritable(parent) && Files.isWritable(root);
    }
}
