/*
 * Drives the game through its menus on the one run that Player.boot gives, in name order, since
 * each test starts from the menu the one before left. The tests check the main menu and theme,
 * options that are saved and read back through loadProgress, a language change that reloads texts
 * and cycles back, and exit ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs: boot, options saved and read back, language, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() {
        Player.boot();
    }

    @Test
    public void a_bootShowsTheMainMenu() {
        assertEquals("New game|Level select|Options|Help|About|Exit|", Player.items());
        assertTrue("the theme plays", MenuManager.isAudioPlaying());
    }

    @Test
    public void b_optionsAreSavedAndReadBack() {
        Player.choose("Options");
        Player.waitMenu(22);
        int volume = GameCanvas.soundVolume;
        boolean vibration = GameCanvas.vibrationEnabled;
        String before = Player.items();
        // The first two options items step the volume by one modulo 6, so 5 becomes 0, and flip
        // vibration.
        Player.choose(before.split("\\|")[0]);
        Player.choose(before.split("\\|")[1]);
        assertEquals((volume + 1) % 6, GameCanvas.soundVolume);
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
        // The labels are compared again until they differ, since they change on a later redraw and
        // not at once.
        assertTrue("both items show the new values", Game.waitFor(2000, () -> !Player.items().split("\\|")[0].equals(before.split("\\|")[0])
                && !Player.items().split("\\|")[1].equals(before.split("\\|")[1])));
        // As at a new start: the fields forgotten, then read from the record store.
        GameCanvas.soundVolume = 0;
        // Vibration is put back to its old value, so only loadProgress can bring back the flipped
        // one.
        GameCanvas.vibrationEnabled = vibration;
        assertTrue(MenuManager.loadProgress(false));
        assertEquals((volume + 1) % 6, GameCanvas.soundVolume);
        assertEquals(!vibration, GameCanvas.vibrationEnabled);
    }

    @Test
    public void c_languageChangeReloadsTheTexts() {
        Player.choose("Language: English");
        // Choosing the English item moves straight on to the next language, "fr".
        assertEquals("fr", GameCanvas.languageFile);
        assertTrue(Player.items(), Game.waitFor(2000, () -> Player.items().contains("Français") && !Player.items().contains("Language")));
        GameCanvas.languageFile = "en";
        assertTrue(MenuManager.loadProgress(false));
        // "fr" coming back after "en" was forced shows the language was stored with the progress.
        assertEquals("fr", GameCanvas.languageFile);
        // Item 2 is the language item; the test expects four more choices to wrap from "fr" round
        // to "en", and waits each time for the label to change before it reads it again.
        for (int i = 0; i < 4; i++) {
            String label = Player.items().split("\\|")[2];
            Player.choose(label);
            Game.waitFor(2000, () -> !Player.items().split("\\|")[2].equals(label));
        }
        assertEquals("en", GameCanvas.languageFile);
        assertTrue(Player.items(), Game.waitFor(2000, () -> Player.items().contains("Language: English")));
        Player.choose("Back");
        Player.waitMenu(9);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        Player.choose("Exit");
        Player.waitMenu(13);
        // The MIDlet is taken before "Yes" so that it can still be looked up once it has ended.
        javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
        Player.choose("Yes");
        assertTrue("MIDlet destroyed", Game.waitFor(5000, () -> org.microemu.MIDletBridge.getMIDletContext(m) == null));
    }
}
