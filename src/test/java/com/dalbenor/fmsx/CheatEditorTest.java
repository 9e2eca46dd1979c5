/*
 * Drives the fmsx CheatEditor through a whole session with a real file: load, add, edit, reject,
 * remove, then save on pause. A second case covers a game with no cheat file and no extension.
 */
package com.dalbenor.fmsx;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheatEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editsTheGamesCheatFile() throws Exception {
        File game = folder.newFile("Goons.rom");
        File cheats = folder.newFile("Goons.cht");
        // Two codes in different forms; both are expected to load as rows.
        Files.write(cheats.toPath(), "C000-3F\n0001C000-00FF\n".getBytes());

        ActivityController<CheatEditor> controller = Screens.start(CheatEditor.class, game);
        CheatEditor screen = controller.get();
        assertEquals(Arrays.asList("C000-3F", "0001C000-00FF"), Screens.rows(screen));

        ((Button) Screens.child(screen, 0)).performClick();
        // New appends a third row from the "NEW-CHEAT" placeholder.
        assertEquals("0000-00", Screens.rows(screen).get(2));

        Screens.tap(screen, 2);
        // Spaces and lower case are cleaned up by parse.
        Screens.answer(" d100-01 ");
        assertEquals("D100-01", Screens.rows(screen).get(2));

        Screens.tap(screen, 0);
        // "d100" fails isValidCode, so row 0 keeps its old code.
        Screens.answer("d100");
        assertEquals("Invalid cheat code", ShadowToast.getTextOfLatestToast());
        assertEquals("C000-3F", Screens.rows(screen).get(0));

        // Calls the listener directly with position 1, which removes "0001C000-00FF".
        Screens.list(screen).getOnItemLongClickListener().onItemLongClick(null, null, 1, 1);
        assertEquals(Arrays.asList("C000-3F", "D100-01"), Screens.rows(screen));

        controller.pause();
        assertEquals(Arrays.asList("C000-3F", "D100-01"), Files.readAllLines(cheats.toPath()));
    }

    @Test
    public void aGameWithoutCheatsOrExtensionGetsItsOwnFile() throws Exception {
        // The folder has a dot but the file has none, so getCheatFile must append ".cht" to the
        // full path.
        File game = new File(folder.newFolder("games.v2"), "Goons");

        ActivityController<CheatEditor> controller = Screens.start(CheatEditor.class, game);
        // No cheat file yet, so readLines gives no rows.
        assertEquals(0, Screens.rows(controller.get()).size());

        ((Button) Screens.child(controller.get(), 0)).performClick();
        controller.pause();
        assertEquals(Arrays.asList("0000-00"), Files.readAllLines(new File(game.getPath() + ".cht").toPath()));
    }
}
