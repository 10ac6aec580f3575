/*
 * Checks the helpers the games share, each on its own: the hiscore table insert, list cursor
 * moves, text wrapping with the MIDlet's menu font, a stopwatch on a clock the test sets, and the
 * typed-code matcher. Only the font and code tests start the emulator.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.calrator.game.Emulator;
import com.calrator.game.GameMidlet;

/** The parts the games rest on: the hiscore table, lists, font wrapping, clocks, typed codes. */
public class PartsTest {

    @Test
    public void aScoreLandsAheadOfEqualOnesAndDropsTheLast() {
        Solitaire s = new Solitaire();
        int[] scores = {50, 40, 30, 20, 10, 0, 0, 0, 0, 0};
        // 30 goes in at index 2, ahead of the 30 already there, which shifts down with everything
        // after it.
        assertEquals(2, s.insertScore(scores, 30));
        assertArrayEquals(new int[] {50, 40, 30, 30, 20, 10, 0, 0, 0, 0}, scores);
        assertEquals(0, s.insertScore(scores, 60));
        assertEquals(60, scores[0]);
        assertEquals(20, scores[5]);
        // By now the table is 60, 50, 40, 30, 30, 20, 10, 0, 0, 0. A 0 lands at index 7, ahead of
        // the existing zeros, while -1 ranks below every entry and returns -1, leaving the table
        // unchanged.
        assertEquals(7, s.insertScore(scores, 0));
        assertEquals(-1, s.insertScore(scores, -1));
        assertEquals(0, scores[9]);
    }

    @Test
    public void listCursorSkipsDisabledItemsAndWrapsOnlyWhenAllowed() {
        SelectList list = new SelectList();
        for (int id = 1; id <= 4; id++) {
            list.addItem(id * 10, "item " + id);
        }
        list.disableItem(20);
        list.select(10);
        list.moveNext();
        assertEquals(30, list.getCursorId());
        list.movePrev();
        assertEquals(10, list.getCursorId());
        // Wrap-around is on here, so moving back from 10, the first enabled item, goes to 40, the
        // last.
        list.movePrev();
        assertEquals(40, list.getCursorId());
        list.moveDown();
        assertEquals("moveDown stays at the end", 40, list.getCursorId());
        list.disableItem(40);
        // Disabling the item under the cursor moves the cursor to the next enabled item, wrapping
        // past the end to 10.
        assertEquals("disabling the cursor's item moves it on", 10, list.getCursorId());
        assertEquals(2, list.countEnabled());

        list.wrapAroundEnabled = false;
        list.movePrev();
        assertEquals(10, list.getCursorId());
        try {
            list.select(99);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(timeout = 30000)
    public void textWrapsAtSpacesAndSplitsLongWords() {
        Emulator.atMainMenu();
        BitmapFont font = GameMidlet.instance.menuFont;
        // wrapLines returns a height in pixels: one pitch of height plus leading for each row.
        int line = font.getHeight() + font.getLeading();
        int word = font.getStringWidth("wrap");
        assertEquals(line, font.wrapLines("wrap wrap", 1000));
        // A width of one word plus two pixels cannot fit the space and the second word, so the
        // text breaks at the space.
        assertEquals(2 * line, font.wrapLines("wrap wrap", word + 2));
        assertEquals(3 * line, font.wrapLines("one\ntwo\nthree", 1000));
        assertEquals(2 * line, font.wrapLines("wrapwrap", word + 2));
        assertEquals("a row narrower than a glyph takes one each", 4 * line, font.wrapLines("wrap", 1));
    }

    /** A stopwatch on a clock the test sets. */
    private static class SetClock extends Stopwatch {
        long now;

        public long currentTime() {
            return now;
        }
    }

    @Test
    public void stopwatchHoldsWhilePausedAndResumesWhereItStopped() {
        SetClock watch = new SetClock();
        watch.now = 1000;
        watch.start(500);
        watch.now = 1300;
        assertEquals(300, watch.getElapsed());
        assertFalse(watch.isExpired());
        watch.pause();
        watch.now = 5000;
        assertEquals(300, watch.getElapsed());
        assertFalse(watch.isExpired());
        // After the pause from 1300 to 5000, only time after resume counts. At 5100 the watch
        // reads 400, and at 5201 it reads 501, past the 500 duration.
        watch.resume();
        watch.now = 5100;
        assertEquals(400, watch.getElapsed());
        watch.now = 5201;
        assertTrue(watch.isExpired());
        watch.pause();
        assertTrue("a paused watch past its duration stays expired", watch.isExpired());
    }

    @Test
    public void aCodeMatchesOnlyTypedWithoutOtherKeysBetween() {
        GameMidlet midlet = Emulator.atMainMenu();
        int[] keys = {'7', '8', '7', '7'};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(-1, midlet.matchTypedCode(keys[i]));
        }
        // The code completes on the final '9'; a lone second '9' then matches nothing.
        assertEquals(1, midlet.matchTypedCode('9'));
        assertEquals(-1, midlet.matchTypedCode('9'));

        // Another key code inside the sequence breaks it, so these digits never match.
        int[] broken = {'7', '8', -6, '7', '7', '9'};
        for (int i = 0; i < broken.length; i++) {
            assertEquals(-1, midlet.matchTypedCode(broken[i]));
        }
        for (int i = 0; i < 20; i++) {
            midlet.matchTypedCode('#');
        }
        for (int i = 0; i < keys.length; i++) {
            midlet.matchTypedCode(keys[i]);
        }
        assertEquals("a long buffer still matches", 1, midlet.matchTypedCode('9'));
    }
}
