/*
 * Draws a bordered panel of wrapped text that scrolls by whole rows. setBounds (or setFont) must
 * come first, because it stores the font and derives the inner text rectangle, from which render
 * rebuilds the outer frame. append recomputes the scroll limit and the page step. handleKey moves
 * scrollOffset within 0..maxScroll and marks the box dirty; render passes the offset to layoutText
 * and clears dirty.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class ScrollTextBox {
    public boolean dirty;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public short alignment;
    public BitmapFont font;
    private String title;
    public String text;
    public int fillColor;
    public int borderColor;
    public int arrowColor;
    public int scrollOffset;
    public int maxScroll;
    public int scrollStep;

    public ScrollTextBox() {
        fillColor = 0xFFFFFF;
        borderColor = 0x888888;
        title = "";
        text = "";
        dirty = false;
    }

    public void setFont(BitmapFont font) {
        setBounds(font, 0, 0, GameMidlet.getScreenWidth(), GameMidlet.getScreenHeight(), (short) 1);
    }

    /**
     * The inner area leaves 4 pixels at each side, 3 plus two font heights on top for the title,
     * and 3 plus 4 at the bottom for the arrows. A 128x160 box with font height 10 puts the text
     * at (4, 23) with size 120x130.
     */
    public void setBounds(BitmapFont font, int x, int y, int width, int height, short alignment) {
        this.font = font;
        textX = x + 4;
        textY = y + 3 + font.getHeight() * 2;
        textWidth = width - 8;
        textHeight = height - 6 - font.getHeight() * 2 - 4;
        scrollOffset = 0;
        this.alignment = alignment;
    }

    public int append(String str) {
        text = text + str;
        updateMaxScroll();
        setScrollStep(-1);
        return 1;
    }

    public void render(Graphics g) {
        g.setColor(fillColor);
        g.fillRect(textX - 4, textY - 3 - font.getHeight() * 2, textWidth + 8, textHeight + 6 + font.getHeight() * 2 + 4);
        g.setColor(borderColor);
        g.drawRect(textX - 4, textY - 3 - font.getHeight() * 2, textWidth + 8 - 1, textHeight + 6 + font.getHeight() * 2 - 1 + 4);
        // Empty text returns here, before dirty is cleared.
        if (text.length() == 0) {
            return;
        }
        font.layoutText(g, text, textX, textY, textWidth, alignment, textHeight, scrollOffset, false);
        if (title.length() > 0) {
            font.drawAligned(g, title, textX - 4, textY - 3 - font.getHeight() * 2 + font.getHeight() / 2 + 3, textWidth + 8, (short) 3);
        }
        // The up arrow occupies the 7 pixels left of centre and the down arrow the 7 pixels from
        // centre.
        int indX = textX + textWidth / 2;
        if (canScrollUp()) {
            drawArrow(g, true, indX - 7, textY + textHeight + 1);
        }
        if (canScrollDown()) {
            drawArrow(g, false, indX, textY + textHeight + 1);
        }
        dirty = false;
    }

    /**
     * wrapLines returns pixels, so dividing by the row step gives rows. 20 rows of step 12 in a
     * 130-pixel area (10 visible rows) give maxScroll 10.
     */
    public void updateMaxScroll() {
        int step = font.getHeight() + font.getLeading();
        int fullRows = font.wrapLines(text, textWidth);
        maxScroll = fullRows / step - textHeight / step;
        if (maxScroll < 0) maxScroll = 0;
    }

    public void scrollUp() {
        scrollOffset -= scrollStep;
        if (scrollOffset < 0) scrollOffset = 0;
        dirty = true;
    }

    public void scrollDown() {
        scrollOffset += scrollStep;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        dirty = true;
    }

    public boolean canScrollUp() {
        return !(scrollOffset == 0);
    }

    public boolean canScrollDown() {
        return !(scrollOffset >= maxScroll);
    }

    /**
     * A non-positive step means one page less a row: 130 / 12 = 10 visible rows gives 9, and the
     * step is never below 1.
     */
    public void setScrollStep(int step) {
        if (step > 0) {
            scrollStep = step;
        } else {
            scrollStep = textHeight / (font.getHeight() + font.getLeading()) - 1;
            if (scrollStep < 1) scrollStep = 1;
        }
    }

    /**
     * Draws four horizontal lines narrowing from 7 pixels to 1. For up, the widest line is at y +
     * 3, so the point is on top; for down, the widest line is at y.
     */
    private void drawArrow(Graphics g, boolean up, int x, int y) {
        g.setColor(arrowColor);
        int step = up ? -1 : 1;
        int end = up ? -1 : 4;
        int sx = 0, ex = 6;
        int start = up ? 3 : 0;
        for (int i = start; i != end; i += step) {
            g.drawLine(x + sx, y + i, x + ex, y + i);
            sx++;
            ex--;
        }
    }

    /**
     * Ignores keys until the previous scroll has been rendered. Codes 1 and 6 equal MIDP's
     * Canvas.UP and Canvas.DOWN values; -6 and -7 are passed over.
     */
    public void handleKey(int keyCode) {
        if (dirty) {
            return;
        }
        if (keyCode == -6 || keyCode == -7) {
            return;
        } else if (keyCode == 1) {
            scrollUp();
        } else if (keyCode == 6) {
            scrollDown();
        }
    }
}
