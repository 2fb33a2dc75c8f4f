/*
 * Draws one cell of a sprite sheet whose cells are all frameWidth by frameHeight, numbered left to
 * right and then top to bottom. drawFrame clips to the cell at x,y and shifts the whole image so
 * only the chosen cell shows. For example, a 128-wide sheet of 64x24 cells has 2 columns, so frame
 * 3 is column 1, row 1, drawn at (x-64, y-24). The clip is reset to the full screen afterwards.
 */
package com.game;

import com.game.engine.GameGlobals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{

    public int frameWidth;
    public int frameHeight;
    private Image image;

    public SpriteFrame(GameDisplay owner, Image frames, int width, int height)
    {
        image = frames;
        frameWidth = width;
        frameHeight = height;
    }

    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
        g.setClip(x, y, frameWidth, frameHeight);
        int columns = image.getWidth() / frameWidth;
        int column = frame % columns;
        frame /= columns;
        g.drawImage(image, x - column * frameWidth, y - frame * frameHeight, 0 );
        g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
    }
}
