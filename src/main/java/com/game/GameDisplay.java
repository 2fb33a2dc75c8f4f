/*
 * Shared screen and text helpers for the game. initScreen records the screen size and sets the
 * layout, font-height and device flags from that size and the phone model. The static drawing
 * methods then read those values. Outlined text, digit strips drawn from one image, word-wrapping
 * by pixel width and two-label bottom bars all measure with the shared small system font.
 */
package com.game;

import com.game.engine.AnimSprite;
import com.game.engine.GameConstants;
import com.game.engine.GameGlobals;
import com.game.engine.MidiPlayer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameDisplay extends GameGlobals {
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int fontHeight = font.getHeight();
  public static int wideCharWidth = font.charWidth('宽');
  public static String appName = "LX_Box";
  public static SpriteFrame softKeyLabels;
  public boolean tutorialDone = false;
  public static boolean running = false;
  public static com.lib.core.base.impl.Renderer renderer;

  /**
   * Must run before the drawing helpers, since they read SCREEN_WIDTH, SCREEN_HEIGHT, fontHeight
   * and currentLayout set here. Heights other than 205 and 149 leave currentLayout at its default
   * 0, which is not normalLayout.
   */
  public static void initScreen(int width, int height) {
    SCREEN_WIDTH = width;
    SCREEN_HEIGHT = height;
    if (height == 208) {
      AnimSprite.setSmallScreen(true);
    } else if (SCREEN_HEIGHT == 205) {
      currentLayout = normalLayout;
      // fontHeight is adjusted from its current value, not reset, so each such call moves it by
      // one.
      fontHeight++;
    } else if (SCREEN_HEIGHT == 149) {
      currentLayout = normalLayout;
      fontHeight--;
    }
    // These models are matched by exact string, while the check below matches only a model suffix.
    if (GameConstants.phoneModel.equals("E680") || GameConstants.phoneModel.equals("E6")
        || GameConstants.phoneModel.equals("W958C") || GameConstants.phoneModel.equals("N5800")) {
      specialDevice = true;
    }
    if (GameConstants.phoneModel.endsWith("D508")) {
      input.setEnabled(false);
    }
  }

  /**
   * Draws the text four times in the given colour, offset by one pixel each way, then once in
   * black on top, so the black centre ends up over a coloured outline. The anchor is TOP|HCENTER,
   * so x is the horizontal centre.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int color,
      int alignment, int fontHeight) {
    if (text == null)
      return;
    g.setColor(color);
    g.drawString(text, x - 1, y, Graphics.HCENTER | Graphics.TOP);
    g.drawString(text, x + 1, y, Graphics.HCENTER | Graphics.TOP);
    g.drawString(text, x, y - 1, Graphics.HCENTER | Graphics.TOP);
    g.drawString(text, x, y + 1, Graphics.HCENTER | Graphics.TOP);
    // The graphics colour is left black after this method returns.
    g.setColor(0);
    g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Returns null instead of throwing when the image cannot be created, so callers must handle a
   * null image; the failing path is printed.
   */
  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception e) {
      System.out.println(path + "==============有问题");
      return null;
    }
  }

  /**
   * Draws the decimal digits of the absolute value left to right from x, using img as a strip of
   * equal cells where cell n holds digit n. A null image draws nothing.
   */
  public static void drawDigits(Graphics g, Image img, int value, int x, int y, int align) {
    value = Math.abs(value);
    if (img == null)
      return;
    String str = "" + value;
    int w = img.getWidth() / 10;
    for (int a = 0; a < str.length(); a++) {
      // For a one-character string, hashCode equals that character's code, so ch is the character
      // itself.
      int ch = str.substring(a, a + 1).hashCode();
      int cellX = a * w + x;
      // '*' uses the glyph after '9'
      if (ch == '*') {
        ch = ':';
      }
      int digit = ch - '0';
      g.setClip(cellX, y, w, img.getHeight());
      // The clip shows one cell while the strip is shifted left by digit cells: with a 100-pixel
      // strip w is 10, and digit 3 at cellX 20 draws the image at -10, so only its pixels 30 to 39
      // show.
      g.drawImage(img, cellX - digit * w, y, 0);
    }
    // Resets the clip to the whole screen, replacing any clip the caller had set.
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  /**
   * Splits text into lines no wider than availableWidth pixels, breaking at newlines and at the
   * first character that overflows, with no search for word boundaries. A width of 0 keeps every
   * count at zero, so only newlines split.
   */
  public static String[] wrapText(String text, int availableWidth) {
    String[] lines;
    Vector textLines = new Vector();
    int start = 0;
    int len = 0;
    int lineStart = 0;
    // The added newline flushes the last line: with 6-pixel characters and width 20, "abcd" yields
    // "abc" when d brings the count to 24, then "d" at this newline.
    text = text + '\n';
    for (int chIdx = 0; chIdx < text.length(); chIdx++) {
      len += availableWidth != 0 ? font.charWidth(text.charAt(chIdx)) : 0;
      if (text.charAt(chIdx) == '\n' || len > availableWidth) {
        textLines.addElement(text.substring(lineStart, chIdx));
        // On a width split, the overflowing character starts the next line, and its width starts
        // the next count. A newline is skipped and dropped.
        lineStart = chIdx;
        if (text.charAt(chIdx) == '\n')
          lineStart++;
        len = text.charAt(chIdx) == '\n' ? 0 : font.charWidth(text.charAt(chIdx));
      }
    }
    lines = new String[textLines.size()];
    for (int i = 0; i < textLines.size(); i++)
      lines[i] = (String) textLines.elementAt(i);
    return lines;
  }

  /**
   * Draws two labels 5 pixels in from each side, fontHeight above the bottom, with anchor 0
   * meaning top-left. In normal layout the labels swap sides, so left is drawn at the right edge.
   */
  public static void drawBottomBar(Graphics g, String left, String right) {
    if (currentLayout == normalLayout) {
      g.drawString(right, 5, SCREEN_HEIGHT - fontHeight, 0);
      g.drawString(left, SCREEN_WIDTH - 5 - font.stringWidth(left), SCREEN_HEIGHT - fontHeight, 0);
    } else {
      g.drawString(left, 5, SCREEN_HEIGHT - fontHeight, 0);
      g.drawString(right, SCREEN_WIDTH - 5 - font.stringWidth(right), SCREEN_HEIGHT - fontHeight, 0);
    }
  }

  /**
   * Marker value compared with currentLayout; initScreen copies it there for screen heights 205
   * and 149.
   */
  public static byte normalLayout = 100;
  public static byte currentLayout;
  public static MidiPlayer music = new MidiPlayer();
  public static byte leftKeyFrame = 0;
  public static byte rightKeyFrame = 1;
  public static int screenMode;
  public static int offsetX;
  public static int offsetY;
  public static int frameCount;
  public static boolean specialDevice = false;
}
