/*
 * Drives KlondikeScreen through its rules on tables each test builds by hand. Each test deals a
 * fresh game, then writes cards, column sizes, foundation values and the mode and pile fields
 * directly before calling the methods a key press would. A move takes two steps: commit picks up
 * the waste card, a column's run or a foundation card. Then moveStackToAces, or selectPile
 * followed by moveToFoundation, puts it down. Assertions read the public counters for stock,
 * waste, columns, foundations and score, and one test checks a save and load round trip.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calrator.game.Emulator;
import com.calrator.game.GameMidlet;

/** Klondike's rules on a table that each test lays out, with the running MIDlet's assets. */
public class KlondikeRulesTest {

    @BeforeClass
    public static void loaded() {
        // KlondikeScreen.loadAssets and the paint test rely on the running MIDlet, so it is
        // brought to its main menu once before any test.
        Emulator.atMainMenu();
    }

    private static KlondikeScreen deal(boolean threeCards, boolean vegas) {
        KlondikeScreen k = new KlondikeScreen();
        k.initialize();
        k.loadAssets();
        // The flags are set after initialize and before newDeal, so the deal and later draws and
        // redeal checks see them. The tests below show that threeCards, stored in savedFlipOne,
        // means three-card draw, and that vegas, stored in savedNormalScoring, means Vegas
        // scoring.
        k.savedFlipOne = threeCards;
        k.savedNormalScoring = vegas;
        k.newDeal(false);
        return k;
    }

    private static SaveState card(int level, int stage) {
        SaveState c = new SaveState();
        // The tests treat rank 0 as an ace and rank 12 as a king; suits 1 and 2 form one colour
        // and suits 0 and 3 the other.
        c.setRankSuit((byte) level, (byte) stage);
        return c;
    }

    /** Puts one face-up card alone in a column. */
    private static void lay(KlondikeScreen k, int column, int level, int stage) {
        // Zeroing the size first drops whatever the deal left in the column, so addCard makes this
        // card its only one.
        k.columnSizes[column] = 0;
        k.addCard(column, card(level, stage));
    }

    @Test
    public void aCardStacksOneRankLowerInTheOtherColour() {
        Tableau t = new Tableau();
        assertTrue(t.canStack(card(5, 0), card(4, 1)));
        assertTrue(t.canStack(card(5, 2), card(4, 3)));
        // Here suit 1 on suit 2 is refused while 0 on 1 and 2 on 3 pass; with the 8 of suit 1
        // accepted on suit 3 below, this splits the suits into the pairs 1, 2 and 0, 3.
        assertFalse("same colour", t.canStack(card(5, 1), card(4, 2)));
        assertFalse("not one lower", t.canStack(card(5, 0), card(3, 1)));
        assertFalse("higher", t.canStack(card(5, 0), card(6, 1)));
    }

    @Test
    public void drawingTurnsOneOrThreeCardsAndRedealsAsTheRulesAllow() {
        KlondikeScreen k = deal(true, false);
        // A fresh deal leaves 24 cards in the stock. A three-card draw lowers stockIndex by three
        // to 21, and wasteTop ends at 23.
        k.drawFromStock();
        assertEquals(21, k.stockIndex);
        assertEquals(23, k.wasteTop);
        k.stockIndex = 2;
        // With only two cards left, the draw takes both, leaving stockIndex at 0 and wasteTop at
        // 1.
        k.drawFromStock();
        assertEquals("fewer than three left show what is there", 0, k.stockIndex);
        assertEquals(1, k.wasteTop);
        // Drawing from an empty stock turns the waste back over, restoring 24 and counting one
        // redeal.
        k.drawFromStock();
        assertEquals("the waste turns over", 24, k.stockIndex);
        assertEquals(1, k.redeals);

        k = deal(false, false);
        // A one-card draw moves both indices to 23, and standard scoring still allows a redeal.
        k.drawFromStock();
        assertEquals(23, k.stockIndex);
        assertEquals(23, k.wasteTop);
        assertTrue(k.canRedeal());

        k = deal(false, true);
        assertFalse("Vegas one card: one pass", k.canRedeal());
        k.stockIndex = 0;
        // With no redeal allowed, a draw from the empty stock changes nothing.
        k.drawFromStock();
        assertEquals(0, k.stockIndex);

        k = deal(true, true);
        assertTrue(k.canRedeal());
        k.redeals = 2;
        assertFalse("Vegas three cards: three passes", k.canRedeal());
    }

