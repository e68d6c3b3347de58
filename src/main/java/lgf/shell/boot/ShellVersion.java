package lgf.shell.boot;

/**
 * Version du shell, reprise notamment dans le {@code User-Agent}.
 */
public final class ShellVersion {

    /**
     * A single integer version, reported as is in the User-Agent.
     */
    public static final long CURRENT = 4;

    private ShellVersion() {}

    public static long current() {
        return CURRENT;
    }
}
