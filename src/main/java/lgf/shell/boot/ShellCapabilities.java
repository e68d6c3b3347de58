package lgf.shell.boot;

import java.lang.module.ModuleDescriptor;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lgf.shell.trust.Manifest;

/**
 * Ce que la JVM du shell offre à un payload : version du JRE, modules de la couche de boot,
 * version de JavaFX et accès natif.
 *
 * @param jreFeature version majeure du JRE
 * @param bootModules noms des modules de la couche de boot
 * @param javafxVersion version de {@code javafx.base}, si présent
 * @param nativeAccess modules ayant l'accès natif ({@code ALL-UNNAMED} pour le module sans nom)
 */
record ShellCapabilities(int jreFeature, Set<String> bootModules, Optional<String> javafxVersion,
        Set<String> nativeAccess) {

    private static final String ALL_UNNAMED = "ALL-UNNAMED";

    static ShellCapabilities detect() {
        Set<Module> modules = ModuleLayer.boot().modules();
        Module unnamed = ShellCapabilities.class.getClassLoader().getUnnamedModule();
        return new ShellCapabilities(Runtime.version().feature(),
                modules.stream().map(Module::getName).collect(Collectors.toUnmodifiableSet()),
                ModuleLayer.boot().findModule("javafx.base").flatMap(m -> m.getDescriptor().rawVersion()),
                Stream.concat(modules.stream().filter(Module::isNativeAccessEnabled).map(Module::getName),
                        unnamed.isNativeAccessEnabled() ? Stream.of(ALL_UNNAMED) : Stream.empty())
                        .collect(Collectors.toUnmodifiableSet()));
    }

    /** Admet un payload dont toutes les exigences sont satisfaites par cette JVM. */
    Predicate<Manifest.Requires> gate() {
        return requires -> requires.minJreFeature() <= jreFeature
                && bootModules.containsAll(requires.jdkModules())
                && bootModules.containsAll(requires.javafxModules())
                && (requires.javafxModules().isEmpty() || javafxVersion.filter(
                        version -> atLeast(version, requires.javafxVersion())).isPresent())
                && nativeAccess.containsAll(requires.nativeGrants());
    }

    private static boolean atLeast(String version, String required) {
        try {
            return ModuleDescriptor.Version.parse(version).compareTo(ModuleDescriptor.Version.parse(required)) >= 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
