package com.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the packed MIDlet in MicroEmulator without a window, through the emulator's own MIDlet
 * class loader as the start command does, and reaches the game's classes in that loader by name.
 * Keys and taps go through the emulator's display, as the window sends them. Record stores are
 * files under user.home: start() empties them, restart() keeps what the last run saved.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Starts the game on a phone with nothing saved and waits for its splash.
     */
    public static Phone start() throws Exception {
        return start("360", "640");
    }

    public static Phone start(String width, String height) throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart(width, height);
    }

    /**
     * Starts the game again, on what the last run saved.
     */
    public static Phone restart() throws Exception {
        return restart("360", "640");
    }

    private static Phone restart(String width, String height) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "--resizableDevice", width, height, "--appclasspath",
                System.getProperty("game.jar"), "--propertiesjad", System.getProperty("game.jad"), "com.game.sMlt" });
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || !"com.game.sMlt".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        phone.waitFor("the game engine", () -> phone.get("com.game.sMlt", "game") != null);
        return phone;
    }

    /**
     * Starts the game and answers the sound question, so the main menu shows.
     */
    public static Phone startToMenu(boolean sound) throws Exception {
        return toMenu(start(), sound);
    }

    public static Phone restartToMenu() throws Exception {
        return toMenu(restart(), false);
    }

    static Phone toMenu(Phone phone, boolean sound) throws Exception {
        phone.waitForMode(-2);
        phone.key(sound ? LEFT_SOFT : RIGHT_SOFT);
        phone.waitForMode(-3);
        return phone;
    }

    /**
     * Ends the game through its own exit, so that its loop stops before the next start.
     */
    public void exit() throws Exception {
        set("com.game.GameDisplay", "screenMode", Integer.valueOf(-8));
        waitFor("the MIDlet to end", () -> get("com.game.sMlt", "instance") == null);
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * A static field of the class with that name.
     */
    public Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    public void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /**
     * A field of an object of the game.
     */
    public static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void setField(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object engine() throws Exception {
        return get("com.game.sMlt", "game");
    }

    public Object board() throws Exception {
        return field(engine(), "board");
    }

    public int mode() throws Exception {
        return ((Integer) get("com.game.GameDisplay", "screenMode")).intValue();
    }

    public boolean soundOn() throws Exception {
        return ((Boolean) field(get("com.game.GameDisplay", "music"), "soundOn")).booleanValue();
    }

    /**
     * Presses and releases a key, then gives the game a few frames.
     */
    public void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    public void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    public void tap(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /**
     * What the screen shows now.
     */
    public BufferedImage screen() throws Exception {
        EmulatorContext context = (EmulatorContext) field(MIDletBridge.getMicroEmulator(), "emulatorContext");
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    public Object camera() throws Exception {
        return get("com.game.engine.GameGlobals", "camera");
    }

    public Object input() throws Exception {
        return get("com.game.engine.GameGlobals", "input");
    }

    public int moves() throws Exception {
        return ((Integer) get("com.game.npc.Npc", "moveCount")).intValue();
    }

    public Object runner() throws Exception {
        return get("com.game.engine.GameGlobals", "scriptRunner");
    }

    /**
     * Waits until the level's script stops running: it waits for the player, or it is done.
     */
    public void waitForScript() throws Exception {
        waitFor("the script to wait", () -> ((Byte) field(runner(), "state")).byteValue() != 1);
    }

    /**
     * Marks the tutorial done, as clearing its last level does, so 开始游戏 opens the mode select.
     */
    public void tutorialDone() throws Exception {
        setField(board(), "tutorialDone", Boolean.TRUE);
    }

    /**
     * A new game with the tutorial done, at the level select of the world, on the level.
     */
    public static Phone levelSelect(int world, int level, boolean sound) throws Exception {
        Phone phone = startToMenu(sound);
        phone.tutorialDone();
        phone.openWorld(world);
        for (int i = 1; i < level; i++) {
            phone.key(RIGHT);
        }
        return phone;
    }

    /**
     * A new game with the tutorial done, playing the level.
     */
    public static Phone play(int world, int level, boolean sound) throws Exception {
        Phone phone = levelSelect(world, level, sound);
        phone.key(FIRE);
        phone.waitForPlay();
        return phone;
    }

    /**
     * From the main menu: skips its intro, opens the mode select and the level select of world.
     */
    public void openWorld(int world) throws Exception {
        key(FIRE);
        key(FIRE);
        waitForMode(-12);
        for (int i = 0; i < world; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitForMode(-11);
    }

    /**
     * Waits for the level that is loading to start, then for its first piece to be chosen.
     */
    public void waitForPlay() throws Exception {
        waitForMode(2);
        waitFor("the first piece", () -> camera() != null);
    }

    /**
     * Enters piece choice, puts the cursor on the piece with that id and picks it with fire.
     */
    public void choose(int id) throws Exception {
        Object piece = call(get("com.game.npc.NpcSpawner", "manager"), "findFirst", Integer.valueOf(id));
        key(FIRE);
        waitForMode(4);
        Object cursor = get("com.game.GameEngine", "choiceMenu");
        setField(cursor, "x", field(piece, "x"));
        setField(cursor, "y", field(piece, "y"));
        key(FIRE);
        waitForMode(2);
    }

    /**
     * Presses a direction and waits for the chosen piece's slide to end.
     */
    public void slide(int key) throws Exception {
        int before = moves();
        key(key);
        waitFor("the slide to end", () -> ((Integer) get("com.game.npc.Npc", "action")).intValue() < 0
                && ((java.util.Vector<?>) get("com.game.npc.Npc", "pending")).isEmpty() || mode() == 5);
        Thread.sleep(before == moves() ? 0 : 100);
    }

    /**
     * Plays the loaded level's recorded solution with keys: piece id, then direction key 1 to 4.
     */
    public void playSolution() throws Exception {
        int[] solution = (int[]) field(input(), "solution");
        for (int i = 0; i < solution.length; i += 2) {
            if (((Integer) field(camera(), "id")).intValue() != solution[i]) {
                choose(solution[i]);
            }
            slide(-solution[i + 1]);
        }
        waitForWin();
    }

    /**
     * Waits for the win screen and its ranking, which the game sets up just after the mode.
     */
    public void waitForWin() throws Exception {
        waitForMode(5);
        waitFor("the ranking", () -> field(engine(), "starsAnim") != null);
    }

    public void waitForMode(int mode) throws Exception {
        waitFor("screen mode " + mode, () -> mode() == mode);
    }
}
