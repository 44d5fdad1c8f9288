/*
 * Holds one permission name as a constant in the nested permission class.
 */
package bd.com.aamra.welinks;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "bd.com.we.quicklinks.permission.C2D_MESSAGE";
    }
}
