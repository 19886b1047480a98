/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package dm.beyond.beyondapp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "dm.beyond.beyondapp.permission.C2D_MESSAGE";
    }
}
