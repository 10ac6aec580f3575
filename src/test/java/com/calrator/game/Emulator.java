package com.calrator.game;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.PopupList;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM, with its record store in files under
 * user.home, and presses keys on the emulator's keypad.
 */
public final class Emulator {
    /** Key codes of the default device's keypad. */
    public static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

    static {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private Emulator() {
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /**
     * Starts a new MIDlet and returns it as soon as it is constructed. Its application properties
     * come from a JAD holding the version the build gives the suite.
     */
    public static GameMidlet launch() {
        final GameMidlet previous = GameMidlet.instance;
        if (previous != null) {
            stop(previous);
        }
        final File jad = new File(System.getProperty("java.io.tmpdir"), "solitaire-test.jad");
        try {
            FileWriter writer = new FileWriter(jad);
            writer.write("MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                    "--propertiesjad", jad.getPath(), GameMidlet.class.getName()});
            }
        });
        thread.setDaemon(true);
        thread.start();
        waitFor(20000, new Condition() {
            public boolean holds() {
                return GameMidlet.instance != previous && running(GameMidlet.instance)
                    && MIDletBridge.getMIDletAccess() != null;
            }
        });
        return GameMidlet.instance;
    }

    /**
     * Ends the threads of a MIDlet that has quit, as the emulator does for a suite that it loads
     * itself, so that they no longer take the game's lock or the display. Interrupts would not do:
     * serviceRepaints swallows them.
     */
    @SuppressWarnings("deprecation")
    private static void stop(GameMidlet midlet) {
        try {
            Field field = GameMidlet.class.getDeclaredField("gameThread");
            field.setAccessible(true);
            Thread[] threads = {(Thread) field.get(midlet), midlet.loader.thread};
            for (int i = 0; i < threads.length; i++) {
                if (threads[i] != null) {
                    threads[i].stop();
                    threads[i].join(2000);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The running MIDlet, started and past its loading if need be, showing the main menu. */
    public static GameMidlet atMainMenu() {
        final GameMidlet midlet = running(GameMidlet.instance) ? GameMidlet.instance : launch();
        waitFor(30000, new Condition() {
            public boolean holds() {
                return midlet.screenState >= 3;
            }
        });
        synchronized (GameMidlet.getLock()) {
            midlet.showMenu(midlet.mainMenu);
        }
        return midlet;
    }

    public static boolean running(GameMidlet midlet) {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases each key, waits until the emulator's event thread has handled both,
     * then leaves the game loop time to paint.
     */
    public static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            final GameMidlet midlet = GameMidlet.instance;
            DisplayAccess display = display();
            display.keyPressed(keys[i]);
            display.keyReleased(keys[i]);
            // Key events and serial calls share one queue, so this runs after both key events.
            final boolean[] handled = {false};
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (handled) {
                        handled[0] = true;
                    }
                }
            });
            waitFor(5000, new Condition() {
                public boolean holds() {
                    synchronized (handled) {
                        return handled[0] || !running(midlet);
                    }
                }
            });
            sleep(120);
        }
    }

    /** The menu's cursor, read under the game's lock: painting a scrolled list moves it a moment. */
    public static int cursorId(PopupList menu) {
        synchronized (GameMidlet.getLock()) {
            return menu.getCursorId();
        }
    }

    /** Moves the menu's cursor down to the item and selects it. */
    public static void choose(PopupList menu, int id) {
        for (int i = 0; i < menu.count && cursorId(menu) != id; i++) {
            press(DOWN);
        }
        if (cursorId(menu) != id) {
            throw new AssertionError("no item " + id + " to choose");
        }
        press(FIRE);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
