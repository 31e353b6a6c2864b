import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites from GameCanvas.loadSprite on a sprite file made here; time is set back through start(), as the game does. */
public class SpriteTest {
    static final int T = 5000; // every frame's duration, stored 13 88

    @BeforeClass
    public static void files() throws Exception {
        MenuScriptTest.startStopped();
        java.util.Map<String, byte[]> files = new java.util.HashMap<String, byte[]>();
        // 2 animations x 2 frames, 4 records of x, y, w, h, duration (big-endian)
        files.put("s.bin", new byte[] {2, 2, 4, 0, 0, 10, 11, 0x13, (byte) 0x88, 0, 0, 12, 13, 0x13, (byte) 0x88,
            0, 0, 14, 15, 0x13, (byte) 0x88, 0, 0, 16, 17, 0x13, (byte) 0x88});
        files.put("zero.bin", new byte[] {0, 2, 0});
        ResourceLoaderTest.serve(files);
    }

    static Sprite load(String png, String bin, boolean loop) {
        return (Sprite) Game.call("loadSprite", png, bin, Boolean.valueOf(loop));
    }

    static Sprite load(boolean loop) {
        return load("/largefont.png", "/s.bin", loop);
    }

    @Test
    public void loadSpriteReadsAnimationsOfFrames() {
        Sprite s = load(false);
        assertEquals(10, s.getWidth());
        assertEquals(11, s.getHeight());
        s.setAnimation(1); // animation 1, frame 1: the fourth record
        s.setFrame(1);
        assertEquals(16, s.getWidth());
        assertEquals(17, s.getHeight());
        assertNull(load("/largefont.png", "/zero.bin", false)); // no animations
        assertNull(load("/largefont.png", "/none.bin", false));
        assertNull(load("/none.png", "/s.bin", false));
    }

    @Test
    public void updateStepsOnceTheFrameDurationHasPassed() {
        Sprite s = load(true);
        long now = System.currentTimeMillis();
        s.restoreState(0, 0, now - T / 2, true);
        assertFalse(s.update());
        assertEquals(0, s.getFrame());
        s.restoreState(0, 0, now - T - T / 2, true);
        assertFalse(s.update());
        assertEquals(1, s.getFrame());
        assertTrue(s.getTime() >= now); // the next frame is timed from the step
    }

    @Test
    public void oneShotEndsAndHoldsWhileALoopWraps() {
        Sprite once = load(false);
        once.restoreState(0, 1, System.currentTimeMillis() - 2 * T, true);
        assertTrue(once.update());
        assertFalse(once.isActive());
        assertTrue(once.update());
        assertEquals(1, once.getFrame());

        Sprite loop = load(true);
        loop.restoreState(0, 1, System.currentTimeMillis() - 2 * T, true);
        assertTrue(loop.update());
        assertTrue(loop.isActive());
        assertEquals(0, loop.getFrame());
    }

    @Test
    public void setTrackKeepsEachGridSlotsPlaybackApart() {
        // one pop sprite plays for several pending grid slots: setTrack stores, start puts back
        Sprite s = load(false);
        s.setAnimation(1);
        Game.call("setTrack", 0, s); // slot 0 has just begun animation 1
        s.restoreState(1, 1, System.currentTimeMillis() - 2 * T, true);
        Game.call("setTrack", 1, s); // slot 1 is overdue on its last frame
        int[] ids = (int[]) Game.get("itemIds");
        int[] counts = (int[]) Game.get("itemCounts");
        long[] times = (long[]) Game.get("itemTimes");
        boolean[] active = (boolean[]) Game.get("activeFlags");
        s.restoreState(ids[1], counts[1], times[1], active[1]);
        assertTrue(s.update());
        Game.call("setTrack", 1, s);
        assertFalse(active[1]);
        s.restoreState(ids[0], counts[0], times[0], active[0]);
        assertFalse(s.update());
        assertEquals(1, s.getAnimation());
        assertEquals(0, s.getFrame());
        assertTrue(s.isActive());
    }
}
