/*
 * Draws mode 1 in two stages. State 0 shows a progress bar of the script runner's executed count
 * against remaining until any key is pressed. State 1 then plays a tiled transition of black
 * squares over the title, and when radius drops below 1 it resets itself and calls startGame,
 * which moves play to mode 2.
 */
package com.game;

import com.game.engine.GameGlobals;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends GameDisplay
{

    private byte state;
    /**
     * radius counts down by 1 each transition frame from 16. innerRadius drops by 2 per frame in
     * pattern 2.
     */
    private int radius;
    private int innerRadius;
    /**
     * Picks the transition pattern. render only ever sets 2 on leaving state 0.
     */
    private int mode;

    public LoadingScreen()
    {
        state = 0;
        radius = 16;
        innerRadius = 16;
        mode = 0;
    }

    public final void render(Graphics g)
    {
        g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
        switch (state)
        {
            case 0:
                if (GameGlobals.input.anyKeyPressed())
                {
                    mode = 2;
                    state = 1;
                }
                else if (GameGlobals.scriptRunner.remaining >= 3)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    String s = "\u52a0\u8f7d\u4e3b\u6587\u4ef6...";
                    int barWidth = GameGlobals.SCREEN_WIDTH - 40;
                    int textHeight = fontHeight + fontHeight / 2;
                    int barY = GameGlobals.SCREEN_HEIGHT / 2;
                    // Example: screen width 176 gives a bar of 136. With 5 executed of 10, the
                    // fill is 68 and the label reads 50 percent. Fill is clamped to the bar when
                    // executed exceeds remaining.
                    int fillWidth = (GameGlobals.scriptRunner.executed * barWidth) / GameGlobals.scriptRunner.remaining;
                    g.setColor(0);
                    g.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    if (fillWidth > barWidth)
                    {
                        fillWidth = barWidth;
                    }
                    g.setColor(0x777373);
                    g.fillRoundRect(20, barY, barWidth, 8, 0, 0);
                    g.setColor(0x051334);
                    g.fillRect(20, barY, fillWidth, 8);
                    g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    g.setColor(0x00cccccc);

                    g.drawRoundRect(20, barY, barWidth, 8, 0, 0);
                    fillWidth = (fillWidth * 100) / barWidth;
                    s += fillWidth + "%";
                    barWidth = font.stringWidth(s);
                    g.setColor(0x00cccccc);
                    g.drawString(s, (GameGlobals.SCREEN_WIDTH - barWidth) / 2, (barY - textHeight) - 2 + 1, 0);
                }
                return;
            case 1:
                paintTransition(g);
                return;
        }
    }

    private void paintTransition(Graphics g)
    {
        GameGlobals.screen.drawTitle(g);
        // Squares sit on a 16-pixel grid, with one extra column and row so partial cells at the
        // edges are covered. For example, 176 wide gives 12 columns.
        int cols = GameGlobals.SCREEN_WIDTH / 16 + 1;
        int rows = GameGlobals.SCREEN_HEIGHT / 16 + 1;
        g.setColor(0);
        switch (mode)
        {
            case 0:
                radius--;
                for (int col = 0; col < cols; col++)
                {
                    for (int row = 0; row < rows; row++)
                    {
                        g.fillRect(col << 4, row << 4, radius, radius);
                    }

                }

                break;

            case 1:
                radius--;
                for (int col = 0; col < cols; col++)
                {
                    for (int row = 0; row < rows; row++)
                    {
                        g.fillRect((col << 4) - radius, (row << 4) - radius, radius, radius);
                    }

                }

                break;

            case 2:
                radius--;
                innerRadius -= 2;
                for (int col = 0; col < cols; col++)
                {
                    for (int row = 0; row < rows; row++)
                    {
                        g.fillRect((col << 4) - radius, (row << 4) - radius, innerRadius, innerRadius);
                    }

                }

                break;
        }
        // radius reaches 0 after 16 frames, about a second at 60 ms each. Resetting the sizes lets
        // the next transition start from 16.
        if (radius < 1)
        {
            state = 0;
            radius = 16;
            innerRadius = 16;
            GameGlobals.screen.startGame();
        }
    }
}
