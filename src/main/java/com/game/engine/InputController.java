package com.game.engine;

import com.game.GameDisplay;
import com.game.npc.Npc;
import com.game.npc.NpcSpawner;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The board of the level in play. A level file is text, one item a line after its first:
 * <pre>
 * target 6                 slides that win three stars
 * solve 1 4 2 3            the walkthrough: piece id, then direction key (1 up, 2 down, 3 left,
 *                          4 right), for each slide
 * #######                  the map: # wall, . floor, a b c d pieces, A B C D their targets,
 * #a..A.#                  x a block without a target
 * </pre>
 * Pieces get their ids from 1 in the order the map lists them, row by row.
 */
public final class InputController {
    // Npc.xls row of each map letter: a is row 1, A row 2, and so on.
    private static final String KINDS = "aAbBcCdxD";
    private static final int COLUMNS = 9;

    public boolean enabled = true;
    public int tileWidth;
    public int tileHeight;
    public int horizontalStep;
    public int verticalStep;
    public int viewOffsetY;

    private short[][] boxMap;
    private int target;
    private int[] solution = new int[0];
    private int left;
    private int top;
    private int offsetX;
    private int offsetY;
    private boolean ready;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True once after a level has loaded for play; the loading screen then moves on.
     */
    public boolean anyKeyPressed() {
        boolean loaded = ready;
        ready = false;
        return loaded;
    }

    /**
     * Reads the level's map. Mode 1 reads it for the level select's preview only; any other mode
     * also lays out the board, spawns its pieces and targets and shows the loading screen.
     */
    public void loadBox(String name, ResourceArchive archive, int mode) {
        String text = archive == null ? null : archive.getText(name);
        boxMap = null;
        if (text == null) {
            return;
        }
        Vector rows = new Vector();
        String[] lines = ScriptRunner.splitString(text, '\n');
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("target ")) {
                target = Integer.parseInt(line.substring(7).trim());
            } else if (line.startsWith("solve ")) {
                solution = numbers(line.substring(6));
            } else if (line.length() > 0) {
                rows.addElement(line);
            }
        }
        boxMap = new short[rows.size()][];
        for (int row = 0; row < boxMap.length; row++) {
            String line = (String) rows.elementAt(row);
            boxMap[row] = new short[line.length()];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                boxMap[row][col] = (short) (c == '#' ? -1 : c == '.' ? -2 : KINDS.indexOf(c) + 1);
            }
        }
        if (mode == 1) {
            return;
        }
        tileWidth = tileHeight = GameGlobals.SCREEN_WIDTH / COLUMNS;
        horizontalStep = tileWidth;
        verticalStep = tileHeight;
        left = (COLUMNS - columns()) / 2;
        top = 2 + (GameGlobals.SCREEN_HEIGHT / tileHeight - 3 - boxMap.length) / 2;
        Npc.idCounter = 1;
        for (int row = 0; row < boxMap.length; row++) {
            for (int col = 0; col < boxMap[row].length; col++) {
                if (boxMap[row][col] > 0) {
                    NpcSpawner.spawn(boxMap[row][col], left + col, top + row);
                }
            }
        }
        enabled = true;
        ready = true;
        GameDisplay.screenMode = 1;
        // The rest of the level's script waits for play to start.
        GameGlobals.scriptRunner.pause();
    }

    private static int[] numbers(String text) {
        String[] words = AnimSprite.words(text);
        int[] result = new int[words.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(words[i]);
        }
        return result;
    }

    private int columns() {
        int columns = 0;
        for (int row = 0; row < boxMap.length; row++) {
            columns = Math.max(columns, boxMap[row].length);
        }
        return columns;
    }

    public short[][] getBoxMap() {
        return boxMap;
    }

    public int getTarget() {
        return target;
    }

    /**
     * True when the point lies on a floor cell of the board; walls and all outside the map block.
     */
    public boolean canMoveTo(int x, int y, Npc npc) {
        if (boxMap == null || x < 0 || y < 0) {
            return false;
        }
        int row = y / tileHeight - top;
        int col = x / tileWidth - left;
        return row >= 0 && row < boxMap.length && col >= 0 && col < boxMap[row].length && boxMap[row][col] != -1;
    }

    /**
     * Moves the chosen piece one step in direction dir (0 up, 1 down, 2 left, 3 right); a negative
     * direction is the idle tick. When the piece is blocked its slide has ended, and the level may
     * be won.
     */
    public void move(byte dir, int step) {
        Npc piece = GameGlobals.camera;
        if (dir < 0 || piece == null || !enabled) {
            return;
        }
        if (piece.tryMove(dir, step, 0)) {
            piece.nudge(dir, step);
        } else {
            GameGlobals.screen.showWinScreen();
        }
    }

    /**
     * Script commands: -1000 loads the level file named by the argument for play, 2 (a scripted
     * walk) holds the script until the piece stops, 10 to 12 are GameEngine's message callbacks and
     * 13 chooses the piece with the given id.
     */
    public void onCommand(int type) {
        ScriptRunner runner = GameGlobals.scriptRunner;
        switch (type) {
            case -1000:
                loadBox(runner.getArg(0), runner.getResource(), 0);
                break;
            case 2:
                runner.pause();
                break;
            case 10:
                GameGlobals.screen.loadPieceMessage();
                break;
            case 11:
                GameGlobals.screen.loadKeyMessage();
                break;
            case 12:
                GameGlobals.screen.loadMessageFlag();
                break;
            case 13:
                GameGlobals.camera = NpcSpawner.getNpc(runner.getIntArg(0));
                break;
        }
    }

    /**
     * Replaces what is left of the level's script with its walkthrough: the messages turn on, which
     * keeps the player's keys out, and each slide of the solution is played in turn. A level won
     * this way wins no stars.
     */
    public void startWalkthrough() {
        StringBuffer script = new StringBuffer("\r12:true\r");
        for (int i = 0; i + 1 < solution.length; i += 2) {
            script.append("13:").append(solution[i]).append("\r2:").append(solution[i + 1]).append('\r');
        }
        GameGlobals.scriptRunner.reset();
        GameGlobals.scriptRunner.insertScript(script.toString(), 0);
        GameGlobals.screen.skipped = true;
    }

    /**
     * Offsets the board for the next drawing only.
     */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void render(Graphics g) {
        g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
        for (int row = 0; boxMap != null && row < boxMap.length; row++) {
            for (int col = 0; col < boxMap[row].length; col++) {
                g.setColor(boxMap[row][col] == -1 ? 0x6b4a2b : 0x2e3440);
                g.fillRect((left + col) * tileWidth + offsetX, (top + row) * tileHeight + viewOffsetY + offsetY,
                        tileWidth - 1, tileHeight - 1);
            }
        }
        offsetX = 0;
        offsetY = 0;
    }
}
