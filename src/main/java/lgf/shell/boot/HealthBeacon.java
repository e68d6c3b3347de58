package lgf.shell.boot;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Signal de bonne santé du payload. Le payload voit les classes du shell par son chargeur parent
 * et appelle {@link #signalHealthy()} une fois démarré.
 */
public final class HealthBeacon {

    private static final AtomicReference<Runnable> ACTION = new AtomicReference<>();

    private HealthBeacon() {
    }

    /** Enregistre l'action exécutée au premier signal. */
    static void set(Runnable action) {
        ACTION.set(action);
    }

    /**
     * Exécute l'action enregistrée, une seule fois ; les appels suivants, ou un appel sans action
     * (mode dev), ne font rien.
     */
    public static void signalHealthy() {
        Runnable action = ACTION.getAndSet(null);
        if (action != null) {
            action.run();
        }
    }
}
