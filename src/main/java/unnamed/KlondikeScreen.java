/*
 * Runs a Klondike solitaire table on a MIDP phone screen: dealing, drawing from the stock, moving
 * cards between the waste, seven columns and four foundations, scoring, the options and stats
 * screens, and two top-ten score tables. onKey is the one entry for input. It sends navigation
 * keys through processInput and handleInput, which move a focus (mode, pile, cardIndex) over the
 * stock, waste, foundation and column rows. It sends the action key to drawFromStock,
 * handleStockAction, moveStackToAces or moveToFoundation, which place cards or call the base
 * class's commit and discard. The deck array holds the stock below stockIndex and the waste from
 * stockIndex up to stockTop, with wasteTop marking the end of the latest draw. The saved* fields
 * fixed at deal time govern scoring and redeals, while flipOne and normalScoring only hold the
 * options menu's choice until New Game.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class KlondikeScreen extends Tableau {
	
	/** Banner drawn at the top of the table. */
	public Sprite background;
	
	/**
	 * Second menu, opened from the pause menu's Options item; onKey handles its item ids 19 to 23
	 * and 100.
	 */
	public PopupList optionsMenu = new PopupList();
	
	/** Index in the deck of the waste card in play. */
	public int stockIndex;
	
	/** Index in the deck of the last card of the fanned waste. */
	public int wasteTop;
	
	/** Current score. */
	public int currentScore;
	
	/** Flip setting of the game in play. */
	public boolean savedFlipOne = true;
	
	/** Scoring setting of the game in play. */
	public boolean savedNormalScoring;
	
	/** Number of redeals for current game. */
	public int redeals;
	
	/** Flip setting chosen in the options menu. */
	public boolean flipOne;
	
	/** Scoring setting chosen in the options menu. */
	public boolean normalScoring;
	
	/**
	 * Set by onKey once every foundation holds rank 12. While isEnded is false it shows the win
	 * message and makes the next key open the game-over menu. newDeal clears it.
	 */
	public boolean won;
	
	/**
	 * enterScore passes this array to insertScore when savedNormalScoring is set; paintScores
	 * draws it in the left column, with index 0 as rank 1.
	 */
	public int[] normalScores = new int[10];
	
	/**
	 * enterScore passes this array to insertScore when savedNormalScoring is unset; paintScores
	 * draws it in the right column.
	 */
	public int[] vegasScores = new int[10];
	
	/** True once this game's score has been entered in the hiscore table. */
	public boolean scoreEntered;
	
	/**
	 * Copy of savedNormalScoring from the last enterScore; paintScores uses it to choose the
	 * column whose newScoreIndex row blinks (the left one when true).
	 */
	public boolean highlightNormal;
	
	/**
	 * While true, paintTable draws only the stats screen, and the next key press only clears it.
	 */
	public boolean showingStats;
	
	
	
	public KlondikeScreen() {
		super();
		
		// Seed tables descend by index: index i holds (10 - i) * 10 in normalScores (100 down to
		// 10) and (10 - i) * 20 in vegasScores (200 down to 20).
		for(int i = 0; i < 10; i++) {
			normalScores[i] = (10 - i) * 10;
			vegasScores[i] = (10 - i) * 20;
		}
		
		currentScore = 0;
	}

	/**
	 * onKey matches the numeric ids on key -6; id 25 opens the stats screen, so Stats is offered
	 * only on wide screens, and id 18 opens the options menu.
	 */
	public void buildPauseMenu() {
		GameMidlet.styleMenu(pauseMenu);
		pauseMenu.addTextItem(1, "Resume");
		pauseMenu.addTextItem(24, "Restart");
		if (midlet.isWideScreen())
			pauseMenu.addTextItem(25, "Stats");
		pauseMenu.addTextItem(3, "Hiscores");
		pauseMenu.addTextItem(5, "Help");
		pauseMenu.addTextItem(8, "Sound is on");
		pauseMenu.addTextItem(9, "Sound is off");
		pauseMenu.addTextItem(18, "Options");
		pauseMenu.addTextItem(13, "Main Menu");
		pauseMenu.title = "Pause";
		pauseMenu.select(1);
		pauseMenu.setFonts(midlet.menuFont, midlet.titleFont);
	}

	/**
	 * Builds the options menu with the cursor on Cancel (id 100), then fills help rows 1 to 7. The
	 * titles of rows 1 and 2 are left as the base class set them.
	 */
	public void initialize() {
		super.initialize();
		
		GameMidlet.styleMenu(optionsMenu);
		
		optionsMenu.addTextItem(20, "Vegas Scoring");
		optionsMenu.addTextItem(19, "Normal Scoring");
		optionsMenu.addTextItem(22, "Flip 3");
		optionsMenu.addTextItem(21, "Flip 1");
		optionsMenu.addTextItem(23, "New Game");
		optionsMenu.addTextItem(100, "Cancel");
		optionsMenu.title = "Options";
		optionsMenu.select(100);
		optionsMenu.setFonts(midlet.menuFont, midlet.titleFont);
		
		// The help titles are the phone keys that handleCommand maps: '1' to '7' pick columns 0 to
		// 6, '0' the waste, '8' the stock and '#' the foundation move.
		rowValues[1] = "Navigate";
		rowValues[2] = "Select";
		rowTitles[3] = "1-7";
		rowValues[3] = "Select Column";
		rowTitles[4] = "0";
		rowValues[4] = "Select Flop";
		rowTitles[5] = "8";
		rowValues[5] = "Draw Cards";
		rowTitles[6] = "#";
		rowValues[6] = "Send to Aces";
		rowTitles[7] = "9";
		rowValues[7] = "Hints";
		rowCount = 8;
	}
	
	/**
	 * The stats screen replaces the whole board and skips the base paint. Otherwise isWideScreen
	 * chooses the board layout, and the bottom bar, win message and base overlay follow.
	 * needsRepaint is cleared so that the next pass through drawTable clips its background.
	 */
	public void paintTable(Graphics g) {
		if (showingStats) {
			drawStats(g);
		} else {
			if (midlet.isWideScreen())
				drawCompactBoard(g);
			else
				drawTable(g);
			paintBottomBar(g, backgroundSheet.getFrame((short)1).getHeight() + 1 + 2, false);
		
			if (won && !isEnded) {
				drawCenteredMessage(g, "You Win!");
			}
			super.paintTable(g);
			needsRepaint = false;
		}
	}
	
	/** Draw everything, top to bottom. */
	public void drawTable(Graphics g) {
		int screenWidth = GameMidlet.screenWidth;
		int screenHeight = GameMidlet.screenHeight;
		
		int bgX = (screenWidth - backgroundImage.getWidth()) / 2;
		int bgY = (screenHeight - backgroundImage.getHeight()) / 2;

		Sprite card = backgroundSheet.getFrame((short)0);
		int cardHeight = card.getHeight();
		int cardWidth = card.getWidth();
		
		// Vertical step per stacked column card. It is used only to reserve room for a column of
		// seven cards, and it drops from 5 to 3 on screens under 115 pixels tall.
		int cardStep = 5;
		if (screenHeight < 115)
			cardStep = 3;
		int squiggleHeight = backgroundSheet.getFrame((short)1).getHeight() + 3;
		int boxHeight = backgroundSheet.getFrame((short)41).getHeight() + 3;
		int bottomMargin = squiggleHeight + 2;
		int menuHeight = midlet.menuFont.getHeight() + 4;
		int subtotal = menuHeight;
		subtotal++;
		subtotal += cardHeight + (midlet.menuFont.getHeight() + 1);
		subtotal += 2;
		int botTextHeight = midlet.menuFont.getHeight() + 1;
		// Height left after the score row, the card row with its labels, a seven-card column (six
		// steps plus one card), the bottom frames and the margin. Example: screen 208, font 10,
		// card 30, step 5, frames 1 and 41 each 7 high: subtotal 58, so 208 - (58 + 11 + 30 + 20 +
		// 30) - 12 = 47.
		int spareHeight = screenHeight - (subtotal + botTextHeight + 6 * cardStep + (squiggleHeight + boxHeight) + cardHeight) - bottomMargin;
		int boxY = 0;
		
		// Leave room for the banner when it fits.
		if (spareHeight > background.getHeight())
			boxY += background.getHeight();
		
		// On a partial repaint the background is redrawn only within the top band (banner, score
		// row, card row and labels), so the area below it is not redrawn here. The full clip is
		// restored right after.
		if (!needsRepaint)
			g.setClip(0, 0, screenWidth, menuHeight + cardHeight + midlet.menuFont.getHeight() + 3 + background.getHeight());

		if (spareHeight > background.getHeight()) {
			backgroundImage.draw(g, bgX, bgY);
			bgX = (screenWidth - background.getWidth()) / 2;
			background.draw(g, bgX, 0);
		} else {
			// Without the banner, a background taller than the screen is pinned to the top instead
			// of centred.
			if (bgY > 0)
				bgY = 0;
			backgroundImage.draw(g, bgX, bgY);
		}
		
		if (!needsRepaint)
			g.setClip(0, 0, screenWidth, screenHeight);

		// Columns are seven cards one pixel apart, centred. With screen 176 and card 20, (176 -
		// 146) / 2 gives colX 15.
		int colX = (screenWidth - (7 * cardWidth + 6)) / 2;
		
		int stackWidth = cardWidth;
		stackWidth += 2;
		// Top row width: the stock, a 2-pixel gap, two card widths plus 4 for the fanned waste,
		// four foundation widths and 3 spare pixels, 7 * cardWidth + 9 in all. With card 20 that
		// is 149, so stackX is (176 - 149) / 2 = 13.
		stackWidth += 2 * cardWidth + 4 + 4 * cardWidth;
		stackWidth += 3;
		
		int stackX = (screenWidth - stackWidth) / 2;
		
		String text;
		text = "Score: " + currentScore;
		drawBox(g, stackX, boxY, 88, menuHeight);
		midlet.menuFont.drawAligned(g, text, stackX, boxY + 2, 88, (short)3);

		int timerWidth = 50;
		int timerX = stackX + stackWidth - timerWidth - 1;
		
		drawBox(g, timerX, boxY, timerWidth, menuHeight);
		backgroundSheet.getFrame((short)36).draw(g, timerX + 2, boxY + 1);

		text = "" + timer.getElapsed() / 1000;
		
		midlet.menuFont.drawAligned(g, text, timerX, boxY + 2, timerWidth, (short)3);

		int cardY = boxY + (menuHeight + 1);
		int labelY = cardY + cardHeight;
		int left = stackX;
		
		String label = "8";
		// The stock's '8' label is drawn in menu mode 1 while the stock row has the focus (mode
		// 0), otherwise in mode 0.
		int mode = 0;
		if (this.mode == 0)
			mode = 1;
		int v = (cardWidth - midlet.menuFont.getStringWidth(label) - 2) / 2;
		drawMenuItem(g, label, left + v, labelY, mode);

		// Cards below stockIndex are the stock, shown as one back. An empty stock shows frame 27
		// only when canRedeal refuses, and nothing while a redeal is still allowed.
		if (stockIndex > 0) {
			drawEmptySlot(g, left, cardY, this.mode == 0, false);
		} else if (!canRedeal()) {
			Sprite bounds = backgroundSheet.getFrame((short)27);
			bounds.draw(g, left + (cardWidth - bounds.getWidth()) / 2, cardY + (cardHeight - bounds.getHeight()) / 2);
		}
		
		left += cardWidth + 1;
		
		left += 1;
		
		label = "0";

		// Label '0' starts centred under the first waste position. When a waste is showing, it
		// moves right by cardWidth / 2 + 2 for each fanned card after the first, so three fanned
		// cards shift it by 2 * (cardWidth / 2 + 2).
		int xOffset = (cardWidth - midlet.menuFont.getStringWidth(label) - 2) / 2;
				
		// Put the label under the last card of the fanned waste.
		if (stockIndex <= stockTop) {
			xOffset -= cardWidth / 2 + 2;
			for(int i = wasteTop; i >= stockIndex; i--) {
				xOffset += cardWidth / 2 + 2;
			}
		}
		
		drawMenuItem(g, label, left + xOffset, labelY, 0);
		
		int wasteLeft = left;
		
		// Only the latest draw, from wasteTop down to stockIndex, is fanned, and older waste cards
		// above wasteTop are not drawn. Drawing ends with stockIndex, so the card in play lands
		// rightmost and on top.
		if (stockIndex <= stockTop) {
			for(int i = wasteTop; i >= stockIndex; i--) {
				cards[i].dirty = true;
				drawCard(g, cards[i], left, cardY);
				left += cardWidth / 2;
				left += 1;
				left += 1;
			}
		}
		
		left = wasteLeft;
		
		// Foundations start two card widths plus 4 pixels after the waste start, leaving room for
		// the fan, and sit cardWidth + 1 apart. Slot i is foundation i, which takes only suit i.
		int foundationLeft = left + 2 * cardWidth;
		
		foundationLeft += 3;
		foundationLeft += 1;
		
		for(int i = 0; i < 4; i++) {
			paintSlot(g, foundationLeft, cardY, i);
			foundationLeft += cardWidth;
			foundationLeft += 1;
		}
		
		// Columns start below the label row, the card row and two spare pixels, and are given the
		// height down to the bottom margin.
		cardY += midlet.menuFont.getHeight() + 1;
		cardY += cardHeight + 1 + 1;
		int tableauBottom = screenHeight - bottomMargin;
		for(int i = 0; i < 7; i++) {
			paintColumn(g, colX + (1 + cardWidth) * i, cardY, tableauBottom - cardY, i);
		}
	}
	
	/**
	 * Full-screen panel with a two-tone border and a title, then Score and Time rows. onKey clears
	 * showingStats on the next key.
	 */
	public void drawStats(Graphics g) {
		int screenWidth = GameMidlet.screenWidth;
		int screenHeight = GameMidlet.screenHeight;
		
		BitmapFont font = midlet.titleFont;
		
		int boxX = 0;
		int boxY = 0;
		int boxWidth = screenWidth;
		int boxHeight = screenHeight;
		
		// Fill background.
		g.setColor(0x336699);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);

		// Paint border.
		g.setColor(0xD6E0EB);
		
		g.drawLine(
			boxX,
			boxY,
			boxX + boxWidth - 1,
			boxY);
		
		g.drawLine(
			boxX,
			boxY,
			boxX,
			boxY + boxHeight - 1);
		
		g.drawLine(
			boxX + 3,
			boxY + boxHeight - 3,
			boxX + boxWidth - 3,
			boxY + boxHeight - 3);
		
		g.drawLine(
			boxX + boxWidth - 3,
			boxY + 3,
			boxX + boxWidth - 3,
			boxY + boxHeight - 3);

		g.setColor(0x336699);
		g.drawRect(
			boxX + 1,
			boxY + 1,
			boxWidth - 3,
			boxHeight - 3);
		
		g.setColor(0x0A141F);
		
		g.drawLine(
			boxX + 2,
			boxY + 2,
			boxX + boxWidth - 3,
			boxY + 2);
		
		g.drawLine(
			boxX + 2,
			boxY + 2,
			boxX + 2,
			boxY + boxHeight - 3);
		
		g.drawLine(
			boxX,
			boxY + boxHeight - 1,
			boxX + boxWidth - 1,
			boxY + boxHeight - 1);

		g.drawLine(
			boxX + boxWidth - 1,
			boxY,
			boxX + boxWidth - 1,
			boxY + boxHeight - 1);

		// Draw "Stats" at top.
		int y = boxY + 3 + 2;
		font.drawAligned(g, "Stats", 0, y, screenWidth, (short)3);
		y += font.getHeight();
		
		// Space the remaining lines out evenly down to the bottom border.
		int freeSpace = boxHeight - 6;
		freeSpace -= 2;
		// The title and two rows share the inner height, which is the height less 8 border pixels.
		// With height 128 and font 10, (120 - 30) / 3 gives 30 pixels of padding before each row.
		int padding = (freeSpace - font.getHeight() * 3) / 3;
		y += padding;

		// Names are right-aligned against the middle, values start right after it.
		int middle = boxX + boxWidth / 2;
		int scoreNameWidth = font.getStringWidth("Score:");
		int timeNameWidth = font.getStringWidth("Time:");
		int longestName = scoreNameWidth;
		if (timeNameWidth > longestName)
			longestName = timeNameWidth;
		
		// middle is pushed right when half the screen is narrower than the longer name plus 7
		// pixels, so the names stay on screen.
		int minimum = longestName + boxX;
		minimum += 3;
		minimum += 4;
		if (middle < minimum)
			middle = minimum;
		
		int nameRight = middle - 2;
		int textLeft = middle + 2;
		
		font.drawAligned(g, "Score:", 0, y, nameRight, (short)2);
		font.drawText(g, "" + currentScore, textLeft, y);

		y += font.getHeight() + padding;

		font.drawAligned(g, "Time:", 0, y, nameRight, (short)2);

		// Display elapsed time in seconds.
		font.drawText(g, "" + timer.getElapsed() / 1000L, textLeft, y);
		y += font.getHeight() + padding;
	}
	
	/** Draw everything for compact screen size. */
	public void drawCompactBoard(Graphics g) {
		// Wide-screen layout: a filled box at top left holds the stock backs and the waste, the
		// four foundations sit to its right, and the columns are spread across the width below.
		int screenWidth = GameMidlet.screenWidth;
		int screenHeight = GameMidlet.screenHeight;
		
		int backgroundLeft = (screenWidth - backgroundImage.getWidth()) / 2;
		int backgroundTop = (screenHeight - backgroundImage.getHeight()) / 2;
		
		backgroundImage.draw(g, backgroundLeft, backgroundTop);

		Sprite card = backgroundSheet.getFrame((short)0);
		int cardHeight = card.getHeight();
		int cardWidth = card.getWidth();
		
		int bottomHeight = midlet.menuFont.getHeight() + 2;
		int squiggleHeight = backgroundSheet.getFrame((short)1).getHeight() + 1;
		
		int scoreHeight = cardHeight + 1;
		
		// Half the height left after the top row, the bottom frame and one card with the bottom
		// text; the columns are lowered by this much below the top row.
		int spareHeight = (screenHeight - scoreHeight - (squiggleHeight + 2) - (cardHeight + bottomHeight)) / 2;
		
		int topY = 0;
		
		// The box is 3 * cardWidth + 2 wide. It is centred as one row together with the four
		// foundations (4 * cardWidth + 3) and a 1-pixel gap.
		int scoreWidth = 3 * cardWidth - 1 * 2;
		scoreWidth += 4;
		
		int stackWidth = 4 * cardWidth + 3 * 1;
		int stackGap = 1;
		int stackX = (screenWidth - (scoreWidth + stackGap + stackWidth)) / 2;
		
		// The clip keeps the stock backs and waste cards, which can be placed partly outside,
		// inside the box until the full clip is restored after the labels.
		g.setClip(stackX, topY, scoreWidth, scoreHeight);
		g.setColor(0x3001);
		g.fillRect(stackX, topY, scoreWidth, scoreHeight);
		int stackY = topY + scoreHeight - squiggleHeight - 2;
		
		// Waste cards overlap by one pixel less than a card width and are right-aligned, so the
		// last one, the card in play at stockIndex, ends near the box's right edge. That card is
		// raised 2 pixels.
		int left = stackX + scoreWidth - 1 - 2 - (wasteTop - stockIndex + 1) * (cardWidth - 1);
		if (stockIndex <= stockTop) {
			for(int i = wasteTop; i >= stockIndex; i--) {
				if (i == stockIndex)
					drawCard(g, cards[i], left, stackY - 2);
				else
					drawCard(g, cards[i], left, stackY);
				left += cardWidth - 1;
			}
		}
		
		// One card back per five stock cards, each 3 px further right; stockIndex 12 gives 3
		// backs. None are drawn when the stock is empty.
		int stockStackHeight = stockIndex / 5 + 1;
		if (stockStackHeight < 0)
			stockStackHeight = 0;
		if (stockIndex <= 0)
			stockStackHeight = 0;
		
		// Backs start cardHeight - 10 pixels above the box top, so only their lowest 10 pixels
		// show inside the clip.
		int cardY = topY + 10 - cardHeight;
		int v;
		
		int stockMenuX = -1;
		int stockMenuY = topY + 1;
		
		String label = "8";
		int mode = 0;

		int cardX = stackX + 2;
		for(int i = 0; i < stockStackHeight; i++) {
			
			boolean focused = false;
			
			if (i == stockStackHeight - 1 && this.mode == 0)
				focused = true;
			
			drawEmptySlot(g, cardX, cardY, focused, false);

			v = midlet.menuFont.getStringWidth(label);
			
			v = (cardWidth - v) / 2;
			
			stockMenuX = (cardX - 1) + v;
			cardX += 3;
		}

		// When no backs were drawn (empty stock), the '8' label takes the first back's place and
		// shows the stock focus itself in mode 1. When backs exist, the last back shows the focus
		// instead.
		if (stockMenuX == -1) {
			if (this.mode == 0)
				mode = 1;
			v = midlet.menuFont.getStringWidth(label);
			v = (cardWidth - v) / 2;
			stockMenuX = ((stackX + 2) - 1) + v;
		}
		
		drawMenuItem(g, label, stockMenuX, stockMenuY, mode);
		
		label = "0";
		
		v = midlet.menuFont.getStringWidth(label);
		v = (cardWidth - v) / 2;
		
		// The '0' label sits over the box's rightmost card position and is highlighted while the
		// waste row has the focus.
		int wasteMenuX = (stackX + scoreWidth - 3 - cardWidth) + v;
		int wasteMenuY = topY + 1;
		mode = 0;
		if (this.mode == 1)
			mode = 1;
		drawMenuItem(g, label, wasteMenuX, wasteMenuY, mode);

		g.setClip(0, 0, screenWidth, screenHeight);

		int foundationSpacing = 1;
		
		int foundationLeft = stackX + scoreWidth + stackGap;
		
		for(int i = 0; i < 4; i++) {
			paintSlot(g, foundationLeft, topY + 1, i);
			foundationLeft += cardWidth + foundationSpacing;
		}
		
		int colY = topY + scoreHeight + spareHeight;
		// The gaps split the leftover width into eight parts. With screen 220 and card 24,
		// colSpace is (220 - 168) / 8 = 6 and colX is (220 - 204) / 2 = 8.
		int colSpace = (screenWidth - cardWidth * 7) / (7 + 1);
		
		int colX = (screenWidth - (cardWidth * 7 + colSpace * 6)) / 2;
		
		for(int i = 0; i < 7; i++) {
			paintColumn(g, colX, colY, 0, i);
			colX += cardWidth + colSpace;
		}
	}
	
	/**
	 * Disables the menu item for the setting already chosen, so only its alternative can be
	 * picked, and moves the cursor to that alternative if it was on the item just disabled. All
	 * four items are re-enabled first, so repeated calls follow every change of normalScoring and
	 * flipOne.
	 */
	public void updateOptionMarks() {
		int current = optionsMenu.getCursorId();
		
		optionsMenu.enableItem(20);
		optionsMenu.enableItem(19);
		optionsMenu.enableItem(22);
		optionsMenu.enableItem(21);
		
		if (normalScoring) {
			optionsMenu.disableItem(19);
			if (current == 19)
				optionsMenu.select(20);
		} else {
			optionsMenu.disableItem(20);
			if (current == 20)
				optionsMenu.select(19);
		}
		
		if (flipOne) {
			optionsMenu.disableItem(21);
			if (current == 21)
				optionsMenu.select(22);
		} else {
			optionsMenu.disableItem(22);
			if (current == 22)
				optionsMenu.select(21);
		}
	}
	
	public boolean loadAssets() {
		super.loadAssets();

		// Reports success whatever super.loadAssets returns.
		background = Sprite.load("/klondike.png");
		
		return true;
	}
	
	/**
	 * Order matters here. A pending win or the stats screen takes the key before anything else
	 * sees it; then the base class gets it, then any open menu, then play. The win check and
	 * markTopCardsOpen also run inside the nested onKey(-6) calls that handleCommand makes.
	 */
	public boolean onKey(int keyCode) {
		// Check for win condition and go straight to game over menu.
		// Also make sure user wasn't already at game over menu.
		if (won && !isEnded) {

			currentMenu = gameOverMenu;
			isEnded = true;
			showingStats = false;
			return true;
		}
		
		// Any key closes the stats screen.
		if (showingStats) {
			showingStats = false;
			
			return true;
		}
		
		// A true result from the base class ends handling, so none of the menu or play code below
		// runs for that key.
		if (super.onKey(keyCode))
			return true;

		if (currentMenu != null) {
			// Key -6 acts on the menu item under the cursor. The option items only change the
			// pending choice and refresh the disabled marks, leaving the menu open.
			if (keyCode == -6) {
				switch(currentMenu.getCursorId()) {
				case 20:
					normalScoring = false;
					updateOptionMarks();
					break;
				case 19:
					normalScoring = true;
					updateOptionMarks();
					break;
				case 22:
					flipOne = false;
					updateOptionMarks();
					break;
				case 21:
					flipOne = true;
					updateOptionMarks();
					break;
				case 23:
					// The old game's score is recorded while savedNormalScoring still names its
					// table. The later call inside newDeal then does nothing because
					// scoreEntered is set.
					enterScore();
					currentScore = 0;
					// The game's fields mean three cards and Vegas rules, the menu's one card and
					// normal scoring.
					savedFlipOne = !flipOne;
					savedNormalScoring = !normalScoring;
					newDeal(false);
					currentMenu = null;
					break;
				case 100:
					currentMenu = null;
					break;
				case 25:
					showingStats = true;
					currentMenu = null;
					break;
				// The options menu is preset from the game in play by inverting the saved fields,
				// so its disabled items show the rules in force.
				case 18:
					flipOne = !savedFlipOne;
					normalScoring = !savedNormalScoring;
					updateOptionMarks();
					optionsMenu.select(100);
					currentMenu = optionsMenu;
					needsRepaint = true;
					break;
				}
			} else if (keyCode == -7) {
				// Key -7 closes only the options menu; other menus stay open, and the key is still
				// consumed.
				if (currentMenu == optionsMenu)
					currentMenu = null;
			}
			
			if (currentMenu == null)
				needsRepaint = true;
			
			return true;
		}

		// Key -7 with no menu open brings up the pause menu.
		if (keyCode == -7) {
			setCurrentMenu(pauseMenu);
			return true;
		}
		
		// The values 1, 6, 2 and 5 match MIDP Canvas's UP, DOWN, LEFT and RIGHT game actions and
		// move the focus; the switch below does not match them.
		if (keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5)
			processInput(keyCode);
		
		switch(keyCode) {
		
		// The clock starts on the first action key of a deal, which newDeal leaves paused at zero.
		// The action then depends on the focused row: stock, waste, foundation or column.
		case -6:
			if (timer.paused)
				timer.start(0L);
			switch (mode) {
			case 0:
				drawFromStock();
				break;
			case 1:
				handleStockAction();
				break;
			case 2:
				moveStackToAces();
				break;
			case 3:
				moveToFoundation();
				break;
			}
			break;

		// These are the Canvas key codes for '#' and '0' to '8'.
		case 35:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			handleCommand(keyCode);
			break;
		}
		
		// Check for win condition.
		if (foundationValues[0] == 12 && foundationValues[1] == 12 && foundationValues[2] == 12 && foundationValues[3] == 12) {
			// Foundations count ranks from 0, with -1 for empty, so all four at 12 means every
			// card is home. enterScore records the score at that moment and the clock stops.
			won = true;
			
			midlet.setMusicTrack(midlet.winTrack);
			enterScore();
			timer.pause();
		}
		
		// Runs after every key, so each column's last card is face up before the next
		// key.
		markTopCardsOpen();
		
		return true;
	}
	
	/**
	 * Deals a new game under the saved settings. The previous game's score is recorded first
	 * (enterScore does nothing if it already ran), then the base reset and the shuffle run. Column
	 * i takes i + 1 cards, all but the last turned face down, and the rest stays in the stock with
	 * an empty waste.
	 */
	public void newDeal(boolean initial) {
		enterScore();
		
		super.newDeal(initial);

		shuffleDeck();
		
		SaveState saveState;
		
		for(int i = 0; i < 7; i++) {
			// Draw from shuffled deck.
			for(int n = 0; n <= i; n++) {
				saveState = popStockCard();
				getCard(i, n).copyFrom(saveState);
				if (n != i)
					getCard(i, n).setFaceUp(false);
			}
			
			// Set column size.
			columnSizes[i] = i + 1;
		}
		
		// Initialize timer and pause it.
		timer.start(0L);
		// Starting and then pausing leaves the clock at zero. onRestart relies on that zero
		// reading to keep an untouched deal paused.
		timer.pause();
		
		// stockIndex past stockTop means the waste is empty and every undealt card is in the
		// stock; wasteTop matches it, so nothing is fanned.
		stockIndex = stockTop + 1;
		wasteTop = stockIndex;
		mode = 0;
		pile = 0;
		cardIndex = 0;
		selecting = false;
		sourceKind = 0;
		sourcePile = 0;
		sourceIndex = 0;
		
		for(int i = 0; i < 4; i++) {
			foundationValues[i] = -1;
		}
		
		// A set savedNormalScoring starts the score at -52; otherwise the score starts at 0.
		if (savedNormalScoring)
			currentScore = -52;
		else
			currentScore = 0;
		redeals = 0;
		
		currentMenu = null;
		won = false;
		isEnded = false;
		
		scoreEntered = false;
	}
	
	public void tickScores() {
	}
	
	/**
	 * Enters currentScore into the table of the game's own scoring setting at most once per game;
	 * newDeal clears scoreEntered. showScores treats a newScoreIndex of -1 as nothing to
	 * scroll to.
	 */
	public void enterScore() {
		if (scoreEntered)
			return;
		
		// savedNormalScoring picks normalScores, and highlightNormal records which table got the
		// entry, so paintScores blinks the matching column.
		int[] scores = vegasScores;
		if (savedNormalScoring)
			scores = normalScores;
		
		newScoreIndex = insertScore(scores, currentScore);
		highlightNormal = savedNormalScoring;
		
		scoreEntered = true;
	}

	/** Position the score view appropriately. */
	public void showScores(boolean win) {
		super.showScores(win);
		if (newScoreIndex == -1)
			return;
		
		int itemHeight = midlet.menuFont.getHeight();
		int itemSpacing = 3;
		
		int screenHeight = GameMidlet.screenHeight;
		
		int phoneSlop = screenHeight - background.getHeight() - getButtonHeight() - itemSpacing;
		
		if (midlet.isWideScreen())
			phoneSlop = screenHeight - getButtonHeight() - itemSpacing;
		
		// Rows that fit below the banner and buttons, less two reserved rows. Example: screen 208,
		// banner 40, button height 20, font 10: phoneSlop is 145, and 148 / 13 - 2 gives 9 visible
		// rows.
		int visibleItems = (phoneSlop + itemSpacing) / (itemHeight + itemSpacing) - 2;
		
		// Centre the new entry, then clamp. With 6 visible rows and newScoreIndex 9 the offset is
		// first 6; 6 + 5 >= 10 moves it to 4, showing entries 4-9.
		cursor = newScoreIndex - (visibleItems / 2);
		
		// Keep from scrolling off beginning of the list.
		if (cursor < 0)
			cursor = 0;
		
		// Keep from scrolling off end of the list.
		if (cursor + visibleItems - 1 >= 10)
			cursor = 10 - visibleItems;
	}
	
	/**
	 * Marks the cards that could move. Every flag is cleared first, then these are flagged: runs
	 * in columns, column last cards that fit a foundation, the card in play, and, when cards may
	 * leave foundations, the foundation tops.
	 */
	public void showOverlay() {
		super.showOverlay();
		
		for(int i = 0; i <= stockTop; i++) {
			cards[i].setPlayable(false);
		}
		
		for(int i = 0; i < 7; i++) {
			for(int n = 0; n < columnSizes[i]; n++) {
				getCard(i, n).setPlayable(false);
			}
		}
		for(int i = 0; i < 4; i++)
			foundationPlayable[i] = false;
		
		for(int i = 0; i < 7; i++) {
			SaveState card;
			int start;
			boolean value;
			
			start = -1;
			// Look for start of face-up cards.
			for(int n = 0; n < columnSizes[i]; n++) {
				if (getCard(i, n).faceUp) {
					start = n;
					break;
				}
			}
			
			// If no face-up cards, done.
			if (start == -1)
				continue;

			// Once one card in the face-up run can be played onto some column, it and every later
			// card in the run stay flagged, because value is never reset within the column.
			value = false;
			
			// Iterate through face-up cards.
			for(int n = start; n < columnSizes[i]; n++) {
				card = getCard(i, n);
				
				// Try to stack card onto any other top card.
				if (canPlayCard(card))
					value = true;
				card.setPlayable(value);
			}
			
			// The last card is checked against its suit's foundation. An empty column never
			// reaches this line, because start stays -1 for it.
			card = getCard(i, columnSizes[i] - 1);
			// If card is sequential to foundation, set playable.
			if (card.rank == foundationValues[card.suit] + 1)
				card.setPlayable(true);
		}
		
		if (stockIndex <= stockTop) {
			SaveState saveState = cards[stockIndex];
			
			if (canPlayCard(saveState))
				saveState.setPlayable(true);

			if (saveState.rank == foundationValues[saveState.suit] + 1)
				saveState.setPlayable(true);
		}
		
		// Foundation tops are flagged only when cards may leave foundations (savedNormalScoring
		// unset) and the rank is at least 1, the same rules moveToFoundation applies.
		if (!savedNormalScoring) {
			for(int i = 0; i < 4; i++) {
				if (foundationValues[i] >= 1) {
					SaveState saveState = new SaveState();
					saveState.setRankSuit((byte)foundationValues[i], (byte)i);
					foundationPlayable[i] = canPlayCard(saveState);
				}
			}
		}
	}
	
	/**
	 * An empty column accepts only rank 12. Otherwise the column's face-up last card must accept
	 * c through canStack.
	 */
	public boolean canPlayCard(SaveState c) {
		for(int n = 0; n < 7; n++) {
			if (columnSizes[n] == 0) {
				if (c.rank == 12)
					return true;
			} else {
				SaveState saveState = getCard(n, columnSizes[n] - 1);
				if (saveState.faceUp && canStack(saveState, c))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Moves the selected run, from sourceIndex to the end of sourcePile, onto the end of column
	 * pile. Every card is copied before either size changes; then the source is cut back to
	 * sourceIndex, the selection is dropped and the target is focused again. Callers check that
	 * the move is legal first.
	 */
	public void moveRun() {
		int destIndex = columnSizes[pile];
		for(int i = sourceIndex; i < columnSizes[sourcePile]; i++) {
			getCard(pile, destIndex).copyFrom(getCard(sourcePile, i));
			destIndex++;
		}

		columnSizes[pile] = destIndex;
		columnSizes[sourcePile] = sourceIndex;
		discard();
		selectPile(pile);
		midlet.setMusicTrack(midlet.currentSoundTrack);
		refreshView();
	}
	
	public void markTopCardsOpen() {
		int n;
		for(int i = 0; i < 7; i++) {
			n = columnSizes[i];
			if (n > 0)
				getCard(i, n - 1).setFaceUp(true);
		}
	}
	
	public void refreshView() {
		revealAll();
		needsRepaint = true;
	}
	
	/**
	 * Takes the card in play at stockIndex out of the deck by shifting every higher waste card
	 * down one place, so the next card of the latest draw comes into play. Example: stockTop 20,
	 * stockIndex 18, wasteTop 20 ends with stockTop 19, wasteTop 19, and the old card 19 at index
	 * 18.
	 */
	public void removeWasteCard() {
		for(int i = stockIndex + 1; i <= stockTop; i++)
			cards[i - 1].copyFrom(cards[i]);
		
		stockTop--;
		wasteTop--;
		// Keeps wasteTop from dropping below stockIndex while waste cards remain.
		if (wasteTop < stockIndex)
			wasteTop = stockIndex;
		
		// Removing the last waste card resets both indexes to stockTop + 1, the empty-waste state.
		if (stockIndex > stockTop) {
			stockIndex = stockTop + 1;
			wasteTop = stockIndex;
		}
	}

	/**
	 * Writes the base state, both score tables and, only while a game is in progress, the game
	 * fields. loadState reads them back in this same order. Any exception gives false.
	 */
	public boolean saveState(DataOutputStream stream) {
		try {
			super.saveState(stream);
			
			for(int i = 0; i < 10; i++) {
				stream.writeInt(normalScores[i]);
				stream.writeInt(vegasScores[i]);
			}
			
			if (isEnded)
				return true;
			
			stream.writeInt(stockIndex);
			stream.writeInt(wasteTop);
			stream.writeInt(currentScore);
			// Saving pauses the clock; onRestart resumes it if it had started.
			timer.pause();
			timer.save(stream);
		
			stream.writeBoolean(savedFlipOne);
			stream.writeBoolean(savedNormalScoring);
	
			stream.writeInt(redeals);
			stream.writeBoolean(flipOne);
			stream.writeBoolean(normalScoring);
			stream.writeBoolean(won);
			stream.writeBoolean(scoreEntered);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	public boolean loadState(DataInputStream stream) {
		try {
			super.loadState(stream);
			
			for(int i = 0; i < 10; i++) {
				normalScores[i] = stream.readInt();
				vegasScores[i] = stream.readInt();
			}
			
			// isEnded, as left by super.loadState, must agree with its value at save time, or the
			// game fields are skipped or misread.
			if (isEnded)
				return true;
			
			stockIndex = stream.readInt();
			wasteTop = stream.readInt();
			currentScore = stream.readInt();
			timer.restore(stream);
			
			savedFlipOne = stream.readBoolean();
			savedNormalScoring = stream.readBoolean();
			
			redeals = stream.readInt();
			flipOne = stream.readBoolean();
			normalScoring = stream.readBoolean();
			won = stream.readBoolean();
			scoreEntered = stream.readBoolean();
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A zero reading means the deal has not been played yet, so the clock stays paused until the
	 * first action key.
	 */
	public void onRestart() {
		// If the clock is 0, it hasn't started yet.
		if (timer.getElapsed() != 0L)
			timer.resume();
	}
	
	public void onExit() {
		timer.pause();
	}
	
	/** Check whether the waste may be turned over into the stock again. */
	public boolean canRedeal() {
		// With savedNormalScoring set, draws of three (savedFlipOne set, see drawFromStock) allow
		// two redeals, which drawFromStock counts, and draws of one allow none. Without it,
		// redeals are unlimited.
		boolean result = false;
		if (savedNormalScoring == true) {
			if (savedFlipOne == true && redeals < 2)
				result = true;
			else if (savedFlipOne == false)
				result = false;
		} else {
			result = true;
		}
		
		return result;
	}

	/**
	 * Moves the focus to column pile and points cardIndex at its first face-up card, so the focus
	 * covers the whole face-up run. With no face-up card it falls back to the last card, which
	 * gives -1 for an empty column; moveToFoundation reads -1 as an empty target.
	 */
	public void selectPile(int pile) {
		mode = 3;
		this.pile = pile;
		cardIndex = -1;
		
		// Start looking from first available card.
		for(int i = 0; i < columnSizes[pile]; i++) {
			if (getCard(this.pile, i).faceUp) {
				cardIndex = i;
				this.updateHighlights();
				return;
			}
		}
		cardIndex = columnSizes[pile] - 1;
		this.updateHighlights();
	}
	
	/**
	 * Repeats the same move until the focus lands on a row that can hold it, which skips empty
	 * rows. Example: right from the stock with an empty waste first gives mode 1, which isIdle
	 * rejects, so a second right moves on to foundation 0.
	 */
	public void processInput(int keyCode) {
		boolean ready = false;
		
		while (!ready) {
			handleInput(keyCode);
			
			if (isIdle())
				ready = true;
		}
		updateHighlights();
	}
	
	/**
	 * Navigation grid: mode 0 is the stock, 1 the waste, 2 a foundation (pile 0 to 3) and 3 a
	 * column (pile 0 to 6). Left and right run through the stock, the waste and foundations 0 to
	 * 3, then wrap back to the stock. Up or down from a top-row slot drops into the column beneath
	 * it.
	 */
	public void handleInput(int keyCode) {
		switch(mode) {
		
		case 0:
			switch(keyCode) {
			case 1:
			case 6:
				selectPile(0);
				break;
			case 2:
				mode = 2;
				pile = 3;
				break;
			case 5:
				mode = 1;
				break;
			}
			break;
		
		case 1:
			switch(keyCode) {
			case 1:
			case 6:
				selectPile(1);
				break;
			case 2:
				mode = 0;
				break;
			case 5:
				mode = 2;
				pile = 0;
				break;
			}
			break;
			
		case 2:
			switch(keyCode) {
			case 2:
				pile--;
				if (pile < 0)
					mode = 1;
				break;
			case 1:
			case 6:
				selectPile(3 + pile);
				break;
			case 5:
				pile++;
				if (pile > 3)
					mode = 0;
				break;
			}
			break;
			
		// Up and down walk the face-up run. Stepping off either end goes to the row above: column
		// 0 to the stock, columns 1 and 2 to the waste, and columns 3 to 6 to foundations 0 to 3.
		// Left and right wrap across the seven columns.
		case 3:
			switch(keyCode) {
			case 1:
			case 6:
				if (keyCode == 1)
					cardIndex--;
				else
					cardIndex++;
				
				// Leaving the face-up run moves to the row above.
				if (cardIndex < 0
						|| cardIndex >= columnSizes[pile]
						|| !this.getCard(pile, cardIndex).faceUp) {
					switch(pile) {
					case 0:
						this.mode = 0;
						break;
					case 1:
					case 2:
						this.mode = 1;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						this.mode = 2;
						pile -= 3;
						break;
					}
				}
				break;
			case 2:
				pile--;
				if (pile < 0)
					pile = 6;
				selectPile(pile);
				break;
			case 5:
				pile++;
				if (pile > 6)
					pile = 0;
				selectPile(pile);
				break;
			}
			break;
		}
	}
	
	/**
	 * Rejects the waste row when the waste is empty, and the stock row when stockTop is -1,
	 * meaning no stock or waste cards remain.
	 */
	public boolean isIdle() {
		if (this.mode == 1 && stockIndex > stockTop)
			return false;
		else if (this.mode == 0 && stockTop == -1)
			return false;
		else
			return true;
	}
	
	/**
	 * Focus flags are rebuilt from scratch. All are cleared, then either the card in play (waste
	 * row) or the run from cardIndex to the column end (column row) is set. Stock and foundation
	 * focus is drawn from mode instead.
	 */
	public void updateHighlights() {
		
		for(int i = 0; i <= this.stockTop; i++)
			cards[i].setFocused(false);
		
		for(int i = 0; i < 7; i++) {
			for(int n = 0; n < this.columnSizes[i]; n++)
				this.getCard(i, n).setFocused(false);
		}
		
		switch(this.mode) {
		
		case 1:
			if (this.stockIndex <= this.stockTop) {
				this.cards[this.stockIndex].setFocused(true);
			}
			break;
			
		case 3:
			if (cardIndex >= 0) {
				for(int i = cardIndex; i < columnSizes[pile]; i++) {
					getCard(pile, i).setFocused(true);
				}
			}
			break;
		}
	}
	
	/**
	 * Action on the focused column. A face-down last card is only turned over, scoring +5 when
	 * savedNormalScoring is unset. With nothing selected, a non-empty column is passed to commit.
	 * With a selection, sourceKind decides: 3 is a run from a column, 1 the card in play and 2 a
	 * foundation's top card; illegal moves play refuseTrack.
	 */
	public void moveToFoundation() {
		// A face-down top card is turned over first.
		if (columnSizes[pile] > 0 && getCard(pile, columnSizes[pile] - 1).faceUp == false) {
			getCard(pile, columnSizes[pile] - 1).setFaceUp(true);
			if (!savedNormalScoring)
				currentScore += 5;
			discard();
			selectPile(pile);
			return;
		}
		
		if (!selecting) {
			if (columnSizes[pile] > 0)
				this.commit();
			return;
		}
		
		if (this.sourceKind == 3) {
			SaveState selected;
			selected = getCard(sourcePile, sourceIndex);
			
			// cardIndex -1 means an empty target column; only a run starting with rank 12 may
			// move there.
			if (cardIndex == -1) {
				if (selecting) {
					if (getCard(sourcePile, sourceIndex).rank == 12)
						moveRun();
				}
				return;
			}
			
			// Pressing the source column again drops the selection when the cursor is on the
			// selected card; otherwise it calls commit with the new cardIndex.
			if (this.sourcePile == pile) {
				if (cardIndex == sourceIndex) {
					discard();
					return;
				}
				commit();
				return;
			}
			
			if (canStack(getCard(pile, columnSizes[pile] - 1), selected)) {
				moveRun();
			} else {
				midlet.setMusicTrack(midlet.refuseTrack);
			}
		} else if (sourceKind == 1) {
			// The card in play may go onto a face-up last card that accepts it, or onto an empty
			// column if it is rank 12. It is copied in and then removed from the waste.
			boolean stacking = false;
			SaveState selected = cards[stockIndex];
			
			if (columnSizes[pile] > 0) {
				SaveState saveState = getCard(pile, columnSizes[pile] - 1);
				if (saveState.faceUp == false) {
					stacking = false;
				} else {
					stacking = canStack(saveState, selected);
				}
			} else {
				if (selected.rank == 12)
					stacking = true;
			}
			if (stacking) {
				getCard(pile, columnSizes[pile]).copyFrom(cards[stockIndex]);
				columnSizes[pile]++;
				removeWasteCard();
				discard();
				selectPile(pile);
				if (savedNormalScoring == false)
					currentScore += 5;
				
				midlet.setMusicTrack(midlet.currentSoundTrack);
				needsRepaint = true;
			} else {
				midlet.setMusicTrack(midlet.refuseTrack);
			}
		} else if (sourceKind == 2) {
			boolean stacking = false;
			SaveState selected = new SaveState();
			
			selected.setRankSuit((byte)foundationValues[sourcePile], (byte)sourcePile);
			
			// A rank-0 card never leaves its foundation.
			if (selected.rank == 0)
				return;

			if (columnSizes[pile] == 0) {
				if (selected.rank == 12)
					stacking = true;
			} else {
				stacking = canStack(getCard(pile, columnSizes[pile] - 1), selected);
			}
			// A set savedNormalScoring forbids taking cards back off foundations; otherwise each
			// such move costs 15 points.
			if (savedNormalScoring)
				stacking = false;
			if (stacking) {
				getCard(pile, columnSizes[pile]).copyFrom(selected);
				columnSizes[pile]++;
				foundationValues[sourcePile]--;
				discard();
				selectPile(pile);
				currentScore -= 15;
				midlet.setMusicTrack(midlet.currentSoundTrack);
				needsRepaint = true;
			} else {
				midlet.setMusicTrack(midlet.refuseTrack);
			}
		}
	}
	
	/**
	 * Action on the focused foundation. With a selection, the card must be the next rank of the
	 * foundation's own suit and, when it comes from a column, that column's last card; a failed
	 * test leaves the selection in place. Without a selection, a non-empty foundation is passed to
	 * commit.
	 */
	public void moveStackToAces() {
		if (selecting) {
			boolean accepting = false;
			SaveState selected = null;
			
			// Pressing the foundation the selection came from drops the selection; a selection
			// from any other foundation is ignored.
			if (this.sourceKind == 2 && this.sourcePile == this.pile) {
				discard();
				return;
			} else if (this.sourceKind == 3) {
				selected = getCard(this.sourcePile, this.sourceIndex);
			} else if (this.sourceKind == 1) {
				selected = cards[this.stockIndex];
			} else {
				return;
			}
			
			// A foundation takes only the next rank of its own suit, and from a column only the
			// last card.
			accepting = true;
			
			// If selected card can't be sent to this foundation, reject it.
			if (selected.rank != foundationValues[this.pile] + 1)
				accepting = false;
		
			if (selected.suit != this.pile)
				accepting = false;
			
			if (this.sourceKind == 3 && this.sourceIndex != this.columnSizes[this.sourcePile] - 1)
				accepting = false;
			
			if (accepting) {
				this.foundationValues[this.pile]++;
				if (this.sourceKind == 3)
					this.columnSizes[this.sourcePile]--;
				else if (this.sourceKind == 1)
					removeWasteCard();
				this.discard();
				
				// A successful move scores 5 with savedNormalScoring set and 10 otherwise.
				if (savedNormalScoring)
					currentScore += 5;
				else
					currentScore += 10;
				
				midlet.setMusicTrack(midlet.currentSoundTrack);

				needsRepaint = true;
			}
		} else {
			if (this.foundationValues[this.pile] != -1)
				this.commit();
		}
	}
	
	/**
	 * Draws from the stock: stockIndex moves down by three (savedFlipOne) or by one, and wasteTop
	 * marks the end of the new draw. Example: stockIndex 10 gives 7 with wasteTop 9, so cards 9, 8
	 * and 7 are fanned and 7 is in play. From 2 it gives -1, clamped to 0, with wasteTop 1.
	 */
	public void drawFromStock() {
		// An empty stock turns the whole waste back into stock by moving stockIndex past stockTop.
		// This happens only when canRedeal allows it, and each redeal is counted.
		if (this.stockIndex == 0) {
			if (this.canRedeal() == true) {
				this.stockIndex = this.stockTop + 1;
				this.wasteTop = this.stockIndex;
				this.redeals++;
			}
		} else {
			if (this.savedFlipOne) {
				this.stockIndex -= 3;
				this.wasteTop = stockIndex + 2;
			} else {
				this.stockIndex--;
				this.wasteTop = this.stockIndex;
			}
			
			if (this.stockIndex < 0)
				this.stockIndex = 0;
		}
		// The card in play has changed, so a selection taken from the waste is dropped.
		if (this.sourceKind == 1)
			this.discard();
	}
	
	public void handleStockAction() {
		// picked marks the selected card, so a second press deselects it.
		if (cards[stockIndex].picked)
			this.discard();
		else
			this.commit();
	}
	
	/**
	 * Phone-key shortcuts; each one moves the focus and then replays the action key through
	 * onKey(-6).
	 */
	public void handleCommand(int keyCode) {
		switch(keyCode) {
		
		// Keys '1' to '7' (49 to 55) focus columns 0 to 6.
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
			this.selectPile(keyCode - 49);
			this.onKey(-6);
			break;
			
		case 56:
			this.mode = 0;
			this.updateHighlights();
			this.onKey(-6);
			break;
			
		// Key '0' acts on the waste only when the waste holds cards.
		case 48:
			if (this.stockIndex <= this.stockTop) {
				this.mode = 1;
				this.updateHighlights();
				this.onKey(-6);
			}
			break;

		// Key '#' sends the last card of the selected or focused column, or the card in play, to
		// its foundation. When its rank is next for its suit, it becomes the selection, the focus
		// moves to the foundation numbered by its suit, and onKey(-6) runs moveStackToAces. A
		// focused or selected foundation does nothing.
		case 35:
			int row = -1;
			int pileNum = -1;
			int source;
			if (this.selecting) {
				source = this.sourceKind;
				pileNum = this.sourcePile;
			} else {
				source = this.mode;
				pileNum = this.pile;
			}
			
			if (source == 3) {
				if (pileNum == -1) {
					return;
				}
				if (columnSizes[pileNum] == 0) {
					return;
				}
				
				// Only the column's last card is considered, even when a longer run was selected;
				// any existing selection is dropped and rebuilt around that card.
				SaveState selected = getCard(pileNum, columnSizes[pileNum] - 1);
				if (selected.faceUp == false) {
					return;
				}

				if (selected.rank == (foundationValues[selected.suit] + 1)) {
					this.discard();
					this.sourceKind = 3;
					this.sourcePile = pileNum;
					this.sourceIndex = columnSizes[pileNum] - 1;
					selected.setPicked(true);
					this.selecting = true;
					this.mode = 2;
					this.pile = selected.suit;
					this.updateHighlights();
					this.onKey(-6);
					midlet.setMusicTrack(midlet.currentSoundTrack);
				}
				break;
			}
			
			if (source == 1) {
				if (stockIndex > stockTop) {
					return;
				}

				SaveState selected = cards[stockIndex];
				if (selected.rank == (foundationValues[selected.suit] + 1)) {
					this.discard();
					this.sourceKind = 1;
					selected.setPicked(true);
					this.selecting = true;
					this.mode = 2;
					this.pile = selected.suit;
					this.updateHighlights();
					this.onKey(-6);
					midlet.setMusicTrack(midlet.currentSoundTrack);
				}
			}
			break;
		}
	}
	
	/**
	 * Draws the two-column top-ten screen. The background is bottom-aligned, the banner is shown
	 * on narrow screens, two 57-pixel buttons frame the box, and rows from cursor onward are
	 * listed with the new entry blinking.
	 */
	public void paintScores(Graphics g) {
		int screenWidth = GameMidlet.screenWidth;
		int screenHeight = GameMidlet.screenHeight;
		
		// Paint background aligned to the bottom of the screen.
		int bgLeft = (screenWidth - backgroundImage.getWidth()) / 2;
		int bgTop = screenHeight - backgroundImage.getHeight();

		backgroundImage.draw(g, bgLeft, bgTop);
		
		// For non-widescreen, draw the banner at the top.
		if (!midlet.isWideScreen()) {
			bgLeft = (screenWidth - background.getWidth()) / 2;
			background.draw(g, bgLeft, 0);
		}
		
		int textHeight = midlet.menuFont.getHeight();
		int lineSpacing = 3;
		
		int phoneSlop = screenHeight - background.getHeight() - getButtonHeight() - 3;
		
		// Figure out max items in box.
		if (midlet.isWideScreen())
			phoneSlop = screenHeight - getButtonHeight() - 3;
		int spaceHeight = textHeight + lineSpacing;

		// Rows that fit, capped at 12. Two rows are reserved, so at most 10 score rows, the whole
		// table, are listed.
		int visibleCount = (phoneSlop + lineSpacing) / spaceHeight;
		if (visibleCount > 12)
			visibleCount = 12;
		
		int itemPadding = 3;
		
		int boxWidth = 57 * 2;
		int boxLeft = (screenWidth - boxWidth) / 2;
		// The box fits the button row plus visibleCount text rows and their spacing; on wide
		// screens it fills the screen instead.
		int boxHeight = getButtonHeight() + visibleCount * midlet.menuFont.getHeight() + (visibleCount - 1) * lineSpacing + itemPadding;
		int boxTop = background.getHeight() + (screenHeight - background.getHeight() - boxHeight) / 2;
		
		if (midlet.isWideScreen()) {
			boxHeight = screenHeight - 3;
			boxTop = 1;
		}
		
		int buttonLeft = boxLeft;
		int buttonWidth = 57;
		
		String text = "Vegas";
		drawButton(g, text, buttonLeft, boxTop, buttonWidth, boxHeight);

		buttonLeft += buttonWidth;
		text = "Normal";
		drawButton(g, text, buttonLeft, boxTop, buttonWidth, boxHeight);
		
		int y, z;
		
		// Index of the last listed row; when it would pass index 9, the cursor is pulled back.
		// Example: visibleCount 8 lists 6 rows, and cursor 5 gives 10, so cursor becomes 4 and
		// rows 4 to 9 show.
		int newPageOffset = cursor + visibleCount - 2 - 1;
		// Keep from scrolling off end of the list.
		if (newPageOffset >= 10)
			cursor = 10 - visibleCount + 2;

		// Keep from scrolling off beginning of the list.
		if (cursor < 0)
			cursor = 0;
		
		int rowY = boxTop + getButtonHeight() + textHeight + lineSpacing + 2;
		
		String sample = "" + normalScores[0];
		int offset = (57 - midlet.menuFont.getStringWidth(sample)) / 2;
		int normalX = boxLeft + offset + 2;

		sample = "" + vegasScores[0];
		offset = (57 - midlet.menuFont.getStringWidth(sample)) / 2;
		int vegasX = buttonWidth + boxLeft + offset + 2;
		
		// Both columns shift right by half the width of "8. " to leave room for the rank labels.
		sample = "8. ";
		z = midlet.menuFont.getStringWidth(sample);
		normalX += z / 2;
		vegasX += z / 2;
		
		y = rowY;
		
		// normalScores fill the left column and vegasScores the right. Each rank label is drawn in
		// a 100-pixel box that ends at its score's x.
		for(int i = cursor; i < cursor + visibleCount - 2; i++) {
			int currentX;
			
			// The newly entered score blinks in its column.
			if (!highlightNormal || i != newScoreIndex || isBlinkOn()) {
				currentX = normalX;
				text = "" + normalScores[i];
				midlet.menuFont.drawText(g, text, currentX, y);
				// Rank 1 is drawn as the digit, in a box 8 pixels narrower, with ". " drawn
				// separately.
				if (i == 0) {
					midlet.menuFont.drawAligned(g, "1", currentX - 100, y, 100 - 8, (short)2);
					midlet.menuFont.drawAligned(g, ". ", currentX - 100, y, 100, (short)2);
				} else {
					text = "" + (i + 1) + ". ";
					midlet.menuFont.drawAligned(g, text, currentX - 100, y, 100, (short)2);
				}
			}
			
			// This mirrors the test above: the right column blinks only for an entry made while
			// highlightNormal is false.
			if (highlightNormal || i != newScoreIndex || isBlinkOn()) {
				currentX = vegasX;
				text = "" + vegasScores[i];
				midlet.menuFont.drawText(g, text, currentX, y);
				if (i == 0) {
					midlet.menuFont.drawAligned(g, "1", currentX - 100, y, 100 - 8, (short)2);
					midlet.menuFont.drawAligned(g, ". ", currentX - 100, y, 100, (short)2);
				} else {
					text = "" + (i + 1) + ". ";
					midlet.menuFont.drawAligned(g, text, currentX - 100, y, 100, (short)2);
				}
			}
			
			y += spaceHeight;
		}
		
		Sprite bounds;
		
		// Draw scroll arrows above and below the list.
		int left = (buttonWidth - backgroundSheet.getFrame((short)1).getWidth()) / 2;
		// Scroll marks are placed over each button: frame 1 at the top when rows are hidden above,
		// and frame 14 at the bottom when rows remain below.
		left += boxLeft;

		int right = left + buttonWidth;
		
		if (cursor > 0) {
			bounds = backgroundSheet.getFrame((short)1);
			z = spaceHeight - bounds.getHeight();
			z /= 2;
			y = boxTop + getButtonHeight() + z + 2;
			bounds.draw(g, left, y);
			bounds.draw(g, right, y);
		}
		
		if (cursor + visibleCount - 2 < 10) {
			bounds = backgroundSheet.getFrame((short)14);
			z = spaceHeight - bounds.getHeight();
			z /= 2;
			y = boxTop + boxHeight - spaceHeight + z;
			bounds.draw(g, left, y);
			bounds.draw(g, right, y);
		}
	}
}
