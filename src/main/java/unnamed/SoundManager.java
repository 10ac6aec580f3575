/*
 * Static front end to a single SoundPlayer. init must run before every method except stopSound,
 * which tolerates a missing instance. play always stops the current sound first, so a disabled
 * play call only stops playback, and turning sound off silences anything already playing.
 */
package unnamed;

public class SoundManager {
    public SoundPlayer player = new SoundPlayer();
    private boolean enabled;
    private static SoundManager instance;

    public static void init(boolean en, String[] sounds) {
        instance = new SoundManager();
        setEnabled(en);
        instance.player.load(sounds);
    }

    public static boolean isEnabled() {
        return instance.enabled;
    }

    public static void setEnabled(boolean en) {
        instance.enabled = en;
        if (!instance.enabled) {
            stopSound();
        }
    }

    public static void playOnce(byte id) {
        play(id, false);
    }

    public static void play(byte id, boolean loop) {
        instance.player.stop();
        if (instance.enabled)
            instance.player.play(id, loop);
    }

    public static void stopSound() {
        if (instance == null || instance.player == null) return;
        instance.player.stop();
    }
}
