package com.game.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated sprite read from a text .at file, one command a line:
 * <pre>
 * img name                              image, numbered from 0 in order
 * frame img sx sy w h dx dy             frame, numbered from 0: that part of the image, its top
 *                                       left drawn at (x + dx, y + dy)
 * point id px py                        anchor point of the last frame, relative to (x, y)
 * state                                 starts the next state; state 0 needs no line
 * anim ticks frame frame ...            anim of the current state; each frame shows for ticks
 *                                       draws, 0 holds the first frame
 * priority n                            drawPriority
 * </pre>
 * The state picks a list of anims and the anim picks one of them, so a menu can move through its
 * anims while its state stays. A variant draws a frame from the image that many places after its
 * own. Loaded files are kept until releaseAll.
 */
public class AnimSprite {
    private static Hashtable loaded = new Hashtable();
    private static boolean smallScreen = false;

    public int x;
    public int y;
    public int layer;
    public int type;
    public int typeId;
    public int variant;
    public int status;
    public int life = 1;
    public int autoRemove;
    public int drawPriority;

    private Data data;
    private int state;
    private int anim;
    private int frame;
    private int tick;
    private boolean finished;
    private boolean looping;
    private int number = -1;
    private int highlight;

    /**
     * Loads a file from the classpath.
     */
    public final void load(String name) {
        load(name, null);
    }

    /**
     * Loads a file and its images from the archive, or from the classpath when it is null. A
     * missing or broken file leaves the sprite invalid.
     */
    public final void load(String name, ResourceArchive archive) {
        data = (Data) loaded.get(name);
        if (data == null) {
            try {
                data = parse(readText(name, archive), archive);
                loaded.put(name, data);
            } catch (Exception e) {
                System.out.println(name + "==============有问题");
                data = null;
            }
        }
        drawPriority = data == null ? 0 : data.priority;
        state = 0;
        anim = 0;
        setFrame(0);
    }

