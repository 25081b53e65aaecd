/*
 * Contract for an initialize step and a query of the device's master auto-sync setting.
 */
package com.ixrazo.fancywidget.helper;

import android.content.Context;

public interface IAutoSync {

    abstract void initialize(Context context) throws NoSuchMethodException;

    abstract boolean getMasterSyncAutomatically();

}
