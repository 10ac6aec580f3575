/*
 * Renders text from a bitmap atlas using per-character metrics read from a binary resource. load
 * parses the resource into a 256-entry index from byte code to glyph record, plus a table holding
 * atlas x, atlas y and width for each record. selectGlyph resolves one character into the shared
 * glyphMetrics array, which getStringWidth, layoutText and drawGlyph read straight after each
 * call. layoutText does all wrapping, alignment, scrolling and drawing, and wrapLines, drawText
 * and drawAligned only choose its arguments.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Indexed by character code 0 to 255; holds the glyphParts row for that code, or -1 when the
     * font has no glyph, so characters above 255 cannot be looked up.
     */
    private short[] glyphIndex;
    /**
     * One row per glyph: atlas x, atlas y, advance width.
     */
    private short[][] glyphParts;
    /**
     * Scratch slots for atlas x, atlas y and width, overwritten by every selectGlyph call, so each
     * reader must use them before selecting another glyph.
     */
    private int[] glyphMetrics = new int[3];
    private byte spaceWidth;
    private byte leading;
    public byte spacing;
    private byte height;
    private Image atlas;

    /**
     * Reads the definition in this order: space width, leading, spacing, glyph count (short) and
     * line height, then for each glyph a character byte, atlas x and y as shorts, and a width
     * byte. Any read failure, including a missing resource, returns null, and the stream is closed
     * in both cases.
     */
    public static BitmapFont load(Image img, String defPath) {
        DataInputStream d = null;
        try {
            d = new DataInputStream(
                    img.getClass().getResourceAsStream(defPath));

            byte spaceWidth = d.readByte();
            byte leading = d.readByte();
            byte spacing = d.readByte();
            short count = d.readShort();
            byte height = d.readByte();

            short[][] glyphParts = new short[count][3];
            short[] glyphIndex = new short[0x100];
            for (int i = 0; i < 0x100; i++) {
                glyphIndex[i] = -1;
            }

            for (int i = 0; i < count; i++) {
                short chrCode = d.readByte();
                // Bytes are signed, so codes 128 to 255 arrive negative; for example -23 becomes
                // 233.
                if (chrCode < 0) chrCode += 0x100;
                glyphIndex[chrCode] = (short) i;
                glyphParts[i][0] = d.readShort();
                glyphParts[i][1] = d.readShort();
                glyphParts[i][2] = d.readByte();
            }

            BitmapFont result = new BitmapFont();
            result.init(img, height, spaceWidth, leading, spacing, glyphIndex, glyphParts);
            return result;
        } catch (Exception ex) {
            return null;
        } finally {
            if (d != null) {
                try {
                    d.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Expects '/name.png' and '/name.font' as a pair and returns null if either fails.
     */
    public static BitmapFont loadFont(String name) {
        try {
            return load(Image.createImage("/" + name + ".png"), "/" + name + ".font");
        } catch (Exception ex) {
            return null;
        }
    }

    public void init(Image atlas, byte height, byte spaceWidth, byte leading, byte spacing, short[] glyphIndex, short[][] glyphParts) {
        this.spaceWidth = spaceWidth;
        this.leading = leading;
        this.spacing = spacing;
        this.atlas = atlas;
        this.height = height;
        this.glyphIndex = glyphIndex;
        this.glyphParts = glyphParts;
    }

    public short getLeading() {
        return leading;
    }

    public short getHeight() {
        return height;
    }

    /**
     * Adds each glyph's width plus spacing, then drops the trailing spacing: widths 5 and 6 with
     * spacing 1 give 6 + 7 - 1 = 12. An empty string yields -spacing.
     */
    public int getStringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            selectGlyph(text.charAt(i));
            width += glyphMetrics[2] + spacing;
        }
        return width - spacing;
    }

    /**
     * Measures only: the result is the wrapped text's total pixel height (rows times height plus
     * leading), not a row count.
     */
    public int wrapLines(String text, int maxWidth) {
        return layoutText(null, text, 0, 0, maxWidth, (short) 1, 256, 0, true);
    }

    /**
     * Left-aligned, with a fixed 256-pixel wrap width and a 256-pixel height limit.
     */
    public int drawText(Graphics g, String text, int x, int y) {
        return layoutText(g, text, x, y, 256, (short) 1, 256, 0, false);
    }

    /**
     * align 3 centres the text, 2 right-aligns it, and any other value left-aligns it.
     */
    public int drawAligned(Graphics g, String text, int x, int y, int width, short align) {
        return layoutText(g, text, x, y, width, align, 256, 0, false);
    }

    /**
     * Breaks text into rows at newlines. When a glyph would pass x + width, the row breaks at the
     * last space before that glyph, or at the glyph itself if the row has no space. Drawing mode
     * starts scrollLines rows above y, skips rows that begin above y, and stops once the next row
     * would pass y + height; it restores the clip and returns the pixel distance advanced from the
     * scrolled start. Measure mode ignores height and returns rows times the row step.
     */
    public int layoutText(Graphics g, String text, int x, int y, int width,
                          short align, int height, int scrollLines, boolean measureOnly) {
        if (text.length() == 0) {
            return 0;
        }

        // The clip is saved because drawGlyph overwrites it for each glyph.
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }

        int rowCount = 0;
        int len = text.length();
        int left = x;
        int right = x + width;
        int top = y;
        int bottom;
        if (measureOnly) {
            bottom = y;
        } else {
            bottom = y + height;
            // Scrolling moves the first row up: 2 lines with height 10 and leading 2 start at y -
            // 24. Those rows are laid out but not drawn.
            top -= scrollLines * (this.height + this.leading);
        }

        boolean wordWrap = true;
        boolean lastRow = false;

        int textStart = 0;
        int lineStart = textStart;
        int endIdx = lineStart;

        while (true) {
            if (lastRow) {
                if (measureOnly) {
                    return rowCount * (this.height + this.leading);
                }
                if (g != null) {
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                return top - y;
            }

            // Leading spaces of a row are skipped; if only spaces remain, no row is added and the
            // loop ends.
            int idx = textStart;
            boolean handled = false;
            while (idx < len && text.charAt(idx) == ' ') idx++;
            if (idx == len) {
                handled = true;
                lastRow = true;
            }
            int startIdx = idx;
            textStart = idx;

            while (!handled) {
                // handle newline
                if (text.charAt(idx) == '\n') {
                    handled = true;
                    endIdx = idx;
                    textStart = idx + 1;
                }

                // handle word wrap
                if (!handled) {
                    selectGlyph(text.charAt(idx));
                    // auto line wrapping; a glyph wider than the row still takes the row's start
                    if (x + glyphMetrics[2] > right && wordWrap && idx != textStart) {
                        // Trace with glyph width 5, spacing 1, space width 3, row width 20 and
                        // text "ab cd": x reaches 16 after the space, 'c' needs 21, so the
                        // backward scan finds the space at index 2. The row is "ab", and the next
                        // row skips that space and starts at 'c'.
                        boolean wordFound = false;
                        int len2 = idx;
                        // The scan stops before reaching textStart, so the row's first character
                        // never counts as a break point.
                        while (len2 != textStart && !wordFound) {
                            if (text.charAt(len2) == ' ') {
                                endIdx = len2;
                                textStart = len2;
                                handled = true;
                                wordFound = true;
                                break;
                            }
                            len2--;
                        }
                        if (!wordFound) {
                            endIdx = idx;
                            textStart = idx;
                            handled = true;
                        }
                    } else {
                        // glyph fits on the row: advance
                        x += glyphMetrics[2] + spacing;
                        idx++;
                        if (idx >= text.length()) {
                            endIdx = idx;
                            handled = true;
                            lastRow = true;
                        }
                    }
                }

                if (handled) {
                    // Rows that start above the box top because of scrolling only advance top.
                    if (top >= y) {
                        // The width excludes trailing spacing so that alignment places the visible
                        // glyphs.
                        int rowWidth = 0;
                        for (int i = startIdx; i < endIdx; i++) {
                            glyphMetrics[0] = -1;
                            selectGlyph(text.charAt(i));
                            rowWidth += glyphMetrics[2];
                            if (i + 1 != endIdx) {
                                rowWidth += spacing;
                            }
                        }

                        switch (align) {
                            case 1:
                            default:
                                x = left;
                                break;
                            case 3:
                                // Centring example: left 0, right 100 and row width 30 give x = 50
                                // - 15 + 0 = 35.
                                x = (right - left) / 2 - rowWidth / 2 + left;
                                break;
                            case 2:
                                x = right - rowWidth;
                                break;
                        }

                        for (int i = startIdx; i < endIdx; i++) {
                            glyphMetrics[0] = -1;
                            selectGlyph(text.charAt(i));
                            if (text.charAt(i) != ' ' && !measureOnly && glyphMetrics[0] != -1) {
                                drawGlyph(g, x, top);
                            }
                            x += glyphMetrics[2] + spacing;
                        }
                    }

                    top += this.height + this.leading;
                    x = left;
                    rowCount++;

                    // Stops when the following row would not fit fully inside y + height.
                    if (!measureOnly && top + this.height + this.leading > bottom) {
                        lastRow = true;
                    }
                }

            }
        }
    }

    /**
     * Clips to the glyph cell, then draws the whole atlas shifted so the glyph's source corner
     * lands on x, y. This replaces the clip, which layoutText restores.
     */
    private void drawGlyph(Graphics g, int x, int y) {
        g.setClip(x, y, glyphMetrics[2], height);
        g.drawImage(this.atlas, x - glyphMetrics[0], y - glyphMetrics[1], Graphics.TOP | Graphics.LEFT);
    }

    private void setGlyphMetrics(int srcX, int srcY, int width) {
        glyphMetrics[0] = srcX;
        glyphMetrics[1] = srcY;
        glyphMetrics[2] = width;
    }

    /**
     * Resolves ch into glyphMetrics. It uses the character's own glyph if there is one; otherwise
     * a space gets a blank of spaceWidth, a letter gets the same letter in the other case, and
     * anything else gets whatever a space resolves to. ch must be below 256. Example: 'q' in a
     * font that only has 'Q' draws 'Q'.
     */
    public void selectGlyph(char ch) {
        short result = glyphIndex[ch];
        if (result == -1) {
            if (ch == ' ') {
                // A space without a glyph only advances by spaceWidth; layoutText never draws
                // space characters.
                setGlyphMetrics(0, -100, spaceWidth);
                return;
            }
            // fall back to the other letter case, then to a space
            if (ch >= 'a' && ch <= 'z' && glyphIndex[ch - 32] != -1) {
                selectGlyph((char) (ch - 32));
                return;
            }
            if (ch >= 'A' && ch <= 'Z' && glyphIndex[ch + 32] != -1) {
                selectGlyph((char) (ch + 32));
                return;
            }
            selectGlyph(' ');
        } else {
            setGlyphMetrics(glyphParts[result][0], glyphParts[result][1], glyphParts[result][2]);
        }
    }
}
