/*
 * Runs a FreeCell game on top of Tableau, with eight columns, four free cells and four
 * foundations. Key presses in onKey and performAction pick up and drop cards through commit,
 * discard, selectFreeCell and selectColumn, using the shared mode (3 for a column, 4 for a free
 * cell), pile, cardIndex and source fields. After each move checkGameState auto-plays low cards,
 * recomputes runStart and sets won or lost, and it must run before anything reads runStart.
 * Painting picks a landscape or portrait layout, and win and loss totals and streaks are kept,
 * saved, loaded and shown on up to three score pages.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class FreeCellScreen extends Tableau
{
	public Sprite background;

	/**
	 * The four free cells; a cell with no rank is empty, and reset empties it.
	 */
	public SaveState[] cells;
	/**
	 * For each column, the index of the top of the run at its bottom in which each card canStack
	 * onto the one before it, or -1 for an empty column; checkGameState sets it.
	 */
	public int[] runStart;

	public boolean blinking;
	public Stopwatch animTimer;

	public PopupList quitDialog;

	public boolean won, lost;
	/**
	 * Totals and streaks that saveState and loadState carry across deals; recordResult updates
	 * them.
	 */
	public int totalWins, totalGames, bestWinStreak, bestLossStreak, currentStreak;
	public boolean lastWasWin;
	/**
	 * Score page shown in the wide layout: 0 streaks, 1 totals, 2 current streak.
	 */
	public int statsPage;

	public FreeCellScreen()
	{
		cells = new SaveState[4];
		runStart = new int[8];
		animTimer = new Stopwatch();
		quitDialog = new PopupList();

		for (int i = 0; i < 4; i++)
			cells[i] = new SaveState();
	}

	public void updateGame()
	{
		// This ends the 200 ms blink started by startBlink.
		if (blinking && animTimer.isExpired())
		{
			blinking = false;
			needsRepaint = true;
		}
	}

	public void paintTable(Graphics g)
	{
		if (midlet.isWideScreen())
			paintLandscape(g);
		else
			paintPortrait(g);
		// The bottom bar is given the height of frame 1 plus three pixels, the same amount both
		// layouts reserve for it.
		paintBottomBar(g, backgroundSheet.getFrame((short)1).getHeight() + 1 + 2, midlet.isWideScreen());
		super.paintTable(g);
		// paintPortrait turns the overlay on during the blink. Clearing it after the frame keeps
		// it from outlasting blinking.
		if (blinking)
			showingHints = false;
		// The message is drawn only until onKey turns the next key press into the game over menu
		// by setting isEnded.
		if ((won || lost) && !isEnded)
		{
			String s = "You Win!";
			if (lost)
				s = "You Lose";
			drawCenteredMessage(g, s);
		}
		needsRepaint = false;
	}

	public void paintLandscape(Graphics g)
	{
		int w = GameMidlet.screenWidth;
		int h = GameMidlet.screenHeight;

		int bgx = (w - backgroundImage.getWidth()) / 2;
		int bgy = (h - backgroundImage.getHeight()) / 2;
		backgroundImage.draw(g, bgx, bgy);

		Sprite s2 = backgroundSheet.getFrame((short)0);
		int cardH = s2.getHeight();
		int cardW = s2.getWidth();

		int btnH = midlet.menuFont.getHeight() + 2;

		int freeH = cardH;

		// Height left after the free cell row, the bottom bar and one card plus a button row; it
		// is split into three equal gaps.
		int slackH = h - freeH - (backgroundSheet.getFrame((short)1).getHeight() + 1 + 2) - (cardH + btnH);
		int gap = slackH / 3;
		int y = gap;
		// Eight cards with seven one pixel gaps are centred; for example a width of 320 and cards
		// 36 wide give (320 - 295) / 2 = 12.
		int w0 = (w - (cardW * 8 + 7)) / 2;
		int x = w0;
		for (int i = 0; i < 4; i++)
		{
			if (cells[i].hasRank())
				drawCardHighlighted(g, cells[i], x, y);
			else
			{
				// An empty cell shows a shortened slot with a star label under it, highlighted
				// while the focus is on that cell in mode 4.
				drawSlot(g, x, y, cardH - btnH);
				String label = "*";
				int sx = x + (cardW - midlet.menuFont.getStringWidth(label)) / 2 - 1;
				int sy = y + cardH - btnH;
				int selected = 0;
				if (mode == 4 && pile == i)
					selected = 1;
				drawMenuItem(g, label, sx, sy, selected);
			}
			x += cardW + 1;
		}
		// The next four slots, right after the free cells, are the foundations, drawn by paintSlot
		// with their index.
		for (int i = 0; i < 4; i++)
		{
			paintSlot(g, x, y, i);
			x += cardW + 1;
		}

		y += freeH + gap;
		x = w0;
		for (int i = 0; i < 8; i++)
		{
			paintColumn(g, x, y, 0, i);
			x += cardW + 1;
		}
	}

	/**
	 * Portrait layout puts the cards edge to edge with no gaps, and can place the freecell banner
	 * above the top row when there is room for it.
	 */
	public void paintPortrait(Graphics g)
	{
		int w = GameMidlet.screenWidth;
		int h = GameMidlet.screenHeight;

		if (blinking)
		{
			clearHighlights();
			showingHints = true;
		}

		int bgx = (w - backgroundImage.getWidth()) / 2;
		int bgy = (h - backgroundImage.getHeight()) / 2;

		Sprite s2 = backgroundSheet.getFrame((short)0);
		int cardH = s2.getHeight();
		int cardW = s2.getWidth();

		int screenH = backgroundSheet.getFrame((short)1).getHeight() + 3;
		int waiting = backgroundSheet.getFrame((short)41).getHeight() + 3;
		int top = screenH + 2;
		// Height left after the fixed amounts reserved for the rows, bar, menu text and one card;
		// the banner is drawn only when this exceeds its height.
		int bottom = h - (screenH * 8 + waiting + (midlet.menuFont.getHeight() + 1) + cardH) - top;
		int vy = 0;

		// On a partial repaint the background is clipped to the top row strip, and the full screen
		// clip is put back before cards are drawn.
		if (!needsRepaint)
			g.setClip(0, 0, w, cardH + 2);
		if (bottom > background.getHeight())
		{
			backgroundImage.draw(g, bgx, bgy);
			bgx = (w - background.getWidth()) / 2;
			background.draw(g, bgx, 0);
			vy += background.getHeight();
		}
		else
		{
			// Without the banner the background is never placed below the top edge.
			if (bgy > 0)
				bgy = 0;
			backgroundImage.draw(g, bgx, bgy);
		}
		if (!needsRepaint)
			g.setClip(0, 0, w, h);

		int y = vy;
		int x = (w - cardW * 8) / 2;
		for (int i = 0; i < 4; i++)
		{
			if (cells[i].hasRank())
			{
				cells[i].dirty = true;
				drawCard(g, cells[i], x, vy);
			}
			else
			{
				drawSlot(g, x, vy, cardH);
				int sy = vy + (cardH - midlet.menuFont.getHeight()) / 2 + 2;
				int sx = x + (cardW - midlet.menuFont.getStringWidth("#")) / 2 - 1;
				int selected = 0;
				if (mode == 4 && pile == i)
					selected = 1;
				drawMenuItem(g, "*", sx, sy, selected);
			}
			x += cardW;
		}
		for (int i = 0; i < 4; i++)
		{
			paintSlot(g, x, vy, i);
			x += cardW;
		}

		y += cardH;
		y += 2;
		x = (w - cardW * 8) / 2;
		// Each column is given the height from its top to maxY, so paintColumn can fit long
		// columns into it.
		int maxY = h - top;
		for (int i = 0; i < 8; i++)
		{
			paintColumn(g, x, y, maxY - y, i);
			x += cardW;
		}
	}

	/**
	 * With the game already over, quitting deals again at once; otherwise the dialog opens with
	 * "No" (id 100) selected.
	 */
	public void requestQuit()
	{
		if (isEnded)
		{
			newDeal(false);
			return;
		}

		quitDialog.select(100);
		currentMenu = quitDialog;
		needsRepaint = true;
	}

	/**
	 * Handles keys in a fixed order: game over message, pause and quit dialogs, then the
	 * superclass, then FreeCell moves; every key that reaches the end is reported as handled.
	 */
	public boolean onKey(int key)
	{
		// The first key after a win or loss only swaps the message for the game over menu.
		if ((won || lost) && !isEnded)
		{
			currentMenu = gameOverMenu;
			isEnded = true;
			return true;
		}
		if (currentMenu == pauseMenu && key == -6)
		{
			if (pauseMenu.getCursorId() == 24)
			{
				requestQuit();
				return true;
			}
		}
		if (currentMenu == quitDialog && (key == -6 || key == -7))
		{
			if (key == -7)
			{
				currentMenu = null;
				needsRepaint = true;
				return true;
			}
			switch (quitDialog.getCursorId())
			{
			// "No" is handled by calling onKey again with -7, which closes the dialog.
			case 100:
				return onKey(-7);
			// "Yes" counts the game as a loss before dealing again.
			case 11:
				recordResult(false);
				newDeal(false);
				currentMenu = null;
				needsRepaint = true;
				return true;
			}
		}
		if (super.onKey(key))
			return true;
		if (key == -7)
		{
			setCurrentMenu(pauseMenu);
			return true;
		}

		switch (key)
		{
		case -6:
			switch (mode)
			{
			case 3:
				selectColumn();
				break;
			case 4:
				selectFreeCell();
				break;
			}
			break;
		case 42:
		case 48:
		case 35:
			performAction(key);
			break;
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			performAction(key);
			break;
		// Key 2 moves the focus one pile left and key 5 one pile right, wrapping over 0 to 7 for
		// columns and 0 to 3 for free cells.
		case 5:
		case 2:
			if (key == 2)
				pile--;
			else
				pile++;
			switch (mode)
			{
			case 3:
				if (pile < 0)
					pile = 7;
				else if (pile > 7)
					pile = 0;
				selectColumn(pile);
				break;
			case 4:
				if (pile < 0)
					pile = 3;
				else if (pile > 3)
					pile = 0;
				break;
			}
			updateSelection();
			break;
		// In mode 4 both keys return to the column below the cell; in mode 3 they move cardIndex
		// through the column.
		case 1:
		case 6:
			if (mode == 4)
				selectColumn(pile);
			else
			{
				if (key == 1)
				{
					cardIndex--;
					if (cardIndex < runStart[pile])
					{
						// Moving above the run goes to the free cell row; columns 4 to 7 have no
						// cell of their own, so they land on cell 3.
						if (pile < 4)
							mode = 4;
						else
						{
							mode = 4;
							pile = 3;
						}
					}
				}
				else
				{
					cardIndex++;
					// Past the bottom card, columns 0 to 3 go to the cell of the same index and
					// columns 4 to 7 stay on their last card.
					if (cardIndex >= columnSizes[pile])
					{
						if (pile < 4)
							mode = 4;
						else
							cardIndex = columnSizes[pile] - 1;
					}
				}
			}
			updateSelection();
			break;
		}

		return true;
	}

	public boolean loadAssets()
	{
		super.loadAssets();
		background = Sprite.load("/freecell.png");
		return true;
	}

	/**
	 * Marks as playable each column tail that can move and fit, and each free cell card that can
	 * move, after clearing the previous marks.
	 */
	public void showOverlay()
	{
		super.showOverlay();
		clearHighlights();
		for (int i = 0; i < 8; i++)
		{
			if (runStart[i] < 0)
				continue;
			// Scans from the top of the run down and marks only the first, longest tail that has a
			// target and fits maxMoveSize.
			for (int j = runStart[i]; j < columnSizes[i]; j++)
			{
				SaveState c = getCard(i, j);
				if (canMoveAnywhere(c))
				{
					int maxSize = maxMoveSize(i);
					if (columnSizes[i] - j <= maxSize)
					{
						for (int k = j; k < columnSizes[i]; k++)
							getCard(i, k).setPlayable(true);
						break;
					}
				}
			}
		}
		for (int i = 0; i < 4; i++)
		{
			if (canMoveAnywhere(cells[i]))
				cells[i].setPlayable(true);
		}
	}

	public void clearHighlights()
	{
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < columnSizes[i]; j++)
				getCard(i, j).setPlayable(false);
		}
		for (int i = 0; i < 4; i++)
			cells[i].setPlayable(false);
	}

	/**
	 * Empty columns are skipped, so a move into an empty column does not count here.
	 */
	public boolean canMoveAnywhere(SaveState c)
	{
		for (int i = 0; i < 8; i++)
		{
			if (columnSizes[i] == 0)
				continue;
			SaveState top = getTopCard(i);
			if (canStack(top, c))
				return true;
		}
		// Foundations hold the highest rank played per suit, so the card fits when its rank is one
		// more.
		if (foundationValues[c.suit] == c.rank - 1)
			return true;
		return false;
	}

	// Number of cards that can be moved at once, given free cells and empty columns
	public int maxMoveSize(int column)
	{
		int freeCells = 0;
		for (int i = 0; i < 4; i++)
		{
			if (!cells[i].hasRank())
				freeCells++;
		}

		int freeColumns = 0;
		for (int i = 0; i < 8; i++)
		{
			if (columnSizes[i] == 0)
				freeColumns++;
		}
		// An empty target column cannot also serve as a holding column for the move.
		if (columnSizes[column] == 0)
			freeColumns--;

		// Each empty column doubles the count; for example two free cells and one other empty
		// column give 2 * 3 = 6, and with no empty column it is 3.
		int pow = 1;
		for (int i = 0; i < freeColumns; i++)
			pow *= 2;
		return pow * (freeCells + 1);
	}

	public void startBlink()
	{
		blinking = true;
		animTimer.start(200L);
	}

	/**
	 * Select pressed on a free cell: picks up its card, cancels a pick from the same cell,
	 * switches to another cell, or moves a column's top card into an empty cell.
	 */
	public void selectFreeCell()
	{
		if (!selecting)
		{
			if (cells[pile].hasRank())
				commit();
		}
		else if (sourceKind == 4)
		{
			if (sourcePile == pile)
				discard();
			else
				commit();
		}
		else if (sourceKind == 3)
		{
			if (cells[pile].hasRank())
				commit();
			else
			{
				// Only the top card of the source column moves, whatever sourceIndex was chosen.
				cells[pile].copyFrom(getTopCard(sourcePile));
				columnSizes[sourcePile]--;
				discard();
				checkGameState();
			}
		}
		updateSelection();
	}

	/**
	 * Select pressed on a column: picks it up, cancels or reselects within the same column, or
	 * moves the picked run or free cell card here.
	 */
	public void selectColumn()
	{
		if (!selecting)
		{
			if (columnSizes[pile] > 0)
				commit();
			return;
		}
		if (sourceKind == 3)
		{
			if (sourcePile == pile)
			{
				if (sourceIndex == cardIndex)
					discard();
				else
					commit();
			}
			else
			{
				// An empty target column takes any run, subject only to the size check below.
				boolean stackable = false;
				if (columnSizes[pile] == 0)
					stackable = true;
				else
				{
					SaveState c = getCard(sourcePile, sourceIndex);
					SaveState top = getTopCard(pile);
					if (canStack(top, c))
						stackable = true;
				}
				if (stackable)
				{
					// check if enough space
					int freeSpace = maxMoveSize(pile);
					// The run runs from sourceIndex to the bottom; for example a column of 7
					// picked at index 4 moves 3 cards.
					int movingCards = columnSizes[sourcePile] - sourceIndex;
					if (movingCards <= freeSpace)
					{
						// move cards
						for (int i = sourceIndex; i < columnSizes[sourcePile]; i++)
							addCard(pile, getCard(sourcePile, i));
						// The source is shortened only after every card has been copied, since
						// getCard reads from it during the loop.
						columnSizes[sourcePile] -= movingCards;
						discard();
						checkGameState();
						// checkGameState must run before selectColumn, which reads runStart to
						// place cardIndex.
						selectColumn(pile);
						checkGameState();
					}
					else
						stackable = false;
				}
				// A move that is refused plays refuseTrack as feedback.
				if (!stackable)
					midlet.setMusicTrack(midlet.refuseTrack);
			}
		}
		else if (sourceKind == 4)
		{
			// A free cell card goes onto an empty column, or onto a top card it canStack onto.
			boolean stackable = false;
			if (columnSizes[pile] == 0)
				stackable = true;
			else
			{
				SaveState top = getTopCard(pile);
				if (canStack(top, cells[sourcePile]))
					stackable = true;
			}
			if (stackable)
			{
				addCard(pile, cells[sourcePile]);
				cells[sourcePile].reset();
				discard();
				checkGameState();
			}
			else
				midlet.setMusicTrack(midlet.refuseTrack);
		}
		updateSelection();
	}

	/**
	 * Handles the shortcut keys: star for free cells, pound for foundations, and the digit keys 1
	 * to 8 for columns.
	 */
	public void performAction(int key)
	{
		switch (key)
		{
		case 42:
			if (selecting)
			{
				if (sourceKind == 4)
				{
					// find the next occupied free cell after the picked one
					int pick = sourcePile;
					// With a free cell picked, star moves the pick on to the next occupied cell
					// after it; with none left, the pick is dropped.
					while (++pick < 4)
					{
						if (cells[pick].hasRank())
							break;
					}
					if (pick == 4)
					{
						discard();
						return;
					}
					mode = 4;
					pile = pick;
					cardIndex = 0;
					discard();

					commit();
					updateSelection();
				}
				else if (sourceKind == 3)
				{
					// pick cell
					int col = -1;
					// With a column picked, star moves its top card into the first empty free cell
					// and puts the focus there; nothing happens if every cell is full.
					for (int i = 0; i < 4; i++)
					{
						if (!cells[i].hasRank())
						{
							col = i;
							break;
						}
					}
					if (col == -1 || columnSizes[sourcePile] <= 0)
						return;

					cells[col].copyFrom(getTopCard(sourcePile));
					columnSizes[sourcePile]--;
					checkGameState();
					discard();

					mode = 4;
					pile = col;
					cardIndex = 0;
					updateSelection();
				}
			}
			else
			{
				// With nothing picked, star picks up the first occupied free cell.
				int pick = -1;
				for (int i = 0; i < 4; i++)
				{
					if (cells[i].hasRank())
					{
						pick = i;
						break;
					}
				}
				if (pick != -1)
				{
					mode = 4;
					pile = pick;
					cardIndex = 0;
					commit();

					updateSelection();
				}
			}
			break;
		// Pound plays the picked card, or the focused one if nothing is picked, to its foundation
		// when its rank is the next one.
		case 35:
			{
				int ff, fi;
				if (selecting)
				{
					ff = sourceKind;
					fi = sourcePile;
				}
				else
				{
					ff = mode;
					fi = pile;
				}
				SaveState c = null;
				if (ff == 3)
					c = getTopCard(fi);
				else if (ff == 4)
					c = cells[fi];
				if (c.rank == foundationValues[c.suit] + 1)
				{
					foundationValues[c.suit]++;

					if (ff == 3)
					{
						columnSizes[fi]--;
						discard();
						checkGameState();
						selectColumn(fi);
					}
					else
					{
						cells[fi].reset();
						discard();
						checkGameState();
					}
				}
			}
			break;
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			// Focuses the column, then re-enters onKey with the select key, so the digit acts like
			// a select press on that column.
			selectColumn(key - 49);
			onKey(-6);
			break;
		}
	}

	public void initialize()
	{
		super.initialize();

		GameMidlet.styleMenu(quitDialog);
		quitDialog.addTextItem(11, "Yes");
		quitDialog.addTextItem(100, "No");
		quitDialog.title = "Abandon Game?";
		quitDialog.select(100);
		quitDialog.setFonts(midlet.menuFont, midlet.titleFont);

		// Help rows 1 to 6 are set here and rowCount is 7; row 0, and the titles of rows 1 and 2,
		// keep what the superclass set.
		rowValues[1] = "Navigate";
		rowValues[2] = "Select";
		rowTitles[3] = "1-8";
		rowValues[3] = "Select Column";
		rowTitles[4] = "*";
		rowValues[4] = "Send to Freecells";
		rowTitles[5] = "#";
		rowValues[5] = "Send to Aces";
		rowTitles[6] = "9";
		rowValues[6] = "Hints";
		rowCount = 7;
	}

	/**
	 * Writes the superclass state, then flags and statistics, then the free cells and runStart
	 * only for a game still in progress; any exception gives false.
	 */
	public boolean saveState(DataOutputStream dos)
	{
		try
		{
			super.saveState(dos);
			dos.writeBoolean(won);
			dos.writeBoolean(lost);
			dos.writeInt(totalWins);
			dos.writeInt(totalGames);
			dos.writeInt(bestWinStreak);
			dos.writeInt(bestLossStreak);
			dos.writeInt(currentStreak);
			dos.writeBoolean(lastWasWin);

			// Finished games stop here, since newDeal rebuilds the cells and runStart.
			if (isEnded)
				return true;

			for (int i = 0; i < 4; i++)
				cells[i].save(dos);
			for (int i = 0; i < 8; i++)
				dos.writeInt(runStart[i]);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Reads the fields in the same order as saveState, and relies on isEnded having the same value
	 * when reading as when writing, so both skip the same fields.
	 */
	public boolean loadState(DataInputStream dis)
	{
		try
		{
			super.loadState(dis);
			won = dis.readBoolean();
			lost = dis.readBoolean();
			totalWins = dis.readInt();
			totalGames = dis.readInt();
			bestWinStreak = dis.readInt();
			bestLossStreak = dis.readInt();
			currentStreak = dis.readInt();
			lastWasWin = dis.readBoolean();

			if (isEnded)
				return true;

			for (int i = 0; i < 4; i++)
				cells[i].load(dis);
			for (int i = 0; i < 8; i++)
				runStart[i] = dis.readInt();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Clears the focus everywhere, then focuses the tail of the column from cardIndex down in mode
	 * 3, or the free cell card in mode 4.
	 */
	public void updateSelection()
	{
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < columnSizes[i]; j++)
				getCard(i, j).setFocused(false);
		}
		for (int i = 0; i < 4; i++)
		{
			if (cells[i].hasRank())
				cells[i].setFocused(false);
		}
		switch (mode)
		{
		case 3:
			// A cardIndex of -1 from an empty column leaves nothing focused.
			if (cardIndex < 0)
				break;
			for (int i = cardIndex; i < columnSizes[pile]; i++)
				getCard(pile, i).setFocused(true);
			break;
		case 4:
			if (cells[pile].hasRank())
				cells[pile].setFocused(true);
			break;
		}
	}

	/**
	 * Auto-moves low cards to the foundations, recomputes the movable runs
	 * and checks for a win or loss.
	 */
	public void checkGameState()
	{
		// Repeats whole passes until one moves nothing, because playing a card can uncover another
		// that can be played; only ranks 0 and 1 are played on their own.
		boolean noAutoMove = false;
		while (!noAutoMove)
		{
			noAutoMove = true;
			for (int i = 0; i < 8; i++)
			{
				if (columnSizes[i] <= 0)
					continue;
				SaveState top = getTopCard(i);
				if (top.rank == foundationValues[top.suit] + 1)
				{
					if (top.rank <= 1)
					{
						foundationValues[top.suit]++;
						columnSizes[i]--;
						noAutoMove = false;
					}
				}
			}
			for (int i = 0; i < 4; i++)
			{
				if (!cells[i].hasRank())
					continue;
				SaveState c = cells[i];
				if (c.rank == foundationValues[c.suit] + 1)
				{
					if (c.rank <= 1)
					{
						foundationValues[c.suit]++;
						cells[i].reset();
						noAutoMove = false;
					}
				}
			}
		}
		for (int i = 0; i < 8; i++)
		{
			if (columnSizes[i] == 0)
				runStart[i] = -1;
			else if (columnSizes[i] == 1)
				runStart[i] = 0;
			else
			{
				// Walks up from the bottom card while each pair canStack; for example a column of
				// 5 whose cards 2, 3 and 4 form a run gets runStart 2.
				int run = columnSizes[i] - 1;
				for (int j = columnSizes[i] - 2; j >= 0; j--)
				{
					SaveState left = getCard(i, j);
					SaveState right = getCard(i, j + 1);
					if (canStack(left, right))
						run = j;
					else
						break;
				}
				runStart[i] = run;
			}
		}

		// The loss check runs only while the game is not lost yet, when every free cell is full
		// and no column is empty. In that case showOverlay marks the cards with a legal move, and
		// hideOverlay is called afterwards.
		boolean loseWarning = !lost;
		// The loss test needs every free cell full and no empty column; otherwise it is skipped.
		for (int i = 0; i < 4; i++)
		{
			if (!cells[i].hasRank())
				loseWarning = false;
		}
		for (int i = 0; i < 8; i++)
		{
			if (columnSizes[i] == 0)
				loseWarning = false;
		}
		if (loseWarning)
		{
			showOverlay();
			// Counts the cards showOverlay marked; none means the game is lost, and one to three
			// starts the warning blink.
			int movable = 0;
			for (int i = 0; i < 8; i++)
			{
				for (int j = 0; j < columnSizes[i]; j++)
					if (getCard(i, j).playable)
						movable++;
			}
			for (int i = 0; i < 4; i++)
				if (cells[i].playable)
					movable++;
			if (movable == 0)
			{
				lost = true;
				midlet.setMusicTrack(midlet.loseTrack);
				recordResult(false);
			}
			else if (movable <= 3)
				startBlink();
			hideOverlay();
		}

		// Foundations start at -1 and each holds ranks 0 to 12, so the game is won when all four
		// reach 12.
		boolean win = true;
		for (int i = 0; i < 4; i++)
		{
			if (foundationValues[i] != 12)
				win = false;
		}
		if (win)
		{
			won = true;
			recordResult(true);
			midlet.setMusicTrack(midlet.winTrack);
		}

		needsRepaint = true;
	}

	/**
	 * Moves the focus to the top of the column's run, or to nothing for an empty column, whose
	 * runStart is -1.
	 */
	public void selectColumn(int column)
	{
		mode = 3;
		pile = column;
		cardIndex = runStart[pile];
		updateSelection();
	}

	/**
	 * Also clears the picked mark on the free cells, which the superclass does not cover.
	 */
	public void discard()
	{
		super.discard();
		for (int i = 0; i < 4; i++)
			cells[i].setPicked(false);
	}

	/**
	 * Free cell picks are recorded here; column picks go to the superclass.
	 */
	public void commit()
	{
		discard();
		if (mode == 4)
		{
			cells[pile].setPicked(true);
			sourceKind = mode;
			sourcePile = pile;
			sourceIndex = cardIndex;
			selecting = true;
		}
		else
			super.commit();
	}

	/**
	 * Clears the columns, foundations and free cells, shuffles, deals, then focuses column 0 and
	 * clears the end of game flags.
	 */
	public void newDeal(boolean initial)
	{
		super.newDeal(initial);

		int col = 0;
		for (int i = 0; i < 8; i++)
			columnSizes[i] = 0;
		for (int i = 0; i < 4; i++)
		{
			foundationValues[i] = -1;
			cells[i].reset();
		}

		shuffleDeck();

		// Deals round robin across the eight columns, so no column gets more than one card more
		// than another.
		while (stockTop >= 0)
		{
			SaveState c = popStockCard();
			getCard(col, columnSizes[col]).copyFrom(c);
			columnSizes[col]++;

			if (++col > 7)
				col = 0;
		}

		selecting = false;
		// runStart must be computed before cardIndex is read from runStart[0].
		checkGameState();
		mode = 3;
		pile = 0;
		cardIndex = runStart[0];
		updateSelection();

		isEnded = false;
		won = false;
		lost = false;
		blinking = false;
	}

	/**
	 * Each time the scores open, the wide layout starts on the streaks page.
	 */
	public void showScores(boolean gameEnd)
	{
		super.showScores(gameEnd);
		statsPage = 0;
	}

	public void paintScores(Graphics g)
	{
		int w = GameMidlet.screenWidth;
		int h = GameMidlet.screenHeight;

		int bgx = (w - backgroundImage.getWidth()) / 2;
		int bgy = h - backgroundImage.getHeight();
		backgroundImage.draw(g, bgx, bgy);

		if (!midlet.isWideScreen())
		{
			int imgx = (w - background.getWidth()) / 2;
			background.draw(g, imgx, 0);
		}

		int bw = 88;
		int padding = 2;

		// Box height is three text lines plus 16 pixels; for a 10 pixel font, 46.
		int bh = midlet.menuFont.getHeight() * 3;
		bh += 4;
		bh += 2 * padding + 8;
		int bgap = 2;
		int totalH = bh * 3 - bgap;

		int boxX = (w - bw) / 2;
		int boxY = background.getHeight() + (h - background.getHeight() - totalH) / 2;

		// The wide layout shows one page at a time with a frame above and one below; the portrait
		// layout stacks all three bars, each overlapping the one above by one pixel.
		if (midlet.isWideScreen())
		{
			boxY = (h - bh) / 2;
			if (statsPage == 0)
				paintStatsBar(g, "Streaks", bestWinStreak, bestLossStreak, boxX, boxY);
			else if (statsPage == 1)
				paintStatsBar(g, "Total", totalWins, totalGames, boxX, boxY);
			else
			{
				int wins = 0;
				int losses = 0;
				if (lastWasWin)
					wins = currentStreak;
				else
					losses = currentStreak;
				paintStatsBar(g, "Current", wins, losses, boxX, boxY);
			}

			Sprite swipe = backgroundSheet.getFrame((short)1);
			Sprite swipeEnter = backgroundSheet.getFrame((short)14);
			int swipey = (boxY - swipe.getHeight()) / 2;
			int swipex = (w - swipe.getWidth()) / 2;
			swipe.draw(g, swipex, swipey);
			swipeEnter.draw(g, swipex, boxY + bh + swipey + 2);
		}
		else
		{
			paintStatsBar(g, "Total", totalWins, totalGames, boxX, boxY);
			paintStatsBar(g, "Streaks", bestWinStreak, bestLossStreak, boxX, boxY + bh - 1);
			int wins = 0;
			int losses = 0;
			if (lastWasWin)
				wins = currentStreak;
			else
				losses = currentStreak;
			paintStatsBar(g, "Current", wins, losses, boxX, boxY + bh * 2 - 2);
		}
	}

	/**
	 * Draws a titled box with a Won and a Lost column, a header row and the two values under a
	 * divider line.
	 */
	public void paintStatsBar(Graphics g, String title, int won, int lost, int x, int y)
	{
		int padding = 2;
		int w = 88;
		// Half of six text lines plus 31 pixels; a 10 pixel font gives (60 + 31) / 2 = 45.
		int h = midlet.menuFont.getHeight() * 6;
		h += 7;
		h += 4 * (2 * padding) + 8;
		h /= 2;
		drawButton(g, title, x, y, w, h);
		int mid = y + getButtonHeight() + (h - getButtonHeight()) / 2;
		g.setColor(0xfdc800);
		g.drawLine(x + 1, mid, x+w-1, mid);
		g.setColor(0x000000);
		g.drawLine(x + 1, mid + 1, x+w-1, mid+1);

		g.setColor(0x5001);
		g.fillRect(x + 1, y + getButtonHeight() + 1, w - 1, midlet.menuFont.getHeight() + 2*padding);

		int vmid = x + w / 2;
		g.setColor(0xfdc800);
		g.drawLine(vmid, y + getButtonHeight(), vmid, y + h);

		int ty = y + getButtonHeight() + padding + 1;
		midlet.menuFont.drawAligned(g, "Won", x, ty, w/2, (short)3);
		midlet.menuFont.drawAligned(g, "Lost", x+w/2, ty, w/2, (short)3);

		ty = mid + padding + 1;
		midlet.menuFont.drawAligned(g, "" + won, x, ty, w/2, (short)3);
		midlet.menuFont.drawAligned(g, "" + lost, x+w/2, ty, w/2, (short)3);
	}

	public void tickScores() {}

	/**
	 * Keys 6 and 1 step through the three score pages with wrap around; other keys go to the
	 * superclass.
	 */
	public void handleScoresKey(int key)
	{
		if (key == 6)
		{
			statsPage++;
			if (statsPage > 2)
				statsPage = 0;
		}
		else if (key == 1)
		{
			statsPage--;
			if (statsPage < 0)
				statsPage = 2;
		}
		else
			super.handleScoresKey(key);
	}

	/**
	 * Adds a win to totalWins and any other result to totalGames, then extends the streak of the
	 * same kind or starts a new one at 1; for example three wins then a loss leave currentStreak 1
	 * with lastWasWin false.
	 */
	public void recordResult(boolean win)
	{
		if (win)
			totalWins++;
		else
			totalGames++;

		if (win == lastWasWin)
			currentStreak++;
		else
		{
			currentStreak = 1;
			lastWasWin = win;
		}

		// The best streak of the current kind is raised when the current streak passes it.
		if (lastWasWin)
		{
			if (currentStreak > bestWinStreak)
				bestWinStreak = currentStreak;
		}
		else
		{
			if (currentStreak > bestLossStreak)
				bestLossStreak = currentStreak;
		}
	}
}
