/*
 * Plays the tutorial, levels 1 to 7 of world 0, through to the mode select. At each step the
 * script names a key or a piece, and the test checks that other input is held back. Levels 2 to 6
 * are played from their stored solutions. A wrong piece is tried before the right one whenever a
 * step needs another piece.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial, world 0's levels 1 to 7 with their scripts, up to the mode select.
 */
public class TutorialTest {
    @Test
    public void eachStepWaitsForTheAskedKeyOrPieceAndTheLastLevelOpensTheModeSelect() throws Exception {
        Phone phone = Phone.startToMenu(false);
        // The first fire skips the intro and the second chooses the first menu item.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals("before the tutorial is done 开始游戏 shows the help", -14, phone.mode());
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        phone.waitForScript();
        Object engine = phone.engine();
        assertEquals("the touch text, as ini.s sets Touch on the N5800", "轻点方块右边，方块会一直向右滑",
                Phone.field(engine, "message"));
        int x = ((Integer) Phone.field(phone.camera(), "x")).intValue();
        // Left and fire are not the asked input, so the piece does not move and play continues.
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        assertEquals("other keys are held back", x, Phone.field(phone.camera(), "x"));
        assertEquals(2, phone.mode());
        phone.slide(Phone.RIGHT);
        phone.waitForWin();
        for (int level = 2; level <= 6; level++) {
            phone.key(Phone.RIGHT_SOFT);
            phone.waitForPlay();
            int[] solution = (int[]) Phone.field(phone.input(), "solution");
            for (int i = 0; i < solution.length; i += 2) {
                phone.waitForScript();
                // A step needs another piece: open piece choice and let the script name it.
                if (((Integer) Phone.field(phone.camera(), "id")).intValue() != solution[i]) {
                    phone.key(Phone.FIRE);
                    phone.waitForScript();
                    assertEquals("level " + level + " asks for the piece", solution[i], Phone.field(engine, "askedNpcId"));
                    Object piece = phone.get("com.game.npc.NpcSpawner", "manager");
                    // Finds the other piece (id 2 for 1, 1 for 2) and puts the cursor on it, so
                    // fire tries the wrong one.
                    piece = Phone.call(piece, "findFirst", Integer.valueOf(solution[i] == 1 ? 2 : 1));
                    Object cursor = phone.get("com.game.GameEngine", "choiceMenu");
                    Phone.setField(cursor, "x", Phone.field(piece, "x"));
                    Phone.setField(cursor, "y", Phone.field(piece, "y"));
                    phone.key(Phone.FIRE);
                    assertEquals("the wrong piece is refused", 4, phone.mode());
                    phone.choose(solution[i]);
                    phone.waitForScript();
                }
                // Solutions store directions negated, so negating gives the slide direction.
                phone.slide(-solution[i + 1]);
            }
            phone.waitForWin();
        }
        // Level 7 asks for key 7; the right soft key that follows clears it.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        phone.waitForScript();
        assertEquals(7, Phone.field(engine, "askedKey"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForWin();
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForMode(-12);
        assertTrue(((Boolean) Phone.field(phone.board(), "tutorialDone")).booleanValue());
        // Level 7 (index 6) holds 10, the value for a level cleared without stars.
        assertEquals("cleared by the walkthrough: no stars", 10,
                ((byte[][]) Phone.field(phone.board(), "levelStars"))[0][6]);
        phone.exit();
    }
}
