/*
 * Renders text with a bitmap font whose glyphs are cut out of one or two images. load reads a
 * big-endian rectangle table and a char map, slices each glyph into its own Image in char-map
 * order, then drops the table. load must succeed before any measuring or drawing, because those
 * read the char map and glyph arrays it fills. indexOf turns a char into a glyph slot, glyphWidth
 * and stringWidth measure, and drawString blits glyphs left to right. wrapText splits text into
 * lines that fit a width, while drawWrapped wraps, centres and draws in one pass and reports where
 * to resume.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * Set only at the end of a successful load; once true, load returns at once without reading the
   * resources again.
   */
  private boolean loaded = false;
  /**
   * Characters in glyph order: charMap[i] is drawn with glyphImages[i], or with altGlyphImages[i]
   * when the alternate set is used.
   */
  private char[] charMap = null;
  /**
   * Raw rectangle table as big-endian shorts; it is needed only while slicing and is set to null
   * after a successful load.
   */
  private short[] glyphRects = null;
  /**
   * Read from the byte after the rectangle table's size; it is both the height of every sliced
   * glyph and the vertical step between drawn lines.
   */
  private int lineHeight;
  /**
   * Stays 0 unless load is asked to measure the space glyph; drawWrapped subtracts it when
   * trimming a space from either end of a line.
   */
  private int spaceWidth;
  private boolean upperCase = false;
  private Image[] glyphImages;
  /**
   * Second glyph set cut from pathAltImage with the same rectangles; it stays null when no
   * alternate image was given.
   */
  private Image[] altGlyphImages = null;
  /**
   * Y of the line after the last one drawWrapped handled, so callers can place content below the
   * text.
   */
  public int nextLineY;

  public BitmapFont()
  {
    this.glyphImages = null;
  }

  public final boolean isLoaded()
  {
    return this.loaded;
  }

  public final int getLineHeight()
  {
    return this.lineHeight;
  }

  /**
   * Reads the resource twice because the first pass only counts bytes to size the array. Chars are
   * read as big-endian 16-bit values, and the first one is skipped, so a 10-byte resource gives
   * (10 >> 1) - 1 = 4 entries.
   */
  private boolean loadCharMap(String path) throws IOException
  {
    InputStream cmInput = this.getClass().getResourceAsStream(path);
    DataInputStream ds = new DataInputStream(cmInput);
    int byteCount = 0;

    while (ds.read() != -1)
      ++byteCount;

    ds.close();
    // Reopen the resource; its first char is skipped
    cmInput = this.getClass().getResourceAsStream(path);
    ds = new DataInputStream(cmInput);

    ds.readChar();
    this.charMap = new char[(byteCount >> 1) - 1];

    for (int i = 0; i < this.charMap.length; ++i)
      this.charMap[i] = ds.readChar();

    ds.close();
    return true;
  }

  // Each record holds a boundary count (shifted left by one), the row's y offset
  // and the x boundaries of the glyphs in that row.
  private boolean sliceGlyphs(Image imgBitmapFont, boolean useAlt)
  {
    // Slots are filled one after another across records, so glyph n of the whole table lands in
    // slot n, matching charMap order.
    int rectIndex = 0;
    Image[] targetImages;

    if (!useAlt)
      targetImages = this.glyphImages;
    else
      targetImages = this.altGlyphImages;

    int imgWidth = imgBitmapFont.getWidth();

    for (int glyphOffset = 0; rectIndex < this.glyphRects.length; ++rectIndex)
    {
      // Example record {8, 0, 0, 5, 11, 16}: 8 >> 1 gives 4 boundaries on row y 0, so three glyphs
      // of widths 5, 6 and 5 fill the next three slots.
      int boundaryCount = this.glyphRects[rectIndex++] >> 1;
      short rowY = this.glyphRects[rectIndex++];

      // Each pass uses the boundary at rectIndex and the one after it. rectIndex ends on the last
      // boundary, which the outer ++rectIndex steps over to reach the next record.
      for (int slot = glyphOffset; slot < glyphOffset + (boundaryCount - 1); ++slot)
      {
        short left = this.glyphRects[rectIndex];
        short right = this.glyphRects[rectIndex + 1];

        // Only the right edge is checked against the image width; rowY and the glyph height go to
        // createImage as read.
        if (left > imgWidth || left + (right - left) > imgWidth)
          return false;

        // Returns false if the table describes more glyphs than the char map has entries.
        if (slot < targetImages.length)
          targetImages[slot] = Image.createImage(imgBitmapFont, left, rowY, right - left, this.lineHeight, 0);
        else
          return false;

        ++rectIndex;
      }

      glyphOffset += boundaryCount - 1;
    }

    return true;
  }

  /**
   * Returns false if slicing fails, and loaded then stays false. Any Throwable raised in the try
   * block is rethrown unchecked.
   */
  public final boolean load(String pathBitmapFont, String pathGlyphRects, String pathCharMap, String pathAltImage, boolean setSpaceWidth, boolean upperCase)
  {
    if (this.loaded)
      return true;
    else
    {
      try
      {
        InputStream rectInput = this.getClass().getResourceAsStream(pathGlyphRects);

        DataInputStream ds = new DataInputStream(rectInput);
        // The first short counts the line-height byte plus the rectangle bytes, hence an array of
        // rectSize - 1 bytes.
        short rectSize = ds.readShort();
        this.lineHeight = ds.read();
        byte[] rectBytes = new byte[rectSize - 1];
        ds.readFully(rectBytes, 0, rectBytes.length);
        ds.close();
        int offset = 0;
        // An odd trailing byte, if any, is dropped by the >> 1.
        this.glyphRects = new short[rectBytes.length >> 1];

        for (int i = 0; i < this.glyphRects.length; ++i)
        {
          short highByte = (short)(rectBytes[offset++] & 255);
          short lowByte = (short)(rectBytes[offset++] & 255);
          // Combines two bytes big-endian. Masking with 255 stops sign extension, so the bytes
          // 0x01 and 0xF4 give 500.
          this.glyphRects[i] = (short)(highByte << 8 | lowByte);
        }

        this.loadCharMap(pathCharMap);
        // The glyph arrays are sized to the char map, which is what lets sliceGlyphs reject a
        // table with extra glyphs.
        this.glyphImages = new Image[this.charMap.length];
        Image fontImage = Image.createImage(pathBitmapFont);

        if (!this.sliceGlyphs(fontImage, false))
          return false;
        System.gc();

        if (pathAltImage != null)
        {
          this.altGlyphImages = new Image[this.charMap.length];
          fontImage = Image.createImage(pathAltImage);

          if (!this.sliceGlyphs(fontImage, true))
            return false;
        }

        // Dropping the table lets it be collected, so slicing cannot run again after this.
        if (this.glyphRects != null)
          this.glyphRects = null;

        System.gc();

        if (setSpaceWidth)
          this.spaceWidth = this.glyphWidth(this.indexOf(' '));

        this.upperCase = upperCase;
        this.loaded = true;
        return true;
      }
      catch (Throwable t)
      {
        // rethrowUnchecked always throws; the throw keyword here only tells the compiler that the
        // method ends.
        throw rethrowUnchecked(t);
      }
    }
  }

  // Falls back to the glyph for '0' when a character is not in the map
  private int indexOf(char ch)
  {
    // Example with upperCase set: 'q' (113) is searched as 'Q' (81), and 233 is searched as 201.
    char c = ch;

    while (true)
    {
      if (this.upperCase)
      {
        // Maps a..z and the Latin-1 range 224..254, but for the division sign, down by 32 to
        // their capitals.
        if (c > '`' && c < '{')
          c -= 32;
        else if (c > 223 && c < 255 && c != 247)
          c -= 32;
      }

      for (int i = 0; i < this.charMap.length; ++i)
        if (this.charMap[i] == c)
          return i;

      c = '0';
    }
  }

  private int glyphWidth(int charIndex)
  {
    if (charIndex < this.glyphImages.length)
      return this.glyphImages[charIndex].getWidth();
    else
      return -1;
  }

  /**
   * Widths come from the main glyph set even when drawString is told to use the alternate images;
   * a null string gives 0.
   */
  public final int stringWidth(String str)
  {
    int width = 0;

    if (str != null)
      for (int i = 0; i < str.length(); ++i)
        width += this.glyphWidth(this.indexOf(str.charAt(i)));

    return width;
  }

  /**
   * Draws nothing when gfx is null. Each glyph is anchored at its top-left, and x advances by that
   * glyph's own width.
   */
  public final void drawString(Graphics gfx, String text, int xPos, int yPos, boolean useAltImages)
  {
    int x = xPos;

    if (gfx != null)
      for (int i = 0; i < text.length(); ++i)
      {
        char ch = text.charAt(i);
        Image[] images = this.glyphImages;
        int index = this.indexOf(ch);

        // The alternate set is used only when it is asked for and was loaded; otherwise the main
        // set is drawn.
        if (useAltImages && this.altGlyphImages != null)
          images = this.altGlyphImages;

        if (index < images.length)
        {
          gfx.drawImage(images[index], x, yPos, Graphics.TOP | Graphics.LEFT);
          x += images[index].getWidth();
        }
        else
          x = -1;
      }
  }

  /**
   * Sums the widths of the first length chars of charArray, counted from index 0.
   */
  private int measureChars(char[] charArray, int startIndex, int length)
  {
    int width = 0;

    for (int offset = 0; offset < length; ++offset)
      width += this.glyphWidth(this.indexOf(charArray[offset]));
    return width;
  }

  /**
   * currentToken holds the whole line being built, not a single word. At each space, at the end of
   * the text or at a line break, it is measured without a trailing space. While it fits, the
   * space's position is kept as the last breakpoint; once it overflows, the line is cut there and
   * scanning resumes after it. Empty text yields one empty line.
   */
  public final String[] wrapText(String text, int maxLineWidth)
  {
    char[] chars = text.toCharArray();
    int charCount = chars.length;
    Vector lines = new Vector(4);

    if (chars.length == 0)
    {
      lines.addElement("");
    }
    else
    {
      StringBuffer currentToken = new StringBuffer();
      int lineStart = 0;
      int breakIndex = 0;
      int breakEnd = 0;

      for (int textIndex = 0; textIndex < charCount; ++textIndex)
      {
        char currentChar = chars[textIndex];
        boolean lineDone = false;

        // A literal "\n" sequence acts as a line break
        if (currentChar == '\\' && textIndex < charCount - 1 && chars[textIndex + 1] == 'n')
        {
          currentChar = '\n';
          ++textIndex;
        }

        if (currentChar != '\n')
          currentToken.append(currentChar);

        if (currentChar == ' ' || textIndex == charCount - 1 || currentChar == '\n')
        {
          int tokenSize = currentToken.length();

          // A trailing space is not counted, so a line may fill maxLineWidth exactly before a
          // space.
          if (currentChar == ' ')
            --tokenSize;

          char[] tokenArray = new char[tokenSize];

          if (tokenSize != 0)
            currentToken.getChars(0, tokenSize, tokenArray, 0);

          int tokenWidth = this.measureChars(tokenArray, 0, tokenSize);

          if (tokenWidth > maxLineWidth)
          {
            // breakIndex 0 means no space has fitted on this line yet, so the split must fall
            // inside the word.
            if (breakIndex == 0)
            {
              boolean shouldBreak = false;
              int soFar = 0;

              // Look backwards for a soft hyphen or break marker to split at
              for (int i = 0; i < textIndex - lineStart - breakIndex; ++i)
              {
                // soFar counts the chars scanned after the marker; deleting that many leaves the
                // token ending at the marker.
                if (chars[textIndex - i] != '\u0082' && chars[textIndex - i] != '\u00ad')
                {
                  ++soFar;
                  continue;
                }

                boolean fits;

                if (chars[textIndex - i] == '\u00ad')
                {
                  char[] hyphen = new char[]
                  { '-' };
                  int hyphenWidth = this.measureChars(hyphen, 0, hyphen.length);
                  fits = this.measureChars(tokenArray, 0, currentToken.length() - soFar) <= maxLineWidth - hyphenWidth;

                  if (fits)
                  {
                    currentToken.delete(currentToken.length() - soFar, currentToken.length());
                    currentToken.append('-');
                    // Moves back to the marker so the loop's next pass starts just after it.
                    textIndex -= i;
                    shouldBreak = true;
                    break;
                  }
                }
                else
                {
                  fits = this.measureChars(tokenArray, 0, currentToken.length() - soFar) <= maxLineWidth;

                  if (fits)
                  {
                    currentToken.delete(currentToken.length() - soFar, currentToken.length());
                    textIndex -= i;
                    shouldBreak = true;
                    break;
                  }
                }
              }

              if (!shouldBreak)
              {
                // Hard split: finds the first prefix wider than maxLineWidth and keeps one char
                // fewer. Example: chars 6 wide, max 20: i = 4 gives 24, so three chars (18) stay
                // and textIndex points at the fourth.
                for (int i = breakIndex; i < currentToken.length() - breakEnd + 1; ++i)
                {
                  int testWidth = this.measureChars(tokenArray, 0, i);

                  if (testWidth > maxLineWidth)
                  {
                    currentToken.delete(i - 1, textIndex - lineStart + 1);
                    textIndex = lineStart + i - 1;
                  }
                }

                // Offsets the loop's increment so scanning resumes at the first char that was cut
                // off.
                --textIndex;
              }
            }
            else
            {
              // Cuts back to the text before the last fitting space and rescans from just after
              // that space.
              currentToken.delete(breakEnd, currentToken.length());
              textIndex = breakIndex;
            }

            lineDone = true;
          }
          else if (textIndex != charCount - 1 && currentChar != '\n')
          {
            // Records the last fitting space and the line length before it.
            breakIndex = textIndex;
            breakEnd = currentToken.length() - 1;
          }
          else
            lineDone = true;
        }

        if (lineDone)
        {
          lines.addElement(currentToken.toString());
          currentToken = new StringBuffer();
          breakIndex = 0;
          breakEnd = 0;
          // The next line starts after the char that ended this one.
          lineStart = textIndex + 1;
        }
      }
    }

    String[] result = new String[lines.size()];

    for (int lineIndex = 0; lineIndex < lines.size(); ++lineIndex)
      result[lineIndex] = (String) lines.elementAt(lineIndex);

    return result;
  }

  public final void paintString(Graphics gfx, String text, int xPos, int yPos, boolean useAltImages)
  {
    // Same as drawString, under a second name.
    this.drawString(gfx, text, xPos, yPos, useAltImages);
  }

  // Draws the text centred line by line from startIndex; returns the index where the second
  // line starts, or 0 once the last character has been reached.
  public final int drawWrapped(Graphics g, String text, int startIndex, int xPos, int yPos, int width, int height, int textIndentY, boolean useAltImages)
  {
    // The clip at entry is saved here and set back before returning.
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 0;
    int clipHeight = 0;

    if (g != null)
    {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
    }

    // runningWidth covers the line so far including the pending word, lineWidth covers the
    // completed words in lineText, and wordWidth covers the word in tempWord.
    int runningWidth = 0;
    int lineWidth = 0;
    int wordWidth = 0;
    // Lines are drawn from yPos + textIndentY, one lineHeight apart. Drawing stops when another
    // line would reach yPos + height.
    int lineY = yPos + textIndentY;
    boolean restartWord = false;
    boolean isLastChar = false;
    boolean firstBreakFound = false;
    boolean atLineStart = true;
    int lineStartIndex = 0;
    StringBuffer tempWord = new StringBuffer();
    StringBuffer lineText = new StringBuffer();

    for (int charIndex = startIndex; charIndex < text.length(); ++charIndex)
    {
      boolean appended = false;

      if (charIndex == text.length() - 1)
        isLastChar = true;

      char ch = text.charAt(charIndex);

      if (atLineStart)
      {
        atLineStart = false;

        // Skip a leading space on a new line
        if (ch == ' ' && lineText.length() == 0 && tempWord.length() == 0)
          continue;
      }

      // As in wrapText, a backslash-n is a break, also as the final two chars.
      if (ch == '\\' && charIndex + 1 < text.length() && text.charAt(charIndex + 1) == 'n')
      {
        ++charIndex;

        // Pending text is flushed and drawn centred; an empty line still moves lineY down by one
        // lineHeight.
        if (lineText.length() > 0 || tempWord.length() > 0)
        {
          if (tempWord.length() > 0)
          {
            lineText.append(tempWord.toString());
            tempWord.delete(0, tempWord.length());
          }

          String lineValue = lineText.toString();
          // Centres within width: a 60-pixel line in a width of 100 starts at xPos + 20.
          this.drawString(g, lineValue, xPos + ((width >> 1) - (this.stringWidth(lineValue) >> 1)), lineY, useAltImages);
          lineText.delete(0, lineText.length());
        }

        lineY += lineHeight;
        runningWidth = 0;
        wordWidth = 0;

        // Only the first break sets the resume index.
        if (!firstBreakFound)
        {
          if (isLastChar)
            lineStartIndex = 0;
          else
            lineStartIndex = charIndex + 1;

          firstBreakFound = true;
        }

        if (lineY + lineHeight >= yPos + height)
          break;
      }
      else
      {
        int charWidth = this.glyphWidth(this.indexOf(ch));

        // A space may overflow; only a non-space char that would reach width ends the line.
        if (runningWidth + charWidth >= width && ch != ' ')
        {
          if (isLastChar)
          {
            // At the last char, a word with nothing before it on the line is split by width;
            // otherwise the whole word is rewound so it is scanned again on the next line.
            if (lineText.length() <= 0)
            {
              int fitWidth = 0;
              int wordPos;

              // The word's last char is kept back to start the next line before the one that
              // overflowed.
              for (wordPos = 0; wordPos < tempWord.length() - 1; ++wordPos)
              {
                char wordChar = tempWord.charAt(wordPos);

                if ((fitWidth += this.glyphWidth(this.indexOf(wordChar))) >= width)
                  break;

                lineText.append(wordChar);
              }

              // Moves charIndex back so the chars of the word that did not fit are scanned again.
              charIndex -= tempWord.length() - wordPos;
              tempWord.delete(0, tempWord.length());
              lineWidth = fitWidth;
              wordWidth = 0;
              ch = text.charAt(charIndex);
              isLastChar = false;
              appended = false;
              restartWord = true;
            }
            else
            {
              charIndex -= tempWord.length();
              tempWord.delete(0, tempWord.length());
              wordWidth = 0;
              ch = text.charAt(charIndex);
              isLastChar = false;
              appended = false;
              restartWord = true;
            }
          }
        }
        else
        {
          tempWord.append(ch);
          wordWidth += charWidth;
          runningWidth += charWidth;
          appended = true;

          if (ch == ' ' || isLastChar)
          {
            lineText.append(tempWord.toString());
            tempWord.delete(0, tempWord.length());
            lineWidth = runningWidth;
            wordWidth = 0;
            restartWord = true;
          }
        }

        // With no completed word on the line yet, the partial word is forced onto it, so a word
        // wider than the box is split. Once a word has ended on this line, the pending word moves
        // whole to the next line.
        if (!appended && !restartWord)
        {
          for (int i = 0; i < tempWord.length(); ++i)
            lineText.append(tempWord.charAt(i));

          tempWord.delete(0, tempWord.length());
          lineWidth = runningWidth;
          wordWidth = 0;
        }

        // A line is emitted on overflow and at the last char. Trimming one space at each end keeps
        // the centring based on the visible glyphs.
        if (!appended || isLastChar)
        {
          if (lineText.length() > 0 && lineText.charAt(lineText.length() - 1) == ' ')
          {
            lineText.delete(lineText.length() - 1, lineText.length());
            lineWidth -= spaceWidth;
          }

          if (lineText.length() > 0 && lineText.charAt(0) == ' ')
          {
            lineText.delete(0, 1);
            lineWidth -= spaceWidth;
          }

          this.drawString(g, lineText.toString(), xPos + ((width >> 1) - (lineWidth >> 1)), lineY, useAltImages);
          lineY += lineHeight;
          lineText.delete(0, lineText.length());
          // The overflowing char starts the next line's pending word, and the widths restart from
          // that word.
          tempWord.append(ch);
          runningWidth = wordWidth += charWidth;

          if (!firstBreakFound)
          {
            if (isLastChar)
              lineStartIndex = 0;
            else
              lineStartIndex = charIndex - tempWord.length();

            firstBreakFound = true;
          }

          if (ch == ' ')
          {
            lineText.append(tempWord.toString());
            tempWord.delete(0, tempWord.length());
            lineWidth = runningWidth;
            wordWidth = 0;
          }

          restartWord = false;
          atLineStart = true;

          if (lineY + lineHeight >= yPos + height)
            break;
        }
      }
    }

    // Overrides any resume index recorded earlier in the pass.
    if (isLastChar)
      lineStartIndex = 0;

    if (g != null)
      g.setClip(clipX, clipY, clipWidth, clipHeight);

    this.nextLineY = lineY;
    return lineStartIndex;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    // The cast is erased at run time, so the original throwable, checked or not, propagates
    // unchanged.
    throw (T) thrown;
  }
}
