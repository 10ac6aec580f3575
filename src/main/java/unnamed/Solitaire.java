/*
 * Holds the state and drawing code for one card-game screen: a 52-card deck shuffled in place and
 * dealt from the end through stockTop, ten Tween piles, pause and game-over popup menus, a scores
 * view and a scrollable key-tips help overlay. The host drives it through update, tick, paint and
 * handleKey, and the help overlay claims keys and ticks first, then the scores view, then the
 * game, whose keys go to the open menu or the hint overlay. drawCardFull redraws a card only when
 * needsRepaint or that card's dirty flag is set. initialize must run after GameMidlet.instance
 * exists, because the menus take its fonts. saveState and loadState share one field order, and an
 * ended game stores only its ended flag.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Solitaire {
    public GameMidlet midlet;
    /**
     * drawCardFull takes RANK_IMAGES or its HILITE twin for cards whose isRed is true, and the two
     * DIM tables for all other cards.
     */
    public short[] RANK_IMAGES = new short[13];
    public short[] RANK_IMAGES_DIM = new short[13];
    public short[] RANK_IMAGES_HILITE = new short[13];
    public short[] RANK_IMAGES_DIM_HILITE = new short[13];
    public short[] SUIT_IMAGES = new short[4];
    public short[] CORNER_IMAGES = new short[4];
    public short[] MID_IMAGES = new short[4];

    /**
     * The popup that gets keys and paints over the table, or null while play is live; onKey
     * compares it by identity with pauseMenu and gameOverMenu to choose which action table
     * applies.
     */
    public PopupList currentMenu;
    public PopupList pauseMenu = new PopupList();
    public PopupList gameOverMenu = new PopupList();
    public SpriteSheet backgroundSheet;
    public Sprite backgroundImage;
    public short[] spareIndices = new short[5];
    /**
     * The six ints from here to sourceIndex, plus selecting, are written by saveState and read by
     * loadState in declaration order, so adding or moving one means changing both methods.
     */
    public int mode;
    public int pile;
    public int cardIndex;
    public int sourceKind;
    public int sourcePile;
    public int sourceIndex;
    /**
     * The deck objects are created once in the constructor; shuffleDeck and loadState change their
     * contents but keep the same objects in the array.
     */
    public SaveState[] cards = new SaveState[52];
    /**
     * Index of the next card popStockCard returns: shuffleDeck sets it to 51 and each pop lowers
     * it by one, reaching -1 after all 52 are taken.
     */
    public int stockTop;

    public Tween[] piles = new Tween[10];

    public boolean selecting;
    public boolean isEnded;
    public int level;
    public int score;
    public Stopwatch timer = new Stopwatch();

    public boolean showingScores;
    public boolean showExitMenu;
    public int cursor;
    public Stopwatch blinkTimer = new Stopwatch();
    /**
     * When true, drawCardFull redraws every card rather than only dirty ones; menu, overlay and
     * scores changes set it.
     */
    public boolean needsRepaint;

    /**
     * Eight help-row slots, of which drawHelp lays out the first rowCount; row 0 is the heading,
     * and rows 1 and 2 show keyTips icons in place of title text.
     */
    public String[] rowTitles = new String[8];
    public String[] rowValues = new String[8];
    public int rowCount;
    /**
     * firstRow is the first visible help row; lastRow is the largest firstRow at which the final
     * row still fits, or -1 until drawHelp has measured it.
     */
    public int firstRow;
    public int lastRow;

    /**
     * While true, onKey spends the next key on dismissing the overlay, and card drawing drops the
     * focus and pick tints and marks unplayable cards instead.
     */
    public boolean showingHints;

    public int newScoreIndex;

    public Solitaire() {
        int i;
        // Every card and pile slot gets its object here, so shuffleDeck, loadState and the drawing
        // code can use the slots without null checks.
        for (i = 0; i < 52; ++i) {
            this.cards[i] = new SaveState();
        }

        for (i = 0; i < 10; ++i) {
            this.piles[i] = new Tween();
        }

        // Starting as ended makes the first update deal a new game. newScoreIndex of -1 means no
        // new score is shown.
        this.isEnded = true;
        this.newScoreIndex = -1;
        this.needsRepaint = true;
    }

    public void initialize() {
        // Frame numbers into backgroundSheet per rank. Each HILITE table holds the same numbers as
        // its plain table, so in drawCardFull the highlight flag changes only where the rank goes
        // and whether the suit mark is drawn.
        this.RANK_IMAGES[0] = 1;
        this.RANK_IMAGES[1] = 2;
        this.RANK_IMAGES[2] = 3;
        this.RANK_IMAGES[3] = 4;
        this.RANK_IMAGES[4] = 5;
        this.RANK_IMAGES[5] = 6;
        this.RANK_IMAGES[6] = 7;
        this.RANK_IMAGES[7] = 8;
        this.RANK_IMAGES[8] = 9;
        this.RANK_IMAGES[9] = 10;
        this.RANK_IMAGES[10] = 11;
        this.RANK_IMAGES[11] = 12;
        this.RANK_IMAGES[12] = 44;
        this.RANK_IMAGES_DIM[0] = 14;
        this.RANK_IMAGES_DIM[1] = 15;
        this.RANK_IMAGES_DIM[2] = 16;
        this.RANK_IMAGES_DIM[3] = 17;
        this.RANK_IMAGES_DIM[4] = 18;
        this.RANK_IMAGES_DIM[5] = 19;
        this.RANK_IMAGES_DIM[6] = 20;
        this.RANK_IMAGES_DIM[7] = 21;
        this.RANK_IMAGES_DIM[8] = 22;
        this.RANK_IMAGES_DIM[9] = 23;
        this.RANK_IMAGES_DIM[10] = 24;
        this.RANK_IMAGES_DIM[11] = 25;
        this.RANK_IMAGES_DIM[12] = 43;
        this.RANK_IMAGES_HILITE[0] = 1;
        this.RANK_IMAGES_HILITE[1] = 2;
        this.RANK_IMAGES_HILITE[2] = 3;
        this.RANK_IMAGES_HILITE[3] = 4;
        this.RANK_IMAGES_HILITE[4] = 5;
        this.RANK_IMAGES_HILITE[5] = 6;
        this.RANK_IMAGES_HILITE[6] = 7;
        this.RANK_IMAGES_HILITE[7] = 8;
        this.RANK_IMAGES_HILITE[8] = 9;
        this.RANK_IMAGES_HILITE[9] = 10;
        this.RANK_IMAGES_HILITE[10] = 11;
        this.RANK_IMAGES_HILITE[11] = 12;
        this.RANK_IMAGES_HILITE[12] = 44;
        this.RANK_IMAGES_DIM_HILITE[0] = 14;
        this.RANK_IMAGES_DIM_HILITE[1] = 15;
        this.RANK_IMAGES_DIM_HILITE[2] = 16;
        this.RANK_IMAGES_DIM_HILITE[3] = 17;
        this.RANK_IMAGES_DIM_HILITE[4] = 18;
        this.RANK_IMAGES_DIM_HILITE[5] = 19;
        this.RANK_IMAGES_DIM_HILITE[6] = 20;
        this.RANK_IMAGES_DIM_HILITE[7] = 21;
        this.RANK_IMAGES_DIM_HILITE[8] = 22;
        this.RANK_IMAGES_DIM_HILITE[9] = 23;
        this.RANK_IMAGES_DIM_HILITE[10] = 24;
        this.RANK_IMAGES_DIM_HILITE[11] = 25;
        this.RANK_IMAGES_DIM_HILITE[12] = 43;
        // Per-suit frame numbers for suits 0 to 3, matching the suit that shuffleDeck derives as i
        // / 13.
        this.SUIT_IMAGES[0] = 37;
        this.SUIT_IMAGES[1] = 40;
        this.SUIT_IMAGES[2] = 38;
        this.SUIT_IMAGES[3] = 39;
        this.CORNER_IMAGES[0] = 13;
        this.CORNER_IMAGES[1] = 28;
        this.CORNER_IMAGES[2] = 30;
        this.CORNER_IMAGES[3] = 26;
        this.MID_IMAGES[0] = 32;
        this.MID_IMAGES[1] = 34;
        this.MID_IMAGES[2] = 29;
        this.MID_IMAGES[3] = 33;
        // This must come before buildPauseMenu and the setFonts calls below, since both read fonts
        // from the midlet.
        this.midlet = GameMidlet.instance;
        this.currentMenu = null;
        this.buildPauseMenu();
        // The ids passed to addTextItem are the ids onKey switches on, and select(14) starts the
        // cursor on Replay.
        GameMidlet.styleMenu(this.gameOverMenu);
        this.gameOverMenu.addTextItem(14, "Replay");
        this.gameOverMenu.addTextItem(3, "Hiscores");
        this.gameOverMenu.addTextItem(13, "Main Menu");
        this.gameOverMenu.title = "Game Over";
        this.gameOverMenu.select(14);
        this.gameOverMenu.setFonts(this.midlet.menuFont, this.midlet.titleFont);
        // Row 0 is the heading; getRowHeight still measures its title and value strings through
        // wrapLines, so these entries give it text to measure, though drawHelp draws neither.
        this.rowTitles[0] = "a";
        this.rowValues[0] = "a";
    }

    /**
     * Both sound items are added here; setCurrentMenu then disables whichever one does not match
     * the current sound setting, so ids 8 and 9 behave as a single toggle.
     */
    public void buildPauseMenu() {
        GameMidlet.styleMenu(this.pauseMenu);
        this.pauseMenu.addTextItem(1, "Resume");
        this.pauseMenu.addTextItem(24, "Restart");
        this.pauseMenu.addTextItem(5, "Help");
        this.pauseMenu.addTextItem(3, "Hiscores");
        this.pauseMenu.addTextItem(8, "Sound is on");
        this.pauseMenu.addTextItem(9, "Sound is off");
        this.pauseMenu.addTextItem(13, "Main Menu");
        this.pauseMenu.title = "Pause";
        this.pauseMenu.select(1);
        this.pauseMenu.setFonts(this.midlet.menuFont, this.midlet.titleFont);
    }

    /**
     * While the scores are not shown, an ended game is dealt again before onRestart.
     */
    public void update() {
        if (!this.showingScores) {
            if (this.isEnded) {
                // newDeal drops the hint overlay and requests a full repaint; after it runs
                // isEnded is still true, so later calls reach it again unless other code clears
                // the flag.
                this.newDeal(true);
            }

            this.onRestart();
        }
    }

    public boolean loadAssets() {
        // Reuses the sheet already held by the midlet's klondikeGame, so the sheet and background
        // load once. Both paths return true.
        if (GameMidlet.instance.klondikeGame.backgroundSheet != null) {
            this.backgroundSheet = GameMidlet.instance.klondikeGame.backgroundSheet;
            this.backgroundImage = GameMidlet.instance.klondikeGame.backgroundImage;
            return true;
        } else {
            this.backgroundSheet = new SpriteSheet("solitaire_common");
            this.backgroundImage = Sprite.load("/background.png");
            return true;
        }
    }

    public void showOverlay() {
        this.showingHints = true;
        this.needsRepaint = true;
    }

    public void hideOverlay() {
        this.showingHints = false;
        this.needsRepaint = true;
    }

    /**
     * Opening the pause menu enables only the sound item that names the current setting (8 when
     * sound is on, 9 when off), and choosing it flips the setting in onKey. Each time a menu is
     * set, its cursor returns to Resume or Replay.
     */
    public void setCurrentMenu(PopupList popup) {
        this.currentMenu = popup;
        if (popup == this.pauseMenu) {
            if (SoundManager.isEnabled()) {
                this.pauseMenu.disableItem(9);
                this.pauseMenu.enableItem(8);
            } else {
                this.pauseMenu.enableItem(9);
                this.pauseMenu.disableItem(8);
            }

            this.pauseMenu.select(1);
        } else if (popup == this.gameOverMenu) {
            this.gameOverMenu.select(14);
        }

    }

    /**
     * update reaches this with true for the first deal, and the Restart and Replay items reach it
     * with false.
     */
    public void newDeal(boolean initial) {
        this.showingHints = false;
        this.needsRepaint = true;
    }

    /**
     * onKey calls this after handing control to the help screen or the main menu.
     */
    public void onExit() {
    }

    /**
     * update calls this on each call made while the scores view is hidden.
     */
    public void onRestart() {
    }

    /**
     * showExitMenu decides whether hideScores returns to the main menu.
     */
    public void showScores(boolean showExitMenu) {
        // Resets the cursor and starts blinkTimer, the timer isBlinkOn reads.
        this.showingScores = true;
        this.showExitMenu = showExitMenu;
        this.cursor = 0;
        this.blinkTimer.start(1000L);
        this.needsRepaint = true;
    }

    public void hideScores() {
        this.showingScores = false;
        if (this.showExitMenu) {
            this.midlet.showMenu(this.midlet.mainMenu);
        }

        this.needsRepaint = true;
    }

    /**
     * -7 and -6 both leave the scores view, 1 and 6 move the cursor by one, and other keys do
     * nothing here.
     */
    public void handleScoresKey(int key) {
        switch (key) {
            case -7:
            case -6:
                this.hideScores();
                break;
            case 1:
                --this.cursor;
                break;
            case 6:
                ++this.cursor;
        }

    }

    public void paintScores(Graphics g) {
    }

    public void tickScores() {
    }

    /**
     * On for the first 500 ms of each second since blinkTimer started, off for the next 500; e.g.
     * 1200 ms gives 2, so on.
     */
    public boolean isBlinkOn() {
        return (int) (this.blinkTimer.getElapsed() / 500L) % 2 == 0;
    }

    /**
     * Draws a panel at (x, y) with a header band getButtonHeight tall across its top, the label
     * drawn 3 pixels below the top edge, and a one-pixel shadow along the right and bottom.
     */
    public void drawButton(Graphics g, String label, int x, int y, int width, int height) {
        int buttonHeight = this.getButtonHeight();
        g.setColor(13057);
        g.fillRect(x, y, width, height);
        g.setColor(16631808);
        g.drawRect(x, y, width, height);
        g.setColor(0);
        // The shadow lines are one pixel outside the drawRect outline, so the button covers width
        // + 2 by height + 2 pixels.
        g.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
        g.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);
        g.setColor(16631808);
        g.drawLine(x, y + buttonHeight, x + width, y + buttonHeight);
        g.setColor(0);
        g.drawLine(x + 1, y + buttonHeight + 1, x + width - 1, y + buttonHeight + 1);
        g.drawLine(x + 1, y + buttonHeight + 1, x + 1, y + height - 1);
        g.setColor(6684774);
        // The header fill stops one pixel short of the divider at y + buttonHeight, and the next
        // four lines edge it in two colours.
        g.fillRect(x + 1, y + 1, width - 1, buttonHeight - 1);
        g.setColor(11763891);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + buttonHeight - 1);
        g.setColor(2097184);
        g.drawLine(x + 1, y + buttonHeight - 1, x + width - 1, y + buttonHeight - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + buttonHeight - 1);
        if (label != null) {
            this.midlet.menuFont.drawAligned(g, label, x, y + 3, width, (short) 3);
        }

    }

    /**
     * The font height plus 5 leaves room around the label drawn at y + 3; for example, a 12-pixel
     * font gives 17.
     */
    public int getButtonHeight() {
        return this.midlet.menuFont.getHeight() + 5;
    }

    /**
     * Expects ten scores sorted from highest to lowest, and returns the new entry's index, or -1
     * if the value is not added.
     */
    public int insertScore(int[] scores, int value) {
        int position;
        // A value equal to the last entry is still added and pushes the old last entry out.
        if (value < scores[9]) {
            return -1;
        } else {
            position = -1;

            int i;
            // Finds the lowest-placed entry strictly greater than value; because the test is
            // strict, a new score lands above any equal scores already in the table.
            for (i = 9; i >= 0; --i) {
                if (scores[i] > value) {
                    position = i;
                    break;
                }
            }

            // Shifts the entries after position down one place and drops the old scores[9]. For
            // example, with 100, 90, ..., 10 and value 55, position is 4, entries 5 to 8 move to 6
            // to 9, and 55 is stored at index 5, which is returned. A value above scores[0] leaves
            // position at -1 and goes to index 0.
            for (i = 8; i > position; --i) {
                scores[i + 1] = scores[i];
            }

            scores[position + 1] = value;
            return position + 1;
        }
    }

    public void paint(Graphics g) {
        if (this.showingScores) {
            // The scores view replaces the table entirely rather than drawing over it.
            this.paintScores(g);
        } else {
            paintTable(g);
        }

        // Help is drawn as an overlay on top of the game
        if (helpOpen) {
            drawHelp(g);
        }
    }

    public boolean handleKey(int key) {
        // Help takes every key first, then the scores, and only then the game and its menus.
        if (helpOpen) {
            handleHelpKey(key);
            return true;
        }

        if (this.showingScores) {
            this.handleScoresKey(key);
            return true;
        }

        return onKey(key);
    }

    public void tick() {
        // Skip game logic updates while help is displayed
        if (helpOpen) {
            return;
        }

        // The scores view and the game never tick in the same call.
        if (this.showingScores) {
            this.tickScores();
        } else {
            updateGame();
        }
    }

    /**
     * Piles are painted first so that the open menu appears over them.
     */
    public void paintTable(Graphics g) {
        for (int i = 0; i < 10; i++) {
            if (piles[i].isRunning()) {
                piles[i].draw(g);
            }
        }

        if (currentMenu != null) {
            currentMenu.paint(g);
        }
    }

    /**
     * Returns whether the key was consumed; with no menu open it returns false even after key 57
     * opens the hint overlay.
     */
    public boolean onKey(int key) {
        boolean handled = false;
        // Any key while the hint overlay is showing only dismisses it.
        if (this.showingHints) {
            this.hideOverlay();
            return true;
        } else {
            if (this.currentMenu != null) {
                // The menu moves its cursor first, so the id read next already reflects this key.
                this.currentMenu.handleKey(key);
                int id = this.currentMenu.getCursorId();
                if (this.currentMenu == this.pauseMenu) {
                    switch (key) {
                        // -7 closes the pause menu without acting, and -6 acts on the item under
                        // the cursor.
                        case -7:
                            this.currentMenu = null;
                            handled = true;
                            break;
                        case -6:
                            switch (id) {
                                case 1:
                                    this.currentMenu = null;
                                    handled = true;
                                    break;
                                case 3:
                                    this.showScores(false);
                                    handled = true;
                                    break;
                                case 5:
                                    // The flag is cleared before the help screen opens so that
                                    // help is not treated as launched from the main menu.
                                    this.midlet.returnToMenuFromHelp = false;
                                    this.midlet.showHelpScreen(1);
                                    this.onExit();
                                    handled = true;
                                    break;
                                // Item 8 is enabled while sound is on, so choosing it turns sound
                                // off. setCurrentMenu then swaps which toggle item is enabled and
                                // puts the cursor back on Resume, and select moves it onto the
                                // newly enabled item; case 9 does the same in reverse.
                                case 8:
                                    SoundManager.setEnabled(false);
                                    this.setCurrentMenu(this.currentMenu);
                                    this.currentMenu.select(9);
                                    handled = true;
                                    break;
                                case 9:
                                    SoundManager.setEnabled(true);
                                    SoundManager.playOnce(this.midlet.menuSoundTrack);
                                    this.setCurrentMenu(this.currentMenu);
                                    this.currentMenu.select(8);
                                    handled = true;
                                    break;
                                case 13:
                                    this.currentMenu = null;
                                    this.midlet.showMenu(this.midlet.mainMenu);
                                    this.onExit();
                                    handled = true;
                                    break;
                                case 24:
                                    // Deals afresh and drops straight back to the table.
                                    this.newDeal(false);
                                    this.currentMenu = null;
                                    handled = true;
                            }
                    }
                } else if (this.currentMenu == this.gameOverMenu) {
                    switch (key) {
                        case -7:
                            // Marking the game ended makes the next update deal a fresh game.
                            this.isEnded = true;
                            this.midlet.showMenu(this.midlet.mainMenu);
                            handled = true;
                            this.newScoreIndex = -1;
                            break;
                        case -6:
                            switch (id) {
                                case 3:
                                    // Passing false means leaving the scores view returns here
                                    // rather than going to the main menu.
                                    this.showScores(false);
                                    break;
                                case 13:
                                    this.isEnded = true;
                                    this.currentMenu = null;
                                    this.midlet.showMenu(this.midlet.mainMenu);
                                    this.onExit();
                                    handled = true;
                                    this.newScoreIndex = -1;
                                    break;
                                case 14:
                                    this.newDeal(false);
                                    this.currentMenu = null;
                                    handled = true;
                                    this.newScoreIndex = -1;
                            }
                    }
                }

                // The cursor-movement keys count as consumed on either menu, even when no item
                // acted.
                if (key == 1 || key == 6 || key == 2 || key == 5) {
                    handled = true;
                }

                // Closing a menu exposes the table beneath it, so every card must be redrawn.
                if (this.currentMenu == null) {
                    this.needsRepaint = true;
                }

                return handled;
            } else {
                if (key == 57) {
                    this.showOverlay();
                }

                return handled;
            }
        }
    }

    public void updateGame() {
    }

    /**
     * Draws frame 0 of backgroundSheet, then an optional focus band, then an inner fill inset one
     * pixel further whose colour depends on focus. For a 30 by 40 sprite, the band spans x+1 to
     * x+28 and the inner fill spans x+2 to x+27; the end lines are one pixel shorter than the
     * fills, which rounds the corners.
     */
    public void drawEmptySlot(Graphics g, int x, int y, boolean isFocused, boolean isHighlight) {
        // The hint overlay suppresses the focus tint on empty slots too.
        if (this.showingHints) {
            isFocused = false;
        }

        Sprite sprite = null;
        if (isHighlight) {
            sprite = this.backgroundSheet.getFrame((short) 0);
        } else {
            sprite = this.backgroundSheet.getFrame((short) 0);
        }

        sprite.draw(g, x, y);
        if (isFocused) {
            g.setColor(16776960);
            g.fillRect(x + 2, y + 1, sprite.getWidth() - 4, sprite.getHeight() - 2);
            g.drawLine(x + sprite.getWidth() - 2, y + 2, x + sprite.getWidth() - 2, y + sprite.getHeight() - 3);
            g.drawLine(x + 1, y + 2, x + 1, y + sprite.getHeight() - 3);
        }
        {
            if (isFocused) {
                g.setColor(16766976);
            } else {
                g.setColor(15885602);
            }

            g.fillRect(x + 3, y + 2, sprite.getWidth() - 6, sprite.getHeight() - 4);
            g.drawLine(x + sprite.getWidth() - 3, y + 3, x + sprite.getWidth() - 3, y + sprite.getHeight() - 4);
            g.drawLine(x + 2, y + 3, x + 2, y + sprite.getHeight() - 4);
        }
    }

    /**
     * Black fill with one colour on the top and left edges and another on the bottom and right;
     * the right edge is drawn at x + width, one pixel beyond the fill.
     */
    public void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(12289);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(51459);
        g.drawLine(x + 1, y + height - 1, x + width, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height - 1);
    }

    /**
     * Fills a background two pixels wider and taller than the text, in the highlight colour only
     * when val is 1.
     */
    public void drawMenuItem(Graphics g, String str, int x, int y, int val) {
        int width = this.midlet.menuFont.getStringWidth(str);
        byte textOffset = 1;
        // For the single string "1", the box starts one pixel further left and is three pixels
        // wider, while the text stays at x + 1 because the offset grows to 2.
        if (str.equals("1")) {
            width += 3;
            --x;
            textOffset = 2;
        }

        if (val == 1) {
            g.setColor(15885602);
        } else {
            g.setColor(0);
        }

        g.fillRect(x, y, width + 2, this.midlet.menuFont.getHeight() + 2);
        this.midlet.menuFont.drawText(g, str, x + textOffset, y + 1);
    }

    public void drawSlot(Graphics g, int x, int y, int height) {
        Sprite topSprite = null;
        Sprite bottomSprite = null;
        if (this.midlet.isWideScreen()) {
            topSprite = this.backgroundSheet.getFrame((short) 42);
            bottomSprite = this.backgroundSheet.getFrame((short) 45);
        } else {
            topSprite = this.backgroundSheet.getFrame((short) 42);
            bottomSprite = this.backgroundSheet.getFrame((short) 45);
        }

        // Two vertical lines run between the top and bottom caps. For example, with height 60 and
        // 8-pixel caps, the lines span 44 pixels, from y + 8 to y + 51, at x and at x + capWidth +
        // 1, while the caps sit at x + 1.
        int lineLength = height - topSprite.getHeight() - bottomSprite.getHeight();
        int lineTop = y + topSprite.getHeight();
        int lineBottom = y + topSprite.getHeight() + lineLength - 1;
        int leftX = x;
        int rightX = x + topSprite.getWidth() + 1;
        g.setColor(12289);
        g.drawLine(leftX, lineTop, leftX, lineBottom);
        g.setColor(7849849);
        g.drawLine(rightX, lineTop, rightX, lineBottom);
        topSprite.draw(g, x + 1, y);
        bottomSprite.draw(g, x + 1, y + height - bottomSprite.getHeight());
    }

    /**
     * Centres a title-font message in a double-outlined box padded 13 pixels across and 5 down.
     * For example, with 100-pixel text and a 12-pixel font on a 240 by 320 screen, the box is 126
     * by 21 at (57, 149).
     */
    public void drawCenteredMessage(Graphics g, String str) {
        int padX = 13;
        int padY = 5;
        int w = this.midlet.titleFont.getStringWidth(str) + 2 * padX;
        int h = this.midlet.titleFont.getHeight() + 2 * padY - 1;
        int x = (GameMidlet.getScreenWidth() - w) / 2;
        int y = (GameMidlet.getScreenHeight() - h) / 2;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(16777024);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        this.midlet.titleFont.drawText(g, str, x + padX, y + padY);
    }

    /**
     * Normal face with the centre mark and without the highlight layout.
     */
    public void drawCard(Graphics g, SaveState card, int pos_x, int pos_y) {
        drawCardFull(g, card, pos_x, pos_y, true, false);
    }


    public void drawCardHighlighted(Graphics g, SaveState card, int pos_x, int pos_y) {
        drawCardFull(g, card, pos_x, pos_y, true, true);
    }

    /**
     * Draws nothing unless a full repaint is pending or the card is dirty, and clears dirty after
     * drawing, so repeated paints skip unchanged cards until needsRepaint or dirty is set again.
     */
    public void drawCardFull(Graphics g, SaveState card, int pos_x, int pos_y, boolean drawCenter, boolean highlight) {
        if (this.needsRepaint || card.dirty) {
            boolean focused = card.focused;
            boolean picked = card.picked;
            // The hint overlay hides the focus and pick tints.
            if (this.showingHints) {
                picked = focused = false;
            }

            // A face-down card is drawn as an empty slot.
            if (!card.faceUp) {
                // Passes the card's own focus, since drawEmptySlot clears focus itself while the
                // hint overlay is showing.
                drawEmptySlot(g, pos_x, pos_y, card.focused, highlight);
                card.dirty = false;
            } else {
                Sprite card_sprite = null;
                if (highlight) {
                    card_sprite = this.backgroundSheet.getFrame((short) 0);
                } else {
                    card_sprite = this.backgroundSheet.getFrame((short) 0);
                }

                card_sprite.draw(g, pos_x, pos_y);
                if (focused || picked || this.showingHints && !card.playable) {
                    // Tint priority: an unplayable card under the hint overlay, then focus and pick
                    // together, then focus alone, then pick alone.
                    if (this.showingHints && !card.playable) {
                        g.setColor(12829635);
                    } else if (focused && picked) {
                        g.setColor(65502);
                    } else if (focused) {
                        g.setColor(16776960);
                    } else {
                        g.setColor(65280);
                    }

                    // The tint uses the same inset and rounded corners as the focus band in
                    // drawEmptySlot.
                    g.fillRect(pos_x + 2, pos_y + 1, card_sprite.getWidth() - 4, card_sprite.getHeight() - 2);
                    g.drawLine(pos_x + card_sprite.getWidth() - 2, pos_y + 2, pos_x + card_sprite.getWidth() - 2, pos_y + card_sprite.getHeight() - 3);
                    g.drawLine(pos_x + 1, pos_y + 2, pos_x + 1, pos_y + card_sprite.getHeight() - 3);
                }

                Sprite rank_sprite = null;
                // The four rank tables have 13 entries and are indexed by card.rank; the
                // suit and centre tables have 4 and are indexed by card.suit.
                if (card.isRed()) {
                    if (highlight) {
                        rank_sprite = this.backgroundSheet.getFrame(this.RANK_IMAGES_HILITE[card.rank]);
                    } else {
                        rank_sprite = this.backgroundSheet.getFrame(this.RANK_IMAGES[card.rank]);
                    }
                } else if (highlight) {
                    rank_sprite = this.backgroundSheet.getFrame(this.RANK_IMAGES_DIM_HILITE[card.rank]);
                } else {
                    rank_sprite = this.backgroundSheet.getFrame(this.RANK_IMAGES_DIM[card.rank]);
                }

                Sprite suit_sprite = this.backgroundSheet.getFrame(this.SUIT_IMAGES[card.suit]);
                Sprite mid_sprite = this.backgroundSheet.getFrame(this.MID_IMAGES[card.suit]);
                // center_x is one pixel right of the card's middle. Without highlight, the rank
                // ends at center_x and the suit mark starts one pixel after it; with highlight,
                // the rank alone is centred on it and no suit mark is drawn.
                int center_x = pos_x + card_sprite.getWidth() / 2;
                center_x += 1;
                int rank_y = pos_y + 2;
                if (highlight) {
                    rank_sprite.draw(g, center_x - rank_sprite.getWidth() / 2, rank_y);
                } else {
                    rank_sprite.draw(g, center_x - rank_sprite.getWidth(), rank_y);
                    suit_sprite.draw(g, center_x + 1, rank_y);
                }

                if (drawCenter) {
                    // The centre mark is centred in the space below the rank. For example, on a 30
                    // by 40 card at (0, 0) with a 10-pixel rank and a 10 by 10 mark, center_y is
                    // 12, space_h is 28, and the mark goes at (10, 21).
                    int center_y = rank_y + rank_sprite.getHeight();
                    int space_h = pos_y + card_sprite.getHeight() - center_y;
                    mid_sprite.draw(g, pos_x + (card_sprite.getWidth() - mid_sprite.getWidth()) / 2, center_y + (space_h - mid_sprite.getHeight()) / 2);
                }

                card.dirty = false;
            }
        }
    }

    /**
     * Callers must check that stockTop is at least 0, because the index is used without a check.
     */
    public SaveState popStockCard() {
        SaveState card = this.cards[this.stockTop];
        --this.stockTop;
        return card;
    }

    public void shuffleDeck() {
        int i;
        for (i = 0; i < 52; ++i) {
            // Card i gets rank i % 13 and suit i / 13; for example, i = 27 gives rank 1, suit 2.
            this.cards[i].setRankSuit((byte) (i % 13), (byte) (i / 13));
            this.cards[i].dirty = true;
            this.cards[i].setPlayable(false);
            this.cards[i].setFocused(false);
            this.cards[i].setPicked(false);
        }

        // Makes 52 random swaps, each moving contents through a temporary SaveState with copyFrom,
        // so the array keeps the same objects.
        for (i = 0; i < 52; ++i) {
            int first = this.midlet.nextRandom() % 52;
            int second = this.midlet.nextRandom() % 52;
            SaveState temp = new SaveState();
            temp.copyFrom(this.cards[first]);
            this.cards[first].copyFrom(this.cards[second]);
            this.cards[second].copyFrom(temp);
        }

        this.stockTop = 51;
    }

    /**
     * helpOpen routes keys, ticks and an extra paint pass to the help overlay. helpPainted holds
     * back help keys until drawHelp has run since the last one, so each key acts on a laid-out
     * screen with lastRow known.
     */
    public boolean helpOpen;
    public boolean helpPainted;

    public void drawHelp(Graphics g) {
        int screenW = GameMidlet.screenWidth;
        int screenH = GameMidlet.screenHeight;

        // The box takes five sixths of each screen dimension, or the whole screen when wide; for
        // example, 240 by 320 gives 200 by 266 at (20, 27) with 256 pixels available for rows.
        int boxW = (screenW * 5) / 6;
        int boxH = (screenH * 5) / 6;

        if (this.midlet.isWideScreen()) {
            boxW = screenW;
            boxH = screenH;
        }

        int boxX = (screenW - boxW) / 2;
        int boxY = (screenH - boxH) / 2;
        int border = 3;
        int padding = 2;
        int rowGap = 4;
        // The content width leaves room for the border and padding and for the scroll-arrow sprite
        // plus 2 pixels; the title column is as wide as the first keyTips icon, and the value
        // column takes the rest.
        int contentW = boxW - border * 2 - padding * 3 - (this.backgroundSheet.getFrame((short) 1).getWidth() + 2);
        int titleW = this.midlet.keyTips.getFrame((short) 0).getWidth();
        int valueW = contentW - titleW;
        int availableH = boxH - padding * 2 - border * 2;
        int usedH = 0;
        BitmapFont font = this.midlet.menuFont;

        // This is where scrolling from handleHelpKey is clamped: below 0, and beyond lastRow once
        // lastRow is known.
        if (this.firstRow < 0) {
            this.firstRow = 0;
        }

        if (this.lastRow != -1 && this.firstRow > this.lastRow) {
            this.firstRow = this.lastRow;
        }

        int startRow = this.firstRow;
        int endRow = this.firstRow;
        int visibleRows = 0;

        // Adds rows from firstRow until the next one would overflow, counting a 4-pixel gap after
        // each. For example, with 256 pixels available and 30-pixel rows, seven rows fit (238
        // pixels used), and an eighth would need 268.
        for (int row = startRow; row < this.rowCount; ++row) {
            int rowH = this.getRowHeight(row, titleW, valueW);
            if (usedH + rowH > availableH) {
                break;
            }

            endRow = row;
            usedH = usedH + rowH + rowGap;
            ++visibleRows;
            // Once the last row fits, the current scroll position is the furthest one
            if (this.lastRow == -1 && row == this.rowCount - 1) {
                this.lastRow = this.firstRow;
            }
        }

        boolean canScrollUp = false;
        boolean canScrollDown = false;
        if (this.firstRow > 0) {
            canScrollUp = true;
        }

        // Scrolling down is offered whenever firstRow differs from lastRow, including while
        // lastRow is still -1.
        if (this.firstRow != this.lastRow) {
            canScrollDown = true;
        }

        int contentH = usedH - rowGap;
        // When every row fits, the box shrinks to the content and is centred again vertically.
        if (visibleRows == this.rowCount) {
            boxH = contentH + padding * 2 + border * 2;
            availableH = contentH;
            boxY = (screenH - boxH) / 2;
        }

        // The visible rows are centred vertically within the box.
        int rowY = boxY + (boxH - contentH) / 2;
        int valueX = boxX + border + padding + titleW;
        g.setColor(3368601);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(14082283);
        g.drawLine(boxX, boxY, boxX + boxW - 1, boxY);
        g.drawLine(boxX, boxY, boxX, boxY + boxH - 1);
        g.drawLine(boxX + 3, boxY + boxH - 3, boxX + boxW - 3, boxY + boxH - 3);
        g.drawLine(boxX + boxW - 3, boxY + 3, boxX + boxW - 3, boxY + boxH - 3);
        g.setColor(3368601);
        g.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
        g.setColor(660511);
        g.drawLine(boxX + 2, boxY + 2, boxX + boxW - 3, boxY + 2);
        g.drawLine(boxX + 2, boxY + 2, boxX + 2, boxY + boxH - 3);
        g.drawLine(boxX, boxY + boxH - 1, boxX + boxW - 1, boxY + boxH - 1);
        g.drawLine(boxX + boxW - 1, boxY, boxX + boxW - 1, boxY + boxH - 1);

        for (int row = startRow; row <= endRow; ++row) {
            int rowH = this.getRowHeight(row, titleW, valueW);
            if (row == 0) {
                font.drawAligned(g, "Key Tips", 0, rowY + (rowH - font.getHeight()) / 2, screenW, (short) 3);
            } else if (row == 1) {
                Sprite icon = this.midlet.keyTips.getFrame((short) 0);
                icon.draw(g, valueX - titleW + (titleW - icon.getWidth()) / 2, rowY);
            } else if (row == 2) {
                Sprite icon = this.midlet.keyTips.getFrame((short) 1);
                icon.draw(g, valueX - titleW + (titleW - icon.getWidth()) / 2, rowY);
            } else {
                int textY = rowY + (rowH - font.wrapLines(this.rowTitles[row], titleW)) / 2;
                font.drawAligned(g, this.rowTitles[row], boxX + border + padding, textY, titleW, (short) 3);
            }

            if (row != 0) {
                // Each text block is centred vertically in its row using the height that wrapLines
                // reports for it.
                int textY = rowY + (rowH - font.wrapLines(this.rowValues[row], valueW)) / 2;
                font.drawAligned(g, this.rowValues[row], valueX + padding, textY, valueW, (short) 1);
            }

            rowY = rowY + rowH + rowGap;
        }

        if (canScrollUp) {
            Sprite arrow = this.backgroundSheet.getFrame((short) 1);
            arrow.draw(g, boxX + boxW - border - 1 - arrow.getWidth(), boxY + border + 1);
        }

        if (canScrollDown) {
            Sprite arrow = this.backgroundSheet.getFrame((short) 14);
            arrow.draw(g, boxX + boxW - border - 1 - arrow.getWidth(), boxY + boxH - border - 1 - arrow.getHeight());
        }

        // This lets handleHelpKey act on the next key.
        this.helpPainted = true;
    }

    /**
     * Returns the taller of the title and value heights, with rows 1 and 2 measured by their
     * keyTips icons; rows at or beyond rowCount measure 0.
     */
    public int getRowHeight(int rowIndex, int titleWidth, int valueWidth) {
        if (rowIndex >= this.rowCount) {
            return 0;
        }

        BitmapFont font = this.midlet.menuFont;
        int result = 0;
        int titleHeight = 0;
        if (rowIndex == 1) {
            titleHeight = this.midlet.keyTips.getFrame((short) 0).getHeight();
        } else if (rowIndex == 2) {
            titleHeight = this.midlet.keyTips.getFrame((short) 1).getHeight();
        } else {
            titleHeight = font.wrapLines(this.rowTitles[rowIndex], titleWidth);
        }

        int valueHeight = font.wrapLines(this.rowValues[rowIndex], valueWidth);
        if (titleHeight > valueHeight) {
            result = titleHeight;
        } else {
            result = valueHeight;
        }

        return result;
    }

    public void handleHelpKey(int key) {
        // Keys are ignored until the help screen has been drawn
        if (!this.helpPainted) {
            return;
        }

        // 1 moves up a row and 6 down a row, left for drawHelp to clamp on its next pass; 2 and 5
        // are swallowed, and any other key closes help. Each accepted key clears helpPainted, so
        // further keys wait for the next paint.
        switch (key) {
            case 2:
            case 5:
                break;
            case 1:
                --this.firstRow;
                break;
            case 6:
                ++this.firstRow;
                break;
            default:
                this.helpOpen = false;
                this.needsRepaint = true;
                break;
        }

        this.helpPainted = false;
    }


    /**
     * Starts at the top with lastRow unknown, so drawHelp works out the scroll limit again for the
     * current rows.
     */
    public void openHelp() {
        helpPainted = false;
        helpOpen = true;
        firstRow = 0;
        lastRow = -1;
    }


    /**
     * Returns false if any write throws, possibly after part of the state has been written.
     */
    public boolean saveState(DataOutputStream stream) {
        try {
            // A game sitting on the game-over menu is saved as ended, so restoring it deals a new
            // game.
            if (this.currentMenu == this.gameOverMenu) {
                this.isEnded = true;
            }

            stream.writeBoolean(this.isEnded);
            if (this.isEnded) {
                return true;
            }

            // This order must match loadState exactly.
            stream.writeInt(this.mode);
            stream.writeInt(this.pile);
            stream.writeInt(this.cardIndex);
            stream.writeInt(this.sourceKind);
            stream.writeInt(this.sourcePile);
            stream.writeInt(this.sourceIndex);
            stream.writeBoolean(this.selecting);

            int i;
            for (i = 0; i < 52; ++i) {
                this.cards[i].save(stream);
            }

            stream.writeInt(this.stockTop);
            stream.writeBoolean(this.showingHints);
            stream.writeInt(this.score);
            stream.writeInt(this.level);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads fields in saveState's order; an ended save holds only the flag, so the other fields
     * keep their current values. Returns false on any read error, after which the fields may mix
     * old and new values.
     */
    public boolean loadState(DataInputStream stream) {
        try {
            this.isEnded = stream.readBoolean();
            if (this.isEnded) {
                return true;
            }

            this.mode = stream.readInt();
            this.pile = stream.readInt();
            this.cardIndex = stream.readInt();
            this.sourceKind = stream.readInt();
            this.sourcePile = stream.readInt();
            this.sourceIndex = stream.readInt();
            this.selecting = stream.readBoolean();

            int i;
            for (i = 0; i < 52; ++i) {
                this.cards[i].load(stream);
            }

            this.stockTop = stream.readInt();
            this.showingHints = stream.readBoolean();
            // The scores screen is not saved, so a loaded game always resumes on the table.
            this.showingScores = false;
            this.showExitMenu = false;
            this.cursor = 0;

            this.score = stream.readInt();
            this.level = stream.readInt();

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
