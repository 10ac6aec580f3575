/*
 * Wraps either a standalone image or a SpriteSheet frame behind one size-and-draw interface.
 * fromSheet, set by whichever of setImage or bind ran last, chooses between them. Sheet frames use
 * the sheet's ids, so a negative index is a composite frame, and draw always uses the sheet's
 * fitting crop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private Image image;
    private SpriteSheet sheet;
    private short index;
    private boolean fromSheet;

    public void setImage(Image image) {
        this.image = image;
        fromSheet = false;
    }

    /**
     * Returns null if the image cannot be created.
     */
    public static Sprite load(String name) {
        try {
            Sprite result = new Sprite();
            result.setImage(Image.createImage(name));
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public void bind(SpriteSheet sheet, short index) {
        this.sheet = sheet;
        this.index = index;
        fromSheet = true;
    }

    public int getWidth() {
        if (fromSheet) {
            return sheet.getFrameWidth(index);
        } else {
            return image.getWidth();
        }
    }

    public int getHeight() {
        if (fromSheet) {
            return sheet.getFrameHeight(index);
        } else {
            return image.getHeight();
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (fromSheet) {
            sheet.drawFrame(g, index, x, y, true);
        } else {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