    private String readText(String name, ResourceArchive archive) throws Exception {
        byte[] bytes;
        if (archive != null) {
            bytes = archive.getBytes(name);
        } else {
            InputStream is = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) >= 0) {
                out.write(b);
            }
            is.close();
            bytes = out.toByteArray();
        }
        return new String(bytes, "UTF-8");
    }

    /**
     * What one file holds, shared by every sprite loaded from it.
     */
    private static final class Data {
        Image[] images;
        // sx, sy, w, h, dx, dy, image of each frame
        int[][] frames;
        // anchor points of each frame: Integer id to int[2]
        Hashtable[] points;
        int priority;
        // the anims of each state: ticks, then the frame numbers
        int[][][] states;
    }

    private static Data parse(String text, ResourceArchive archive) {
        Vector images = new Vector();
        Vector frames = new Vector();
        Vector points = new Vector();
        Vector states = new Vector();
        Vector anims = new Vector();
        states.addElement(anims);
        Data data = new Data();
        String[] lines = ScriptRunner.splitString(text, '\n');
        for (int line = 0; line < lines.length; line++) {
            String[] words = words(lines[line]);
            if (words.length == 0) {
                continue;
            }
            String command = words[0];
            if (command.equals("img")) {
                Image image = archive != null ? archive.getImage("/" + words[1]) : loadImage("/" + words[1]);
                images.addElement(image);
            } else if (command.equals("frame")) {
                int[] frame = new int[7];
                for (int i = 0; i < 6; i++) {
                    frame[i] = Integer.parseInt(words[i + 2]);
                }
                frame[6] = Integer.parseInt(words[1]);
                frames.addElement(frame);
                points.addElement(new Hashtable());
            } else if (command.equals("point")) {
                ((Hashtable) points.lastElement()).put(Integer.valueOf(words[1]),
                        new int[] { Integer.parseInt(words[2]), Integer.parseInt(words[3]) });
            } else if (command.equals("state")) {
                if (states.size() > 1 || anims.size() > 0) {
                    anims = new Vector();
                    states.addElement(anims);
                }
            } else if (command.equals("anim")) {
                int[] list = new int[words.length - 1];
                for (int i = 0; i < list.length; i++) {
                    list[i] = Integer.parseInt(words[i + 1]);
                }
                anims.addElement(list);
            } else if (command.equals("priority")) {
                data.priority = Integer.parseInt(words[1]);
            }
        }
        data.images = new Image[images.size()];
        images.copyInto(data.images);
        data.frames = new int[frames.size()][];
        frames.copyInto(data.frames);
        data.points = new Hashtable[points.size()];
        points.copyInto(data.points);
        data.states = new int[states.size()][][];
        for (int i = 0; i < data.states.length; i++) {
            Vector list = (Vector) states.elementAt(i);
            data.states[i] = new int[list.size()][];
            list.copyInto(data.states[i]);
        }
        return data;
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The words of a line split by spaces; none for a comment, which starts with #.
     */
    static String[] words(String line) {
        Vector words = new Vector();
        line = line.trim();
        if (line.startsWith("#")) {
            return new String[0];
        }
        String[] parts = ScriptRunner.splitString(line, ' ');
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                words.addElement(parts[i]);
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    private int[][] anims() {
        int[][][] states = data.states;
        return states[Math.max(0, Math.min(state, states.length - 1))];
    }

    /**
     * The current anim: its ticks, then its frame numbers. Empty when there is none.
     */
    private int[] currentAnim() {
        int[][] anims = anims();
        if (anims.length == 0) {
            return new int[1];
        }
        return anims[Math.max(0, Math.min(anim, anims.length - 1))];
    }

    public final void setState(int state) {
        if (this.state != state) {
            this.state = state;
            anim = Math.min(anim, Math.max(0, getItemCount() - 1));
            setFrame(0);
        }
    }

    public final int getState() {
        return state;
    }

    public final void setAnim(int anim) {
        if (this.anim != anim) {
            this.anim = anim;
            setFrame(0);
        }
    }

    public final int getCurrentAnim() {
        return anim;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
        finished = false;
    }

    public final void setFrame(int anim, int frame) {
        setAnim(anim);
        setFrame(frame);
    }

    public final int getFrame() {
        return frame;
    }

    /**
     * Number of anims in the current state.
     */
    public final int getItemCount() {
        return data == null ? 0 : anims().length;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * True once the anim has shown its last frame; an anim that holds is finished at once.
     */
    public final boolean isFinished() {
        int[] current = currentAnim();
        return finished || current[0] == 0 || current.length < 2;
    }

    public final boolean isActive() {
        return isValid() && !isFinished();
    }

    public final boolean isVisible() {
        return isValid() && currentAnim().length > 1;
    }

    public final boolean isValid() {
        return data != null;
    }

    /**
     * A number drawn in the middle of the sprite; a negative one hides it.
     */
    public final void setNumber(int number) {
        this.number = number;
    }

    public final void setVariant(int variant) {
        this.variant = variant;
    }

    /**
     * The next draw outlines the sprite with a line this many pixels wide.
     */
    public final void highlight(int width) {
        highlight = width;
    }

    /**
     * Screen point of the frame's anchor point, or the sprite position when it has none.
     */
    public final int[] getAnchor(int frame, int point) {
        int[] at = null;
        if (data != null && frame < data.points.length) {
            at = (int[]) data.points[frame].get(new Integer(point));
        }
        return at == null ? new int[] { x, y } : new int[] { x + at[0], y + at[1] };
    }

    /**
     * The shown frame: sx, sy, w, h, dx, dy, image; null when there is none.
     */
    private int[] shownFrame() {
        int[] current = currentAnim();
        if (data == null || current.length < 2) {
            return null;
        }
        return data.frames[current[1 + Math.max(0, Math.min(frame, current.length - 2))]];
    }

    public final boolean collidesWith(AnimSprite other) {
        int[] a = shownFrame();
        int[] b = other.shownFrame();
        if (a == null || b == null) {
            return false;
        }
        return x + a[4] < other.x + b[4] + b[2] && other.x + b[4] < x + a[4] + a[2]
                && y + a[5] < other.y + b[5] + b[3] && other.y + b[5] < y + a[5] + a[3];
    }

    public final boolean collidesAt(int px, int py) {
        int[] a = shownFrame();
        return a != null && px >= x + a[4] && px < x + a[4] + a[2] && py >= y + a[5] && py < y + a[5] + a[3];
    }

    public void draw(Graphics g) {
        drawAt(g, x, y);
    }

    /**
     * Draws the shown frame at the point, then moves the anim on by one tick.
     */
    public final void drawAt(Graphics g, int px, int py) {
        int[] f = shownFrame();
        if (f != null) {
            Image[] images = data.images;
            Image image = f[6] + variant < images.length && images[f[6] + variant] != null
                    ? images[f[6] + variant] : images[f[6]];
            if (image != null) {
                g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, px + f[4], py + f[5],
                        Graphics.TOP | Graphics.LEFT);
            }
            if (highlight > 0) {
                g.setColor(0xFFFF00);
                for (int i = 0; i < highlight; i++) {
                    g.drawRect(px + f[4] - 1 - i, py + f[5] - 1 - i, f[2] + 1 + 2 * i, f[3] + 1 + 2 * i);
                }
                highlight = 0;
            }
            if (number >= 0) {
                g.setColor(0xFFFFFF);
                g.drawString("" + number, px + f[4] + f[2] / 2, py + f[5] + f[3] / 2 - g.getFont().getHeight() / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        int[] current = currentAnim();
        int last = current.length - 2;
        if (current[0] > 0 && last >= 0 && (looping || !finished || frame < last) && ++tick >= current[0]) {
            tick = 0;
            if (++frame > last) {
                finished = true;
                frame = looping ? 0 : last;
            }
        }
    }

    public static void setSmallScreen(boolean small) {
        smallScreen = small;
    }

    /**
     * Removes every sprite from the shared draw list.
     */
    public static void clearAll() {
        SpriteManager.clear();
    }

    /**
     * Forgets the loaded files and their images.
     */
    public static void releaseAll() {
        loaded.clear();
    }
}
