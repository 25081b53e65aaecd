/*
 * Sends the widget-deleted broadcast to FancyHome and checks whether UpdateService is stopped,
 * first with no widget left on the host and then with one still bound. Robolectric queues stopped
 * services, so each assertion takes the next one from that queue.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

/** Removing a widget stops UpdateService once no widget is left. */
public class WidgetRemovalTest extends DeviceCase {

    private static void delete(Application app, int widgetId) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, FancyHome.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Idling the main looper delivers the broadcast before the caller looks for a stopped
        // service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceStopsWithTheLastWidgetOnly() throws Exception {
        // The host has already dropped the widget it reports deleted.
        delete(app, 7);
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        int kept = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FancyHome.class, R.layout.classic_home_widget);
        // kept + 1 was never created, so kept stays bound and no stop may be recorded.
        delete(app, kept + 1);
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
