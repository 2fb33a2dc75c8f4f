/*
 * Wraps a zero-filled short array of the requested size.
 */
package com.game.engine;

final class ShortTable {
    public short[] values;

    public ShortTable(AnimSprite sprite, int size) {
        this.values = new short[size];
    }
}
