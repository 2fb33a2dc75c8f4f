/*
 * Holds a rectangle as four short edges, all starting at zero.
 */
package com.game.engine;

final class ShortRect {
    public short left;
    public short top;
    public short right;
    public short bottom;

    private ShortRect(AnimSprite sprite, byte b) {
    }

    ShortRect(AnimSprite sprite) {
        this(sprite, (byte) 0);
    }
}
