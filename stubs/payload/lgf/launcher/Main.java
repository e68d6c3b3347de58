/*
 * Stand-in payload: the real launcher payload is an outside program. This one only shows where the
 * shell loaded it from and with which arguments, then signals that it is healthy.
 */
package lgf.launcher;

import java.util.Arrays;

import lgf.shell.boot.HealthBeacon;

/** Payload de démonstration : une ligne sur la console, puis le signal de bonne santé. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        System.out.println("Payload de démonstration chargé depuis "
                + Main.class.getProtectionDomain().getCodeSource().getLocation()
                + " avec les arguments " + Arrays.toString(args));
        HealthBeacon.signalHealthy();
    }
}
