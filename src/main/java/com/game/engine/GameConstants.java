package com.game.engine;

import javax.microedition.midlet.MIDlet;

/**
 * Values read once from the MIDlet's attributes. The phone model is the text after the last comma
 * of MIDlet-Description, or "" when there is none, so it is never null.
 */
public final class GameConstants {
    public static String deviceModel = "";
    public static String phoneModel = "";
    // Number of splash pictures shown at the start, /sp1.png first.
    public static int quality = 1;
    public static String helpText;

    public GameConstants(MIDlet midlet, String buildCode) {
        String description = midlet.getAppProperty("MIDlet-Description");
        if (description != null) {
            deviceModel = description.substring(description.lastIndexOf(',') + 1).trim();
        }
        phoneModel = deviceModel;
        helpText = "滑块解谜游戏。选中一个方块后按方向键，方块会一直滑动，直到碰到墙或别的方块才停下。"
                + "把每个方块都停在与它同色的目标上就能过关，步数越少得星越多。\n"
                + "按5键或确定键选择方块，左软键打开菜单，右软键使用秘籍。\n"
                + "版本：" + midlet.getAppProperty("MIDlet-Version") + "(" + buildCode + ")";
    }
}
