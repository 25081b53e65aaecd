package com.ixrazo.fancywidget;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void build() {
        Context c = RuntimeEnvironment.getApplication();
        RemoteViews v = FancyHome.buildUpdate(c);
        android.view.View view = v.apply(c, new FrameLayout(c));
        assertNotNull(view);
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        Robolectric.buildActivity(ForecastActivity.class).setup();
        Robolectric.buildActivity(ColorPickerActivity.class).setup();
        Robolectric.buildActivity(SetLocationActivity.class).setup();
        Robolectric.buildActivity(SkinListActivity.class, new android.content.Intent().putExtra("skin_type", "skin_clock")).setup();
        Robolectric.buildActivity(AppPickerActivity.class, new android.content.Intent().putExtra("app_type", "app_clock")).setup();
    }
}
