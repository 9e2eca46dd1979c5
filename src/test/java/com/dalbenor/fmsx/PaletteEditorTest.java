/*
 * Drives PaletteEditor: 16 default rows, an accepted and a rejected edit, persistence across a
 * pause and restart, and reset by the top button. A second case seeds a 17-colour saved palette
 * straight into default shared preferences.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaletteEditorTest {
    /**
     * A path that is never created; the palette is read from shared preferences, so no file is
     * needed.
     */
    private static final File GAME = new File("/games/Goons.rom");

    @Test
    public void editsSavesAndResetsThePalette() {
        ActivityController<PaletteEditor> controller = Screens.start(PaletteEditor.class, GAME);
        PaletteEditor screen = controller.get();
        assertEquals(16, Screens.rows(screen).size());
        // Rows read name, two spaces, then # and six upper-case hex digits.
        assertEquals("Color 2  #24DA24", Screens.rows(screen).get(2));

        Screens.tap(screen, 2);
        // Lower-case hex is accepted and shown upper-case.
        Screens.answer("12ab9f");
        Screens.tap(screen, 2);
        // Five digits are rejected, and the row keeps the value just set.
        Screens.answer("12ab9");
        assertEquals("Invalid colour", ShadowToast.getTextOfLatestToast());
        assertEquals("Color 2  #12AB9F", Screens.rows(screen).get(2));
        // The pause saves the palette, and the fresh start below must read it back.
        controller.pause();

        screen = Screens.start(PaletteEditor.class, GAME).get();
        assertEquals("Color 2  #12AB9F", Screens.rows(screen).get(2));
        ((Button) Screens.child(screen, 0)).performClick();
        assertEquals("Color 2  #24DA24", Screens.rows(screen).get(2));
    }

    @Test
    public void aSavedPaletteBeyondTheDefaultsNamesItsExtraColours() {
        // Sixteen defaults plus one extra colour under the "palette" key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("palette", "000000,000000,24DA24,6DFF6D,2424FF,486DFF,B62424,48DAFF,FF2424,"
                + "FF6D6D,DADA24,DADA91,249124,DA48B6,B6B6B6,FFFFFF,102030").commit();

        List<String> rows = Screens.rows(Screens.start(PaletteEditor.class, GAME).get());
        assertEquals(17, rows.size());
        // The extra colour is numbered from zero like the rest, so the 17th is "Color 16".
        assertEquals("Color 16  #102030", rows.get(16));
    }
}
