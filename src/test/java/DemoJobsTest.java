/*
 * Copies game.jad into a temporary JAD with a "C2M-Demo: demo" property added, then boots the
 * emulator and stores a five-byte TCSave record before the MIDlet starts with that JAD. The tests
 * run in name order on that one run: the first checks that the saved running flag was read yet the
 * main menu has no continue, and the second moves a new game to the third level and expects the
 * main menu back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo job: the game started with C2M-Demo: demo over a game in progress saved by an earlier run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        File jad = File.createTempFile("demo", ".jad");
        jad.deleteOnExit();
        // The copy is read and written as UTF-8 and keeps all of game.jad's properties ahead of
        // the demo one.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8") + "C2M-Demo: demo\n").getBytes("UTF-8"));
        // The record a demo run leaves: running, sound, volume, vibration, language (a demo writes no progress).
        Emulator.boot();
        RecordStore rs = RecordStore.openRecordStore("TCSave", true);
        rs.addRecord(new byte[] {1, 0, 4, 0, 0}, 0, 5);
        rs.closeRecordStore();
        // Start comes only after the record is closed so startApp finds it; a MIDletBase already
        // running in this JVM would be returned as it is, without this JAD.
        Emulator.start(MIDletBase.class, jad.getPath());
        Player.boot();
    }

    @Test
    public void a_firstMainMenuOffersNoContinue() {
        assertTrue("the saved game in progress was read", GameCanvas.running);
        assertEquals("New game|Level select|Options|Help|About|Exit|", Player.items());
    }

    @Test
    public void b_thirdLevelEndsTheDemo() {
        Player.choose("New game");
        assertTrue(Game.waitFor(10000, () -> Game.getInt("state") == 0 && Game.getInt("subState") == 1));
        // Zero-based, so 2 is the third level; it is set only once the new game reaches state 0,
        // subState 1.
        Game.set("levelIndex", Integer.valueOf(2));
        ProgressJobsTest.fireUntil(4, 1);
        ProgressJobsTest.clearChain();
        ProgressJobsTest.fireUntil(10, -1);
        ProgressJobsTest.fireUntil(-1, -1);
        Player.waitMenu(9);
        assertEquals("New game|Level select|Options|Help|About|Exit|", Player.items());
    }
}
