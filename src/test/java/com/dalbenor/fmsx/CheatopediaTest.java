/*
 * Checks that Cheatopedia gathers valid codes from every cheat file in the folder, filters them by
 * game name or by normalised code, and appends a picked code only once.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatopediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rows follow listFiles order, which is not fixed, so they are sorted before comparing.
     */
    private static List<String> sortedRows(Cheatopedia screen) {
        List<String> rows = Screens.rows(screen);
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void findsCheatsByGameOrCodeAndAddsThePickedOneOnce() throws Exception {
        File game = folder.newFile("Goons.rom");
        File cheats = folder.newFile("Goons.cht");
        Files.write(cheats.toPath(), "C000-3F\n0001C000-00FF\n".getBytes());
        // Another game's file with a lower-case copy of a Goons code and a line that must be
        // dropped.
        Files.write(folder.newFile("KnightLore.cht").toPath(), "c000-3f\nD100-01\nnot a code\n".getBytes());
        folder.newFile("KnightLore.rom");

        Cheatopedia screen = Screens.start(Cheatopedia.class, game).get();
        EditText search = (EditText) Screens.child(screen, 0);
        // Two codes from Goons and the two valid ones from KnightLore.
        assertEquals(4, Screens.rows(screen).size());

        search.setText("KNIGHT");
        assertEquals(Arrays.asList("KnightLore: C000-3F", "KnightLore: D100-01"), sortedRows(screen));

        search.setText("c000-3f");
        assertEquals(Arrays.asList("Goons: C000-3F", "KnightLore: C000-3F"), sortedRows(screen));

        search.setText("d100-01");
        // Only KnightLore has D100-01, so row 0 is that code, added to Goons.cht.
        Screens.tap(screen, 0);
        assertEquals("Added D100-01", ShadowToast.getTextOfLatestToast());
        // The second tap finds the duplicate and changes nothing. The order shows the code was
        // appended at the end.
        Screens.tap(screen, 0);
        assertEquals(Arrays.asList("C000-3F", "0001C000-00FF", "D100-01"), Files.readAllLines(cheats.toPath()));
    }
}
