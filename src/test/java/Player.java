import static org.junit.Assert.assertTrue;

/**
 * Plays the real game as a person would: the MIDlet started in the headless emulator, keys sent as
 * the device sends them, menu items chosen by their text.
 */
public final class Player {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the game and answers the sound prompt, so the main menu (9) is shown. */
    public static void boot() {
        Emulator.start(MIDletBase.class, "game.jad");
        assertTrue("sound prompt or main menu", Game.waitFor(10000, () -> menu() == 1 || menu() == 9));
        if (menu() == 1) {
            keyUntilMenuLeft(FIRE); // pressed again while the prompt is still coming in
        }
        waitMenu(9);
    }

    public static int menu() {
        return MenuManager.currentMenu;
    }

    public static void waitMenu(int id) {
        assertTrue("menu " + id + " (now " + menu() + ")", Game.waitFor(10000, () -> menu() == id && !MenuManager.refreshing));
        pause(100);
    }

    public static void waitState(int state) {
        assertTrue("state " + state + " (now " + Game.getInt("state") + ")", Game.waitFor(20000, () -> Game.getInt("state") == state));
    }

    /** Presses code until the game leaves state, as a player presses again when a press is lost. */
    public static void keyUntilLeft(int code, int state) {
        for (int i = 0; i < 20 && Game.getInt("state") == state; i++) {
            key(code);
            Game.waitFor(500, () -> Game.getInt("state") != state);
        }
    }

    /** Presses code until the current menu gives way, as keyUntilLeft does for a game state. */
    public static void keyUntilMenuLeft(int code) {
        int shown = menu();
        for (int i = 0; i < 20 && menu() == shown; i++) {
            key(code);
            Game.waitFor(500, () -> menu() != shown);
        }
    }

    /** Presses the right soft key until the game screen gives way, and waits for the pause menu 24. */
    public static void pauseGame() {
        keyUntilMenuLeft(RIGHT_SOFT);
        waitMenu(24);
    }

    public static void key(int code) {
        Emulator.press(code);
        pause(60);
        Emulator.release(code);
        pause(60);
    }

    /** Moves the selection to the item whose text is label and selects it. */
    public static void choose(String label) {
        String[] texts = (String[]) Game.get(MenuManager.class, "itemTexts");
        int count = ((Integer) Game.get(MenuManager.class, "itemCount")).intValue();
        for (int i = 0; i <= count && !label.equals(texts[(Integer) Game.get(MenuManager.class, "selectedItem")]); i++) {
            key(DOWN);
        }
        assertTrue("item " + label, label.equals(texts[(Integer) Game.get(MenuManager.class, "selectedItem")]));
        key(FIRE);
    }

    /** The texts of the current menu's items. */
    public static String items() {
        String[] texts = (String[]) Game.get(MenuManager.class, "itemTexts");
        int count = ((Integer) Game.get(MenuManager.class, "itemCount")).intValue();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(texts[i]).append('|');
        }
        return b.toString();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
