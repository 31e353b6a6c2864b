import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The committed largefont.* as MenuManager loads it; drawing is read back through a recording Graphics. */
public class BitmapFontTest {
    static BitmapFont font;
    static int lh;

    /** Records each glyph drawn and the clip set; its own clip reads as (1, 2, 3, 4). */
    static class Rec extends Graphics {
        final List<Object[]> glyphs = new ArrayList<Object[]>();
        int[] clip;

        public void drawImage(Image img, int x, int y, int anchor) {
            glyphs.add(new Object[] {img, x, y});
        }

        public int getClipX() { return 1; }

        public int getClipY() { return 2; }

        public int getClipWidth() { return 3; }

        public int getClipHeight() { return 4; }

        public void setClip(int x, int y, int w, int h) {
            clip = new int[] {x, y, w, h};
        }

        /** The lines drawn as {x, y, text}, each glyph read back by matching drawString's image for it. */
        List<Object[]> lines() {
            List<Object[]> out = new ArrayList<Object[]>();
            for (Object[] g : glyphs) {
                if (out.isEmpty() || !out.get(out.size() - 1)[1].equals(g[2])) {
                    out.add(new Object[] {g[1], g[2], ""});
                }
                char c = ' ';
                while (glyph(c) != g[0]) {
                    c++;
                }
                out.get(out.size() - 1)[2] += String.valueOf(c);
            }
            return out;
        }
    }

    static Image glyph(char c) {
        Rec r = new Rec();
        font.drawString(r, String.valueOf(c), 0, 0, false);
        return (Image) r.glyphs.get(0)[0];
    }

    @BeforeClass
    public static void load() throws Exception {
        MenuScriptTest.startStopped();
        font = GameCanvas.loadFont("/largefont.png", "/largefont.bin", "/largefont.prop", null, false, false);
        lh = font.getLineHeight();
    }

    @Test
    public void stringWidthSumsTheGlyphsDrawnAndFallsBackToZero() {
        Rec r = new Rec();
        String s = "Bug Chain, 7 worlds!";
        font.drawString(r, s, 0, 0, false);
        int sum = 0;
        for (Object[] g : r.glyphs) {
            sum += ((Image) g[0]).getWidth();
        }
        assertEquals(s.length(), r.glyphs.size());
        assertEquals(sum, font.stringWidth(s));
        assertSame(glyph('0'), glyph('\u4e00')); // a char outside the map is a '0'
        assertEquals(font.stringWidth("0"), font.stringWidth("\u4e00"));
        assertEquals(0, font.stringWidth(null));
    }

    @Test
    public void wrapTextBreaksAtTheLastFittingSpace() {
        String text = "The quick brown fox jumps over the lazy dog again and again";
        int w = 100;
        String[] lines = font.wrapText(text, w);
        assertEquals(text, String.join(" ", lines));
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i].trim(), lines[i]);
            assertTrue(lines[i], font.stringWidth(lines[i]) <= w);
            if (i + 1 < lines.length) { // the next word would not have fitted
                assertTrue(lines[i], font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > w);
            }
        }
        assertArrayEquals(new String[] {"aa bb"}, font.wrapText("aa bb", font.stringWidth("aa bb")));
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndSplitsAWordTooWide() {
        assertArrayEquals(new String[] {""}, font.wrapText("", 100));
        assertArrayEquals(new String[] {"ab", "", "cd"}, font.wrapText("ab\\n\\ncd", 100)); // "\n" as the language files write it
        assertArrayEquals(new String[] {"ab", "cd"}, font.wrapText("ab\ncd", 100));
        String[] split = {"MMMMM", "MMMMM", "MMMMM"};
        assertArrayEquals(split, font.wrapText(String.join("", split), font.stringWidth(split[0])));
        assertArrayEquals(new String[] {"MMMMM", "M a"}, font.wrapText("MMMMMM a", font.stringWidth(split[0]))); // too wide only with its last char
        assertArrayEquals(new String[] {"MMMMM", "M"}, font.wrapText("MMMMMM", font.stringWidth(split[0])));
    }

    @Test
    public void drawWrappedCentresEachLineAndLeavesCursorYBelowTheLast() {
        int x = 10, y = 5, indent = 3, w = 100;
        String text = "The quick brown fox\\njumps";
        Rec r = new Rec();
        assertEquals(0, font.drawWrapped(r, text, 0, x, y, w, 1000, indent, false)); // all laid out
        String[] words = {"The quick", "brown fox", "jumps"};
        List<Object[]> lines = r.lines();
        assertEquals(words.length, lines.size());
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], lines.get(i)[2]);
            assertEquals(y + indent + i * lh, lines.get(i)[1]);
            // centred; a line broken at a space counts that space (spaceWidth is 0 as MenuManager loads the font)
            int off = (Integer) lines.get(i)[0] - (x + (w >> 1) - (font.stringWidth(words[i]) >> 1));
            assertTrue(words[i] + " " + off, Math.abs(off) <= font.stringWidth(" ") / 2 + 1);
        }
        assertEquals(y + indent + 3 * lh, font.nextLineY);
        assertArrayEquals(new int[] {1, 2, 3, 4}, r.clip); // the caller's clip is put back
        font.drawWrapped(null, text, 0, 0, 0, w, 1000, 0, false); // measuring, as the game does before centring
        assertEquals(3 * lh, font.nextLineY);
        Rec split = new Rec(); // a last word that fits but for its last char is split, nothing lost or repeated
        font.drawWrapped(split, "xx abcdef", 0, 0, 0, font.stringWidth("abcde") + 1, 1000, 0, false);
        StringBuilder drawn = new StringBuilder();
        for (Object[] line : split.lines()) {
            drawn.append(line[2]).append('|');
        }
        assertEquals("xx|abcd|ef|", drawn.toString());
    }

    @Test
    public void drawWrappedStopsBeforeTheBoxBottomAndReturnsTheSecondLineStart() {
        Rec r = new Rec();
        assertEquals(3, font.drawWrapped(r, "a\\nb\\nc", 0, 0, 0, 100, 2 * lh + lh / 2, 0, false));
        assertEquals(2, r.lines().size()); // a third line would reach the bottom
        assertEquals(2 * lh, font.nextLineY);
        Rec next = new Rec(); // the returned index draws on from there
        assertEquals(0, font.drawWrapped(next, "a\\nb\\nc", 3, 0, 0, 100, 2 * lh + lh / 2, 0, false));
        assertEquals("b", next.lines().get(0)[2]);
        assertEquals("c", next.lines().get(1)[2]);
    }
}
