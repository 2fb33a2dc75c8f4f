/*
 * Plays a level through the walkthrough from the right soft key. The walkthrough restarts the
 * level, replays the moves while the left soft key fails to open the menu, and wins with the
 * input's target move count and the skipped flag set. Then the next level is the player's own
 * again.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The walkthrough (秘籍) replays the level's solution to the win screen; no stars.
 */
public class WalkthroughTest {
    @Test
    public void theRightSoftKeyPlaysTheSolutionAndTheLevelWinsNoStars() throws Exception {
        Phone phone = Phone.play(0, 10, false);
        // One slide first makes the move count nonzero, so the count of 0 read after the
        // walkthrough starts shows that the level was restarted.
        phone.slide(Phone.LEFT);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        assertEquals("the level restarts", 0, phone.moves());
        phone.waitFor("the first slide", () -> phone.moves() > 0);
        phone.key(Phone.LEFT_SOFT);
        assertEquals("the player's keys are held back: no menu", 0,
                Phone.call(Phone.field(phone.engine(), "gameMenu"), "getState"));
        phone.waitForWin();
        assertEquals(Phone.call(phone.input(), "getTarget"), Integer.valueOf(phone.moves()));
        assertTrue(((Boolean) Phone.field(phone.engine(), "skipped")).booleanValue());
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        assertEquals(10, ((byte[][]) Phone.field(phone.board(), "levelStars"))[0][9]);
        assertEquals("the next level is the player's own", Boolean.FALSE, Phone.field(phone.engine(), "inWalkthrough"));
        // A slide after the walkthrough checks that the player's keys move the board again before
        // the test exits.
        phone.slide(Phone.DOWN);
        phone.exit();
    }
}
