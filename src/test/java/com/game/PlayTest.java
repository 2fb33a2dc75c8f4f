/*
 * Drives the game through Phone by keys, taps and slides, then reads private fields of the board,
 * input, engine and pieces to check navigation, slide and win rules, ranking, touch and level
 * data. Each test creates its own Phone at a chosen point (menu, level select or play) and ends
 * with exit. Two tests then call restartToMenu to see what a new start keeps. Modes are compared
 * as raw ints: -3, -11 and -12 are the menu screens reached here, 2 is play and 4 is piece choice.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mode select, level select, play, win screen and touch, and the rules of the board.
 */
public class PlayTest {
    /**
     * Levels are 1-based, so level 8 of world 0 is element [0][7]. Values the tests compare: 0 for
     * a level not reached, 3 for a three-star win, 10 for a level set open or cleared without
     * stars.
     */
    private static int stars(Phone phone, int world, int level) throws Exception {
        return ((byte[][]) Phone.field(phone.board(), "levelStars"))[world][level - 1];
    }

    private static int level(Phone phone) throws Exception {
        return ((Integer) Phone.field(phone.board(), "currentLevel")).intValue();
    }

    @Test
    public void modeSelectChoosesAWorld() throws Exception {
        // The false argument leaves the sound off, as StartTest checks.
        Phone phone = Phone.startToMenu(false);
        // Marking the tutorial done makes the first menu item lead to the mode select (-12)
        // instead of the help screen (-14) that TutorialTest sees.
        phone.tutorialDone();
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitForMode(-12);
        // Three cleared levels out of 150 give 2, matching 3 × 100 / 150 = 2.
        assertEquals("level 1 of worlds 1 to 3 counts as cleared: 3 of 150", 2, Phone.field(phone.board(), "passRate"));
        // Wrapping from 0 to 3 shows worlds 0 to 3 can be chosen.
        phone.key(Phone.UP);
        assertEquals("up from world 0 wraps to world 3", 3, Phone.field(phone.board(), "worldIndex"));
        phone.key(Phone.FIRE);
        phone.waitForMode(-11);
        // A world spans two pages of 25 levels, 50 in all (unlocked[3][49] is its last). Three
        // such worlds make the 150 of the pass rate.
        assertEquals(2, Phone.field(phone.board(), "pageCount"));
        // Each right soft key backs out one screen: level select, then mode select, then main menu
        // (-3).
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-12, phone.mode());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-3, phone.mode());
        phone.exit();
    }

    @Test
    public void levelSelectMovesAcrossPagesAndShowsThePreview() throws Exception {
        Phone phone = Phone.levelSelect(1, 1, false);
        // In the preview map -1 is a wall, as the level file test also shows.
        short[][] map = (short[][]) Phone.call(phone.input(), "getBoxMap");
        assertNotNull("the preview of level 1", map);
        assertEquals("its corner is a wall", -1, map[0][0]);
        // Four steps right move from column 1 to column 5, the last of a row.
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(5, level(phone));
        phone.key(Phone.RIGHT);
        assertEquals("right from the last column turns the page", 26, level(phone));
        assertEquals(2, Phone.field(phone.board(), "pageIndex"));
        // Left from the first column returns to the same row of the previous page.
        phone.key(Phone.LEFT);
        assertEquals(5, level(phone));
        // Down adds one row of five levels: 5 becomes 10.
        phone.key(Phone.DOWN);
        assertEquals(10, level(phone));
        assertEquals("a level not reached looks locked", 0, stars(phone, 1, 10));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-12, phone.mode());
        phone.exit();
    }

    @Test
    public void aLevelIsPlayedToTheWinScreenTheNextLevelFollowsAndProgressIsSaved() throws Exception {
        Phone phone = Phone.play(0, 8, false);
        assertEquals(8, level(phone));
        // The target is the move count the rank is measured against.
        int target = ((Integer) Phone.call(phone.input(), "getTarget")).intValue();
        phone.playSolution();
        assertEquals(target, phone.moves());
        Object rank = Phone.field(phone.engine(), "starsAnim");
        // Anim index is stars minus one: 2 here for three stars, 0 for one star in the win rule
        // test.
        assertEquals("moves within the target rank 3 stars", 2, Phone.call(rank, "getCurrentAnim"));
        // On the win screen the right soft key saves the stars and opens the next level.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        assertEquals(3, stars(phone, 0, 8));
        assertEquals(9, level(phone));
        phone.exit();

        // A new Phone reads back what the first one saved.
        phone = Phone.restartToMenu();
        assertEquals("the saved tutorial state outlives a restart", Boolean.TRUE, Phone.field(phone.board(), "tutorialDone"));
        // The 3 stars won on level 8 read 10 again after the restart.
        assertEquals("world 0 is set open without stars at every start", 10, stars(phone, 0, 8));
        phone.exit();
    }

    @Test
    public void slidesStopAtWallsAndPiecesAndCount() throws Exception {
        // level 5: #a..Ab#  the red piece stops beside the green one, which stops at the wall
        Phone phone = Phone.play(0, 5, false);
        // camera() is the piece currently chosen, the red one at the start of a level.
        Object red = phone.camera();
        int x = ((Integer) Phone.field(red, "x")).intValue();
        phone.slide(Phone.RIGHT);
        // A tile is 40 pixels, so three tiles are 120.
        assertEquals("three tiles, up to the green piece", x + 3 * 40, Phone.field(red, "x"));
        assertEquals(1, phone.moves());
        // needsRedraw is read as a static field of Npc.
        assertTrue("it stopped on its own target", ((Boolean) phone.get("com.game.npc.Npc", "needsRedraw")).booleanValue());
        phone.slide(Phone.RIGHT);
        assertEquals("a blocked piece does not move or count", 1, phone.moves());
        phone.slide(Phone.UP);
        assertEquals("the wall above stops it at once", x + 3 * 40, Phone.field(red, "x"));
        assertEquals(1, phone.moves());
        phone.exit();
    }

    @Test
    public void theChoiceCursorMovesWhileADirectionIsHeldAndPicksWhatItStopsOn() throws Exception {
        // level 3: the green piece is two rows under the red one
        Phone phone = Phone.play(0, 3, false);
        Object red = phone.camera();
        phone.key(Phone.FIRE);
        assertEquals(4, phone.mode());
        Object cursor = phone.get("com.game.GameEngine", "choiceMenu");
        int y = ((Integer) Phone.field(cursor, "y")).intValue();
        phone.hold(Phone.DOWN, 170);
        assertTrue("half a tile a frame", ((Integer) Phone.field(cursor, "y")).intValue() >= y + 40);
        // Two tiles (80 pixels) plus 2 below the start puts the cursor inside the green piece's
        // tile.
        Phone.setField(cursor, "y", Integer.valueOf(y + 2 + 80));
        // Fire picks the piece under the cursor and returns to play.
        phone.key(Phone.FIRE);
        assertEquals(2, phone.mode());
        assertTrue("fire picked the green piece", phone.camera() != red);
        assertEquals(2, Phone.field(phone.camera(), "id"));
        phone.exit();
    }

    /**
     * Moves a piece by pixels directly, with no slide and no move count.
     */
    private static void put(Object piece, int x, int y) throws Exception {
        Phone.setField(piece, "x", Integer.valueOf(x));
        Phone.setField(piece, "y", Integer.valueOf(y));
    }

    @Test
    public void onlyPiecesOnTargetsOfTheirKindWinAndRankFollowsMoves() throws Exception {
        // level 3: red piece and target in row 1, green ones two rows below; walls around
        Phone phone = Phone.play(0, 3, false);
        Object red = phone.camera();
        int x = ((Integer) Phone.field(red, "x")).intValue();
        int y = ((Integer) Phone.field(red, "y")).intValue();
        // Choosing piece 2 and then piece 1 captures the green piece and leaves red chosen again.
        phone.choose(2);
        Object green = phone.camera();
        phone.choose(1);
        // 160 pixels is four tiles right and 80 is two rows down, which swaps the pieces onto each
        // other's targets.
        put(red, x + 160, y + 80);
        put(green, x + 160, y);
        // The slide only makes the board check for a win; both pieces already sit on targets.
        phone.slide(Phone.DOWN);
        assertEquals("each piece sits on the other's target: no win", 2, phone.mode());
        put(red, x + 160, y);
        put(green, x + 160, y + 80);
        // A static move count of 30 against a target of 2 forces the lowest rank.
        phone.set("com.game.npc.Npc", "moveCount", Integer.valueOf(30));
        // Red is already against the wall above, so the slide only runs the win check, now with
        // both pieces on their own targets.
        phone.slide(Phone.UP);
        phone.waitForWin();
        Object rank = Phone.field(phone.engine(), "starsAnim");
        assertEquals("30 moves for a target of 2 rank 1 star", 0, Phone.call(rank, "getCurrentAnim"));
        phone.exit();
    }

    @Test
    public void tapsSlideAndChooseAndTheCornersAreSoftKeys() throws Exception {
        Phone phone = Phone.play(0, 1, false);
        Object red = phone.camera();
        int x = ((Integer) Phone.field(red, "x")).intValue();
        int y = ((Integer) Phone.field(red, "y")).intValue();
        // A tap on the chosen piece opens piece choice, where fire keeps the same piece.
        phone.tap(x, y);
        assertEquals("a tap on the chosen piece enters piece choice", 4, phone.mode());
        phone.key(Phone.FIRE);
        phone.waitForMode(2);
        // A tap 60 pixels right of the piece, in its row, slides it right until it stops four
        // tiles on.
        phone.tap(x + 60, y + 5);
        phone.waitForWin();
        assertEquals("a tap beside it slid it right, onto its target", x + 4 * 40, Phone.field(red, "x"));
        // This point lies in the bottom right corner of a 360 × 640 screen.
        phone.tap(350, 630);
        phone.waitForPlay();
        assertEquals("the bottom right corner is the right soft key", 2, level(phone));
        phone.exit();
    }

    @Test
    public void levelFilesAndTheNpcTableAreRead() throws Exception {
        Phone phone = Phone.levelSelect(0, 1, false);
        short[][] map = (short[][]) Phone.call(phone.input(), "getBoxMap");
        // Row 1 of level 1 maps each character: '#' to -1, 'a' to 1, '.' to -2, 'A' to 2.
        assertArrayEquals("#a...A#: wall, red piece (row 1), floor, red target (row 2)",
                new short[] { -1, 1, -2, -2, -2, 2, -1 }, map[1]);
        String text = (String) Phone.call(Phone.field(phone.board(), "levelData"), "getText", "/1.box");
        assertTrue("the file ends as written", text.endsWith("A#\n#######\n"));
        phone.key(Phone.FIRE);
        phone.waitForPlay();
        assertEquals(1, Phone.call(phone.input(), "getTarget"));
        // The solution lists pairs of piece id and direction. TutorialTest slides each pair by the
        // negated second number.
        assertArrayEquals(new int[] { 1, 4 }, (int[]) Phone.field(phone.input(), "solution"));
        Object piece = phone.camera();
        // The piece's layer, type and id come from row 1 of the Npc table.
        assertEquals("Npc.xls row 1: box.at, layer 0, red", 0, Phone.field(piece, "layer"));
        assertEquals(1, Phone.field(piece, "type"));
        assertEquals(1, Phone.field(piece, "id"));
        assertEquals("one target", 1, Phone.field(phone.engine(), "targetCount"));
        phone.exit();
    }
}