    @Test
    public void wasteCardsGoToColumnsAndFoundationsForTheirScores() {
        KlondikeScreen k = deal(false, false);
        k.drawFromStock();
        // The drawn card sits at stockIndex. Forcing it to an ace and emptying foundation 2 with
        // -1 makes the move legal whatever the shuffle dealt.
        k.cards[k.stockIndex].setRankSuit((byte) 0, (byte) 2);
        k.foundationValues[2] = -1;
        // Mode 1 makes commit pick up the waste card; mode 2 with pile 2 then aims moveStackToAces
        // at the third foundation.
        k.mode = 1;
        k.commit();
        k.mode = 2;
        k.pile = 2;
        k.moveStackToAces();
        assertEquals(0, k.foundationValues[2]);
        // In standard scoring, waste to foundation scores 10, and stockTop ends at 22.
        assertEquals(10, k.currentScore);
        assertEquals(22, k.stockTop);

        k.drawFromStock();
        k.cards[k.stockIndex].setRankSuit((byte) 8, (byte) 1);
        lay(k, 4, 9, 3);
        k.mode = 1;
        k.commit();
        // With a card held, selectPile then moveToFoundation drops it on that column. An 8 of suit
        // 1 on a 9 of suit 3 is legal and adds 5, making 15.
        k.selectPile(4);
        k.moveToFoundation();
        assertEquals(2, k.columnSizes[4]);
        assertEquals(15, k.currentScore);

        k.drawFromStock();
        k.cards[k.stockIndex].setRankSuit((byte) 7, (byte) 1);
        k.mode = 1;
        k.commit();
        k.selectPile(4);
        k.moveToFoundation();
        assertEquals("not on the same colour", 2, k.columnSizes[4]);

        k = deal(false, true);
        // A one-card draw lowers stockIndex by one, so the card just below it before drawing is
        // the one turned up.
        k.cards[k.stockIndex - 1].setRankSuit((byte) 0, (byte) 1);
        k.drawFromStock();
        k.mode = 1;
        k.commit();
        k.mode = 2;
        k.pile = 1;
        k.moveStackToAces();
        // The same ace move under Vegas scoring leaves the score at -47.
        assertEquals(-47, k.currentScore);
    }

    @Test
    public void foundationsTakeTheNextRankOfTheirSuitAndGiveBackOnlyInStandardScoring() {
        KlondikeScreen k = deal(false, false);
        lay(k, 0, 3, 0);
        // Rank 3 is offered to a foundation whose top value is 1, two ranks short.
        k.foundationValues[0] = 1;
        k.selectPile(0);
        k.commit();
        k.mode = 2;
        k.pile = 0;
        k.moveStackToAces();
        assertEquals("a four does not go on a two", 1, k.foundationValues[0]);
        // discard clears the pick-up left by the refused move before the next commit.
        k.discard();

        k.foundationValues[0] = 2;
        k.selectPile(0);
        k.commit();
        // Foundation 1 is still empty at -1 and refuses a suit-0 card; foundation 0, topped by
        // value 2, then takes rank 3.
        k.pile = 1;
        k.mode = 2;
        k.moveStackToAces();
        assertEquals("not its suit", -1, k.foundationValues[1]);
        k.pile = 0;
        k.moveStackToAces();
        assertEquals(3, k.foundationValues[0]);
        assertEquals(0, k.columnSizes[0]);

        lay(k, 5, 4, 1);
        k.mode = 2;
        k.pile = 0;
        // Mode 2 with pile 0 makes commit lift foundation 0's top card, rank 3 of suit 0, so it
        // can go onto rank 4 of suit 1.
        k.commit();
        k.selectPile(5);
        k.moveToFoundation();
        assertEquals(2, k.foundationValues[0]);
        assertEquals(2, k.columnSizes[5]);
        // The earlier column-to-foundation move scored 10, and taking the card back off the
        // foundation costs 15, leaving -5.
        assertEquals(10 - 15, k.currentScore);

        k = deal(false, true);
        lay(k, 5, 4, 1);
        k.foundationValues[0] = 3;
        k.mode = 2;
        k.pile = 0;
        k.commit();
        k.selectPile(5);
        k.moveToFoundation();
        assertEquals("Vegas keeps foundation cards", 3, k.foundationValues[0]);
    }

