/*
 * Types a place into SetLocationActivity, taps search and checks what gets stored and started.
 * Place names are resolved only through Device.DeviceGeocoder, so a test must add an address
 * before its search can find it. setUp turns my location off before every search.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A typed place becomes the weather query and location. */
@Config(shadows = Device.DeviceGeocoder.class)
public class SetLocationActivityTest extends DeviceCase {

    @Before
    public void setUp() throws Exception {
        prefs.setBooleanKey("prefs_use_my_location", false);
    }

    private SetLocationActivity search(String typed) {
        SetLocationActivity screen = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txt_location)).setText(typed);
        screen.findViewById(R.id.btn_search).performClick();
        // Idling the main looper after the click lets the search's posted result reach the screen
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void knownPlaceIsStoredAndItsWeatherFetched() {
        Device.DeviceGeocoder.addresses.add(Device.DeviceGeocoder.address(null, "Paris", "Ile-de-France", "France", 48.86, 2.35));
        // The surrounding spaces are trimmed before storing. The query becomes Paris, and the
        // display name is the city plus the admin area, without the country.
        SetLocationActivity screen = search(" Paris ");

        assertTrue(screen.isFinishing());
        assertEquals("Paris", prefs.getQuery());
        assertEquals("Paris, Ile-de-France", prefs.getLocation());
        assertEquals(48.86, prefs.getLatitude(), 0.001);
        // peek leaves the start queued, so runSystem below can still carry it out.
        Intent update = shadowOf(app).peekNextStartedService();
        assertEquals(UpdateService.ACTION_UPDATE_WEATHER, update.getAction());
        assertEquals(3, update.getIntExtra(UpdateService.UPDATE_TYPE, 0));
        Device.runSystem();
        assertEquals("Light Rain", new ForecastStore(app).getCurrentCondition());
    }

    @Test
    public void emptyInputAndUnknownPlacesGiveTheirMessages() {
        // Input of only spaces counts as empty.
        search("  ");
        assertEquals("Please enter a location", ShadowToast.getTextOfLatestToast());

        SetLocationActivity screen = search("Atlantis");
        // An unknown place keeps the screen open and stores no query.
        assertEquals("Location not found: Atlantis", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(prefs.getQuery());
    }
}
