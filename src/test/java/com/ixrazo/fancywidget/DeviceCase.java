/*
 * Base class for Robolectric tests. JUnit runs a superclass @Before before a subclass's, so app
 * and prefs are set when each subclass's own setUp runs. Device.setUp clears the shared state that
 * the previous test left behind.
 */
package com.ixrazo.fancywidget;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test on the device that Device plays: the app and its settings, set up anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceCase {

    protected Application app;
    protected PreferenceStore prefs;

    @Before
    public void setUpDevice() throws Exception {
        app = Device.setUp();
        // A new PreferenceStore on the fresh application, so a test starts with its own settings.
        prefs = new PreferenceStore(app);
    }
}
