import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu interpreter on the committed Menus.bin and "en": conditions, and "[n]" templates filled by FILL. */
public class MenuScriptTest {
    /** Starts the game, waits for its boot menu to load texts and font, then ends the game thread: the test drives from here. */
    static void startStopped() throws InterruptedException {
        Emulator.start(MIDletBase.class, "game.jad");
        assertTrue(Game.waitFor(10000, () -> MenuManager.currentMenu >= 1 && GameCanvas.font != null));
        Game.set("started", Boolean.FALSE);
        ((Thread) Game.get("gameThread")).join(5000);
    }

    @BeforeClass
    public static void boot() throws Exception {
        startStopped();
    }

    static Object mm(String field) {
        return Game.get(MenuManager.class, field);
    }

    static String msg(int i) {
        return GameCanvas.messages[i];
    }

    /** The items of the current menu as "text action,arg". */
    static String[] items() {
        int n = ((Integer) mm("itemCount")).intValue();
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            out[i] = ((String[]) mm("itemTexts"))[i] + " " + ((int[]) mm("itemValues"))[i] + "," + ((int[]) mm("itemExtras"))[i];
        }
        return out;
    }

    static boolean condition(int c) {
        return ((Boolean) Game.call(MenuManager.class, "checkCondition", c)).booleanValue();
    }

    @Test
    public void mainMenuOffersContinueOnlyWhileAGameRuns() {
        GameCanvas.running = true;
        MenuManager.setMenu(9);
        String[] running = items();
        assertEquals(msg(13) + " 4,18", running[0]); // continue
        assertEquals(msg(14) + " 4,14", running[1]); // new game asks first

        GameCanvas.running = false;
        MenuManager.setMenu(9);
        String[] idle = items();
        assertEquals(msg(14) + " 33,0", idle[0]); // new game starts at once
        assertEquals(running.length - 1, idle.length);

        GameCanvas.running = true;
        MenuManager.demoMode = true; // a demo never continues
        MenuManager.setMenu(9);
        assertEquals(msg(14) + " 33,0", items()[0]);
        MenuManager.demoMode = false;
    }

    @Test
    public void pauseMenuResumesTheGameScreenItCameFrom() {
        for (int choice = 0; choice < 2; choice++) {
            Game.set("difficulty", choice);
            MenuManager.setMenu(24);
            assertEquals(msg(30) + " 4," + (20 + choice), items()[0]);
            assertEquals(5, items().length);
        }
    }

    @Test
    public void conditionsAndTheirInversion() {
        for (int c = 0; c < 20; c++) {
            assertEquals("condition " + c, !condition(c), condition(c | 0x8000));
        }
        for (int c : new int[] {0, 1, 4, 7, 15}) {
            assertTrue("always " + c, condition(c));
        }
        for (int c : new int[] {3, 5, 6, 8, 9, 16}) { // no buy link or demo flag in game.jad
            assertTrue("never " + c, !condition(c));
        }
        Game.set(MenuManager.class, "hasSaved", true); // the sound prompt is skipped once saved
        MenuManager.setMenu(1);
        assertEquals(2, MenuManager.currentMenu);
        Game.set(MenuManager.class, "hasSaved", false);
        MenuManager.setMenu(1);
        assertEquals(1, MenuManager.currentMenu);
    }

    @Test
    public void soundPromptCountsDownInItsSubtitle() {
        Game.set(MenuManager.class, "hasSaved", false);
        GameCanvas.soundEnabled = false;
        MenuManager.setMenu(1);
        String[][] expected = {{"10", msg(22)}, {"1", msg(21)}, {"0", msg(22)}};
        int[] ticks = {0, 8500, 1000};
        for (int i = 0; i < 3; i++) {
            MenuManager.tick(ticks[i]);
            MenuManager.tick(0); // the redraw runs before the timers
            String subtitle = String.join(" ", (String[]) mm("subtitleLines"));
            assertEquals(msg(35).replace("[0]", msg(44)).replace("[1]", expected[i][0]).replace("[2]", expected[i][1]), subtitle);
        }
        MenuManager.tick(600); // time is up: the current setting is kept and the splash follows
        assertEquals(2, MenuManager.currentMenu);
    }

    @Test
    public void optionsShowTheSettingsAndFollowThemEveryTick() {
        GameCanvas.soundEnabled = true;
        GameCanvas.soundVolume = 3;
        GameCanvas.vibrationEnabled = true;
        GameCanvas.languageFile = GameCanvas.LANGUAGES[0];
        MenuManager.setMenu(22);
        assertArrayEquals(new String[] {msg(24).replace("[1]", "60%"), msg(25).replace("[0]", msg(43)),
            msg(26).replace("[2]", msg(7))}, Arrays.copyOf((String[]) mm("itemTexts"), 3));

        GameCanvas.soundEnabled = false;
        GameCanvas.vibrationEnabled = false;
        GameCanvas.languageFile = GameCanvas.LANGUAGES[3];
        MenuManager.tick(0);
        assertArrayEquals(new String[] {msg(24).replace("[1]", msg(44)), msg(25).replace("[0]", msg(44)),
            msg(26).replace("[2]", msg(10))}, Arrays.copyOf((String[]) mm("itemTexts"), 3));
        GameCanvas.languageFile = GameCanvas.LANGUAGES[0];
    }
}
