/*
 * Builds a clock skin folder on external storage and checks SkinListActivity against it. setUp
 * installs two skins, each a folder holding a description file named after the folder. It also
 * gives neon a base image so that applying neon can produce a background. A loader thread fills
 * the list, so open polls until the first row is labelled. choose clicks a row to get its dialog,
 * press answers that dialog, and the dialog's buttons apply, delete or open the skin's link.
 */
package com.ixrazo.fancywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Installed clock and weather skins on external storage. */
public class SkinListActivityTest extends DeviceCase {

    private File skins;

    @Before
    public void setUp() throws Exception {
        // Skins live under clockskins, and the background cache is the sibling cache folder.
        skins = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidget/clockskins");
        install("neon", "Neon Clock");
        install("retro", "Retro Clock");
        // Only neon gets an image; retro is described but has no base.png.
        Files.copy(new File("src/main/res/drawable/base.png").toPath(), new File(skins, "neon/base.png").toPath());
    }

    private void install(String dir, String title) throws Exception {
        new File(skins, dir).mkdirs();
        // The three lines are the title shown in the list, the author, and the link the neutral
        // button opens.
        try (FileWriter description = new FileWriter(new File(skins, dir + "/" + dir + ".txt"))) {
            description.write(title + "\nJane Doe\nhttp://skins.example/" + dir + "\n");
        }
    }

    /** Opens the clock skin list and waits for its loader thread to label the skins. */
    private ListView open() throws Exception {
        SkinListActivity screen = Robolectric.buildActivity(SkinListActivity.class,
                new Intent().putExtra(SkinListActivity.SKIN_TYPE, SkinListActivity.SKIN_CLOCK)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds in all, give the
        // loader thread time to finish. The loop stops as soon as row 0 reads Default Clock Skin.
        for (int i = 0; i < 500 && (list.getAdapter() == null || !"Default Clock Skin".equals(title(list, 0))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return list;
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    private static AlertDialog choose(ListView list, int position) {
        list.performItemClick(null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applyingAClockSkinMakesItsAlphaBackgroundAndRedraws() throws Exception {
        prefs.setBackgroundAlpha(60);
        ListView list = open();
        // There are three rows: the built-in default first, then neon and retro.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Neon Clock", title(list, 1));

        press(choose(list, 1), DialogInterface.BUTTON_POSITIVE);
        assertEquals("neon", prefs.getClockSkin());
        // Alpha 60 is carried into the background's name and its cached copy, and a full update is
        // started to redraw the widget.
        assertEquals("neon_base_60.png", prefs.getBackground(PreferenceStore.KEY_BG_NORMAL));
        assertTrue(new File(skins.getParentFile(), "cache/neon_base_60.png").length() > 0);
        assertEquals(UpdateService.ACTION_UPDATE_ALL, Device.nextServiceStart().getAction());
        assertEquals("Neon Clock applied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesOtherSkinsButNotTheDefaultOne() throws Exception {
        ListView list = open();
        // Row 0 is the default, so delete only shows a toast.
        press(choose(list, 0), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("The default skin cannot be deleted", ShadowToast.getTextOfLatestToast());

        press(choose(list, 2), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(skins, "retro").exists());
        assertEquals("Retro Clock deleted", ShadowToast.getTextOfLatestToast());

        // The neutral button opens the link from the skin's description.
        press(choose(list, 1), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://skins.example/neon", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutStorageTheListSaysSo() throws Exception {
        // With storage removed, the list cannot be read and a toast says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Robolectric.buildActivity(SkinListActivity.class,
                new Intent().putExtra(SkinListActivity.SKIN_TYPE, SkinListActivity.SKIN_WEATHER)).setup();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
    }
}
