/*
 * Full-screen progress display driven by two threads. start launches a thread that waits while
 * paused; resume wakes it, and it shows the canvas once and then repaints every 100 ms. A worker
 * calls setProgress, which throttles and clamps the value and, if key code -7 was pressed, hides
 * the canvas and pauses again; the returned paused flag tells the worker to stop. progress, paused
 * and the display switch change under the canvas's own lock.
 */
package unnamed;

import com.calrator.game.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ProgressCanvas
        extends FullCanvas implements Runnable {
    public boolean exitRequested;
    public String message;
    public BitmapFont font;
    public Sprite sprite;
    public int backColor;
    public int borderColor;
    public int fillColor;
    public int progress;
    public boolean paused;
    public Thread thread;
    public Displayable previousDisplayable;

    /**
     * Must run before resume. The new thread sees paused already true, so it waits instead of
     * showing the canvas.
     */
    public void start(String text1, String text2) {
        paused = true;
        thread = new Thread(this);
        thread.start();

        backColor = 0xFFFFFF;
        borderColor = 0x000000;
        fillColor = 0x0000FF;
        message = "";
    }

    public void run() {
        boolean wasPaused;
        while (true) {
            try {
                wasPaused = false;
                // wasPaused makes show run once per resume instead of on every tick. Any
                // exception, such as an interrupt, ends the thread.
                synchronized (this) {
                    while (paused) {
                        wait();
                        wasPaused = true;
                    }
                    if (wasPaused) {
                        show();
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                return;
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (Exception re) {
                // ignore
            }
        }
    }

    /**
     * Drawn under the lock so that progress and the layout values are read together. The bar is
     * inset a tenth of the width on each side: width 128 gives x 12 and width 104, and 50% fills
     * 52 pixels.
     */
    public void paint(Graphics g) {
        int barHeight;
        int startY;

        synchronized (this) {
            int width = GameMidlet.getScreenWidth();
            int height = GameMidlet.getScreenHeight();
            g.setColor(backColor);
            g.fillRect(0, 0, width, height);

            int barWidth = width - 2 * (width / 10);
            int barX = width / 10;
            int progressWidth = barWidth * progress / 100;

            // With a font, the message is centred one line above the middle and the bar is one
            // line tall just below it. With a sprite, the sprite is centred and a 5-pixel bar sits
            // 8 pixels from the bottom. Otherwise a bar a tenth of the screen high is centred.
            if (font != null) {
                int fontOffset = -font.getHeight();
                font.drawAligned(g, message, 0, height / 2 + fontOffset, width, (short) 3);
                startY = height / 2 + 1;
                barHeight = font.getHeight();
            } else if (sprite != null) {
                int spriteX = (width - sprite.getWidth()) / 2;
                int spriteY = (height - sprite.getHeight()) / 2;
                sprite.draw(g, spriteX, spriteY);
                startY = height - 8;
                barHeight = 5;
            } else {
                barHeight = height / 10;
                startY = (height - barHeight) / 2;
            }

            g.setColor(borderColor);
            g.drawRect(barX, startY, barWidth, barHeight);
            g.setColor(fillColor);
            // The fill is inset one pixel inside the border.
            g.fillRect(barX + 1, startY + 1, progressWidth - 1, barHeight - 1);
        }
    }

    /**
     * Keys are ignored while the canvas is hidden; -7 only raises a flag that the next setProgress
     * acts on.
     */
    public void keyPressed(int key) {
        if (paused) {
            return;
        }
        if (key == -7) {
            exitRequested = true;
        }
    }

    public void resume() {
        synchronized (this) {
            paused = false;
            notify();
        }
    }

    /**
     * Records the current screen as the one to return to only when it is a different screen, so
     * showing twice does not lose it. Also clears any pending exit request.
     */
    public void show() {
        Display disp = Display.getDisplay(GameMidlet.instance);
        Displayable curr = disp.getCurrent();
        if (curr != this) {
            previousDisplayable = curr;
        }

        exitRequested = false;

        disp.setCurrent(this);
    }

    /**
     * Does nothing when already paused; otherwise restores the recorded screen and pauses, which
     * sends the thread back to waiting.
     */
    public void hide() {
        if (paused) {
            return;
        }

        synchronized (this) {
            Display.getDisplay(GameMidlet.instance).setCurrent(previousDisplayable);
            paused = true;
        }
    }

    /**
     * Sleeps 500 ms outside the lock on every call, then clamps the value to 0..100 (150 becomes
     * 100). Returns true once the canvas has been hidden or if it was never resumed.
     */
    public boolean setProgress(int value) {

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        synchronized (this) {
            progress = value;
            if (progress < 0)
                progress = 0;
            else if (progress > 100)
                progress = 100;
            if (exitRequested) {
                hide();
            }

            return paused;
        }
    }
}
