/*
 * Solitaire layout of four foundation piles and eight tableau columns of preallocated card
 * objects. Painters draw the columns, the foundation slots and a bottom bar that shows the focused
 * column as a row. addCard copies cards into fixed slots counted by columnSizes, and painting and
 * saving read this state together with the inherited mode, pile, cardIndex and selection fields.
 * commit turns the current focus into pick marks on cards and discard clears them. saveState and
 * loadState write and read the same fixed layout after the inherited data.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Tableau extends Solitaire {

    /**
     * One value per foundation: -1 marks an empty pile, which paintSlot draws as a "#" slot; any
     * other value is used as the rank of the card shown.
     */
    public int[] foundationValues = new int[4];
    public boolean[] foundationPlayable = new boolean[4];
    public int[] columnSizes = new int[8];
    /**
     * Each column holds at most 20 cards; the slot objects are created once here and then filled
     * through copyFrom.
     */
    private SaveState[][] columnCards = new SaveState[8][20];

    public Tableau() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 20; j++) {
                columnCards[i][j] = new SaveState();
            }
        }

        for (int i = 0; i < 8; i++) {
            columnSizes[i] = 0;
        }
    }

    /**
     * b stacks on a only when their isRed results differ and b's rank is exactly one
     * below a's.
     */
    public boolean canStack(SaveState a, SaveState b) {
        if (b.isRed() == a.isRed()) return false;

        if (b.rank != a.rank - 1) return false;

        return true;
    }

    /**
     * Marks each card in the column dirty.
     */
    public void revealColumn(int column) {
        for (int i = 0; i < columnSizes[column]; i++) {
            SaveState b = this.getCard(column, i);
            b.dirty = true;
        }
    }
    
    public void revealAll() {
        for (int i = 0; i < 8; i++) {
            revealColumn(i);
        }
    }

    public SaveState getCard(int column, int offset) {
        return columnCards[column][offset];
    }

    public SaveState getTopCard(int column) {
        // On an empty column the index is -1 and the array access throws, so call this only for a
        // non-empty column.
        return getCard(column, columnSizes[column] - 1);
    }

    public void paintColumn(Graphics g, int AT_X, int AT_Y, int HEIGHT, int column) {
        // Wide screens show only the top card, through paintCardSlot.
        if (midlet.isWideScreen()) {
            paintCardSlot(g, AT_X, AT_Y, column);
            return;
        }

        int SCREEN_WIDTH = GameMidlet.screenWidth;
        int SCREEN_HEIGHT = GameMidlet.screenHeight;

        Sprite cardBack = backgroundSheet.getFrame((short) 0);

        int CARD_HEIGHT = cardBack.getHeight();
        int CARD_WIDTH = cardBack.getWidth();

        int CARD_SPACE_Y = 5;

        if (SCREEN_HEIGHT < 115) {
            CARD_SPACE_Y = 3;
        }

        // Face-up cards overlap by frame 1's height plus 3; the strip drawn in the compressed
        // layout is frame 41's height plus 3.
        int EX_OVERLAP_SPACE_Y = backgroundSheet.getFrame((short) 1).getHeight() + 3;
        int FOCUS_AREA_HEIGHT = backgroundSheet.getFrame((short) 41).getHeight() + 3;

        int TOP_SPACE_Y = midlet.menuFont.getHeight() + 1;

        int CTOP_Y = (AT_Y + TOP_SPACE_Y);

        int CEND_Y = AT_Y + HEIGHT;

        //draw letter
        String LETTER = "" + (column + 1);

        int SX = AT_X + ((CARD_WIDTH - midlet.menuFont.getStringWidth(LETTER) - 2) / 2);

        int LABEL_STATE = 0;

        // The label is highlighted when mode 3 has its focus on this column.
        if ((mode == 3) && (pile == column)) {
            LABEL_STATE = 1;
        }

        //draw item
        if (!needsRepaint) g.setClip(0, 0, SCREEN_WIDTH, CTOP_Y);

        drawMenuItem(g, LETTER, SX, AT_Y, LABEL_STATE);

        if (!needsRepaint) g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        int CSP_X = AT_X;
        int CSP_Y = CTOP_Y;

        // A full repaint first clears the column area with an empty slot reaching the column's
        // bottom edge.
        if (needsRepaint) {
            int TOP_HEIGHT = CEND_Y - CTOP_Y - 1;
            drawSlot(g, CSP_X, CSP_Y, TOP_HEIGHT);
        }

        int CURRENT_Y = CTOP_Y;

        int START_EXPOSED = 0;

        // Face-down cards are drawn first with a small step: 3 px below 115 px screen height,
        // else 5. Face-up cards are only counted here.
        for (int h = 0; h < columnSizes[column]; h++) {
            if (getCard(column, h).faceUp) {
                ++START_EXPOSED;
                continue;
            }

            SaveState c = getCard(column, h);

            drawCard(g, c, CSP_X, CURRENT_Y);

            CURRENT_Y += CARD_SPACE_Y;
        }

        //check if the column overflows
        int TOTAL_SPACE = 0;

        if (START_EXPOSED != 0) {
            // Face-up cards span one full card plus an overlap step for each further card. For
            // example, a 30 px card with an 11 px step and 5 face-up cards takes 74 px. Starting
            // at y 60 with the column ending at 120 gives 134, so the column overflows.
            TOTAL_SPACE = CARD_HEIGHT + ((((START_EXPOSED)) - 1) * EX_OVERLAP_SPACE_Y);
        }

        boolean OVERFLOWS = false;

        if ((CURRENT_Y + TOTAL_SPACE) > CEND_Y) {
            OVERFLOWS = true;
        }

        if (OVERFLOWS) {
            // Compressed layout: face-up cards are drawn only while above DIFF_Y, leaving room for
            // the frame 41 strip, one overlap step and the full top card.
            int DIFF_Y = CEND_Y - (CARD_HEIGHT + FOCUS_AREA_HEIGHT + EX_OVERLAP_SPACE_Y);

            boolean SHOWN_DIRTY = false;

            for (int h = 0; h < columnSizes[column]; h++) {
                if (getCard(column, h).faceUp) {
                    if (CURRENT_Y < DIFF_Y) {
                        // Only the dirty flag of the last face-up card drawn is kept.
                        SHOWN_DIRTY = getCard(column, h).dirty;
                        drawCard(g, getCard(column, h), CSP_X, CURRENT_Y);
                        CURRENT_Y += EX_OVERLAP_SPACE_Y;
                    }
                }
            }

            SaveState topCard = getCard(column, columnSizes[column] - 1);
            boolean TOP_DIRTY = topCard.dirty;

            boolean DRAW_TOP = false;

            // The top block is drawn when the last shown card or the top card is dirty, or on a
            // full repaint. It consists of frame 0, a yellow bar when focus is on this column but
            // not on its top card, the centred frame 41 icon, and then the top card marked dirty.
            if ((SHOWN_DIRTY) || (TOP_DIRTY) || (needsRepaint)) {
                DRAW_TOP = true;
            }

            if (DRAW_TOP) {
                backgroundSheet.getFrame((short) 0).draw(g, CSP_X, CURRENT_Y);

                if ((pile == column) && (mode == 3) && (cardIndex != columnSizes[column] - 1)) {
                    g.setColor(0xFFFF00);
                    g.fillRect(CSP_X + 1, CURRENT_Y + 2, CARD_WIDTH - 2, FOCUS_AREA_HEIGHT);
                    g.drawLine(CSP_X + 2, CURRENT_Y + 1, CSP_X + CARD_WIDTH - 3, CURRENT_Y + 1);
                }

                Sprite iconSprite = backgroundSheet.getFrame((short) 41);

                iconSprite.draw(g, CSP_X + ((CARD_WIDTH - iconSprite.getWidth()) / 2), CURRENT_Y + 2);

                CURRENT_Y += FOCUS_AREA_HEIGHT;

                topCard.dirty = true;

                drawCard(g, topCard, CSP_X, CURRENT_Y);
            }

            // Returning here means the regular loop below never draws the face-up cards a second
            // time.
            return;
        }

        // Regular layout: face-up cards follow the face-down ones, one overlap step apart.
        for (int h = 0; h < columnSizes[column]; h++) {
            if (getCard(column, h).faceUp) {
                drawCard(g, getCard(column, h), CSP_X, CURRENT_Y);
                CURRENT_Y += EX_OVERLAP_SPACE_Y;
            }
        }
    }

    public void paintCardSlot(Graphics g, int AT_X, int AT_Y, int column) {

        Sprite cardBack = backgroundSheet.getFrame((short) 0);

        int CARD_HEIGHT = cardBack.getHeight();
        int CARD_WIDTH = cardBack.getWidth();

        int CSP_X = AT_X;
        int CSP_Y = AT_Y;

        // An empty column shows a slot of card height; otherwise only its top card is shown,
        // highlighted, with the number label just below it.
        if (columnSizes[column] == 0) {
            drawSlot(g, CSP_X, CSP_Y, CARD_HEIGHT);
        }else{
            drawCardHighlighted(g, getCard(column, columnSizes[column] - 1), CSP_X, CSP_Y);
        }

        //drawing item
        String LETTER = "" + (column + 1);

        int SX = AT_X + ((CARD_WIDTH - midlet.menuFont.getStringWidth(LETTER) - 2) / 2);

        int LABEL_STATE = 0;

        if ((mode == 3) && (pile == column)) {
            LABEL_STATE = 1;
        }

        drawMenuItem(g, LETTER, SX, AT_Y + CARD_HEIGHT, LABEL_STATE);
    }

    public void paintBottomBar(Graphics g, int BAR_HEIGHT, boolean TO_RIGHT) {
        int SCREEN_WIDTH = GameMidlet.screenWidth;
        int SCREEN_HEIGHT = GameMidlet.screenHeight;

        Sprite cardSlot = backgroundSheet.getFrame((short) 0);

        int CARD_WIDTH = cardSlot.getWidth();
        int CARD_HEIGHT = cardSlot.getHeight();

        // The bar is filled on every call; a black line marks its top edge on narrow screens.
        g.setColor(0x3001);//default bar color
        g.fillRect(0, SCREEN_HEIGHT - BAR_HEIGHT, SCREEN_WIDTH, BAR_HEIGHT);

        if (!midlet.isWideScreen()) {
            g.setColor(0x0);
            g.drawLine(0, SCREEN_HEIGHT - BAR_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT - (BAR_HEIGHT - 0));
        }

        // Only mode 3 shows the focused column's cards in the bar.
        if (mode != 3) {
            return;
        }

        int X_SPACE = 0;

        int CURSOR_X = 0;

        // First pass: measure the row width and the offset of the card at cardIndex; if cardIndex
        // is outside the column, the offset stays 0.
        for (int i = 0; i < columnSizes[pile]; i++) {

            if (i == cardIndex) {
                CURSOR_X = X_SPACE;
            }

            // Face-up cards take a full card width and others a 4 px sliver; TO_RIGHT overlaps
            // each by 1 px.
            if (getCard(pile, i).faceUp) {
                X_SPACE += CARD_WIDTH;
            } else {
                X_SPACE += 4;
            }

            if (TO_RIGHT) --X_SPACE;
        }

        int SPACE = 0;

        int SCOPE = SCREEN_WIDTH;

        // Put the card at index cardIndex centred, or right-aligned for TO_RIGHT, then clamp so the
        // row neither ends short of the right edge nor starts past x 0. For example, screen 176
        // and card 25 give 75; with cursor offset 100 that is -25; a 150 px row moves it to 26,
        // which is clamped to 0.
        int SBL_X = (TO_RIGHT) ? ((SCOPE - SPACE) - CARD_WIDTH) : SPACE + (((SCOPE - SPACE) - CARD_WIDTH) / 2);

        SBL_X -= CURSOR_X;

        int SBL_Y = SCREEN_HEIGHT - BAR_HEIGHT;

        if (SBL_X + X_SPACE < SCOPE) SBL_X = SCOPE - X_SPACE;

        if (SBL_X > 0) SBL_X = 0;

        for (int i = 0; i < columnSizes[pile]; i++) {
            SaveState cb = getCard(pile, i);
            // dirty is set for the draw and then put back, so painting the bar leaves each card's
            // flag unchanged.
            boolean state = cb.dirty;
            cb.dirty = true;
            drawCard(g, cb, SBL_X, SBL_Y);
            cb.dirty = state;

            if (getCard(pile, i).faceUp) {
                SBL_X += CARD_WIDTH;
            } else {
                SBL_X += 4;
            }

            if (TO_RIGHT) --SBL_X;
        }
    }

    public void paintSlot(Graphics g, int AT_X, int AT_Y, int column) {
        SaveState slot = null;

        //EMPTY STACK

        Sprite cardSlot = null;

        if (midlet.isWideScreen()) {
            cardSlot = backgroundSheet.getFrame((short) 0);
        } else {
            cardSlot = backgroundSheet.getFrame((short) 0);
        }

        int CARD_HEIGHT = cardSlot.getHeight();
        int CARD_WIDTH = cardSlot.getWidth();

        // -1 marks an empty foundation. Wide screens shorten the outline by 7 px and put the "#"
        // label near its bottom; narrow screens centre the label and move it 2 px lower.
        if (foundationValues[column] == -1) {

            int SX = AT_X;

            String LETTER = "#";
            int LABEL_X;
            int LABEL_Y;

            if (midlet.isWideScreen()) {
                drawSlot(g, AT_X, AT_Y, CARD_HEIGHT - 7);

                LABEL_Y = AT_Y + CARD_HEIGHT - midlet.menuFont.getHeight() - 2;

                LABEL_X = AT_X + ((CARD_WIDTH - midlet.menuFont.getStringWidth(LETTER)) / 2) - 1;
            } else {
                drawSlot(g, AT_X, AT_Y, CARD_HEIGHT);

                LABEL_Y = AT_Y + ((CARD_HEIGHT - midlet.menuFont.getHeight()) / 2) + 2;

                LABEL_X = AT_X + ((CARD_WIDTH - midlet.menuFont.getStringWidth(LETTER)) / 2) - 1;
            }

            int LABEL_STATE = 0;

            // The label is highlighted when mode 2 has its focus on this foundation.
            if ((mode == 2) && (pile == column)) {
                LABEL_STATE = 1;
            }

            drawMenuItem(g, LETTER, LABEL_X, LABEL_Y, LABEL_STATE);

            // CORNER_IMAGES selects a frame by foundation index, drawn centred 3 px below the top.
            Sprite cornerIcon = backgroundSheet.getFrame(CORNER_IMAGES[column]);

            cornerIcon.draw(g, SX + ((CARD_WIDTH - cornerIcon.getWidth()) / 2), AT_Y + 3);

            return;
        }

        // Otherwise a temporary card is built with the foundation value as rank and the
        // foundation index as suit.
        slot = new SaveState();

        slot.setRankSuit((byte) foundationValues[column], (byte) column);

        // Playable marking appears only while hints are shown, focus only when mode 2 is on this
        // foundation, and the pick mark only when the current selection started from this
        // foundation.
        if (showingHints) {
            slot.setPlayable(foundationPlayable[column]);
        }

        if ((mode == 2) && (pile == column)) {
            slot.setFocused(true);
        }

        if ((selecting) && (sourceKind == 2) && (sourcePile == column)) {
            slot.setPicked(true);
        }

        // The temporary card is marked dirty before it is drawn.
        slot.dirty = true;

        if (midlet.isWideScreen()) {
            drawCardHighlighted(g, slot, AT_X, AT_Y);
        } else {
            drawCard(g, slot, AT_X, AT_Y);
        }
    }

    public void addCard(int column, SaveState card) {
        // The card is copied into the next preallocated slot, so the caller's object is not kept;
        // a 21st card in one column runs past the 20-slot array.
        SaveState cb = getCard(column, columnSizes[column]);
        cb.copyFrom(card);
        ++columnSizes[column];
    }

    /**
     * After the inherited data, each foundation writes an int value and a boolean flag, then each
     * column writes its size and all 20 slots, used or not, so the record length does not depend
     * on the deal. An ended game stops after the inherited data, and any exception yields false.
     */
    public boolean saveState(DataOutputStream stream) {
        try {
            super.saveState(stream);

            if (isEnded){
                return true;
            }

            for (int i = 0; i < 4; i++) {
                stream.writeInt(foundationValues[i]);
                stream.writeBoolean( foundationPlayable[i] );
            }

            for (int i = 0; i < 8; i++) {
                stream.writeInt(columnSizes[i]);

                for (int j = 0; j < 20; j++) {
                    columnCards[i][j].save(stream);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads must follow saveState's order; the isEnded check after the inherited data mirrors the
     * writer, so both stop at the same point. Fields already read stay changed if a later read
     * fails.
     */
    public boolean loadState(DataInputStream stream) {
        try {
            super.loadState(stream);

            if (isEnded){
                return true;
            }

            for (int i = 0; i < 4; i++) {
                foundationValues[i] = stream.readInt();
                foundationPlayable[i] = stream.readBoolean();
            }

            for (int i = 0; i < 8; i++) {
                columnSizes[i] = stream.readInt();

                for (int j = 0; j < 20; j++) {
                    columnCards[i][j].load(stream);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void commit() {
        // Clears every pick mark first. Then mode, pile and cardIndex are copied into sourceKind,
        // sourcePile and sourceIndex, and each card's focus mark into its pick mark. paintSlot
        // reads these fields only while selecting is set.
        discard();

        sourceKind = mode;
        sourcePile = pile;
        sourceIndex = cardIndex;

        // Stock cards 0 through stockTop come first, then every used slot of each column.
        for ( int i = 0; i <= stockTop; i++ ) {
            cards[i].setPicked( cards[i].focused );
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < columnSizes[i]; j++) {
                getCard(i, j).setPicked(getCard(i, j).focused);
            }
        }

        selecting = true;
    }

    public void discard() {
        // Clears stock entries 0 through stockTop and each column's used slots; slots past
        // columnSizes are left as they are.
        for ( int i = 0; i <= stockTop; i++ ) {
            cards[i].setPicked( false );
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < columnSizes[i]; j++) {
                getCard(i, j).setPicked(false);
            }
        }

        selecting = false;
    }
}
