/*
 * Checks record 1 of the "TCSave" record store, both its byte layout and what MenuManager's
 * readers and loaders take from it. Each test starts with the store deleted, demo mode off and a
 * fixed set of settings and progress fields. This lets the saveProgress flag pairs be compared: a
 * full save; a settings save that keeps stored progress; a save that keeps the stored ints but
 * writes the medals; and demo mode, where only five setting bytes are written.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Record 1 of "TCSave" as MenuManager.saveProgress writes it: running, sound, volume, vibration,
 * language, then world, level, score, maskLo, maskHi, then a short length and the medal bytes.
 */
public class SaveRecordTest {
    /**
     * World, level, score, maskLo and maskHi, in the order they are saved.
     */
    static final int[] INTS = {3, 4, 77, 0x12345678, -2};
    /**
     * 21 medal bytes, matching the length written before them in the record.
     */
    static final byte[] MEDALS = new byte[21];

    @BeforeClass
    public static void boot() throws Exception {
        MenuScriptTest.startStopped();
        for (int i = 0; i < MEDALS.length; i++) {
            // i * 13 - 100 runs from -100 to 160, so the bytes differ from each other; 160 becomes
            // -96.
            MEDALS[i] = (byte) (i * 13 - 100);
        }
    }

    @Before
    public void noRecord() throws Exception {
        try {
            RecordStore.openRecordStore("TCSave", false).closeRecordStore(); // the readers leave it open
            RecordStore.deleteRecordStore("TCSave");
        } catch (RecordStoreNotFoundException e) {
            // none yet
        }
        MenuManager.demoMode = false;
        progress(INTS, MEDALS.clone());
        GameCanvas.running = true;
        GameCanvas.soundEnabled = true;
        GameCanvas.soundVolume = 3;
        GameCanvas.vibrationEnabled = false;
        GameCanvas.languageFile = GameCanvas.LANGUAGES[2];
    }

    /** Sets world, level, score, maskLo, maskHi and the medal bytes. */
    static void progress(int[] v, byte[] medals) {
        Game.set("world", v[0]);
        Game.set("levelIndex", v[1]);
        // Only index 0 of scoreCounters is the saved score.
        Game.set("scoreCounters", new int[] {v[2], 0, 0, 0, 0, 0, 0, 0});
        Game.set("maskLo", v[3]);
        Game.set("maskHi", v[4]);
        Game.set("bitmaskData", medals);
    }

    static int[] saved() {
        int[] v = new int[5];
        for (int i = 0; i < 5; i++) {
            // Slots 0 to 4 map to world, level, score, maskLo and maskHi.
            v[i] = MenuManager.readSavedValue(i);
        }
        return v;
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("TCSave", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void withoutARecordTheReadersGiveMinusOneNullAndFalse() {
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, saved());
        assertNull(MenuManager.readSavedBytes(0));
        assertFalse(MenuManager.loadProgress(true));
        // A failed load leaves world at the value set up before it.
        assertEquals(3, Game.getInt("world"));
    }

    @Test
    public void fullSaveWritesTheLayoutAndLoadStateReadsItBack() throws Exception {
        MenuManager.saveProgress(true, false);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        // Running, sound on, volume 3, vibration off and language index 2, one byte each; writeInt
        // then stores the ints big-endian.
        out.write(new byte[] {1, 1, 3, 0, 2});
        for (int v : INTS) {
            out.writeInt(v);
        }
        out.writeShort(21);
        out.write(MEDALS);
        assertArrayEquals(expected.toByteArray(), record());
        assertArrayEquals(INTS, saved());
        assertArrayEquals(MEDALS, MenuManager.readSavedBytes(0));

        progress(new int[5], new byte[21]);
        GameCanvas.running = false;
        GameCanvas.soundVolume = 1;
        GameCanvas.languageFile = GameCanvas.LANGUAGES[0];
        // Loading with false restores the settings but leaves world at 0.
        assertTrue(MenuManager.loadProgress(false)); // settings alone, as at boot
        assertTrue(GameCanvas.running);
        assertEquals(3, GameCanvas.soundVolume);
        // languageFile becomes the same LANGUAGES element, not just an equal string.
        assertSame(GameCanvas.LANGUAGES[2], GameCanvas.languageFile);
        assertEquals(0, Game.getInt("world"));
        assertTrue(MenuManager.loadProgress(true));
        assertArrayEquals(INTS, new int[] {Game.getInt("world"), Game.getInt("levelIndex"),
            ((int[]) Game.get("scoreCounters"))[0], Game.getInt("maskLo"), Game.getInt("maskHi")});
        assertArrayEquals(MEDALS, (byte[]) Game.get("bitmaskData"));
    }

    @Test
    public void settingsSaveKeepsTheStoredProgress() throws Exception {
        progress(new int[] {6, 2, 9, 9, 9}, new byte[21]);
        MenuManager.saveProgress(false, false); // no record yet: slot 0 reads -1, written as 0, the rest from the fields
        // Slot 0 comes out as 0, while the other four values come from the fields.
        assertArrayEquals(new int[] {0, 2, 9, 9, 9}, saved());

        progress(INTS, MEDALS.clone());
        MenuManager.saveProgress(true, false);
        progress(new int[] {6, 5, 1, 1, 1}, new byte[21]);
        GameCanvas.soundVolume = 5;
        MenuManager.saveProgress(false, false); // e.g. the volume changed in Options
        // Byte 2 is the volume, now 5, while the ints and medals of the earlier full save stay.
        assertEquals(5, record()[2]);
        assertArrayEquals(INTS, saved());
        assertArrayEquals(MEDALS, MenuManager.readSavedBytes(0));
    }

    @Test
    public void levelSelectSaveKeepsTheStoredIntsAndWritesTheMedals() throws Exception {
        MenuManager.saveProgress(true, false);
        byte[] medals = new byte[21];
        medals[20] = 15;
        progress(new int[] {6, 5, 1, 1, 1}, medals);
        // With these flags the stored ints stay as INTS, and the medals are taken from the fields.
        MenuManager.saveProgress(false, true);
        assertArrayEquals(INTS, saved());
        assertArrayEquals(medals, MenuManager.readSavedBytes(0));
    }

    @Test
    public void demoBuildSavesSettingsButNoProgress() throws Exception {
        MenuManager.demoMode = true;
        MenuManager.saveProgress(true, false);
        // Only the five setting bytes are written.
        assertEquals(5, record().length);
        assertEquals(-1, MenuManager.readSavedValue(0));
        Game.set("world", 1);
        assertTrue(MenuManager.loadProgress(true));
        // loadProgress still reports success, but world keeps the value set just before.
        assertEquals(1, Game.getInt("world"));
    }
}
