package org.torbezo.mixpanelwrapper;

/**
 * Holds the push permission name; the nanounity Manifest has the same value.
 */
public final class Manifest 
{
    public static final class permission 
    {
        // Permission for sending push notifications
        public static final String C2D_MESSAGE = "org.torbezo.cheftown2.permission.C2D_MESSAGE";
    }

}
