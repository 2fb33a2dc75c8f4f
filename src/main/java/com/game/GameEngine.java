/*
 * Runs the game as a state machine keyed on the static screenMode. Negative values hand keys and
 * drawing to the level board, 1 shows the loading screen, 2 is play with GameGlobals.camera as the
 * selected npc, 3 is the in-game menu, 4 moves a free cursor to choose an npc, and 5 is the win
 * screen. The canvas thread calls the static update once per frame to advance the script and the
 * cursor, then render draws the current mode; render also switches modes when menu animations
 * finish. Pointer presses are turned into the same key codes that handleKey takes. Script
 * callbacks set the message and the key or npc that input must match while it shows.
 */
package com.game;

import com.game.npc.Npc;
import com.game.npc.NpcSpawner;
import com.game.engine.AnimSprite;
import com.game.engine.GameGlobals;
import com.game.engine.ResourceArchive;
import com.game.engine.ScriptRunner;
import com.game.engine.SpriteManager;
import com.game.stage.LevelMenu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameDisplay
{

    public ResourceArchive dataFile;
    private LoadingScreen transition;
    public LevelMenu board;
    /**
     * Free cursor used in mode 4. update moves its x and y, and NpcSpawner.findNpc reads them to
     * choose the npc under it.
     */
    public static AnimSprite choiceMenu;
    /**
     * The four direction flags are static because the static update reads them. handleKey sets
     * them and handleKeyRelease clears them in mode 4, and stopMovement clears all four.
     */
    private static boolean movingUp;
    private static boolean movingDown;
    private static boolean movingLeft;
    private static boolean movingRight;
    public AnimSprite gameMenu;
    /**
     * Selected gameMenu entry in mode 3. It wraps over gameMenu.getItemCount(), and render acts on
     * values 0 to 4 once the menu's closing animation ends.
     */
    private int menuIndex;
    private AnimSprite winAnim;
    private AnimSprite starsAnim;
    private Vector particles;
    public static boolean inGame = false;
    /**
     * Active npc count shown in the title, set by startGame and by the refresh callback.
     */
    private int targetCount;
    /**
     * Move count shown on the win screen. It counts up from 0 toward Npc.moveCount, and startGame
     * resets it.
     */
    private int shownMoves;
    private AnimSprite titleSprite;
    private Image levelImage;
    public AnimSprite changeAnim;
    public AnimSprite okAnim;
    private AnimSprite cursor;
    public static boolean soundEnabled = false;
    public boolean inWalkthrough;
    // Set when the level is played by its walkthrough: clearing it wins no stars.
    public boolean skipped;
    /**
     * Banner text set by loadPieceMessage or loadKeyMessage. startGame resets it to an empty
     * string.
     */
    private String message;
    /**
     * Id of the npc that must be picked in mode 4 before a paused script resumes.
     */
    private int askedNpcId;
    /**
     * Set by the script through loadMessageFlag. While true, handleKey lets through only keys
     * matching askedKey, and mode 4 accepts only the npc with askedNpcId.
     */
    private boolean hasMessage;
    /**
     * Mode number passed to isMatchingKey: 1 to 4 are up, down, left and right, 5 is select and 7
     * is the code 7 key.
     */
    private int askedKey;
    private AnimSprite infoSprite;
    private Image buyImage;
    private Image alertImage;
    /**
     * Last pointer position, set by handlePress and read by pointInRect.
     */
    private static int pointerX;
    private static int pointerY;
    private static int currentKey;

    /**
     * Loads the npc table and builds the script runner from two archives, loads the soft-key sheet
     * and the cursor, and ends in mode -1 so the board handles the first screens.
     */
    public GameEngine()
    {
        transition = new LoadingScreen();
        board = new LevelMenu();
        particles = new Vector();
        inWalkthrough = false;
        message = "";
        dataFile = new ResourceArchive("/data.z1");
        Npc.loadTable(dataFile);
        // The first archive serves only Npc.loadTable. The script runner is built from this second
        // one.
        dataFile = new ResourceArchive("/config.z1");
        GameGlobals.scriptRunner = new ScriptRunner(dataFile, 0, GameDisplay.specialDevice);
        Image image = loadImage("/res/sure.png");
        softKeyLabels = new SpriteFrame(this, image, 64, 24);
        // In the normal layout the soft-key frames are assigned as left 1 and right 0.
        if (currentLayout == normalLayout)
        {
            leftKeyFrame = 1;
            rightKeyFrame = 0;
        }
        cursor = new AnimSprite();
        cursor.load("/cur.at");
        board = new LevelMenu();
        screenMode = -1;
    }

    /**
     * Sets mode 1 first so the loading screen draws while resources load. It releases board
     * resources, loads sprites from the main archive, then resets the script and runs its main
     * with that archive before dropping the reference.
     */
    public final void loadResources()
    {
        screenMode = 1;
        board.releaseResources();
        dataFile = null;
        dataFile = new ResourceArchive("/main.z1");
        choiceMenu = new AnimSprite();
        choiceMenu.load("/choice.at", dataFile);
        Image showImage = dataFile.getImage("/show.png");
        new SpriteFrame(this, showImage, 30, 23);
        titleSprite = new AnimSprite();
        titleSprite.load("/title.at", dataFile);
        changeAnim = new AnimSprite();
        changeAnim.load("/change.at", dataFile);
        levelImage = dataFile.getImage("/level.png");
        // reset must come before runMain so the main script starts from a cleared state.
        GameGlobals.scriptRunner.reset();
        music.changeTrack("/1.mid");
        GameGlobals.scriptRunner.runMain(this.dataFile);
        infoSprite = new AnimSprite();
        infoSprite.load("/infor.at");
        buyImage = loadImage("/res/buy.png");
        alertImage = loadImage("/res/alert.png");
        dataFile = null;
    }

    public static void update()
    {
        if (GameGlobals.scriptRunner != null)
        {
            GameGlobals.scriptRunner.advance();
        }
        // Wraps frameCount to 0 after 90000000 so it never overflows. The blink and count-up
        // checks use frameCount modulo 6 or 2, so only their phase shifts at the wrap.
        if (frameCount > 90000000)
        {
            frameCount = 0;
        }
        else
        {
            frameCount++;
        }
        // Held direction flags move the cursor by half an input step per frame. It wraps to 10
        // pixels inside the opposite edge; for example, y below 0 becomes SCREEN_HEIGHT - 10.
        if (screenMode == 4)
        {
            if (movingUp)
            {
                choiceMenu.y -= GameGlobals.input.verticalStep / 2;
                if (choiceMenu.y < 0)
                {
                    choiceMenu.y = GameGlobals.SCREEN_HEIGHT - 10;
                }
            }
            if (movingDown)
            {
                choiceMenu.y += GameGlobals.input.verticalStep / 2;
                if (choiceMenu.y > GameGlobals.SCREEN_HEIGHT)
                {
                    choiceMenu.y = 10;
                }
            }
            if (movingLeft)
            {
                choiceMenu.x -= GameGlobals.input.horizontalStep / 2;
                if (choiceMenu.x < 0)
                {
                    choiceMenu.x = GameGlobals.SCREEN_WIDTH - 10;
                }
            }
            if (movingRight)
            {
                choiceMenu.x += GameGlobals.input.horizontalStep / 2;
                if (choiceMenu.x > GameGlobals.SCREEN_WIDTH)
                {
                    choiceMenu.x = 10;
                }
            }
        }
        // Only mode 2 advances the camera npc each frame.
        switch (screenMode)
        {
            case 2:
                if (GameGlobals.camera != null)
                {
                    GameGlobals.camera.update();
                }
                break;
        }
    }

    /**
     * Maps the raw code through KeyMapper and then dispatches on screenMode. In the mapped codes,
     * 1 to 4 and the keypad digit codes 50, 52, 54 and 56 are directions, 5 and 53 select, and 6
     * and 7 are the soft keys.
     */
    public final void handleKey(int keyCode)
    {
        currentKey = KeyMapper.mapKeyCode(keyCode);
        // While a message shows in mode 2 and the script is not empty, only the key matching
        // askedKey gets through.
        if (screenMode == 2 && hasMessage && !GameGlobals.scriptRunner.isEmpty() && !isMatchingKey(currentKey, askedKey))
        {
            return;
        }
        switch (screenMode)
        {
            case 2:
                if (GameGlobals.camera == null)
                {
                    break;
                }
                // With no message, any key makes a running script finish and clears inWalkthrough.
                if (!GameGlobals.scriptRunner.isEmpty() && !hasMessage)
                {
                    inWalkthrough = false;
                    GameGlobals.scriptRunner.finish();
                }
                // When a message is showing during the walkthrough, this whole block is skipped,
                // so the key does nothing.
                if (!hasMessage || !inWalkthrough)
                {
                    switch (currentKey)
                    {

        // Select enters cursor mode only when inGame is set, placing the cursor 2 pixels above the
        // camera npc.
        case 5:
        case 53:
                    if (inGame)
                    {
                        screenMode = 4;
                        Npc.needsRedraw = false;
                        if (GameGlobals.camera != null)
                        {
                            choiceMenu.x = GameGlobals.camera.x;
                            choiceMenu.y = GameGlobals.camera.y - 2;
                        }
                    }
                    break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 50:
        case 52:
        case 54:
        case 56:
                    // Direction keys are queued through Npc.enqueue for the camera npc to carry
                    // out, and only when a camera exists.
                    if (GameGlobals.camera != null)
                    {
                        Npc.enqueue(currentKey);
                    }
                    break;

        case 6:
                    // Starts the menu opening animation. render switches to mode 3 once state 1
                    // finishes.
                    gameMenu.setState(1);
                    break;

        case 7:
                    // currentLevel is 1-based. For example, world 0 level 3 reads unlocked[0][2].
                    // A positive value replays the level with inWalkthrough set, and anything else
                    // opens the buy prompt.
                    if (board.unlocked[board.worldIndex][board.currentLevel - 1] > 0)
                    {
                        board.resumeLevel();
                        inWalkthrough = true;
                    }
                    else
                    {
                        board.promptBuyUnlocks();
                    }
                    break;
                    }
                    // A key matching askedKey resumes the script paused by loadKeyMessage.
                    if (hasMessage && isMatchingKey(currentKey, askedKey))
                    {
                        GameGlobals.scriptRunner.start();
                        return;
                    }
                }
                break;

            case 3:
                // Up and down wrap the selection. For example, with 5 entries, up from 0 selects
                // 4. Select starts the closing animation (state 3), and render acts on menuIndex
                // once it ends.
                switch (currentKey)
                {
                    case 50:
                    case 1:
                        menuIndex--;
                        if (menuIndex < 0)
                        {
                            menuIndex = gameMenu.getItemCount() - 1;
                        }
                        gameMenu.setAnim(menuIndex);
                        break;


                    case 56:
                    case 2:
                        menuIndex++;
                        if (menuIndex > gameMenu.getItemCount() - 1)
                        {
                            menuIndex = 0;
                        }
                        gameMenu.setAnim(menuIndex);
                        break;

                    case 5:
                    case 53:
                        gameMenu.setFrame(0);
                        gameMenu.setState(3);
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                // A press only sets a flag; update moves the cursor each frame while the flag is
                // held.
                if (!hasMessage || !inWalkthrough)
                {
                    switch (currentKey)
                    {
                        case 1:
                        case 50:
                            movingUp = true;
                            break;
                        case 2:
                        case 56:
                            movingDown = true;
                            break;
                        case 3:

                        case 52:
                            movingLeft = true;
                            break;
                        case 4:
                        case 54:
                            movingRight = true;
                            break;
                        case 5:
                        case 53:
                            // Picks the npc under the cursor. While a message is pending, only the
                            // npc whose id equals askedNpcId is accepted; otherwise the mode
                            // stays at 4.
                            GameGlobals.camera = NpcSpawner.findNpc(choiceMenu);
                            if (!GameGlobals.scriptRunner.isEmpty() && !hasMessage)
                            {
                                inWalkthrough = false;
                                GameGlobals.scriptRunner.finish();
                            }
                            if (hasMessage)
                            {
                                if (GameGlobals.camera == null || GameGlobals.camera.id != askedNpcId)
                                {
                                    return;
                                }
                                GameGlobals.scriptRunner.start();
                            }
                            // A found npc becomes the camera and play returns to mode 2. With no
                            // npc under the cursor, mode 4 stays.
                            if (GameGlobals.camera != null)
                            {
                                screenMode = 2;
                            }
                            break;
                    }
                }
                break;

            case 5:
                // Only the code 7 soft key leaves the win screen. It closes the menu, drops the
                // win sprite and clears the message and walkthrough flags before reporting the
                // clear.
                switch (currentKey)
                {
                    // starsAnim is set whenever showWinScreen enters mode 5. Its current anim, 0
                    // to 2, is the ranking passed to board.
                    case 7:
                        gameMenu.setState(0);
                        winAnim = null;
                        hasMessage = false;
                        inWalkthrough = false;
                        board.onLevelCleared((byte) starsAnim.getCurrentAnim());
                        starsAnim = null;
                        break;

                }
                break;

            default:
                // Negative modes belong to the level board, which gets the mapped key.
                if (screenMode < 0)
                {
                    board.keyPressed(currentKey);
                }
                break;
        }
    }

    /**
     * In mode 4, releasing a direction clears its flag and re-picks the npc under the cursor, so
     * the camera follows where the cursor stops. Any other mode or code returns without change.
     */
    public final void handleKeyRelease(int keyCode)
    {
        keyCode = KeyMapper.mapKeyCode(keyCode);
        switch (screenMode)
        {
            case 4:
                switch (keyCode)
                {
                    case 1:
                    case 50:
                        movingUp = false;
                        pickNpcUnderCursor();
                        return;
                    case 2:
                    case 56:
                        movingDown = false;
                        pickNpcUnderCursor();
                        return;
                    case 3:
                    case 52:
                        movingLeft = false;
                        pickNpcUnderCursor();
                        return;
                    case 4:
                    case 54:
                        movingRight = false;
                        pickNpcUnderCursor();
                        return;
                }

            default:
                return;
        }
    }

    public final void handleRelease()
    {
        // KeyMapper turns -200 into 200, which no case in handleKeyRelease handles, so a pointer
        // release leaves the direction flags unchanged.
        handleKeyRelease(-200);
    }

    public final void handleDrag(int x, int y)
    {
        // A drag is handled as a fresh press at each new position.
        handlePress(x, y);
    }

    /**
     * In mode 2, a tap inside a 20x20 box centred 10 pixels above the camera npc sends select
     * (53). Otherwise the larger of the horizontal and vertical offsets picks a keypad direction.
     * Example: camera at (100,100) and tap at (150,120) gives offsets 50 and 20, and since 100 <
     * 150 the code 54 (right) is sent. A tap in the bottom-right 40x40 corner then also sends 6.
     * In other modes, the bottom-left corner sends 6 and the bottom-right sends 7.
     */
    public final void handlePress(int pressX, int pressY)
    {
        pointerX = pressX;
        pointerY = pressY;
        if (screenMode == 2)
        {
                int pieceX = GameGlobals.camera.x;
                int pieceY = GameGlobals.camera.y;
                if (pointInRect(pieceX - 10, pieceY - 10 - 10, 20, 20))
                {
                    handleKey(53);
                }
                else if (Math.abs(pieceX - pressX) > Math.abs(pieceY - pressY))
                {
                    if (pieceX < pressX)
                    {
                        handleKey(54);
                    }
                    else if (pieceX >= pressX)
                    {
                        handleKey(52);
                    }
                }
                else
                {
                    if (pieceY < pressY)
                    {
                        handleKey(56);
                    }
                    else if (pieceY >= pressY)
                    {
                        handleKey(50);
                    }
                }

            if ( pointInRect(GameGlobals.SCREEN_WIDTH - 40, GameGlobals.SCREEN_HEIGHT - 40, 40, 40))
            {
                handleKey(6);
                return;
            }
        }
        else
        {
            if ( pointInRect(0, GameGlobals.SCREEN_HEIGHT - 40, 40, 40))
            {
                handleKey(6);
            }
            if ( pointInRect(GameGlobals.SCREEN_WIDTH - 40, GameGlobals.SCREEN_HEIGHT - 40, 40, 40))
            {
                handleKey(7);
            }
        }
    }

    private static boolean pointInRect(int x, int y, int w, int h)
    {
        // Both edges are inclusive, so a width of 40 covers 41 pixels.
        return pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h;
    }

    public final void render(Graphics g)
    {
        g.setFont(font);
        // Board screens draw only the board. Modes of 100 and above draw nothing here.
        if (screenMode < 0)
        {
            board.render(g);
            return;
        }
        if (screenMode < 100)
        {
            switch (screenMode)
            {
                default:
                    break;

                case 1:
                    transition.render(g);
                    break;

                case 2:
                    drawTitle(g);
                    // The menu and buy image are drawn once the tutorial is done, outside the
                    // walkthrough, or on the tutorial's level 7; otherwise the alert bar is drawn.
                    if (!inWalkthrough && board.tutorialDone || !board.tutorialDone && board.currentLevel == 7)
                    {
                        if (!inWalkthrough && board.tutorialDone)
                        {
                            gameMenu.drawAt(g, GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2);
                            // When the opening animation (state 1) finishes, play switches to mode
                            // 3 with the first entry selected and the menu held in state 2.
                            if (gameMenu.getState() == 1 && gameMenu.isFinished())
                            {
                                screenMode = 3;
                                menuIndex = 0;
                                gameMenu.setState(2);
                            }
                        }
                        g.drawImage(buyImage, GameGlobals.SCREEN_WIDTH - buyImage.getWidth(), GameGlobals.SCREEN_HEIGHT - buyImage.getHeight(), 0);
                    }
                    else
                    {
                        drawMessageBar(g);
                    }
                    // When Npc.action is negative, the cursor and ok animation are drawn at the
                    // camera npc.
                    if (Npc.action < 0 && GameGlobals.camera != null)
                    {
                        GameGlobals.screen.cursor.drawAt(g, GameGlobals.camera.x, GameGlobals.camera.y);
                        drawOkAnim(g);
                    }
                    break;

                case 3:
                    drawTitle(g);
                    gameMenu.drawAt(g, GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2);
                    // Once the closing animation ends, menuIndex picks the action. Entry 4
                    // releases sprites and resets the script before handing back to the board.
                    if (gameMenu.getState() == 3 && gameMenu.isFinished())
                    {
                        gameMenu.setState(0);
                        switch (menuIndex)
                        {
                            case 0:
                                screenMode = 2;
                                break;

                            case 1:
                                board.loadLevelScreen(true);
                                break;

                            case 2:
                                board.resumeLevel();
                                break;

                            case 3:
                                board.openSettings(1);
                                break;

                            case 4:
                                SpriteManager.clear();
                                AnimSprite.releaseAll();
                                GameGlobals.scriptRunner.reset();
                                board.enter();
                                break;

                        }
                    }
                    break;

                case 4:
                    drawTitle(g);
                    // The cursor-mode help only appears in worlds 0 and 1. The cursor itself is
                    // drawn in every world.
                    if (board.worldIndex < 2)
                    {
                        int barY = GameGlobals.SCREEN_HEIGHT - 17;
                        g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                        g.setColor(0x1c1914);
                        g.fillRect(-1, barY, GameGlobals.SCREEN_WIDTH + 2, 20);
                        // frameCount % 6 < 3 switches colour every 3 frames.
                        if (frameCount % 6 < 3)
                        {
                            g.setColor(0x2df2cf);
                        }
                        else
                        {
                            g.setColor(0xff0000);
                        }
                        if (!inWalkthrough)
                        {
                            infoSprite.drawAt(g, GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2);
                        }
                        else
                        {
                            drawMessageBar(g);
                        }
                    }
                    choiceMenu.drawAt(g, choiceMenu.x, choiceMenu.y);
                    break;

                case 5:
                    drawTitle(g);
                    drawOkAnim(g);
                    // A finished particle is removed, and i is stepped back so the element that
                    // shifted into its slot is not skipped.
                    for (int i = 0; i < particles.size(); i++)
                    {
                        AnimSprite particle = (AnimSprite) particles.elementAt(i);
                        particle.draw(g);
                        if (particle.isFinished())
                        {
                            particles.removeElementAt(i);
                            i--;
                        }
                    }

                    if (winAnim != null)
                    {
                        winAnim.x = GameGlobals.SCREEN_WIDTH / 2;
                        winAnim.y = GameGlobals.SCREEN_HEIGHT / 2;
                        winAnim.drawAt(g, winAnim.x, winAnim.y);
                    }
                    // When the first win animation ends, switching to anim 1 starts the move
                    // count-up below.
                    if (winAnim != null && winAnim.isFinished())
                    {
                        winAnim.setAnim(1);
                    }
                    // Four new particles are added every frame, each with a kind from
                    // randomRange(1, 3) and a random position.
                    for (int n = 0; n < 4; n++)
                    {
                        AnimSprite newParticle = new AnimSprite();
                        int kind = GameGlobals.randomRange(1, 3);
                        newParticle.load("/par" + kind + ".at");
                        newParticle.x = GameGlobals.randomRange(20, GameGlobals.SCREEN_WIDTH);
                        newParticle.y = GameGlobals.randomRange(20, GameGlobals.SCREEN_HEIGHT);
                        particles.addElement(newParticle);
                    }

                    if (winAnim != null && winAnim.getCurrentAnim() == 1)
                    {
                        starsAnim.x = GameGlobals.SCREEN_WIDTH / 2;
                        starsAnim.y = GameGlobals.SCREEN_HEIGHT / 2 + 25;
                        // The shown count rises by one every second frame until it reaches
                        // Npc.moveCount; 30 takes 60 frames, about 3.6 s at 60 ms each. starsAnim
                        // appears only after that.
                        if (frameCount % 2 == 0 && shownMoves < Npc.moveCount)
                        {
                            shownMoves++;
                        }
                        if (shownMoves == Npc.moveCount)
                        {
                            starsAnim.drawAt(g, starsAnim.x, starsAnim.y);
                            if ( starsAnim.isFinished())
                            {
                                starsAnim.setLooping(false);
                            }
                        }
                        // Two anchors of winAnim place the shown move count and the input layer's
                        // target value.
                        int anchor[] = winAnim.getAnchor(14, 6);
                        drawDigits(g, board.gateImage, shownMoves, anchor[0] + 10, anchor[1] - 2, 10);
                        anchor = winAnim.getAnchor(14, 7);
                        drawDigits(g, board.gateImage, GameGlobals.input.getTarget(), anchor[0] + 10, anchor[1] - 2, 10);
                    }
                    break;


            }
            // Drawn only for messages longer than 4 characters.
            if (hasMessage && message != null && message.length() > 4)// message banner
            {
                g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                g.setColor(0x1c1914);
                g.fillRect(-1, 36, GameGlobals.SCREEN_WIDTH + 2, GameDisplay.fontHeight + 8);
                if (frameCount % 6 < 3)
                {
                    g.setColor(0x2df2cf);
                }
                else
                {
                    g.setColor(0xff0000);
                }
                g.drawString(message, GameGlobals.SCREEN_WIDTH / 2, 40, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the bottom bar and the centred alert image only when no message is showing.
     */
    private void drawMessageBar(Graphics g)
    {
        if (!hasMessage)
        {
            int barY = GameGlobals.SCREEN_HEIGHT - 17;
            g.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
            g.setColor(0x1c1914);
            g.fillRect(-1, barY, GameGlobals.SCREEN_WIDTH + 2, 16);
            g.drawImage(alertImage, (GameGlobals.SCREEN_WIDTH - alertImage.getWidth()) / 2, GameGlobals.SCREEN_HEIGHT - alertImage.getHeight() - 2, 0);
        }
    }

    /**
     * While Npc.needsRedraw is set, plays okAnim at the camera npc, so a camera must exist then.
     * While the animation is active it sets the input offset to (4,4). At the end it clears the
     * flag and rewinds to frame 0 so the next play starts fresh.
     */
    private static void drawOkAnim(Graphics g)
    {
        if (Npc.needsRedraw)
        {
            GameGlobals.screen.okAnim.drawAt(g, GameGlobals.camera.x, GameGlobals.camera.y);
            if (GameGlobals.screen.okAnim.isActive())
            {
                GameGlobals.input.setOffset(4, 4);
            }
            if (GameGlobals.screen.okAnim.isFinished())
            {

                Npc.needsRedraw = false;
                GameGlobals.screen.okAnim.setFrame(0);
            }
        }
    }

    /**
     * The input layer and effects are drawn under the title, then level, Npc.moveCount and targetCount
     * at the title anchors.
     */
    public final void drawTitle(Graphics g)
    {
        GameGlobals.input.render(g);
        GameGlobals.effects.render(g);
        titleSprite.x = GameGlobals.SCREEN_WIDTH / 2;
        titleSprite.y = -2;
        titleSprite.draw(g);
        int coords[] = titleSprite.getAnchor(0, 5);
        int coords1[] = titleSprite.getAnchor(0, 6);
        int coords2[] = titleSprite.getAnchor(0, 7);

        drawDigits(g, levelImage, board.currentLevel, coords[0] + 10, coords[1] - 2, 10);
        drawDigits(g, levelImage, Npc.moveCount, coords1[0] + 10, coords1[1] - 1, 10);
        drawDigits(g, levelImage, targetCount, coords2[0] + 32, coords2[1] + 5, 10);
        // After the first pass finishes, changeAnim switches to anim 1. startGame puts it back to
        // state 0.
        if (changeAnim.isFinished())
        {
            changeAnim.setAnim(1);
        }

        changeAnim.drawAt(g, coords2[0] + 15, coords2[1] + 2);

    }

    /**
     * Script callback: takes the text from argument 0 and the npc id from argument 1, then pauses
     * the script until that npc is picked in mode 4.
     */
    public final void loadPieceMessage()
    {
        message = GameGlobals.scriptRunner.getArg(0);
        askedNpcId = GameGlobals.scriptRunner.getIntArg(1);
        GameGlobals.scriptRunner.pause();
    }

    /**
     * Script callback: takes the text from argument 0 and the key mode from argument 1, then
     * pauses the script until a key matching that mode is pressed in mode 2.
     */
    public final void loadKeyMessage()
    {
        message = GameGlobals.scriptRunner.getArg(0);
        askedKey = GameGlobals.scriptRunner.getIntArg(1);
        GameGlobals.scriptRunner.pause();
    }

    public final void loadMessageFlag()
    {
        hasMessage = GameGlobals.scriptRunner.isTrue(0);
    }

    /**
     * Clears every npc and shows the loading screen in mode 1.
     */
    public static void showMainMenu()
    {
        NpcSpawner.clearAll();
        screenMode = 1;
    }

    private static void pickNpcUnderCursor()
    {
        GameGlobals.camera = NpcSpawner.findNpc(choiceMenu);
    }

    /**
     * Script callback: puts the choice cursor on the chosen npc.
     */
    public final void open()
    {
        if (GameGlobals.camera != null)
        {
            choiceMenu.x = GameGlobals.camera.x;
            choiceMenu.y = GameGlobals.camera.y;
        }
    }

    /**
     * Script callback: takes the npc under the choice cursor.
     */
    public final void close()
    {
        pickNpcUnderCursor();
    }

    /**
     * Script callback: recounts the targets shown in the title.
     */
    public final void refresh()
    {
        targetCount = NpcSpawner.countActive();
    }

    /**
     * Shows the screen that offers the levels for sale.
     */
    public final void showPurchase()
    {
        screenMode = -15;
    }

    /**
     * Play starts with camera on npc 1 and targetCount set to the active npc count. The walkthrough
     * starts only when inWalkthrough is set.
     */
    public final void startGame()
    {
        gameMenu = new AnimSprite();
        gameMenu.load("/gameMenu.at");
        gameMenu.setState(0);
        message = "";
        Npc.idCounter = 1;
        inGame = true;
        shownMoves = 0;
        Npc.moveCount = 0;
        GameGlobals.camera = NpcSpawner.getNpc(1);
        Npc.pending.removeAllElements();
        GameGlobals.scriptRunner.start();
        changeAnim.setState(0);
        targetCount = NpcSpawner.countActive();
        screenMode = 2;
        Npc.needsRedraw = false;
        okAnim = new AnimSprite();
        okAnim.load("/ok.at");
        okAnim.setFrame(0);
        if (inWalkthrough)
        {
            GameGlobals.input.startWalkthrough();
        }
    }

    /**
     * Modes 1 to 5 accept either the keypad digit code or the mapped direction or select code. For
     * example, mode 3 accepts 52 or 3. Mode 7 accepts only 7, and any other mode, including 6,
     * matches nothing.
     */
    private static boolean isMatchingKey(int keycode, int mode)
    {
        switch (mode)
        {
            default:
                break;

            case 1:
                if (keycode == 50 || keycode == 1)
                {
                    return true;
                }
                break;

            case 2:
                if (keycode == 56 || keycode == 2)
                {
                    return true;
                }
                break;

            case 3:
                if (keycode == 52 || keycode == 3)
                {
                    return true;
                }
                break;

            case 4:
                if (keycode == 54 || keycode == 4)
                {
                    return true;
                }
                break;

            case 5:
                if (keycode == 53 || keycode == 5)
                {
                    return true;
                }
                break;

            case 7:
                if (keycode == 7)
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Drops the level's sprites, particles and npcs, then returns to the level screen.
     */
    public final void resetGame()
    {
        okAnim = null;
        gameMenu = null;
        particles.removeAllElements();
        AnimSprite.releaseAll();
        NpcSpawner.clearAll();
        board.loadLevelScreen(true);
    }

    /**
     * Called when the canvas is hidden. Clearing the flags stops the cursor from drifting while no
     * releases arrive, and the board then shows its pause screen.
     */
    public final void stopMovement()
    {
        movingRight = false;
        movingLeft = false;
        movingDown = false;
        movingUp = false;
        board.showPauseScreen();
    }

    public final void showWinScreen()
    {
        // The winAnim null check builds the win screen only once per clear, even though this may
        // be called again.
        if (NpcSpawner.isEmpty() && winAnim == null)
        {

            screenMode = 5;
            winAnim = new AnimSprite();
            winAnim.load("/win.at");
            starsAnim = new AnimSprite();
            starsAnim.load("/start.at");
            starsAnim.setLooping(true);
            starsAnim.setFrame(0);
            // Ranking: at or under the target gives anim 2, under target + 20 gives 1, and
            // otherwise 0. Example with target 30: 30 moves gives 2, 45 gives 1 and 50 gives 0.
            if (Npc.moveCount <= GameGlobals.input.getTarget())
            {
                starsAnim.setAnim(2);
            }
            else if (Npc.moveCount < GameGlobals.input.getTarget() + 20)
            {
                starsAnim.setAnim(1);
            }
            else
            {
                starsAnim.setAnim(0);
            }
        }
    }

}
