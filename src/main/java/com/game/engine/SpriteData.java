/*
 * Groups parallel arrays of x, y, state, speed and timer values, all sized to count and aligned by
 * index. It also holds an inactive flag, a bounds rectangle, and boundsA, which starts null.
 */
package com.game.engine;

final class SpriteData {
    public boolean active;
    public short timers[];
    public short xPositions[];
    public short yPositions[];
    public byte states[];
    public short speeds[];
    public int count;
    public ShortRect bounds;
    public ShortRect boundsA;

    public SpriteData(AnimSprite sprite, int count) {
        this.count = count;
        this.xPositions = new short[count];
        this.yPositions = new short[count];
        this.states = new byte[count];
        this.speeds = new short[count];
        this.timers = new short[count];
        this.active = false;
        this.bounds = new ShortRect(sprite);
    }
}
