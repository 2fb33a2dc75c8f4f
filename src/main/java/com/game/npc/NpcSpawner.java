/*
 * Static front to the sprite manager: spawns pieces at tile centres and answers lookups by type,
 * layer and collision through one shared SpriteManager instance or its static methods.
 */
package com.game.npc;

import com.game.GameDisplay;
import com.game.engine.AnimSprite;
import com.game.engine.GameGlobals;
import com.game.engine.SpriteManager;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NpcSpawner extends GameDisplay {
  public final void render(Graphics g) {
    SpriteManager.drawAll(g);
  }

  /**
   * The pixel position is the tile's centre: with 16-pixel tiles, column 2 and row 3 give x 40 and
   * y 56; the y offset uses half the tile width. Invalid sprites are not added.
   */
  public static void spawn(int type, int col, int row) {
    AnimSprite npc = new Npc(type);
    npc.x = (short) ((col * GameGlobals.input.tileWidth) + (GameGlobals.input.tileWidth / 2));
    npc.y = (short) ((row * GameGlobals.input.tileHeight) + (GameGlobals.input.tileWidth / 2));
    if (!npc.isValid()) {
      return;
    }
    SpriteManager.add(npc);
  }

  public static void clearAll() {
    AnimSprite.clearAll();
  }

  public static Vector getNpcList() {
    return SpriteManager.getSprites();
  }

  public static Npc findNpc(AnimSprite mover) {
    return manager.findCollision(mover);
  }

  /**
   * True when the manager holds the sprite.
   */
  public static boolean isBlocked(AnimSprite mover) {
    return SpriteManager.containsSprite(mover);
  }

  public static Npc getNpc(int type) {
    return manager.findFirst(type);
  }

  public static boolean isEmpty() {
    return manager.matchPairs();
  }

  public static int countActive() {
    // Counts the sprites on layer 1.
    return manager.findByLayer(1).size();
  }

  private static SpriteManager manager = new SpriteManager();
}
