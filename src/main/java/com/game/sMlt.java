/*
 * Application entry point: builds the game canvas, starts its thread, shows the canvas on
 * startApp, and on pause stops game movement for some device models.
 */
package com.game;

import com.game.engine.GameConstants;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class sMlt extends MIDlet {
  private GameCanvas runner;

  public static sMlt instance;

  private String deviceModel;

  private static String buildCode = "009";

  private static Display display;
  private String pauseModels[] = { "E680", "E6", "E2", "V8" };
  public static GameEngine game;

  public sMlt() {
    instance = this;
    // The device model is the text after the last comma, trimmed; a missing property or any parse
    // failure leaves it null.
    String jadText = getAppProperty("MIDlet-Description");
    new GameConstants(instance, buildCode);
    try {
      deviceModel = jadText.substring(jadText.lastIndexOf(',') + 1, jadText.length()).trim();
    } catch (Exception e) {
    }
    runner = new GameCanvas(this);
    // Starts the canvas thread only if the canvas has none yet.
    if (runner.thread == null) {
      runner.thread = new Thread(runner);
      runner.thread.start();
    }
    display = Display.getDisplay(this);
  }

  public static void shutdown() {
    // Clearing instance makes any later call do nothing.
    if (instance != null) {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
    }
  }

  protected void startApp() {
    display.setCurrent(runner);
  }

  protected void pauseApp() {
    if (game != null) {
      // Only models listed in pauseModels, matched exactly, stop game movement.
      for (int i = 0; i < pauseModels.length; i++) {
        if (pauseModels[i].equals(deviceModel)) {
          game.stopMovement();
        }
      }
    }
  }

  protected void destroyApp(boolean unconditional) {
  }
}
