/*
 * Builds character and colour arrays as locals in a static initializer and a constructor.
 */
package com.game.npc;

public final class Palette {
  static {
    char search1Char[] = { '<', '>' };
    char replace1Char[] = { '\n', 'n' };
  }

  public Palette() {
    int colorList[] = { 16777215, 16711680, 65280, 255,
        16776960, 5607602, 4847605, 16777215 };
  }
}
