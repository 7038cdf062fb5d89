/*
 * Holds a single string constant naming the app's C2D_MESSAGE permission.
 */
package org.torbezo.cheftown2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "org.torbezo.cheftown2.permission.C2D_MESSAGE";
    }
}
