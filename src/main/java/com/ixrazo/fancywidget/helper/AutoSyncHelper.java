/*
 * Makes a new AutoSyncSdk5 for each question and initializes it, and treats a failure to
 * initialize as no auto-sync. Nothing is cached, so each call runs initialize again.
 */
package com.ixrazo.fancywidget.helper;

import android.content.Context;

/**
 * Answers master auto-sync questions through an IAutoSync. When initialize fails, auto-sync
 * counts as unavailable.
 */
public class AutoSyncHelper {

    public static final String SYNC_CONN_STATUS_CHANGE = "com.android.sync.SYNC_CONN_STATUS_CHANGED";

    private static IAutoSync getAutoSync(Context context) {
        IAutoSync autoSync = new AutoSyncSdk5();
        try {
            // A NoSuchMethodException from initialize is the only failure caught here. Any other
            // exception reaches the caller.
            autoSync.initialize(context);
        } catch (NoSuchMethodException e) {
            autoSync = null;
        }
        return autoSync;
    }

    public static boolean isAvailable(Context context) {
        return getAutoSync(context) != null;
    }

    public static boolean getMasterSyncAutomatically(Context context) {
        IAutoSync autoSync = getAutoSync(context);
        // Without an implementation, sync counts as enabled.
        return (autoSync == null) ? true : autoSync.getMasterSyncAutomatically();
    }
}
