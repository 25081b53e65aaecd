/*
 * Reports the platform's master auto-sync setting through ContentResolver, needing no setup in
 * initialize.
 */
package com.ixrazo.fancywidget.helper;

import android.content.ContentResolver;
import android.content.Context;

public class AutoSyncSdk5 implements IAutoSync {

    @Override
    public void initialize(Context context) throws NoSuchMethodException {

    }

    @Override
    public boolean getMasterSyncAutomatically() {
        boolean result = true;
        try {
            result = ContentResolver.getMasterSyncAutomatically();
        } catch (Exception e) {
            // Any failure to read the setting counts as sync enabled.
            result = true;
        }
        return result;
    }

}