    @Test
    public void runsMoveBetweenColumnsKingsAloneToEmptyOnesAndHiddenCardsTurnForFive() {
        KlondikeScreen k = deal(false, false);
        // Column 0 holds a run of 9, 8 and 7 in alternating colours, which moves as one onto the
        // 10 in column 1.
        lay(k, 0, 9, 0);
        k.addCard(0, card(8, 1));
        k.addCard(0, card(7, 3));
        lay(k, 1, 10, 2);
        // Committing on a column picks up its whole run. All three cards leave column 0, and the 7
        // ends at index 3 of column 1.
        k.selectPile(0);
        k.commit();
        k.selectPile(1);
        k.moveToFoundation();
        assertEquals(0, k.columnSizes[0]);
        assertEquals(4, k.columnSizes[1]);
        assertEquals(7, k.getCard(1, 3).rank);

        // Rank 11 is refused by the empty column, while rank 12 is accepted.
        lay(k, 2, 11, 1);
        k.selectPile(2);
        k.commit();
        k.selectPile(0);
        k.moveToFoundation();
        assertEquals("only a king fills an empty column", 0, k.columnSizes[0]);
        k.discard();
        lay(k, 2, 12, 1);
        k.selectPile(2);
        k.commit();
        k.selectPile(0);
        k.moveToFoundation();
        assertEquals(1, k.columnSizes[0]);

        // Column 6's dealt top card is turned down. Selecting the column with nothing held makes
        // moveToFoundation flip it, and no earlier move here scored, so the score is the 5 from
        // that turn.
        k.getCard(6, 6).setFaceUp(false);
        k.selectPile(6);
        k.moveToFoundation();
        assertTrue(k.getCard(6, 6).faceUp);
        assertEquals(5, k.currentScore);
    }

    @Test
    public void aDealDrawsEveryCardFace() {
        KlondikeScreen k = deal(false, false);
        for (int i = 0; i < 7; i++) {
            // Column tops get ranks 6 to 12 over all four suits and a foundation shows rank 11, so
            // paint draws many faces. needsRepaint being cleared shows paint ran to its end.
            k.getCard(i, i).setRankSuit((byte) (6 + i), (byte) (i % 4));
        }
        k.drawFromStock();
        k.foundationValues[3] = 11;
        k.needsRepaint = true;
        k.paint(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics());
        assertFalse(k.needsRepaint);
    }

    @Test
    public void aGameInPlayIsSavedAndLoadedButAFinishedOneOnlyAsEnded() throws Exception {
        KlondikeScreen k = deal(true, true);
        k.drawFromStock();
        // Distinctive score and hiscore values make the copy's matching values traceable to the
        // saved bytes.
        k.currentScore = 42;
        k.normalScores[0] = 999;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(k.saveState(new DataOutputStream(bytes)));
        KlondikeScreen copy = new KlondikeScreen();
        assertTrue(copy.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertFalse(copy.isEnded);
        assertEquals(k.stockIndex, copy.stockIndex);
        assertEquals(42, copy.currentScore);
        assertEquals(999, copy.normalScores[0]);
        assertTrue(copy.savedFlipOne && copy.savedNormalScoring);
        for (int i = 0; i < 7; i++) {
            assertEquals(k.columnSizes[i], copy.columnSizes[i]);
            assertEquals(k.getCard(i, i).rank, copy.getCard(i, i).rank);
        }

        // With the game-over menu current, the saved state loads as ended, yet the hiscore table
        // still comes back.
        k.currentMenu = k.gameOverMenu;
        bytes.reset();
        k.saveState(new DataOutputStream(bytes));
        copy = new KlondikeScreen();
        copy.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(copy.isEnded);
        assertEquals(999, copy.normalScores[0]);
    }
}
