/*
 * Checks GameCanvas's table, text and string loaders on files made in memory. serve points
 * canvasClass at a class whose loader answers resource requests from a map. The private loaders
 * are then called through Game.call. table builds the count-prefixed little-endian layout, and
 * thrown returns the exception a call ends with, unwrapping Game.call's wrapper.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** GameCanvas's loaders, reading through canvasClass files made here. */
public class ResourceLoaderTest {
    /**
     * An empty class, used only so the custom loader can define a copy of it as canvasClass.
     */
    static class Res {
    }

    /** Points GameCanvas.canvasClass at a class whose resources are exactly these files (name without '/'). */
    static void serve(final Map<String, byte[]> files) throws Exception {
        URL here = Res.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent loader is null, so Res is defined afresh by this loader instead of being
        // delegated. Class.getResourceAsStream strips the leading '/' of "/t.bin" and passes
        // "t.bin" here, which is why the map keys have no '/'.
        ClassLoader loader = new URLClassLoader(new URL[] {here}, null) {
            public InputStream getResourceAsStream(String name) {
                byte[] b = files.get(name);
                return b == null ? null : new ByteArrayInputStream(b);
            }
        };
        Game.set("canvasClass", loader.loadClass(Res.class.getName()));
    }

    /** A u16 little-endian count, then the values as s32 little-endian. */
    static byte[] table(int count, int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so the count goes out as its low byte and then its
        // high byte.
        out.write(count);
        out.write(count >> 8);
        for (int v : values) {
            // Each value goes out lowest byte first, so 0x12345678 becomes 78 56 34 12.
            for (int k = 0; k < 32; k += 8) {
                out.write(v >> k);
            }
        }
        return out.toByteArray();
    }

    static Throwable thrown(Runnable r) {
        try {
            r.run();
            return null;
        } catch (IllegalStateException e) {
            // An IllegalStateException yields its cause; any other runtime exception is returned
            // as it is, and null means the call returned normally.
            return e.getCause(); // Game.call wraps checked exceptions
        } catch (RuntimeException e) {
            return e;
        }
    }

    @Test
    public void tablesAreCountPrefixedLittleEndianAndTruncatedPerType() throws Exception {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // Five values are written but the count is 4, so the loaders read four values.
        files.put("t.bin", table(4, 0x12345678, -2, 0x18081, 7, 99)); // 99 is past the count
        files.put("big.bin", table(258, new int[258]));
        serve(files);
        assertArrayEquals(new int[] {0x12345678, -2, 0x18081, 7}, (int[]) Game.call("loadIntArray", "/t.bin"));
        // The short and byte loaders keep only the low 16 or 8 bits, so 0x18081 becomes (short)
        // 0x8081 and (byte) 0x81.
        assertArrayEquals(new short[] {0x5678, -2, (short) 0x8081, 7}, (short[]) Game.call("loadShortArray", "/t.bin"));
        assertArrayEquals(new byte[] {0x78, -2, (byte) 0x81, 7}, (byte[]) Game.call("loadByteArray", "/t.bin"));
        assertEquals(258, ((int[]) Game.call("loadIntArray", "/big.bin")).length); // count 02 01
    }

    @Test
    public void tableLoadersThrowOnShortOrMissingFile() throws Exception {
        // The count is 3 but only two values follow, so the third read runs past the end.
        serve(java.util.Collections.singletonMap("short.bin", table(3, 1, 2)));
        for (final String loader : new String[] {"loadIntArray", "loadShortArray", "loadByteArray"}) {
            assertTrue(loader, thrown(() -> Game.call(loader, "/short.bin")) instanceof EOFException);
            // A missing file gives a null stream, which fails with a NullPointerException.
            assertTrue(loader, thrown(() -> Game.call(loader, "/none.bin")) instanceof NullPointerException);
        }
    }

    @Test
    public void textLinesEndAtCarriageReturnAndKeepNewlines() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF puts a two-byte length in front of the text, the format loadTextLines is fed
        // here.
        new DataOutputStream(bytes).writeUTF("One\rTwo\nlines\r\r\nThree\rtail");
        serve(java.util.Collections.singletonMap("xx", bytes.toByteArray()));
        GameCanvas.languageFile = "xx";
        // The loader fills this 118-slot array in place.
        GameCanvas.messages = new String[118];
        assertEquals(Boolean.TRUE, Game.call("loadTextLines"));
        // text after the last '\r' is lost
        assertArrayEquals(new String[] {"One", "Two\nlines", "", "\nThree", null}, Arrays.copyOf(GameCanvas.messages, 5));
        GameCanvas.languageFile = "zz";
        // A language file that is not present fails the same way as the missing table files.
        assertTrue(thrown(() -> Game.call("loadTextLines")) instanceof NullPointerException);
    }

    @Test
    public void fileNamesAreUtf16LinesAfterTheFirstChar() throws Exception {
        // The text is UTF-16BE; the first char 'Z' is skipped, and the '\n' after a '\r' is
        // dropped here, unlike in loadTextLines.
        StringBuilder lines = new StringBuilder("Zab\r\ncd\r\r");
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("names.txt", (lines + "last").getBytes("UTF-16BE"));
        for (int i = 0; i < 91; i++) {
            lines.append("x\r");
        }
        // 3 lines plus 91 more makes 94 lines, one more than the 93 slots asked for, so the load
        // fails with an index error.
        files.put("over.txt", lines.toString().getBytes("UTF-16BE")); // 94 lines
        serve(files);
        String[] names = (String[]) Game.call("loadStrings", "/names.txt", 93);
        assertEquals(93, names.length);
        assertArrayEquals(new String[] {"ab", "cd", "", null}, Arrays.copyOf(names, 4));
        assertTrue(thrown(() -> Game.call("loadStrings", "/over.txt", 93)) instanceof ArrayIndexOutOfBoundsException);
    }
}
