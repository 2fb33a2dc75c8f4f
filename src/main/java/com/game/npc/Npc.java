/*
 * A map piece whose row in the NPC table gives its layer, kind and animation file, and whose moves
 * run from one queue of action codes shared by every instance. update takes the head code and asks
 * the input handler to move. tryMove checks the map and other layer-0 pieces; on refusal onBlocked
 * ends the step, drops the head code and may start an animation and a script state. loadTable must
 * run before any Npc is built, since the constructor reads the table.
 */
package com.game.npc;

import com.game.engine.AnimSprite;
import com.game.engine.DataTable;
import com.game.engine.GameGlobals;
import com.game.engine.ResourceArchive;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Npc extends AnimSprite {
  private static DataTable npcTable;

  public Npc(int NPCtype) {
    this.typeId = (byte) NPCtype;
    this.layer = npcTable.getInt(NPCtype, 3);
    // The variant is the piece's kind, which pairs it with its targets.
    this.type = this.variant = npcTable.getInt(NPCtype, 4);
    // Layer 1 pieces start with status -1, layer 0 pieces get an id from a counter starting at 1,
    // and other layers get neither.
    if (this.layer == 1) {
      this.status = -1;
    } else if (this.layer == 0) {
      this.id = idCounter;
      idCounter++;
    }
    load("/" + npcTable.getString(NPCtype, 2) + ".at");
    this.y = 0;
    x = 0;
    if (NPCtype > npcTable.rowCount) {
      System.out.println(NPCtype + "超过npc的上限了");
    }
  }

  public static void loadTable(ResourceArchive res) {
    npcTable = new DataTable("/Npc.xls", res);
  }

  /**
   * Computes the target spot for direction cmd (0 up, 1 down, 2 left, 3 right) without moving; any
   * other cmd tests the current spot. Returns true only if the map allows it and no other layer-0
   * sprite collides there.
   */
  public final boolean tryMove(byte cmd, int steps, int arg3) {
    int newX = this.x;
    int newY = this.y;
    switch (cmd) {
      case 0:
        newY -= steps;
        break;
      case 1:
        newY += steps;
        break;
      case 2:
        newX -= steps;
        break;
      case 3:
        newX += steps;
        break;
    }
    if (!GameGlobals.input.canMoveTo(newX, newY, this)) {
      onBlocked();
      return false;
    }
    Vector sprites = NpcSpawner.getNpcList();
    for (int idx = 0; idx < sprites.size(); idx++) {
      AnimSprite other;
      // Skips itself and sprites off layer 0, so only layer-0 pieces block one another.
      if ((other = (AnimSprite) sprites.elementAt(idx)) == this || other.layer != 0)
        continue;
      if (other.collidesAt(newX, newY)) {
        onBlocked();
        return false;
      }
    }
    return true;
  }

  /**
   * Ends the current step: action -20 makes the next update stall.
   */
  private void onBlocked() {
    action = -20;
    // lastX and lastY hold the position from when the head code was taken, so a move counts only
    // if the piece actually shifted.
    if (this.x != lastX || this.y != lastY) {
      moveCount++;
    }
    // With an empty queue this returns before the script-resume check below.
    if (pending.size() < 1) {
      return;
    }
    pending.elementAt(0);
    if (pending.size() > 0) {
      pending.removeElementAt(0);
    }
    if (typeId != 8 && NpcSpawner.isBlocked(this)) {
      if (this.x != lastX || this.y != lastY) {
        needsRedraw = true;
        GameGlobals.screen.okAnim.setAnim(GameGlobals.randomRange(0, 4));
        GameGlobals.screen.okAnim.setVariant(variant - 1);
        GameGlobals.screen.okAnim.setFrame(0);
        GameGlobals.scriptRunner.setState(2);
      }
    }
    // a scripted walk has run out of steps
    if (scripted && pending.size() == 0) {
      scripted = false;
      GameGlobals.scriptRunner.start();
    }
  }

  public final void nudge(int dir, int cellSize) {
    switch (dir) {
      case 0:
        y = (short) (y - cellSize);
        return;
      case 1:
        y = (short) (y + cellSize);
        return;
      case 2:
        x = (short) (x - cellSize);
        return;
      case 3:
        x = (short) (x + cellSize);
        return;
    }
  }

  public final void draw(Graphics g) {
    drawAt(g, x, y + GameGlobals.input.viewOffsetY);
    if (this == GameGlobals.camera) {
      highlight(1);
    }
  }

  /**
   * Drops the code when four or more are already queued; each code is wrapped in a one-element int
   * array, the form update reads.
   */
  public static void enqueue(int code) {
    int entry[] = { code };
    if (pending.size() >= 4) {
      return;
    }
    pending.addElement(entry);
  }

  /**
   * The taken code stays in action, so its move repeats on every update until onBlocked sets -20
   * and drops it from the queue.
   */
  public final void update() {
    if (action == -20) {
      stalled = true;
    }
    // During a scripted walk a stall lasts until waitTicks passes 10, which takes 11 updates;
    // otherwise it clears at once.
    if (scripted) {
      waitTicks++;
      if (waitTicks > 10) {
        waitTicks = 0;
        stalled = false;
      }
    } else {
      stalled = false;
    }
    if (stalled || action >= 0 || pending.size() <= 0) {
      if (pending.size() > 0)
        GameGlobals.input.move((byte) -10, 0);
    } else {
      action = ((int[]) pending.elementAt(0))[0];
      lastX = this.x;
      lastY = this.y;
    }
    switch (action) {
      case 1:
      case 50:
        GameGlobals.input.move((byte) 0, GameGlobals.input.tileHeight);
        break;
      case 2:
      case 56:
        GameGlobals.input.move((byte) 1, GameGlobals.input.tileHeight);
        break;
      case 3:
      case 52:
        GameGlobals.input.move((byte) 2, GameGlobals.input.tileWidth);
        break;
      case 4:
      case 54:
        GameGlobals.input.move((byte) 3, GameGlobals.input.tileWidth);
        break;
    }
  }

  /**
   * Unlike enqueue this has no size cap, and it marks the walk as scripted so that an emptied
   * queue in onBlocked restarts the script runner.
   */
  public static void enqueueAll(int[] actions) {
    scripted = true;
    for (int i = 0; i < actions.length; i++) {
      int wrapped[] = { actions[i] };
      pending.addElement(wrapped);
    }
  }

  public static Vector pending = new Vector();

  public int id;

  public static int idCounter = 1;

  public static int moveCount;

  private static int lastX;

  private static int lastY;

  public static boolean needsRedraw = false;

  /**
   * -10 is negative and differs from -20, so the first update with a queued code takes that code.
   */
  public static int action = -10;

  private static int waitTicks = 0;

  private static boolean stalled = false;

  private static boolean scripted = false;
}
