package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// Persists Card state using a series of bytes
public class SaveState {
	// Set when the card must be drawn again.
	public boolean dirty;

	public byte rank;
	public byte suit;
	public boolean faceUp;
	public boolean focused;
	public boolean picked;
	public boolean playable;

	public SaveState() {
		reset();
	}

	public void setRankSuit(byte newRank, byte newSuit) {
		rank = newRank;
		suit = newSuit;
	}

	public void copyFrom(SaveState other) {
		rank = other.rank;
		suit = other.suit;
		faceUp = other.faceUp;
		focused = other.focused;
		picked = other.picked;
		playable = other.playable;
		// Marks dirty even when nothing differs.
		dirty = true;
	}

	public void reset() {
		// -1 means no rank or suit; hasRank depends on it. Reset leaves dirty unchanged.
		rank = -1;
		suit = -1;
		faceUp = true;
		focused = false;
		picked = false;
		playable = false;
	}

	public boolean isRed() {
		// Only suits 1 and 2 are red; the reset value -1 is not.
		if (suit == 1 || suit == 2)
			return true;
		return false;
	}

	public boolean hasRank() {
		return (rank != -1);
	}
	
	// Setters only mark the state dirty when the value actually changes.
	public void setFaceUp(boolean value) {
		if (faceUp != value) {
			faceUp = value;
			dirty = true;
		}
	}

	public void setFocused(boolean value) {
		if (focused != value) {
			focused = value;
			dirty = true;
		}
	}

	public void setPicked(boolean value) {
		if (picked != value) {
			picked = value;
			dirty = true;
		}
	}
	
	public void setPlayable(boolean value) {
		if (playable != value) {
			playable = value;
			dirty = true;
		}
	}

	/**
	 * Writes six bytes in a fixed order; load must read them in the same order or every later
	 * field shifts.
	 */
	public boolean save(DataOutputStream out) {
		try {
			out.writeByte(rank);
			out.writeByte(suit);
			out.writeBoolean(faceUp);
			out.writeBoolean(focused);
			out.writeBoolean(picked);
			out.writeBoolean(playable);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean load(DataInputStream in) {
		try {
			// A short or failed read returns false, and fields read before the failure keep their
			// new values.
			rank = in.readByte();
			suit = in.readByte();
			faceUp = in.readBoolean();
			focused = in.readBoolean();
			picked = in.readBoolean();
			playable = in.readBoolean();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
