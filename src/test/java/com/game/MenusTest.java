/*
 * Drives the packed game through Phone from the main menu and from play, checking the screen mode
 * after each key, the tune GameDisplay's music names and whether sound is on. The helpers step
 * through menus: menuItem from the main menu and gameMenuItem from play, both relying on Phone.key
 * to give the game a few frames before the next key. Each test ends the MIDlet, so the next start
 * finds none running.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Help, about, settings, music, the in-game menu, pause and exit.
 */
public class MenusTest {
    /**
     * The first fire leaves the main menu's intro, as Phone.openWorld does, so the downs count
     * from item 0; item 1 is the help.
     */
    private static void menuItem(Phone phone, int item) throws Exception {
        phone.key(Phone.FIRE);
        for (int i = 0; i < item; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
    }

    private static String track(Phone phone) throws Exception {
        return (String) Phone.field(phone.get("com.game.GameDisplay", "music"), "soundName");
    }

    /**
     * Opens the in-game menu and chooses an item once its opening and confirm anims have run.
     */
    private static void gameMenuItem(Phone phone, int item) throws Exception {
        // Waiting for mode 3 and then for its end lets the menu's opening and closing anims finish
        // before the caller checks the result.
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode(3);
        for (int i = 0; i < item; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.waitFor("the menu to close", () -> phone.mode() != 3);
    }

    @Test
    public void helpAboutAndSettingsOpenFromTheMainMenuAndGoBack() throws Exception {
        Phone phone = Phone.startToMenu(false);
        menuItem(phone, 1);
        assertEquals(-4, phone.mode());
        assertNotNull("the help picture", Phone.field(phone.board(), "helpImage"));
        phone.key(Phone.FIRE);
        assertEquals("only the right soft key leaves the help", -4, phone.mode());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-3, phone.mode());
        // The cursor is still on item 1, so two downs reach item 3, the about screen.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals("游戏关于", -6, phone.mode());
        String about = (String) phone.get("com.game.engine.GameConstants", "helpText");
        assertTrue(about.contains("1.0.0(009)"));
        Object font = phone.get("com.game.GameDisplay", "font");
        // The help text is wrapped to the screen width less two wide characters, and every wrapped
        // line must measure no wider than that in the game's own font.
        int width = 360 - 2 * ((Integer) phone.get("com.game.GameDisplay", "wideCharWidth")).intValue();
        for (String line : (String[]) Phone.call(phone.board(), "wrapText", about, Integer.valueOf(width))) {
            assertTrue("fits the screen: " + line, ((Integer) Phone.call(font, "stringWidth", line)).intValue() <= width);
        }
        phone.key(Phone.LEFT);
        assertEquals("any key leaves the about screen", -3, phone.mode());
        // Up from item 3 reaches item 2, the settings.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals("设置游戏", -5, phone.mode());
        // In the settings, fire turns the sound on and the left soft key turns it off again.
        phone.key(Phone.FIRE);
        assertTrue(phone.soundOn());
        phone.key(Phone.LEFT_SOFT);
        assertFalse(phone.soundOn());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-3, phone.mode());
        phone.exit();
    }

    @Test
    public void aNarrowScreenDrawsTheHelpAndMovesInTheLevelSelect() throws Exception {
        Phone phone = Phone.toMenu(Phone.start("200", "320"), false);
        menuItem(phone, 1);
        // Rendering the help into a 200 by 320 image must not throw at this narrow width.
        Phone.call(phone.engine(), "render", Image.createImage(200, 320).getGraphics());
        phone.key(Phone.RIGHT_SOFT);
        // Back on the main menu the cursor is still on item 1, so up reaches item 0; the tutorial
        // flag makes it open the mode select.
        phone.key(Phone.UP);
        phone.tutorialDone();
        phone.key(Phone.FIRE);
        phone.waitForMode(-12);
        phone.key(Phone.FIRE);
        phone.waitForMode(-11);
        // One down from level 1 is expected to land on level 6 at this width.
        phone.key(Phone.DOWN);
        assertEquals(6, Phone.field(phone.board(), "currentLevel"));
        phone.exit();
    }

    @Test
    public void theMenusPlayOneTuneAndTheGameAnotherWhileTheSoundStaysChosen() throws Exception {
        Phone phone = Phone.startToMenu(true);
        assertEquals("/bg.mid", track(phone));
        phone.tutorialDone();
        phone.openWorld(0);
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        assertEquals("/1.mid", track(phone));
        assertTrue(phone.soundOn());
        // Item 4 of the in-game menu returns to the main menu, which switches the track back to
        // /bg.mid without changing the sound choice.
        gameMenuItem(phone, 4);
        assertEquals("主菜单", -3, phone.mode());
        assertEquals("/bg.mid", track(phone));
        assertTrue(phone.soundOn());
        phone.exit();
    }

    @Test
    public void theInGameMenuResumesSelectsRestartsAndOpensTheSettings() throws Exception {
        Phone phone = Phone.play(0, 1, false);
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode(3);
        phone.key(Phone.UP);
        // The in-game menu has items 0 to 4, so up from 0 wraps to 4 and the next down returns to
        // 0, resume.
        assertEquals("up from the first item wraps to the last", 4, Phone.field(phone.engine(), "menuIndex"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode(2);
        // One slide makes the move count nonzero, so the restart's reset to 0 can be seen.
        phone.slide(Phone.DOWN);
        gameMenuItem(phone, 2);
        phone.waitForPlay();
        assertEquals("restart", 0, phone.moves());
        gameMenuItem(phone, 3);
        assertEquals(-13, phone.mode());
        phone.key(Phone.FIRE);
        assertTrue(phone.soundOn());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("back to play", 2, phone.mode());
        gameMenuItem(phone, 1);
        assertEquals("the level select", -11, phone.mode());
        phone.exit();
    }

    @Test
    public void hidingTheGamePausesItAndItsMusicUntilAKey() throws Exception {
        Phone phone = Phone.play(0, 1, true);
        Display display = Display.getDisplay((MIDlet) phone.get("com.game.sMlt", "instance"));
        Displayable game = display.getCurrent();
        // Putting another displayable on the display hides the game canvas, which should move it
        // to mode -9 and turn its sound off.
        display.setCurrent(new Form("call"));
        phone.waitForMode(-9);
        assertFalse(phone.soundOn());
        display.setCurrent(game);
        // The sleep gives the canvas time to be shown again before the key that resumes play and
        // the music.
        Thread.sleep(300);
        phone.key(Phone.LEFT);
        assertEquals(2, phone.mode());
        assertTrue("the music is back", phone.soundOn());
        phone.exit();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.startToMenu(false);
        // Item 4 of the main menu is exit; the static instance becomes null once the MIDlet has
        // ended.
        menuItem(phone, 4);
        phone.waitFor("the MIDlet to end", () -> phone.get("com.game.sMlt", "instance") == null);
        assertNull(phone.get("com.game.sMlt", "instance"));
    }
}
