package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// Persists Card state using a series of bytes
public class SaveState {
	// Set this true when game needs to be saved.
	public boolean dirty;

	public byte level;
	public byte stage;
	public boolean soundOn;
	public boolean vibrateOn;
	public boolean hintsOn;
	public boolean tutorialDone;

	public SaveState() {
		reset();
	}

	public void setLevelStage(byte newLevel, byte newStage) {
		level = newLevel;
		stage = newStage;
	}

	public void copyFrom(SaveState other) {
		level = other.level;
		stage = other.stage;
		soundOn = other.soundOn;
		vibrateOn = other.vibrateOn;
		hintsOn = other.hintsOn;
		tutorialDone = other.tutorialDone;
		// Marks dirty even when nothing differs.
		dirty = true;
	}

	public void reset() {
		// -1 means no level or stage; hasLevel depends on it. Reset leaves dirty unchanged.
		level = -1;
		stage = -1;
		soundOn = true;
		vibrateOn = false;
		hintsOn = false;
		tutorialDone = false;
	}

	public boolean hasValidStage() {
		// Only stages 1 and 2 count; the reset value -1 does not.
		if (stage == 1 || stage == 2)
			return true;
		return false;
	}

	public boolean hasLevel() {
		return (level != -1);
	}
	
	// Setters only mark the state dirty when the value actually changes.
	public void setSoundOn(boolean value) {
		if (soundOn != value) {
			soundOn = value;
			dirty = true;
		}
	}

	public void setVibrateOn(boolean value) {
		if (vibrateOn != value) {
			vibrateOn = value;
			dirty = true;
		}
	}

	public void setHintsOn(boolean value) {
		if (hintsOn != value) {
			hintsOn = value;
			dirty = true;
		}
	}
	
	public void setTutorialDone(boolean value) {
		if (tutorialDone != value) {
			tutorialDone = value;
			dirty = true;
		}
	}

	/**
	 * Writes six bytes in a fixed order; load must read them in the same order or every later
	 * field shifts.
	 */
	public boolean save(DataOutputStream out) {
		try {
			out.writeByte(level);
			out.writeByte(stage);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibrateOn);
			out.writeBoolean(hintsOn);
			out.writeBoolean(tutorialDone);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean load(DataInputStream in) {
		try {
			// A short or failed read returns false, and fields read before the failure keep their
			// new values.
			level = in.readByte();
			stage = in.readByte();
			soundOn = in.readBoolean();
			vibrateOn = in.readBoolean();
			hintsOn = in.readBoolean();
			tutorialDone = in.readBoolean();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
