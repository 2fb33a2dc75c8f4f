/*
 * Holds engine-wide static state: the active screen, script runner, camera, screen size, input
 * controller, effect spawner, and one shared random source.
 */
package com.game.engine;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.game.GameEngine;
import com.game.npc.Npc;
import com.game.npc.NpcSpawner;

public class GameGlobals {
    public static GameEngine screen;
    public static ScriptRunner scriptRunner;
    public static Npc camera;

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    public static InputController input = new InputController();
    public static NpcSpawner effects = new NpcSpawner();

    private static Random random = new Random();

    public GameGlobals() {
    }


    /**
     * Returns a value from min up to but not including max, e.g. (2, 5) gives 2, 3 or 4; returns 0
     * when max is 0 or the span is zero.
     */
    public static int randomRange(int min, int max) {
        if ((max == 0) || (max - min == 0)) {
            return 0;
        }
        int number = Math.abs(random.nextInt() % (max - min)) + min;

        return number;
    }

    public void render(Graphics graphics) {
    }


}
