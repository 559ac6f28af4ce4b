/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code that refers to it.
 */
package pl.lanrovia.mibandmusiccontrol;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.lanrovia.mibandmusiccontrol.permission.C2D_MESSAGE";
    }
}
