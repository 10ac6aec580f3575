/*
 * Pop-up selector built on SelectList that paints in one of two modes, chosen by the last setter
 * called. setFonts picks a bordered dialog centred on screen, with an optional title and a
 * scrolling window of enabled items. setFontAndIcon picks an icon at centerY with three text lines
 * around the selection. Both painters walk the inherited cursor across rows to read item texts,
 * then reselect the saved selection before returning. In list mode the id of the top visible row
 * is kept in topId between paints, so the window scrolls only as far as the selection needs.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class PopupList extends SelectList {

	/**
	 * Bevel colours: the outer edges are light at top-left and dark at bottom-right, the inner
	 * edges the reverse, and medium draws the ring one pixel in.
	 */
	public int bodyColor = 0xEBCAF2; // body
	public int lightColor = 0xFFFFFF; // light
	public int mediumColor = 0xD694E5; // medium
	public int darkColor = 0x561466; // dark

	private boolean iconMode;
	private BitmapFont font;
	private BitmapFont titleFont;

	private Sprite icon;
	public int centerY;
	public String title;//list title

	/**
	 * Number of item rows that fit on screen, recorded by paintList; -1 until the first list
	 * paint.
	 */
	private int visibleCount = -1;

	/**
	 * Id of the item in the top visible row; -1 means unset, and paintList then starts the window
	 * at the selection.
	 */
	private int topId = -1;

	public void paint(Graphics g) {

		if (iconMode) {
			paintIcons(g);
		} else {
			paintList(g);
		}
	}

	public void setFonts(BitmapFont font, BitmapFont titleFont) {
		iconMode = false;

		this.font = font;
		this.titleFont = titleFont;

		// The window restarts at the first item; on an empty list topId keeps its old value.
		if (count > 0)
			topId = getItemId(0);
	}

	public void setFontAndIcon(BitmapFont font, Sprite icon) {
		iconMode = true;

		this.font = font;
		this.icon = icon;
	}

	/**
	 * Both painters read font, so a setter must be called again before the next paint.
	 */
	public void reset() {
		icon = null;
		font = null;
		titleFont = null;
	}

	public void addTextItem(int itemId, String text) {
		addItem(itemId, text);
	}

	/**
	 * Paints the visible window of enabled items. topId holds the id of the top visible row.
	 * The cursor is walked through the list while drawing and set back to the selection at the
	 * end.
	 */
	private void paintList(Graphics g) {

		// A cursor id of -1 is treated as no selection and replaced by the first item.
		if (getCursorId() == -1)
			select(getItemId(0));

		int SCREEN_WIDTH = GameMidlet.getScreenWidth();
		int SCREEN_HEIGHT = GameMidlet.getScreenHeight();

		int DIALOG_WIDTH = (SCREEN_WIDTH * 3) / 4;
		int DIALOG_HEIGHT = 0;

		int titleWidth = 0;

		if (title != null) {
			titleWidth = titleFont.getStringWidth(title);

			// The title gets 6 plus 2 px of padding and is capped at the screen width. The dialog
			// is 3/4 of the screen unless the title needs more: screen 176 gives 132, and a 150 px
			// title becomes 158, so the dialog is 158 wide.
			titleWidth += 6;

			titleWidth += 2;
		}

		if (titleWidth > SCREEN_WIDTH)
			titleWidth = SCREEN_WIDTH;

		if (DIALOG_WIDTH < titleWidth)
			DIALOG_WIDTH = titleWidth;

		// spaceY comes from titleFont even without a title, so list mode needs titleFont set
		// through setFonts.
		int spaceY = titleFont.getHeight() / 2;

		int maxWidth = DIALOG_WIDTH - 8;

		int titleHeight = 0;

		if (title != null)
			titleHeight = titleFont.wrapLines(title, maxWidth) + spaceY;

		// Each row is the font height plus 2 px above and 2 px below the text.
		int itemHeight = font.getHeight() + 2 + 2;

		int itemCount = countEnabled();

		int additionalOffsets = 3;

		// Height is the 3 px border, spaceY, the title block, every enabled row, spaceY and the 3
		// px border. Rows are then removed one at a time until the dialog fits the screen height.
		DIALOG_HEIGHT = additionalOffsets + spaceY + titleHeight
				+ (itemCount * itemHeight) + spaceY + additionalOffsets;

		int visibleCount = itemCount;

		while (DIALOG_HEIGHT > SCREEN_HEIGHT) {
			--visibleCount;
			DIALOG_HEIGHT -= itemHeight;
		}

		this.visibleCount = visibleCount;

		int selectedId = getCursorId();

		if (topId == -1)
			topId = selectedId;

		// Scroll the window. For example, with 4 visible rows, the top at index 2, the selection
		// at 7 and all items enabled, stepping down 3 rows from 2 reaches 5. That is above 7, so
		// the window is rebuilt upward from 7 by 3 steps to 4, giving rows 4 to 7. A selection at
		// or above the old top becomes the new top row.
		int selectedIndex = indexOfId(selectedId);

		if (indexOfId(topId) < selectedIndex) {

			// select first item

			select(topId);

			// move it down to visible count

			for (int i = 0; i < visibleCount - 1; i++) {
				// moveDown stops at the last item instead of wrapping, so the bottom of the window
				// cannot land before its top.
				moveDown();
			}

			if (selectedIndex > indexOfId(getCursorId())) {

				select(selectedId);

				for (int i = 0; i < visibleCount - 1; i++) {
					moveUp();
				}

				topId = getCursorId();
			}

			select(selectedId);

		} else {
			topId = getCursorId();
		}

		int DIALOG_X = (SCREEN_WIDTH - DIALOG_WIDTH) / 2;
		int DIALOG_Y = (SCREEN_HEIGHT - DIALOG_HEIGHT) / 2;

		g.setColor(bodyColor);
		g.fillRect(DIALOG_X, DIALOG_Y, DIALOG_WIDTH, DIALOG_HEIGHT);

		g.setColor(lightColor);

		// light bounds
		g.drawLine(DIALOG_X, DIALOG_Y, DIALOG_X + DIALOG_WIDTH - 1, DIALOG_Y);
		g.drawLine(DIALOG_X, DIALOG_Y, DIALOG_X, DIALOG_Y + DIALOG_HEIGHT - 1);

		// inner bottom and right edges
		g.drawLine(DIALOG_X + 3, DIALOG_Y + DIALOG_HEIGHT - 3, DIALOG_X
				+ DIALOG_WIDTH - 3, DIALOG_Y + DIALOG_HEIGHT - 3);
		g.drawLine(DIALOG_X + DIALOG_WIDTH - 3, DIALOG_Y + 3, DIALOG_X
				+ DIALOG_WIDTH - 3, DIALOG_Y + DIALOG_HEIGHT - 3);

		g.setColor(mediumColor);

		// medium
		g.drawRect(DIALOG_X + 1, DIALOG_Y + 1, DIALOG_WIDTH - 3,
				DIALOG_HEIGHT - 3);

		g.setColor(darkColor);

		// dark
		g.drawLine(DIALOG_X + 2, DIALOG_Y + 2, DIALOG_X + DIALOG_WIDTH - 3,
				DIALOG_Y + 2);
		g.drawLine(DIALOG_X + 2, DIALOG_Y + 2, DIALOG_X + 2, DIALOG_Y
				+ DIALOG_HEIGHT - 3);

		// outer bottom and right edges
		g.drawLine(DIALOG_X, DIALOG_Y + DIALOG_HEIGHT - 1, DIALOG_X
				+ DIALOG_WIDTH - 1, DIALOG_Y + DIALOG_HEIGHT - 1);
		g.drawLine(DIALOG_X + DIALOG_WIDTH - 1, DIALOG_Y, DIALOG_X
				+ DIALOG_WIDTH - 1, DIALOG_Y + DIALOG_HEIGHT - 1);

		int y = DIALOG_Y + additionalOffsets + spaceY;

		int baseY = y;

		if (title != null) {
			titleFont.drawAligned(g, title, DIALOG_X + 4, y, maxWidth, (short) (Graphics.HCENTER | Graphics.VCENTER));
			y += titleHeight;
		}

		// Walk down from the top row with moveNext, one enabled item per row.
		select(topId);

		for (int i = 0; i < visibleCount; i++) {

			int cursorId = getCursorId();
			String text = getItemText(indexOfId(cursorId));

			font.drawAligned(g, text, DIALOG_X, y + 2, DIALOG_WIDTH, (short) (Graphics.HCENTER | Graphics.VCENTER));

			// The selected row gets a box as wide as its text plus 6 px, centred, lit at top-left
			// and dark at bottom-right.
			if (cursorId == selectedId) {

				int cursorWidth = font.getStringWidth(text) + 6;

				int cursorX = DIALOG_X + ((DIALOG_WIDTH - cursorWidth) / 2);

				g.setColor(lightColor);

				// light bounds
				g.drawLine(cursorX, y, cursorX + cursorWidth, y);
				g.drawLine(cursorX, y, cursorX, y + itemHeight - 1);

				g.setColor(darkColor);

				// dark
				g.drawLine(cursorX, y + itemHeight - 1, cursorX + cursorWidth,
						y + itemHeight - 1);
				g.drawLine(cursorX + cursorWidth, y, cursorX + cursorWidth, y
						+ itemHeight - 1);
			}

			moveNext();


			y += itemHeight;
		}

		// When rows were cut, a pair of 5 px wide triangles near the dialog's right edge, 3 px
		// above the middle of the title block, marks that the list scrolls.
		if ((itemCount != visibleCount)) {

			int BY = (baseY + (titleHeight / 2)) - 3;

			int BX = DIALOG_X + DIALOG_WIDTH - additionalOffsets - 1 - 5;

			g.setColor(0xFFFFFF);

			// up arrow

			g.drawLine(BX, BY - 1, BX + 4, BY - 1);
			g.drawLine(BX + 1, BY - 2, BX + 3, BY - 2);
			g.drawLine(BX + 2, BY - 3, BX + 2, BY - 3);

			// down arrow

			g.drawLine(BX, BY + 1, BX + 4, BY + 1);
			g.drawLine(BX + 1, BY + 2, BX + 3, BY + 2);
			g.drawLine(BX + 2, BY + 3, BX + 2, BY + 3);
		}

		// The row loop moved the cursor past the selection, so it is put back here.
		select(selectedId);
	}

	private void paintIcons(Graphics g) {

		int SCREEN_WIDTH = GameMidlet.getScreenWidth();

		short iconSpace = font.getHeight();

		int numLines = 3;

		int textHeight = 0;

		// Three lines with one font height between each make 5 font heights. For a 10 px font that
		// is 50, so the lines sit at centerY minus 25, minus 5 and plus 15.
		textHeight = (font.getHeight() * numLines) + (iconSpace * (numLines - 1));

		int startY = centerY - (textHeight / 2);

		int y = centerY - (icon.getHeight() / 2);

		int x = (SCREEN_WIDTH - icon.getWidth()) / 2;

		icon.draw(g, x, y);

		int selectedId = getCursorId();

		// Step back one item so the lines show the previous, selected and next items; with
		// wrap-around, the item before the first is the last.
		int numRevs = (numLines - 1) / 2;

		for (int i = 0; i < numRevs; i++) {
			movePrev();
		}

		y = startY;

		for (int i = 0; i < numLines; i++) {

			String text = getItemText(indexOfId(getCursorId()));

			font.drawAligned(g, text, 0, y, SCREEN_WIDTH, (short) (Graphics.HCENTER | Graphics.VCENTER));

			y += font.getHeight() + iconSpace;

			moveNext();
		}

		select(selectedId);
	}

	public int getPreferredWidth() {
		// Five font heights, the same height the three lines and two gaps take in paintIcons.
		return (font.getHeight() * 3) + (font.getHeight() * 2);
	}

}
