package lgf.shell.boot;

import java.util.Timer;
import java.util.TimerTask;

/** Arrête la JVM si le payload n'est pas désarmé à temps. */
final class Watchdog {

    private final long timeoutMillis;
    private final int exitCode;
    private Timer timer;

    private Watchdog(long timeoutMillis, int exitCode) {
        this.timeoutMillis = timeoutMillis;
        this.exitCode = exitCode;
    }

    /** Une fois armé, arrête la JVM avec {@code exitCode} s'il n'est pas désarmé dans le délai. */
    static Watchdog halting(long timeoutMillis, int exitCode) {
        return new Watchdog(timeoutMillis, exitCode);
    }

    synchronized void arm() {
        // Daemon, so an armed watchdog never keeps the JVM alive on its own.
        timer = new Timer("lgf-watchdog", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                System.err.println("Payload muet depuis " + timeoutMillis + " ms : arrêt (code " + exitCode + ")");
                // halt, not exit: a stuck payload may block shutdown hooks.
                Runtime.getRuntime().halt(exitCode);
            }
        }, timeoutMillis);
    }

    /** Idempotent. */
    synchronized void disarm() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
