/*
 * Covers the text colour picker. setUp stores blue before the activity is built, so the picker
 * starts from blue. The tests touch the palette and the slider with synthetic motion events, read
 * the preview's text and colour, then check what each button leaves in PreferenceStore.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The text colour picker. */
public class ColorPickerActivityTest extends DeviceCase {

    private ColorPickerActivity screen;

    @Before
    public void setUp() throws Exception {
        prefs.setWidgetTextColor(Color.BLUE);
        screen = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state; the
        // times are 0 because nothing here reads them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private String preview() {
        return ((TextView) screen.findViewById(R.id.preview)).getText().toString();
    }

    @Test
    public void paletteAndSliderPickAColourThatSaveStoresAndRedraws() {
        View palette = screen.findViewById(R.id.hspalette);
        // The palette must be laid out with a size, or touches at its width and height would land
        // on zero.
        assertTrue(palette.getWidth() > 0);
        // A move at the right edge and half height is expected to give pure red, shown as #FF0000.
        touch(palette, MotionEvent.ACTION_MOVE, palette.getWidth(), palette.getHeight() / 2f);
        assertEquals("#FF0000", preview());
        View slider = screen.findViewById(R.id.vslider);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 1);
        // Red at half brightness, which the test expects after a touch near the top of the slider.
        int darkRed = Color.HSVToColor(new float[] {0f, 1f, 0.5f});
        assertEquals(darkRed, ((TextView) screen.findViewById(R.id.preview)).getCurrentTextColor());

        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(darkRed, prefs.getWidgetTextColor(0));
        // Save is expected to ask UpdateService to redraw all widgets. nextServiceStart takes that
        // request off the queue.
        assertEquals(UpdateService.ACTION_UPDATE_ALL, Device.nextServiceStart().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resetDefaultAndCancel() {
        View palette = screen.findViewById(R.id.hspalette);
        touch(palette, MotionEvent.ACTION_MOVE, palette.getWidth(), palette.getHeight() / 2f);
        screen.findViewById(R.id.btn_reset).performClick();
        // Reset returns to the stored blue, and Default to white, whatever was picked in between.
        assertEquals("#0000FF", preview());
        screen.findViewById(R.id.btn_default).performClick();
        assertEquals("#FFFFFF", preview());

        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel writes nothing, so blue from setUp is still stored.
        assertEquals(Color.BLUE, prefs.getWidgetTextColor(0));
    }
}
