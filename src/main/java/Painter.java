import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing and image helper. Queued calls store their values in a slot and are drawn by
 * GameScreen.flushDrawQueue in order of depth, the last argument of every queued call. Images are
 * loaded lazily from "/<id>.png"; map tiles are loaded by name and kept at ids 100 + tile index.
 */
public class Painter {

    /**
     * Slot kinds. Shapes, rectangles, lines and text take the kind their caller passes: 0 round
     * rectangle, 1 rectangle, 2 arc, 3 line, 4 text, 6 scaled image. Image regions use 5.
     */
    static final int KIND_ROUND_RECT = 0, KIND_RECT = 1, KIND_ARC = 2, KIND_LINE = 3, KIND_TEXT = 4,
            KIND_IMAGE = 5, KIND_SCALED = 6;
    static final int MAX_QUEUE = 2000;
    static int[] queue = new int[MAX_QUEUE];
    static int[] depths = new int[MAX_QUEUE];
    static int queueSize = 0;
    private static int[] kinds = new int[MAX_QUEUE];
    private static Object[] refs = new Object[MAX_QUEUE];
    // Per slot: x, y, w, h, then a, b (source x and y, arc or corner sizes), flag (fill or
    // transform), anchor and colour.
    private static int[][] values = new int[MAX_QUEUE][9];
    private static Image[] images = new Image[200];
    /**
     * The game's transform codes: 0 none, 1 horizontal mirror, 2 vertical flip, 3 rotate 180.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private static void put(int kind, Object ref, int x, int y, int w, int h, int a, int b, int flag, int anchor, int color, int depth) {
        int slot = queueSize;
        queue[queueSize++] = slot;
        kinds[slot] = kind;
        refs[slot] = ref;
        depths[slot] = depth;
        int[] v = values[slot];
        v[0] = x;
        v[1] = y;
        v[2] = w;
        v[3] = h;
        v[4] = a;
        v[5] = b;
        v[6] = flag;
        v[7] = anchor;
        v[8] = color;
    }

    private static void region(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte tr, int depth) {
        put(KIND_IMAGE, getImage(id), x, y, w, h, sx, sy, tr, anchor, 0, depth);
    }

    private static void image(int id, int x, int y, int anchor, byte tr, int depth) {
        Image img = getImage(id);
        put(KIND_IMAGE, img, x, y, img.getWidth(), img.getHeight(), 0, 0, tr, anchor, 0, depth);
    }

    /**
     * A composite frame holds 5 bytes per part: clip index, x offset, y offset, mirrored x offset
     * and transform flag. flip takes the mirrored offset and inverts the flag.
     */
    private static void frame(int id, int x, int y, boolean flip, byte[][] clips, byte[] parts, int depth) {
        for (int i = 0; i < parts.length; i += 5) {
            byte[] c = clips[parts[i]];
            region(id, x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], toUnsigned(c[0]), toUnsigned(c[1]), toUnsigned(c[2]), toUnsigned(c[3]),
                    Graphics.BOTTOM | Graphics.LEFT, flip ? (byte) (parts[i + 4] ^ 1) : parts[i + 4], depth);
        }
    }

    /**
     * MicroEmulator refuses a region outside the image or of negative size, so such a region is
     * skipped.
     */
    private static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor, int tr) {
        if (sx < 0 || sy < 0 || w <= 0 || h <= 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[tr], x, y, anchor);
    }

    public static void drawQueued(Graphics g, int slot) {
        int[] v = values[slot];
        g.setColor(v[8]);
        switch (kinds[slot]) {
            case KIND_ROUND_RECT:
                if (v[6] != 0) {
                    g.fillRoundRect(v[0], v[1], v[2], v[3], v[4], v[5]);
                } else {
                    g.drawRoundRect(v[0], v[1], v[2], v[3], v[4], v[5]);
                }
                return;
            case KIND_RECT:
                if (v[6] != 0) {
                    g.fillRect(v[0], v[1], v[2], v[3]);
                } else {
                    g.drawRect(v[0], v[1], v[2], v[3]);
                }
                return;
            case KIND_ARC:
                if (v[6] != 0) {
                    g.fillArc(v[0], v[1], v[2], v[3], v[4], v[5]);
                } else {
                    g.drawArc(v[0], v[1], v[2], v[3], v[4], v[5]);
                }
                return;
            case KIND_LINE:
                g.drawLine(v[0], v[1], v[2], v[3]);
                return;
            case KIND_TEXT:
                g.drawString((String) refs[slot], v[0], v[1], v[7]);
                return;
            case KIND_IMAGE:
            case KIND_SCALED:
                drawRegion(g, (Image) refs[slot], v[0], v[1], v[4], v[5], v[2], v[3], v[7], v[6]);
                return;
        }
    }

    // Whole images.
    public static void addImage(int id, int x, int y, int anchor, byte tr, int depth) {
        image(id, x, y, anchor, tr, depth);
    }

    public static void drawImage(int id, int x, int y, int anchor, byte tr, int depth) {
        image(id, x, y, anchor, tr, depth);
    }

    public static void drawSprite(int id, int x, int y, int anchor, byte tr, int depth) {
        image(id, x, y, anchor, tr, depth);
    }

    // Source regions: sx, sy, w, h.
    public static void addImageRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte tr, int depth) {
        region(id, x, y, sx, sy, w, h, anchor, tr, depth);
    }

    public static void drawImagePart(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte tr, int depth) {
        region(id, x, y, sx, sy, w, h, anchor, tr, depth);
    }

    public static void drawSprite(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte tr, int depth) {
        region(id, x, y, sx, sy, w, h, anchor, tr, depth);
    }

    // Rect arrays {sx, sy, w, h}.
    public static void addImageRect(int id, int x, int y, byte[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    public static void drawClip(int id, int x, int y, byte[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    public static void drawSprite(int id, int x, int y, byte[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    public static void drawRegion(int id, int x, int y, short[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    public static void drawSprite(int id, int x, int y, short[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    public static void drawArea(int id, int x, int y, int[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    public static void drawFrame(int id, int x, int y, int[] r, int anchor, byte tr, int depth) {
        region(id, x, y, r[0], r[1], r[2], r[3], anchor, tr, depth);
    }

    // Composite frames.
    public static void drawSprite(byte id, int x, int y, boolean flip, byte[][] clips, byte[] parts, int depth) {
        frame(id, x, y, flip, clips, parts, depth);
    }

    /**
     * Queues image id scaled to scale percent (100 is the original size), nearest neighbour.
     */
    public static void drawScaled(byte kind, byte id, int x, int y, int scale, int anchor, byte tr, int depth) {
        Image img = getImage(id);
        int iw = img.getWidth(), ih = img.getHeight();
        int w = iw * scale / 100, h = ih * scale / 100;
        int[] src = new int[iw * ih];
        int[] dst = new int[w * h];
        img.getRGB(src, 0, iw, 0, 0, iw, ih);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                dst[j * w + i] = src[j * 100 / scale * iw + i * 100 / scale];
            }
        }
        put(kind, Image.createRGBImage(dst, w, h, true), x, y, w, h, 0, 0, tr, anchor, 0, depth);
    }

    // Text.
    public static void addText(byte kind, String s, int x, int y, int anchor, int color, int depth) {
        put(kind, s, x, y, 0, 0, 0, 0, 0, anchor, color, depth);
    }

    public static void drawString(byte kind, String s, int x, int y, int anchor, int color, int depth) {
        put(kind, s, x, y, 0, 0, 0, 0, 0, anchor, color, depth);
    }

    // Rectangles; every caller anchors them at the top left.
    public static void addRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        put(kind, null, x, y, w, h, 0, 0, fill ? 1 : 0, anchor, color, depth);
    }

    public static void drawMask(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        put(kind, null, x, y, w, h, 0, 0, fill ? 1 : 0, anchor, color, depth);
    }

    public static void drawBar(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        put(kind, null, x, y, w, h, 0, 0, fill ? 1 : 0, anchor, color, depth);
    }

    /**
     * Kind 0 is a round rectangle with corner sizes a and b, kind 2 an arc from angle a over b
     * degrees.
     */
    public static void addShape(byte kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        put(kind, null, x, y, w, h, a, b, fill ? 1 : 0, anchor, color, depth);
    }

    public static void addLine(byte kind, int x1, int y1, int x2, int y2, int anchor, int color, int depth) {
        put(kind, null, x1, y1, x2, y2, 0, 0, 0, anchor, color, depth);
    }

    // Drawn at once on the Graphics passed in.
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawImageRegion(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, int anchor, int tr) {
        drawRegion(g, getImage(id), x, y, sx, sy, w, h, anchor, tr);
    }

    // Resources.
    private static Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException("image " + name + ": " + e);
        }
    }

    public static Image getImage(int id) {
        if (images[id] == null) {
            images[id] = load(String.valueOf(id));
        }
        return images[id];
    }

    public static void loadImage(int id) {
        getImage(id);
    }

    /**
     * Loads "/<name>.png" for every name; kind 1 (map tiles) keeps them at ids 100 + index.
     */
    public static void loadImages(String[] names, int kind) {
        for (int i = 0; i < names.length; i++) {
            images[kind * 100 + i] = load(names[i]);
        }
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    public static void releaseImages() {
        images = new Image[images.length];
    }

    // Helpers.
    public static boolean hasFlag(short attr, byte bit) {
        return (attr >> bit & 1) != 0;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
