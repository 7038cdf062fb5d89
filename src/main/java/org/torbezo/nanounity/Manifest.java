package org.torbezo.nanounity;

public final class Manifest 
{
    /**
     * Holds the push permission name; the mixpanelwrapper Manifest has the same value.
     */
    public static final class permission 
    {
        // Permission for sending push notifications
        public static final String C2D_MESSAGE = "org.torbezo.cheftown2.permission.C2D_MESSAGE";
    }

}
