/*
 * Runs the game's full-screen canvas: the constructor sizes the screen, creates the game engine
 * and a billing client, and the runnable loop drives every frame. The constructor must finish
 * before run or any input callback, since they reach the engine through sMlt.game, which the
 * constructor sets. Each loop pass calls GameEngine.update, then repaints and waits for the paint
 * to finish, then yields until at least 60 ms have passed since the frame began. A screenMode of
 * -8 ends the loop and calls sMlt.shutdown. Key, pointer and hide events are forwarded unchanged
 * to the engine.
 */
package com.game;

import com.billing.sdk.client.core.BillingClient;
import com.game.engine.GameConstants;
import com.game.engine.GameGlobals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

 public Thread thread;

 public GameCanvas(sMlt midlet)
 {
  this.setFullScreenMode(true);
  int width = this.getWidth();
  int height = this.getHeight();

  // raise the reported height to a minimum for some screen sizes
  int minHeight = 0;
  // Example: a 176x144 screen is treated as 176x208, a height of 170 becomes 205 and a height of
  // 140 becomes 149. Heights already at or above the chosen minimum stay as they are.
  if (width == 176 && height == 144)
  {
   minHeight = 208;
  }
  else if (height > 160 && height < 208)
  {
   minHeight = 205;
  }
  else if (height > 128 && height <= 150)
  {
   minHeight = 149;
  }
  if (height < minHeight)
  {
   height = minHeight;
  }
  GameDisplay.initScreen(width, height);

  // The one engine instance is stored both in sMlt.game and in GameGlobals.screen. paint and the
  // input handlers reach it through sMlt.game.
  sMlt.game = GameGlobals.screen = new GameEngine();
  System.out.println("SMSSender.device=====>>"+GameConstants.deviceModel);
  GameDisplay.renderer = new BillingClient(this, "016", GameGlobals.screen.board);

 }

 protected final void paint(Graphics g)
 {
  if (sMlt.game != null)
  {
   g.setColor(0);
   g.fillRect(0, 0, this.getWidth(), this.getHeight());
   sMlt.game.render(g);
  }
  // On any width other than 360, a fixed message string is drawn centred on black over the frame
  // just painted.
  if (this.getWidth() != 360)
  {
   g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
   g.setColor(0);
   g.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
   g.setColor(0x00ffff00);
   g.drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u64cd\u4f5c", GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
  }
 }

 public final void run()
 {
  while (true)
  {
   long start;
   long t1;
   start = System.currentTimeMillis();
   if (GameDisplay.screenMode == -8)
   {
    break;
   }
   GameEngine.update();
   this.repaint();
   // serviceRepaints blocks until paint has run, so this frame's update and drawing finish before
   // the timing check.
   this.serviceRepaints();
   t1 = System.currentTimeMillis();
   // Spins with yield until 60 ms have passed since start, which caps the rate near 16 frames per
   // second. A frame that already took longer is not shortened.
   while (t1 - start < 60)
   {
    Thread.yield();
    t1 = System.currentTimeMillis();
   }
  }
  sMlt.shutdown();
 }

 public final void keyPressed(int keyCode)
 {
  sMlt.game.handleKey(keyCode);
 }

 protected final void keyReleased(int keyCode)
 {
  sMlt.game.handleKeyRelease(keyCode);
 }

 public final void pointerPressed(int x, int y)
 {
  sMlt.game.handlePress(x, y);
 }

 public final void pointerReleased(int x, int y)
 {
  sMlt.game.handleRelease();
 }

 public final void pointerDragged(int x, int y)
 {
  sMlt.game.handleDrag(x, y);
 }

 public final void hideNotify()
 {
  sMlt.game.stopMovement();
 }
}
