/*
 * Tests FreeCell's rules by calling FreeCellScreen's methods on instances built in the test, with
 * no keys or emulator events. Each test lays out cards with addCard and the free cells, then calls
 * checkGameState to work out the runs, the automatic moves home, and whether the game is won or
 * lost. Moves go through selectColumn, commit and performAction.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calrator.game.Emulator;

/** FreeCell's rules on a table that each test lays out, with the running MIDlet's assets. */
public class FreeCellRulesTest {

    @BeforeClass
    public static void loaded() {
        // Starting the MIDlet once before any test lets loadAssets in empty() run against a
        // started MIDlet.
        Emulator.atMainMenu();
    }

    /**
     * A normal deal sets up every structure, then each column is cut to zero cards. Each
     * foundation is set to 1, so foundations hold the ace and two and a three is the next card
     * home.
     */
    private static FreeCellScreen empty() {
        FreeCellScreen f = new FreeCellScreen();
        f.initialize();
        f.loadAssets();
        f.newDeal(false);
        for (int i = 0; i < 8; i++) {
            f.columnSizes[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            f.foundationValues[i] = 1;
        }
        return f;
    }

    /**
     * Appends a new card to the end of the column, with level passed as its rank and stage as its
     * suit.
     */
    private static void add(FreeCellScreen f, int column, int level, int stage) {
        SaveState c = new SaveState();
        c.setRankSuit((byte) level, (byte) stage);
        f.addCard(column, c);
    }

    /**
     * Fills the first count free cells with suit-0 cards running down from the king: 12, 11, 10,
     * 9.
     */
    private static void fillCells(FreeCellScreen f, int count) {
        for (int i = 0; i < count; i++) {
            f.cells[i].setRankSuit((byte) (12 - i), (byte) 0);
        }
    }

    @Test
    public void runsAsLongAsFreeCellsAndEmptyColumnsAllow() {
        FreeCellScreen f = empty();
        for (int i = 0; i < 8; i++) {
            add(f, i, 12, 1);
        }
        // Eight kings with 4 free cells open allow a run of 4 + 1 = 5. With two cells filled the
        // limit is 3. Emptying two columns doubles it per column: 3 * 2 * 2 = 12. A move onto an
        // empty column does not count that column: 3 * 2 = 6.
        assertEquals(5, f.maxMoveSize(0));
        fillCells(f, 2);
        assertEquals(3, f.maxMoveSize(0));
        f.columnSizes[6] = 0;
        f.columnSizes[7] = 0;
        assertEquals(12, f.maxMoveSize(0));
        assertEquals("an empty target does not count", 6, f.maxMoveSize(7));

        // Queen, jack and ten added on the king in column 0 switch colour at each step, so the
        // whole column is one run from index 0. Empty column 7 has runStart -1.
        add(f, 0, 11, 0);
        add(f, 0, 10, 1);
        add(f, 0, 9, 0);
        f.checkGameState();
        assertEquals(0, f.runStart[0]);
        assertEquals(-1, f.runStart[7]);
        // With all four cells full and column 6 the only other empty column, the limit is (0 + 1)
        // * 2 = 2, too small for the run of 4. Freeing one cell gives (1 + 1) * 2 = 4, so the run
        // moves into column 7. Select, commit, select the target, then the no-argument
        // selectColumn make one move.
        fillCells(f, 4);
        f.selectColumn(0);
        f.commit();
        f.selectColumn(7);
        f.selectColumn();
        assertEquals("a run of four needs room for four", 4, f.columnSizes[0]);
        f.cells[3].reset();
        f.selectColumn(0);
        f.commit();
        f.selectColumn(7);
        f.selectColumn();
        assertEquals(0, f.columnSizes[0]);
        assertEquals(4, f.columnSizes[7]);
    }

    @Test
    public void aRunStartsWhereAlternatingDescentBreaks() {
        FreeCellScreen f = empty();
        // Column 0 is king, five, four, three with suits 1, 0, 1, 3. The five does not follow the
        // king, so the run starts at index 1. Column 1's seven follows the eight with no colour
        // change, so its run is the seven alone. A single card is a run from index 0.
        add(f, 0, 12, 1);
        add(f, 0, 4, 0);
        add(f, 0, 3, 1);
        add(f, 0, 2, 3);
        add(f, 1, 7, 0);
        add(f, 1, 6, 3);
        add(f, 2, 9, 2);
        f.checkGameState();
        assertEquals(1, f.runStart[0]);
        assertEquals("same colour breaks the run", 1, f.runStart[1]);
        assertEquals(0, f.runStart[2]);
    }

    @Test
    public void onlyAcesAndTwosGoHomeByThemselves() {
        FreeCellScreen f = empty();
        // Foundation 0 starts empty (-1) and foundation 1 at its ace (0). checkGameState sends
        // home the two from column 0's end, then the ace beneath it, and the two in column 1. That
        // leaves the six, while the three in cell 0 stays.
        f.foundationValues[0] = -1;
        f.foundationValues[1] = 0;
        add(f, 0, 5, 2);
        add(f, 0, 1, 0);
        add(f, 0, 0, 0);
        add(f, 1, 1, 1);
        f.cells[0].setRankSuit((byte) 2, (byte) 2);
        f.checkGameState();
        assertEquals(1, f.foundationValues[0]);
        assertEquals(1, f.foundationValues[1]);
        assertEquals(1, f.columnSizes[0]);
        assertEquals(0, f.columnSizes[1]);
        assertTrue("a three waits for #", f.cells[0].hasRank());
        assertEquals(1, f.foundationValues[2]);
    }

    @Test
    public void aBlockedTableIsLostAndAFullFoundationWon() {
        FreeCellScreen f = empty();
        // Kings end all eight columns and the cells hold 8, 7, 6 and 5, so no move is left: the
        // table is lost and counted once in totalGames.
        for (int i = 0; i < 8; i++) {
            add(f, i, 12, i % 4);
        }
        for (int i = 0; i < 4; i++) {
            f.cells[i].setRankSuit((byte) (8 - i), (byte) 0);
        }
        f.checkGameState();
        assertTrue(f.lost);
        assertEquals(1, f.totalGames);

        f = empty();
        for (int i = 0; i < 8; i++) {
            add(f, i, 12, i % 4);
        }
        // A queen of suit 1 is added to column 0, and cell 3 holds a jack of suit 0 that can still
        // go onto it, so the table is not lost.
        add(f, 0, 11, 1);
        fillCells(f, 4);
        f.cells[3].setRankSuit((byte) 10, (byte) 0);
        f.checkGameState();
        assertFalse("a jack can still go on a red queen", f.lost);

        f = empty();
        for (int i = 0; i < 7; i++) {
            add(f, i, 12, i % 4);
        }
        // Seven kings plus a five on column 0 and full cells. Moving the five into empty column 7
        // leaves no move, and the loss is counted once.
        add(f, 0, 4, 1);
        for (int i = 0; i < 4; i++) {
            f.cells[i].setRankSuit((byte) (8 - i), (byte) 0);
        }
        f.checkGameState();
        f.selectColumn(0);
        f.commit();
        f.selectColumn(7);
        f.selectColumn();
        assertTrue(f.lost);
        assertEquals("a run move that blocks the table counts one loss", 1, f.totalGames);

        f = empty();
        // Every foundation at the king (12) wins and adds one to totalWins.
        for (int i = 0; i < 4; i++) {
            f.foundationValues[i] = 12;
        }
        f.checkGameState();
        assertTrue(f.won);
        assertEquals(1, f.totalWins);
    }

    @Test
    public void resultsCountTotalsAndStreaks() {
        FreeCellScreen f = new FreeCellScreen();
        // totalWins and totalGames count wins and losses apart. currentStreak is the length of the
        // latest run of one kind, lastWasWin says which kind, and each kind keeps its best. Three
        // wins then two losses give best streaks of 3 and 2 and a current streak of 2, and the
        // next win restarts the streak at 1.
        f.recordResult(true);
        f.recordResult(true);
        f.recordResult(true);
        f.recordResult(false);
        f.recordResult(false);
        assertEquals(3, f.totalWins);
        assertEquals(2, f.totalGames);
        assertEquals(3, f.bestWinStreak);
        assertEquals(2, f.bestLossStreak);
        assertEquals(2, f.currentStreak);
        assertFalse(f.lastWasWin);
        f.recordResult(true);
        assertEquals(1, f.currentStreak);
        assertEquals(3, f.bestWinStreak);
    }

    @Test
    public void freeCellsTakeTopCardsAndHomeCellsTheNextRank() {
        FreeCellScreen f = empty();
        add(f, 0, 9, 0);
        add(f, 0, 2, 0);
        add(f, 1, 3, 1);
        f.checkGameState();
        fillCells(f, 3);
        // performAction takes key codes: 42 is '*' and 35 is '#'. With three cells full, '*' puts
        // column 0's three into cell 3, the last free cell. A second '*' finds no free cell and
        // leaves the column as it is.
        f.selectColumn(0);
        f.commit();
        f.performAction(42);
        assertEquals(1, f.columnSizes[0]);
        assertEquals(2, f.cells[3].rank);
        f.selectColumn(0);
        f.commit();
        f.performAction(42);
        assertEquals("no free cell left", 1, f.columnSizes[0]);

        // discard drops the selection. Mode 4 with pile 3 picks cell 3, and '#' sends its three
        // onto foundation 0. Column 1's four does not follow foundation 1's two, so it stays.
        f.discard();
        f.mode = 4;
        f.pile = 3;
        f.performAction(35);
        assertEquals(2, f.foundationValues[0]);
        assertFalse(f.cells[3].hasRank());
        f.selectColumn(1);
        f.performAction(35);
        assertEquals("a four is not next on a two", 1, f.foundationValues[1]);
        assertEquals(1, f.columnSizes[1]);
    }

    @Test
    public void aGameInPlayIsSavedAndLoaded() throws Exception {
        FreeCellScreen f = empty();
        add(f, 3, 7, 2);
        f.cells[1].setRankSuit((byte) 5, (byte) 3);
        // checkGameState sets runStart and recordResult adds one loss before saving. The loaded
        // copy must then bring back the columns, cells, runs, streaks, totals and foundations by
        // itself.
        f.checkGameState();
        f.recordResult(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(f.saveState(new DataOutputStream(bytes)));
        FreeCellScreen copy = new FreeCellScreen();
        assertTrue(copy.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertFalse(copy.isEnded);
        assertEquals(1, copy.columnSizes[3]);
        assertEquals(7, copy.getCard(3, 0).rank);
        assertEquals(5, copy.cells[1].rank);
        assertEquals(0, copy.runStart[3]);
        assertEquals(1, copy.bestLossStreak);
        assertEquals(1, copy.totalGames);
        assertEquals(1, copy.foundationValues[2]);
    }
}
