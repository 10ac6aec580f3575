/*
 * Cursor-driven list that keeps item objects, integer ids and enabled flags in parallel arrays of
 * length count. Movement methods put the index cursor only on enabled items, wrapping around the
 * ends or stopping at them according to wrapAroundEnabled. select and indexOfId translate ids to
 * indexes. When no ids were added, ids and indexes are the same number.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectList {

	public int marginX;//margin added to the cell height
	public int marginY;//margin added to the cell height
	public int cellHeight;//height of selectable items
	public int cellSpan;//twice the cell height
    public boolean highlight = true;
    public int highlightCursor;
	public Object[] items;//array including item objects
	public int[] itemIds;//array of item ids
	public boolean[] enabled;//whether an item is enabled or not
	/**
	 * Both arrows are built once, when the class loads.
	 */
	public static final Image upArrow = createArrow(true);//up arrow icon
	public static final Image downArrow = createArrow(false);//down arrow icon
	public int count, enabledCount;//count of all items and enabled items
	public int cursor, offset;//cursor is the current item index
	public boolean wrapAroundEnabled = true;//if true item 0 selects the last item on movePrev() call

	/**
	 * Draws a 7 by 4 image on black with white rows 7, 5, 3 and 1 px wide, each indented one more
	 * pixel. pointUp puts the widest row at the bottom (y 3) and walks upward; otherwise it starts
	 * at the top.
	 */
	public static Image createArrow(boolean pointUp) {//creates either "up" or "down" arrow icon

		Image arrow = Image.createImage(7, 4);
		Graphics graph = arrow.getGraphics();

		graph.setColor(0x000000);
		graph.fillRect(0, 0, 7, 4);

		int x = 0;
		int y = (pointUp) ? 3 : 0;
		int factorY = (pointUp) ? -1 : 1;
		int maxY = (pointUp) ? -1 : 4;
		int lengthX = 6;

		graph.setColor(0xFFFFFF);

		while (y != maxY) {

			graph.drawLine(x, y, lengthX, y);

			++x;
			--lengthX;

			y += factorY;
		}

		return arrow;
	}

	public SelectList() {
		setMarginX(3);
		setMarginY(1);
        setHighlight(true);
	}

	public void setMarginX(int marginX) {
		this.marginX = marginX;
		updateCellSize();
	}

	public void setMarginY(int marginY) {
		this.marginY = marginY;
		updateCellSize();
	}

	/**
	 * cellHeight sums marginX, 4 and marginY; the constructor's 3 and 1 give 8, and a cellSpan of
	 * 16.
	 */
	public void updateCellSize() {
		cellHeight = marginX + 4 + marginY;
		cellSpan = cellHeight * 2;
	}

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;

        if (this.highlight) {
            highlightCursor = 6;
        } else {
            highlightCursor = 0;
        }
    }

	/**
	 * The arrays grow by one through copying. Because setItems is called, every add re-enables all
	 * items and resets cursor and offset to 0. itemIds is replaced afterwards so ids stay
	 * index-aligned with items.
	 */
	public void addItem(int id, Object obj) {
		int len = (items != null) ? items.length + 1 : 1;

		Object[] arr = new Object[len];

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				arr[i] = items[i];
			}
		}

		arr[len - 1] = obj;

		setItems(arr);

		int[] ids = new int[len];

		if (itemIds != null) {
			for (int i = 0; i < itemIds.length; i++) {
				ids[i] = itemIds[i];
			}
		}

		ids[len - 1] = id;

		itemIds = ids;
	}

	/**
	 * The id search does not stop early, so with duplicate ids the last match wins; without ids
	 * the argument is taken as an index. An unknown id throws IllegalArgumentException, and a
	 * disabled target makes moveCursor land on the next enabled item.
	 */
	public void select(int itemId) {
		int itemIndex = -1;

		if (itemIds != null) {

			for (int i = 0; i < itemIds.length; i++) {

				if (itemIds[i] == itemId) {
					itemIndex = i;
				}
			}
		}else{
			itemIndex = itemId;
		}

		if (itemIndex == -1)
			throw new IllegalArgumentException();

		moveCursor(itemIndex);
	}

	/**
	 * Without wrap-around, the index is clamped to 0..count and the first enabled item at or after
	 * it is taken. With wrap-around, up to count positions are tried modulo count, so count 5 and
	 * index 6 start at 1. If no item is enabled, cursor is unchanged.
	 */
	public void moveCursor(int searchIndex) {

		if (!wrapAroundEnabled) {

			if (searchIndex >= count)
				searchIndex = count;

			if (searchIndex < 0)
				searchIndex = 0;

			for (int i = searchIndex; i < count; i++) {

				if (enabled[i]) {
					cursor = i;
					break;
				}
			}
			return;
		}

		for (int i = 0; i < count; i++) {

			int searchFor = i + searchIndex;

			while (searchFor >= count)
				searchFor -= count;

			while (searchFor < 0)
				searchFor += count;

			if (enabled[searchFor]) {
				cursor = searchFor;
				break;
			}
		}
	}

	public int getCursorId() {

		if (itemIds == null)
			return cursor;

		return itemIds[cursor];
	}

	public int indexOfId(int itemId) {

		if (itemIds == null)
			return itemId;

		for (int i = 0; i < count; i++) {

			if (itemIds[i] == itemId) {
				return i;
			}
		}

		return -1;
	}

	public void disableItem(int id) {
		int index = indexOfId(id);

		if (index == -1)
			return;

		if (enabled[index]) {
			enabled[index] = false;
			--enabledCount;

			// Searching from the cursor's own index keeps it there if it is still enabled, or
			// pushes it to the next enabled item; enableItem leaves the cursor alone.
			moveCursor(cursor);
		}
	}

	public void enableItem(int id) {
		int index = indexOfId(id);

		if (index == -1)
			return;

		if (!enabled[index]) {
			enabled[index] = true;
			++enabledCount;
		}
	}

	public void moveUp() {
		int cursor = this.cursor - 1;

		// Stops at index 0 rather than wrapping.
		if (cursor < 0) {
			return;
		}

		this.movePrev();
	}

	public void moveDown() {

		if (this.cursor + 1 >= count) {
			return;
		}

		int old = this.cursor;
        this.moveNext();
        // moveNext may wrap to a lower index; restoring the old position keeps moving down from
        // wrapping.
        if (old > this.cursor) this.cursor = old;
	}

	public void moveNext() {

		int cursor = this.cursor + 1;

		moveCursor(cursor);
	}

	public void movePrev() {

		int cursor = this.cursor;

		if (wrapAroundEnabled) {

			// Scan backward from the item before the cursor, wrapping past 0 to the end, for the
			// first enabled item.
			cursor--;
			int searchFor = cursor;

			for (int i = 0; i < count; i++) {

				searchFor = cursor - i;

				while (searchFor >= count)
					searchFor -= count;

				while (searchFor < 0)
					searchFor += count;

				if (enabled[searchFor]) {
					cursor = searchFor;
					break;
				}
			}

		} else {

			// Without wrap-around, stop at the first enabled item above; running past 0 leaves the
			// cursor unchanged.
			while (true) {

				--cursor;

				if (cursor < 0)
					return;

				if (enabled[cursor])
					break;
			}
		}

		// An enabled target is kept as is. If no enabled item was found with wrap-around on, the
		// search starts one before the old cursor and goes forward.
		moveCursor(cursor);
	}

	/**
	 * Recounts the flags on each call instead of reading enabledCount.
	 */
	public int countEnabled() {
		int total = 0;

		for (int i = 0; i < count; i++) {

			if (enabled[i])
				++total;
		}

		return total;
	}

	/**
	 * Copies the array, enables every item and resets cursor and offset; itemIds is left as it is.
	 */
	public void setItems(Object[] array) {
		count = array.length;

		enabledCount = count;

		items = new Object[count];
		enabled = new boolean[count];

		for (int i = 0; i < count; i++) {
			items[i] = array[i];
			enabled[i] = true;
		}

		offset = 0;
		cursor = 0;
	}

	public int getItemId(int index) {
		return itemIds[index];
	}

	public String getItemText(int index) {
		// Items read here must be Strings, or the cast fails.
		return (String) items[index];
	}

	public void handleKey(int keyCode) {
		// keyCode is compared with the Canvas game action constants UP and DOWN; any other value
		// is ignored.
		switch(keyCode){
		case Canvas.UP:
			movePrev();
			break;
		case Canvas.DOWN:
			moveNext();
			break;
		}
	}

}
