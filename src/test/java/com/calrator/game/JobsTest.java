/*
 * Drives the MIDlet end to end through Emulator. Each test reaches the main menu with atMainMenu
 * or launch, moves through menus by item id with choose, plays with press, and then asserts on the
 * game's fields. Tests that lay out a position write the card tables under GameMidlet.getLock(),
 * the lock that paints and cursorId also take, so the game loop sees the whole change at once. The
 * record store is cleared only when Emulator loads and then carries over from test to test, and
 * the name-ascending order fixes the sequence. So a test may count on the state its predecessor
 * left, such as a saved game, no unfinished game, or sound switched back on.
 */
package com.calrator.game;

import static com.calrator.game.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

import unnamed.FreeCellScreen;
import unnamed.KlondikeScreen;
import unnamed.Solitaire;
import unnamed.SoundManager;

/**
 * One test a job of ../shared/jobs.md, each played through the MIDlet in MicroEmulator.
 * Screen states: 0 and 1 the logos, 2 press-any, 3 a menu, 4 a game, 6 help or about.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Main-menu item 26 opens the game-select menu, and its item 15 deals Klondike. FIRE then goes
     * to the Key Tips box that a fresh deal opens, before the game is returned.
     */
    private static KlondikeScreen newKlondike(GameMidlet m) {
        choose(m.mainMenu, 26);
        choose(m.gameSelectMenu, 15);
        keyTipsKey(m.klondikeGame, FIRE);
        return m.klondikeGame;
    }

    /** The Key Tips box takes a key only once it is painted. */
    private static void keyTipsKey(final Solitaire k, int key) {
        waitFor(2000, new Condition() {
            public boolean holds() {
                return k.helpPainted;
            }
        });
        press(key);
    }

    /**
     * Item 16 asks for FreeCell. If a FreeCell game is still unfinished, quitDialog opens instead
     * of a deal. Its item 11 abandons that game and deals again, as job07 checks through
     * totalGames.
     */
    private static FreeCellScreen newFreeCell(GameMidlet m) {
        choose(m.mainMenu, 26);
        choose(m.gameSelectMenu, 16);
        if (m.freecellGame.currentMenu == m.freecellGame.quitDialog) {
            choose(m.freecellGame.quitDialog, 11);
        }
        return m.freecellGame;
    }

    /** Paints the game as the canvas does, where an exception would leave the frame half drawn. */
    private static void paints(Solitaire game) {
        // The off-screen image has the canvas's size. Holding the lock keeps the game loop from
        // changing or painting the table while this frame is drawn.
        synchronized (GameMidlet.getLock()) {
            game.paint(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics());
        }
    }

    /** The top card of the first column as one number, to tell deals apart. */
    private static int firstTopCard(FreeCellScreen f) {
        // rank * 4 + suit gives each card its own number while suits run 0 to 3. For example, rank
        // 5 in suit 2 gives 22.
        return f.getTopCard(0).rank * 4 + f.getTopCard(0).suit;
    }

    /**
     * Counts every card still on the table, to check that a deal lost none. Columns count their
     * sizes, and each occupied free cell counts one. A foundation counts its value plus one, since
     * its value is the rank of its top card and -1 means empty: a foundation up to the three
     * (value 2) holds three cards. A fresh deal must total 52.
     */
    private static int cardsOut(FreeCellScreen f) {
        int cards = 0;
        for (int i = 0; i < 8; i++) {
            cards += f.columnSizes[i];
        }
        for (int i = 0; i < 4; i++) {
            cards += f.foundationValues[i] + 1 + (f.cells[i].hasRank() ? 1 : 0);
        }
        return cards;
    }

    /**
     * Uses reflection to reach the private static instance of SoundManager, then the private
     * sounds array of its player. An index into that array is the track number that playing()
     * returns and the tests compare against.
     */
    private static Sound[] sounds() throws Exception {
        Field instance = SoundManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object player = ((SoundManager) instance.get(null)).player;
        Field sounds = player.getClass().getDeclaredField("sounds");
        sounds.setAccessible(true);
        return (Sound[]) sounds.get(player);
    }

    /**
     * Returns the index of the first Sound whose state is SOUND_PLAYING, or -1 when none is
     * playing.
     */
    private static int playing() throws Exception {
        Sound[] sounds = sounds();
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i].getState() == Sound.SOUND_PLAYING) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void job01a_startGoesThroughLogosAndLoadingToTheMainMenu() throws Exception {
        final GameMidlet m = launch();
        // Records each screen as one character: L while the loader is current, otherwise the
        // screen-state digit. Negative states and repeats are skipped, so the pattern checks order
        // however long each screen lasts.
        StringBuffer seen = new StringBuffer();
        long end = System.currentTimeMillis() + 30000;
        while (m.screenState != 3 && System.currentTimeMillis() < end) {
            char step = display().getCurrent() == m.loader ? 'L' : (char) ('0' + m.screenState);
            if (m.screenState >= 0 && (seen.length() == 0 || seen.charAt(seen.length() - 1) != step)) {
                seen.append(step);
            }
            sleep(20);
        }
        // The canvas is current again with the first logo's state while the stored options are
        // read, after the loading screen hides and before the second logo.
        assertTrue("logo, loading, second logo, press-any: " + seen, seen.toString().matches("0?L0?12"));
        assertNotNull("the loading screen shows the logo", m.loader.sprite);
        assertEquals(100, m.loader.progress);
        assertSame(m.mainMenu, m.currentMenu);
        assertEquals(4, playing()); // the opening track

        // With no first logo to paint, loading starts once the logo's delay is over.
        File logo = new File(GameMidlet.class.getResource("/yhlogo.png").toURI());
        File moved = new File(logo.getPath() + ".moved");
        // Renaming the resource file hides the logo from the class loader for the next launch. The
        // finally block puts it back so later tests see the logo again.
        assertTrue(logo.renameTo(moved));
        try {
            final GameMidlet n = launch();
            waitFor(30000, new Condition() {
                public boolean holds() {
                    return n.screenState == 3;
                }
            });
            // Without the logo image the loader has no sprite, yet loading still reaches 100 and
            // ends on the main menu with its 7 items.
            assertNull(n.loader.sprite);
            assertEquals(100, n.loader.progress);
            assertSame(n.mainMenu, n.currentMenu);
            assertEquals(7, n.mainMenu.count);
        } finally {
            moved.renameTo(logo);
        }
    }

    @Test
    public void job01b_backOnALogoQuitsAtOnce() {
        final GameMidlet m = launch();
        waitFor(30000, new Condition() {
            public boolean holds() {
                return m.screenState == 1;
            }
        });
        // BACK during the second logo ends the MIDlet. press stops waiting as soon as the MIDlet
        // is no longer running, so the check can follow directly.
        press(BACK);
        assertFalse(running(m));
    }

    @Test
    public void job01c_backWhileLoadingQuitsAndKeepsTheSavedGame() {
        GameMidlet m = atMainMenu();
        FreeCellScreen f = newFreeCell(m);
        // The first column's top card identifies this deal, so the game restored after the restart
        // can be matched to it.
        int top = firstTopCard(f);
        m = atMainMenu();
        // Main-menu item 7 opens exitConfirmMenu, where item 11 confirms the exit.
        choose(m.mainMenu, 7);
        choose(m.exitConfirmMenu, 11); // saves the game

        // Waits until the loader is current and past 30 percent. BACK must then end the MIDlet
        // before loading reaches 100 and before the screen state leaves 0.
        final GameMidlet loading = launch();
        waitFor(30000, new Condition() {
            public boolean holds() {
                return display().getCurrent() == loading.loader && loading.loader.progress > 30;
            }
        });
        press(BACK);
        waitFor(2000, new Condition() {
            public boolean holds() {
                return !running(loading);
            }
        });
        assertTrue(loading.loader.progress < 100);
        assertEquals(0, loading.screenState);

        m = atMainMenu();
        // A saved game leaves the main menu's cursor on Resume, item 1. FIRE on it opens the
        // game-select menu, where item 16 brings back the saved FreeCell deal as the active game.
        assertEquals("Resume is offered", 1, cursorId(m.mainMenu));
        press(FIRE);
        choose(m.gameSelectMenu, 16);
        f = m.freecellGame;
        assertSame(f, m.activeGame);
        assertEquals(top, firstTopCard(f));
        keyTipsKey(f, FIRE); // resuming opens the Key Tips
        synchronized (GameMidlet.getLock()) {
            f.isEnded = true; // the next test starts with no game unfinished
        }
    }

    @Test
    public void job02_mainMenuMovesOverItsItemsAndDispatches() {
        GameMidlet m = atMainMenu();
        assertFalse("Resume is offered with no game unfinished", m.mainMenu.enabled[0]);
        // select(26) puts the cursor straight on item 26. One DOWN reaches item 3, and two UPs go
        // back past 26, skip the disabled Resume at the top and wrap to the last item, 7.
        m.mainMenu.select(26);
        press(DOWN);
        assertEquals(3, cursorId(m.mainMenu));
        press(UP, UP);
        assertEquals("Resume is skipped", 7, cursorId(m.mainMenu));
        // Item 4 opens optionsMenu, and BACK from there returns to the main menu.
        choose(m.mainMenu, 4);
        assertSame(m.optionsMenu, m.currentMenu);
        press(BACK);
        assertSame(m.mainMenu, m.currentMenu);

        // Dealing Klondike leaves an unfinished game, which enables Resume once the main menu
        // shows again.
        newKlondike(m);
        m = atMainMenu();
        assertTrue(m.mainMenu.enabled[0]);
    }

    @Test
    public void job03_newKlondikeDealsUnderTheKeyTips() {
        GameMidlet m = atMainMenu();
        choose(m.mainMenu, 26);
        choose(m.gameSelectMenu, 15);
        KlondikeScreen k = m.klondikeGame;
        assertEquals(4, m.screenState);
        assertSame(k, m.activeGame);
        // A Klondike deal puts i + 1 cards in column i with only the last one face up. The 28
        // dealt cards plus 24 in the stock make 52, so stockTop is 23.
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, k.columnSizes[i]);
            assertTrue(k.getCard(i, i).faceUp);
            assertFalse(i > 0 && k.getCard(i, i - 1).faceUp);
        }
        assertEquals(24, k.stockTop + 1);
        assertTrue(k.helpOpen);
        // Arrow keys reach the open Key Tips box but do not close it. A digit key closes it and
        // goes no further into the game.
        keyTipsKey(k, DOWN);
        keyTipsKey(k, UP);
        keyTipsKey(k, RIGHT);
        assertTrue(k.helpOpen);
        assertEquals("every row fits, so it stays at the top", 0, k.firstRow);
        keyTipsKey(k, '5');
        assertFalse(k.helpOpen);
        assertEquals("the key went no further", 0, k.mode);
    }

    @Test
    public void job04_playKlondikeMovesCardsScoresAndWins() {
        GameMidlet m = atMainMenu();
        KlondikeScreen k = newKlondike(m);
        // 9 shows the hints, and another key (here RIGHT) hides them. 8 then draws from the stock:
        // this deal flips three, so stockIndex falls from 24 to 21 with the waste top at 23, and
        // drawing leaves the timer running.
        press('9');
        assertTrue("hints", k.showingHints);
        press(RIGHT);
        assertFalse(k.showingHints);
        press('8');
        assertEquals("three cards drawn", 21, k.stockIndex);
        assertEquals(23, k.wasteTop);
        assertFalse(k.timer.paused);

        // Rewriting the card in column 0 and the card at stockIndex makes 0 then 1 lay a five of
        // suit 1 from the waste onto a six of suit 0. The move scores 5 and takes one card out of
        // the deck, so stockTop falls from 23 to 22.
        synchronized (GameMidlet.getLock()) {
            k.getCard(0, 0).setRankSuit((byte) 5, (byte) 0); // black six
            k.cards[k.stockIndex].setRankSuit((byte) 4, (byte) 1); // red five
        }
        press('0', '1');
        assertEquals(2, k.columnSizes[0]);
        assertEquals(4, k.getCard(0, 1).rank);
        assertEquals(5, k.currentScore);
        assertEquals("the waste card left the deck", 22, k.stockTop);

        // Three foundations are set at the king (12) and foundation 3 at the queen (11), with a
        // lone face-up king of suit 3 in column 1. Keys 2 then # send that king home, which wins
        // and adds 10: 1000 becomes 1010.
        synchronized (GameMidlet.getLock()) {
            k.foundationValues[0] = 12;
            k.foundationValues[1] = 12;
            k.foundationValues[2] = 12;
            k.foundationValues[3] = 11;
            k.columnSizes[1] = 1;
            k.getCard(1, 0).setRankSuit((byte) 12, (byte) 3);
            k.getCard(1, 0).setFaceUp(true);
            k.currentScore = 1000;
        }
        press('2', '#');
        assertTrue(k.won);
        assertEquals(1010, k.currentScore);
        assertEquals(1010, k.vegasScores[0]);
        // The winning score goes to the top of the Vegas table, at index 0. FIRE then shows
        // gameOverMenu, whose item 14 clears the ended state and resets the score to 0.
        assertEquals(0, k.newScoreIndex);
        press(FIRE);
        assertSame(k.gameOverMenu, k.currentMenu);
        assertTrue(k.isEnded);
        choose(k.gameOverMenu, 14);
        assertFalse(k.isEnded);
        assertEquals(0, k.currentScore);
    }

    @Test
    public void job05_klondikePauseMenuAndItsOptions() {
        GameMidlet m = atMainMenu();
        KlondikeScreen k = newKlondike(m);
        // BACK in play opens the pause menu. While sound is on, item 8 is enabled and item 9 is
        // not. Choosing 8 turns sound off and puts item 9 under the cursor, and FIRE on 9 turns
        // sound back on.
        press(BACK);
        assertSame(k.pauseMenu, k.currentMenu);
        assertTrue(k.pauseMenu.enabled[k.pauseMenu.indexOfId(8)]);
        assertFalse(k.pauseMenu.enabled[k.pauseMenu.indexOfId(9)]);
        choose(k.pauseMenu, 8);
        assertFalse(SoundManager.isEnabled());
        assertEquals("Sound is off takes its place", 9, cursorId(k.pauseMenu));
        press(FIRE);
        assertTrue(SoundManager.isEnabled());
        choose(k.pauseMenu, 18);
        assertSame(k.optionsMenu, k.currentMenu);
        assertFalse("the game in play flips three", k.optionsMenu.enabled[k.optionsMenu.indexOfId(22)]);
        choose(k.optionsMenu, 21); // Flip 1
        choose(k.optionsMenu, 20); // Vegas Scoring
        // New Game from the options closes the menus and deals with the chosen options. Vegas
        // scoring starts the score at -52, and a draw now takes one card, so stockIndex goes from
        // 24 to 23.
        choose(k.optionsMenu, 23); // New Game
        assertNull(k.currentMenu);
        assertEquals("Vegas starts at -52", -52, k.currentScore);
        press('8');
        assertEquals("one card drawn", 23, k.stockIndex);

        press(BACK);
        // Restart (24) redeals, which puts stockIndex back at 24. Main Menu (13) returns to state
        // 3 with the main menu showing.
        choose(k.pauseMenu, 24); // Restart
        assertEquals(24, k.stockIndex);
        press(BACK);
        choose(k.pauseMenu, 13); // Main Menu
        assertEquals(3, m.screenState);
        assertSame(m.mainMenu, m.currentMenu);
    }

    @Test
    public void job06_klondikeHiscoresShowTheNewEntryAndScroll() {
        GameMidlet m = atMainMenu();
        KlondikeScreen k = newKlondike(m);
        // A score of 25 is in place when New Game ends this game, so the score is entered in its
        // table, at index 8.
        synchronized (GameMidlet.getLock()) {
            k.currentScore = 25;
        }
        press(BACK);
        choose(k.pauseMenu, 18);
        choose(k.optionsMenu, 23); // enters 25 in its table
        assertEquals(8, k.newScoreIndex);
        press(BACK);
        // Pause item 3 shows the hiscores. Cursor is read only after paints, because painting is
        // what moves the view to the new entry. UP then moves the view one row back.
        choose(k.pauseMenu, 3);
        assertTrue(k.showingScores);
        paints(k);
        assertTrue("the view scrolls to the new entry", k.cursor > 0);
        int first = k.cursor;
        press(UP);
        assertEquals(first - 1, k.cursor);
        press(BACK);
        assertFalse(k.showingScores);
        assertEquals(4, m.screenState);

        m = atMainMenu();
        // From the main menu, item 3 followed by game 15 opens the same hiscore view. BACK there
        // returns to the main menu rather than to a game.
        choose(m.mainMenu, 3);
        choose(m.gameSelectMenu, 15);
        assertTrue(k.showingScores);
        press(BACK);
        assertSame(m.mainMenu, m.currentMenu);
    }

    @Test
    public void job07_newFreeCellDealsOrAsksToAbandon() {
        GameMidlet m = atMainMenu();
        FreeCellScreen f = newFreeCell(m);
        assertEquals(4, m.screenState);
        assertEquals(52, cardsOut(f));
        // Eight columns from 52 cards: the first four get at most 7 and the rest at most 6, and 4
        // * 7 + 4 * 6 = 52.
        for (int i = 0; i < 8; i++) {
            assertTrue(f.columnSizes[i] <= (i < 4 ? 7 : 6));
        }
        int top = firstTopCard(f);
        int losses = f.totalGames;

        // Asking for FreeCell again with a game in play opens quitDialog. FIRE on the item under
        // its cursor keeps the deal and leaves totalGames unchanged.
        m = atMainMenu();
        choose(m.mainMenu, 26);
        choose(m.gameSelectMenu, 16);
        assertSame(f.quitDialog, f.currentMenu);
        press(FIRE); // No
        assertNull(f.currentMenu);
        assertEquals(top, firstTopCard(f));
        assertEquals(losses, f.totalGames);

        m = atMainMenu();
        choose(m.mainMenu, 26);
        choose(m.gameSelectMenu, 16);
        // Item 11 abandons the game, adds one loss to totalGames and deals a full new table.
        choose(f.quitDialog, 11);
        assertEquals(losses + 1, f.totalGames);
        assertFalse(f.isEnded);
        assertEquals(52, cardsOut(f));
    }

    @Test
    public void job08_playFreeCellThroughCellsAndHome() {
        GameMidlet m = atMainMenu();
        FreeCellScreen f = newFreeCell(m);
        // Every free cell is emptied and every foundation is set up to the two. Column 0's last
        // card becomes a three of suit 0, the next card for foundation 0.
        synchronized (GameMidlet.getLock()) {
            for (int i = 0; i < 4; i++) {
                f.cells[i].reset();
                f.foundationValues[i] = 1;
            }
            f.getCard(0, f.columnSizes[0] - 1).setRankSuit((byte) 2, (byte) 0); // a three, next home
        }
        int size = f.columnSizes[0];
        // 1 then * moves column 0's last card into free cell 0 and leaves the game in mode 4 with
        // that cell picked. # then sends it home, raising foundation 0 from 1 to 2.
        press('1', '*');
        assertEquals(size - 1, f.columnSizes[0]);
        assertEquals(2, f.cells[0].rank);
        assertEquals(4, f.mode);
        press('#');
        assertFalse(f.cells[0].hasRank());
        assertEquals(2, f.foundationValues[0]);
        press('9');
        assertTrue(f.showingHints);
        press(RIGHT);
        assertFalse("any key hides the hints", f.showingHints);
    }

    @Test
    public void job09_freeCellPauseMenu() {
        GameMidlet m = atMainMenu();
        FreeCellScreen f = newFreeCell(m);
        press(BACK);
        assertSame(f.pauseMenu, f.currentMenu);
        // FreeCell's pause menu has no item 18. Restart (24) asks through quitDialog, and BACK
        // closes that dialog and returns to play. Item 1 of the pause menu also closes the menus
        // with the game still in state 4.
        assertEquals(-1, f.pauseMenu.indexOfId(18));
        choose(f.pauseMenu, 24);
        assertSame(f.quitDialog, f.currentMenu);
        press(BACK);
        assertNull(f.currentMenu);
        press(BACK);
        choose(f.pauseMenu, 1);
        assertNull(f.currentMenu);
        assertEquals(4, m.screenState);
    }

    @Test
    public void job10_freeCellStatsFromHiscores() {
        GameMidlet m = atMainMenu();
        FreeCellScreen f = m.freecellGame;
        // Totals are set directly: three wins and two counted in totalGames. The FreeCell hiscore
        // view (main item 3, game 16) makes FreeCell the active game, and paints checks that
        // drawing these stats does not throw.
        synchronized (GameMidlet.getLock()) {
            f.totalWins = 3;
            f.totalGames = 2;
        }
        choose(m.mainMenu, 3);
        choose(m.gameSelectMenu, 16);
        assertTrue(f.showingScores);
        assertSame(f, m.activeGame);
        paints(f);
        press(BACK);
        assertFalse(f.showingScores);
        assertSame(m.mainMenu, m.currentMenu);
    }

    @Test
    public void job11_resumeReturnsToTheUnfinishedGame() {
        GameMidlet m = atMainMenu();
        KlondikeScreen k = newKlondike(m);
        // One draw changes stockIndex, so the resumed game can be told apart from a new deal. Main
        // Menu from pause leaves the cursor on Resume (1), and FIRE there leads through the
        // game-select menu back into the same game.
        press('8');
        int stockIndex = k.stockIndex;
        press(BACK);
        choose(k.pauseMenu, 13);
        assertEquals(1, cursorId(m.mainMenu));
        press(FIRE);
        assertSame(m.gameSelectMenu, m.currentMenu);
        choose(m.gameSelectMenu, 15);
        assertEquals(4, m.screenState);
        assertSame(k, m.activeGame);
        assertEquals(stockIndex, k.stockIndex);
    }

    @Test
    public void job12_helpFromTheMainMenuAndFromPause() {
        GameMidlet m = atMainMenu();
        // Main item 5 with game 16 shows FreeCell's help in state 6. DOWN scrolls the text, and
        // FIRE returns to the main menu.
        choose(m.mainMenu, 5);
        choose(m.gameSelectMenu, 16);
        assertEquals(6, m.screenState);
        assertTrue(m.helpView.text.indexOf("freecell") > 0);
        press(DOWN);
        assertTrue(m.helpView.scrollOffset > 0);
        press(FIRE);
        assertSame(m.mainMenu, m.currentMenu);

        m = atMainMenu();
        // Help from pause (item 5) shows the Klondike text. FIRE then returns to the same game in
        // play, not to a menu.
        KlondikeScreen k = newKlondike(m);
        press(BACK);
        choose(k.pauseMenu, 5);
        assertEquals(6, m.screenState);
        assertTrue(m.helpView.text.startsWith("Basics\nKlondike"));
        press(FIRE);
        assertEquals(4, m.screenState);
        assertSame(k, m.activeGame);
    }

    @Test
    public void job13_aboutShowsTheSuiteVersion() {
        GameMidlet m = atMainMenu();
        choose(m.mainMenu, 6);
        assertEquals(6, m.screenState);
        // The about text must contain the midlet.version property that launch writes into the JAD,
        // on its own line after "Version ".
        assertTrue(m.helpView.text.indexOf("Version " + System.getProperty("midlet.version") + "\n") > 0);
        press(FIRE);
        assertSame(m.mainMenu, m.currentMenu);
    }

    @Test
    public void job14_optionsToggleSoundAndResetRecords() {
        GameMidlet m = atMainMenu();
        // The records are set to values a reset must change: 5000 at the top of Klondike's normal
        // table and a best win streak of 4.
        synchronized (GameMidlet.getLock()) {
            m.klondikeGame.normalScores[0] = 5000;
            m.freecellGame.bestWinStreak = 4;
        }
        choose(m.mainMenu, 4);
        assertTrue(SoundManager.isEnabled());
        // The options menu opens with the cursor on the sound item. Each FIRE toggles sound, and
        // turning it off puts item 9 under the cursor.
        press(FIRE);
        assertFalse(SoundManager.isEnabled());
        assertEquals(9, cursorId(m.optionsMenu));
        press(FIRE);
        assertTrue(SoundManager.isEnabled());

        // Item 10 asks through resetConfirmMenu, whose cursor starts on item 100. Item 11 resets
        // the records and returns to the options menu: the normal table's top becomes 100 and the
        // best streak becomes 0.
        choose(m.optionsMenu, 10);
        assertSame(m.resetConfirmMenu, m.currentMenu);
        assertEquals(100, cursorId(m.resetConfirmMenu));
        choose(m.resetConfirmMenu, 11);
        assertSame(m.optionsMenu, m.currentMenu);
        assertEquals(100, m.klondikeGame.normalScores[0]);
        assertEquals(0, m.freecellGame.bestWinStreak);
    }

    @Test
    public void job15_exitSavesAndTheNextStartRestores() {
        GameMidlet m = atMainMenu();
        KlondikeScreen k = newKlondike(m);
        press('8');
        int stockIndex = k.stockIndex;
        int vegasTop = k.vegasScores[0];
        // Sound is switched off before the exit, so the restored options can be checked too. Exit
        // (7) asks with its cursor on item 100, and item 11 saves and ends the MIDlet.
        m = atMainMenu();
        choose(m.mainMenu, 4);
        press(FIRE); // sound off
        m = atMainMenu();
        choose(m.mainMenu, 7);
        assertSame(m.exitConfirmMenu, m.currentMenu);
        assertEquals(100, cursorId(m.exitConfirmMenu));
        choose(m.exitConfirmMenu, 11);
        assertFalse(running(m));

        // The next atMainMenu launches anew. The restored MIDlet must bring back the Klondike
        // game, its Vegas table and the sound setting. The test then turns sound on again for the
        // tests that follow.
        m = atMainMenu();
        assertEquals(1, cursorId(m.mainMenu));
        assertFalse(m.klondikeGame.isEnded);
        assertEquals(stockIndex, m.klondikeGame.stockIndex);
        assertEquals(vegasTop, m.klondikeGame.vegasScores[0]);
        assertFalse(SoundManager.isEnabled());
        choose(m.mainMenu, 4);
        press(FIRE); // sound on again
        assertTrue(SoundManager.isEnabled());
    }

    @Test
    public void job16_typedCodeSetsUpAWinningTable() {
        GameMidlet m = atMainMenu();
        FreeCellScreen f = newFreeCell(m);
        // Typing 7 8 7 7 9 in play lays out a table one move from winning: a single king in column
        // 3 and foundation 0 at the queen. 4 then # sends that king home, and FIRE after the win
        // shows gameOverMenu.
        press('7', '8', '7', '7', '9');
        assertEquals(1, f.columnSizes[3]);
        assertEquals(12, f.getCard(3, 0).rank);
        assertEquals(11, f.foundationValues[0]);
        press('4', '#');
        assertTrue(f.won);
        press(FIRE);
        assertSame(f.gameOverMenu, f.currentMenu);
    }

    @Test
    public void job17_soundPlaysItsTracksUnlessSwitchedOff() throws Exception {
        GameMidlet m = atMainMenu();
        assertTrue(SoundManager.isEnabled());
        KlondikeScreen k = newKlondike(m);
        // The same key sequence also wins Klondike, and with sound on the win plays track 3.
        press('7', '8', '7', '7', '9', '4', '#');
        assertTrue(k.won);
        assertEquals("the win track", 3, playing());

        m = atMainMenu();
        choose(m.mainMenu, 4);
        // With sound switched off nothing is playing, even after a win. Switching it on again
        // plays track 0.
        press(FIRE);
        assertEquals(-1, playing());
        m = atMainMenu();
        k = newKlondike(m);
        press('7', '8', '7', '7', '9', '4', '#');
        assertTrue(k.won);
        assertEquals(-1, playing());

        m = atMainMenu();
        choose(m.mainMenu, 4);
        press(FIRE);
        assertEquals("the sound-on track", 0, playing());
    }
}
