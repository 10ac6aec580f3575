/*
 * Holds tone sounds loaded from one resource and plays one at a time, tracking the last played
 * index so that stop can halt it.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;

public class SoundPlayer implements SoundListener {
    private Sound[] sounds;
    private byte current;

    /**
     * Only names[0] is read: a short count, then for each sound a short length followed by that
     * many bytes in tone format. A failure is swallowed, leaving sounds null or partly filled.
     */
    public void load(String[] names) {
        current = -1;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream(names[0]));
            short count = dis.readShort();
            sounds = new Sound[count];
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[dis.readShort()];
                dis.readFully(data);
                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
                sounds[i].setSoundListener(this);
            }
        } catch (Exception ex) {
            // load failed
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public void soundStateChanged(Sound sound, int state) {
    }

    public void play(byte id, boolean loop) {
        // current is recorded first so stop() can stop this sound. id must be below the loaded
        // count.
        this.current = id;
        // The Nokia Sound API treats 0 as repeat forever and 1 as a single play.
        sounds[id].play(loop ? 0 : 1);
    }

    /**
     * Does nothing before any load or play, or when the slot is empty.
     */
    public void stop() {
        if (sounds != null && current >= 0 && sounds[current] != null) {
            sounds[current].stop();
        }
    }
}
