/*
 * Loads an atlas image and a binary layout, then draws each frame by clipping to its rectangle and
 * drawing the whole atlas offset beneath it. Ids 0 and up are plain frames; id -(i + 1) is
 * composite i, a list of (id, x, y) parts drawn recursively, whose size is computed from the
 * parts' bounds. Each Sprite the sheet creates is bound back to it by id. Clip intersection goes
 * through the shared static clipRect, and every plain draw restores the caller's clip.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    private Image atlas;
    private Sprite[] frames;
    private short[][] frameData;
    private Sprite[] compositeFrames;
    private short[][] extraData;
    private short[][] compositeParts;
    /**
     * Scratch result of setClipRect: x, y, width and height, plus 1 if the intersection is
     * non-empty or 0 if it is empty.
     */
    private static int[] clipRect = new int[5];

    /**
     * Any failure is swallowed and leaves the sheet with whatever sections were read before it.
     */
    public SpriteSheet(String baseName) {
        try {
            atlas = Image.createImage('/' + baseName + ".png");

            DataInputStream d = new DataInputStream(getClass().getResourceAsStream('/' + baseName + ".bin"));

            short count = d.readShort();
            frameData = new short[count][];
            frames = new Sprite[count];
            for (int i = 0; i < count; i++) {
                // Each plain frame has 6 + 4 * len shorts. Only the first six are used here: atlas
                // x, atlas y, width, height, and the two values subtracted in fitting-crop mode.
                byte len = d.readByte();
                frameData[i] = new short[len * 4 + 6];
                for (int j = 0; j < frameData[i].length; j++) {
                    frameData[i][j] = d.readShort();
                }
                Sprite f = new Sprite();
                f.bind(this, (short) i);
                frames[i] = f;
            }

            count = d.readShort();
            extraData = new short[count][];
            for (int i = 0; i < count; i++) {
                short len = d.readShort();
                // One byte per extra record is read and discarded.
                d.readByte();
                extraData[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    extraData[i][j] = d.readShort();
                }
            }

            count = d.readShort();
            compositeParts = new short[count][];
            compositeFrames = new Sprite[count];
            for (int i = 0; i < count; i++) {
                byte len = d.readByte();
                if (len < 0) {
                    throw new Exception();
                }
                compositeParts[i] = new short[len * 3];
                int j = 0;
                while (j < compositeParts[i].length) {
                    // File ids above zero are stored one lower (1 becomes frame 0); zero and
                    // negative ids are kept as read.
                    short index = d.readShort();
                    if (index <= 0) {
                        compositeParts[i][j++] = index;
                    } else {
                        compositeParts[i][j++] = (short) (index - 1);
                    }
                    compositeParts[i][j++] = d.readShort();
                    compositeParts[i][j++] = d.readShort();
                }
                Sprite f = new Sprite();
                f.bind(this, (short) (-(i + 1)));
                compositeFrames[i] = f;
            }

            d.close();
        } catch (Exception ignore) {
        }
    }

    public Sprite getFrame(short id) {
        // -1 maps to composite 0 and -2 to composite 1.
        return id < 0 ? compositeFrames[-id - 1] : frames[id];
    }

    public void drawFrame(Graphics g, short id, int x, int y, boolean fittingCrop) {
        if (id < 0) {
            if (compositeParts == null) return;
            int composite = -id - 1;
            int k = compositeParts[composite].length;
            // Without fitting crop, a composite with exactly one part draws that part at x, y and
            // ignores its offset.
            boolean useLocalPos = !fittingCrop && k == 3;
            for (int i = 0; i < k; ) {
                short localId = compositeParts[composite][i++];
                short x2 = compositeParts[composite][i++];
                short y2 = compositeParts[composite][i++];
                if (useLocalPos) {
                    x2 = 0;
                    y2 = 0;
                }
                drawFrame(g, localId, x + x2, y + y2, false);
            }
            return;
        }
        int curClipX = g.getClipX();
        int curClipY = g.getClipY();
        int curClipW = g.getClipWidth();
        int curClipH = g.getClipHeight();

        short[] data = frameData[id];
        int xDst = 0;
        int yDst = 0;
        int xSrc = 0;
        int ySrc = 0;
        // Fitting crop places the frame's top-left at x + data[0] - data[4], y + data[1] -
        // data[5]. A negative destination is trimmed at the screen edge: xDst -3 with width 10
        // clips from x 0 with width 7.
        if (fittingCrop) {
            xDst = x + (data[0] - data[4]);
            if (xDst < 0) xSrc = -xDst;
            yDst = y + (data[1] - data[5]);
            if (yDst < 0) ySrc = -yDst;
            setClipRect(xDst + xSrc, yDst + ySrc, data[2] - xSrc, data[3] - ySrc, curClipX, curClipY, curClipW, curClipH);
            // An empty intersection skips the draw, but the clip is still restored.
            if (clipRect[4] != 0) {
                g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                g.drawImage(atlas, xDst - data[0], yDst - data[1], Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (x < 0) xSrc = -x;
            if (y < 0) ySrc = -y;
            setClipRect(x + xSrc, y + ySrc, data[2] - xSrc, data[3] - ySrc, curClipX, curClipY, curClipW, curClipH);
            if (clipRect[4] != 0) {
                g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                g.drawImage(atlas, x - data[0], y - data[1], Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(curClipX, curClipY, curClipW, curClipH);
    }

    /**
     * Intersects [x, x + w) with [lx1, lx1 + lw) on each axis. Frame 10,10,20,20 against clip
     * 0,0,25,25 yields 10,10,15,15. Edges that only touch give width 0 with the flag still 1.
     */
    private static void setClipRect(int x, int y, int w, int h, int lx1, int ly1, int lw, int lh) {
        int rx2 = w + x;
        int ry2 = h + y;
        int lx2 = lw + lx1;
        int ly2 = lh + ly1;

        clipRect[0] = x;
        if (lx1 > x) clipRect[0] = lx1;
        clipRect[1] = y;
        if (ly1 > y) clipRect[1] = ly1;
        clipRect[2] = rx2;
        if (rx2 > lx2) clipRect[2] = lx2;
        clipRect[3] = ry2;
        if (ry2 > ly2) clipRect[3] = ly2;
        clipRect[4] = 1;
        if (clipRect[0] > clipRect[2]) {
            clipRect[4] = 0;
            return;
        } else if (clipRect[1] > clipRect[3]) {
            clipRect[4] = 0;
            return;
        }
        clipRect[2] -= clipRect[0];
        clipRect[3] -= clipRect[1];
    }

    /**
     * Composite sizes are recomputed from their parts on every call.
     */
    public short getFrameWidth(short id) {
        return id >= 0 ? frameData[id][2] : (short) getBoundsValue(id, 2);
    }

    public short getFrameHeight(short id) {
        return id >= 0 ? frameData[id][3] : (short) getBoundsValue(id, 3);
    }

    /**
     * Bounds are inclusive, hence the + 1; params 4 and 5 give the negated minimum corner.
     */
    private int getBoundsValue(short id, int param) {
        int[] ary = computeBounds(id);
        switch (param) {
            case 2:
                return ary[2] - ary[0] + 1;
            case 3:
                return ary[3] - ary[1] + 1;
            case 4:
                return -ary[0];
            case 5:
                return -ary[1];
        }
        return 0;
    }

    private int[] computeBounds(short id) {
        int[] result = new int[4];
        fillBounds(id, result);
        return result;
    }

    /**
     * Min and max start at 0, so the origin always lies inside the bounds: one 10x10 part at (5,
     * 5) gives 0..14, which is width 15. Nested composites recurse through getFrameWidth.
     */
    private void fillBounds(short id, int[] parts) {
        int composite = -id - 1;
        short minX = 0;
        int maxX = 0;
        short minY = 0;
        int maxY = 0;
        short[] ary = compositeParts[composite];
        for (int i = 0, k = ary.length; i < k; ) {
            short localId = ary[i++];
            short localX = ary[i++];
            short localY = ary[i++];
            short w = getFrameWidth(localId);
            short h = getFrameHeight(localId);
            short lx1 = localX;
            short ly1 = localY;
            int lx2 = (localX + w - 1);
            int ly2 = (localY + h - 1);
            if (lx1 < minX) {
                minX = lx1;
            }
            if (ly1 < minY) {
                minY = ly1;
            }
            if (lx2 > maxX) {
                maxX = lx2;
            }
            if (ly2 > maxY) {
                maxY = ly2;
            }
        }
        parts[0] = minX;
        parts[1] = minY;
        parts[2] = maxX;
        parts[3] = maxY;
    }
}
