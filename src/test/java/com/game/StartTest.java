/*
 * Checks the start sequence: splash (-1), sound question (-2), then main menu (-3) with its intro.
 * It also checks how menu keys move and choose. The intro state is read from the board's
 * mainSprite: 5 while it plays, 4 once skipped.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start (splash, sound question, main menu and its intro) and the main menu.
 */
public class StartTest {
    @Test
    public void splashThenSoundQuestionThenMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(-1, phone.mode());
        phone.waitForMode(-2);
        // The left soft key answers yes to the sound question.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(-3, phone.mode());
        assertTrue("yes turns the music on", phone.soundOn());
        Object intro = Phone.field(phone.board(), "mainSprite");
        assertEquals("the intro plays", 5, Phone.call(intro, "getState"));
        phone.key(Phone.DOWN);
        assertEquals("any key skips the intro", 4, Phone.call(intro, "getState"));
        assertEquals(0, Phone.field(phone.board(), "menuIndex"));
        phone.exit();
    }

    @Test
    public void noLeavesTheSoundOffAndTheMenuWraps() throws Exception {
        Phone phone = Phone.startToMenu(false);
        assertFalse(phone.soundOn());
        // The first key only skips the intro, so menuIndex is still 0 when up is pressed.
        phone.key(Phone.FIRE);
        phone.key(Phone.UP);
        // Up wraps from item 0 to item 4, so the menu has five items.
        assertEquals("up from the first item wraps to 退出", 4, Phone.field(phone.board(), "menuIndex"));
        // Down twice from 4 wraps through 0 to 1.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(1, Phone.field(phone.board(), "menuIndex"));
        phone.key(Phone.FIRE);
        assertEquals("fire chooses 游戏帮助", -4, phone.mode());
        phone.exit();
    }
}
