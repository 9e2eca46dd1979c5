/*
 * Loads the screen class named by the screen property from this package, starts it for the game
 * property's file, and prints what it shows.
 */
package com.dalbenor.fmsx;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts one screen as the emulator screen does, with a game file's Uri, and prints its title and
 * rows. Run only when asked (see README):
 * mvn test -Dtest=StartScreen -Dscreen=CheatEditor -Dgame=/path/to/Goons.rom
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Class.forName throws for an unknown name, and asSubclass throws if the class isn't an
        // Activity.
        Class<? extends Activity> screen = Class.forName("com.dalbenor.fmsx." + System.getProperty("screen"))
            .asSubclass(Activity.class);
        // The absolute path gives the game file a parent folder even when the path given is
        // relative.
        Activity activity = Screens.start(screen, new File(System.getProperty("game")).getAbsoluteFile()).get();

        System.out.println(activity.getTitle());
        for (String row : Screens.rows(activity))
            System.out.println(row);
    }
}
