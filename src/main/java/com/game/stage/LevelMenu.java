/*
 * Drives the menu side of a level-based game on a MIDP screen: a splash and sound prompt, an
 * animated main menu, help, about and settings pages, a world selector with a completion bar, a
 * paged level grid with a live preview, pausing, and purchase prompts. The screenMode field is the
 * state machine. render draws according to it, keyPressed moves between its values, and the load
 * and init methods build the images and sprites a mode needs before switching to it. Star values
 * and unlock flags for four worlds live in two byte tables that the constructor reads from, and
 * saveProgress writes to, the same record store record. Mode 1 means a level is running;
 * startLevel and onLevelCleared enter it by handing the world archive to the script runner.
 */
package com.game.stage;

import com.game.GameDisplay;
import com.game.npc.Palette;
import com.game.engine.GameConstants;
import com.game.engine.ResourceArchive;
import com.game.engine.SpriteManager;
import com.game.engine.GameGlobals;
import com.game.engine.AnimSprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LevelMenu extends GameDisplay {
     /**
      * Main menu entries in the order keyPressed maps them: index 0 starts play, 1 opens help, 2
      * opens settings, 3 opens the about page (whose title is this label), and 4 sets mode -8.
      */
     private String[] menuItems = {"开始游戏", "游戏帮助", "设置游戏", "游戏关于", "退出"};
     /**
      * Selected main-menu entry. It wraps within 0..menuItems.length-1 and also picks the frame of
      * subSprite in state 1.
      */
     private int menuIndex;
     private Image splashImage;
     private Palette settings = new Palette();
     private AnimSprite mainSprite;
     private AnimSprite subSprite;
     /**
      * Set by showPauseScreen only when sound was on, so leaving the pause page re-enables only
      * sound that pausing turned off.
      */
     private boolean resumeMusic = false;
     /**
      * Becomes true once the intro animation passes frame 32 or a key skips it; the menu sprite is
      * drawn only after that.
      */
     private boolean introDone = false;
     private Image levelBg;
     private Image levelBgLocked;
     public Image gateImage;
     /**
      * Highlight drawn over the cell of currentLevel. Its x and y are rewritten on every grid
      * frame and then reused as the anchor of the level preview.
      */
     private AnimSprite cursorSprite;
     /**
      * One-based level number within the current world; the matching table index and grid cell is
      * currentLevel - 1.
      */
     public int currentLevel = 1;
     /**
      * Cells per page are columns * rows, 25 here, which drives the level-to-cell mapping, the
      * page count per world and the page arithmetic in keyPressed.
      */
     private int columns = 5;
     private int rows = 5;
     public int worldIndex = 0; // 当前游戏类型索引
     private AnimSprite modeSprite;
     private ResourceArchive stageArchive;
     private Image choiceImage;
     private AnimSprite arrowSprite;
     /**
      * Grid pages for the current world, set when a world is chosen: 1 for world 0 and 2 for
      * worlds 1 to 3.
      */
     private int pageCount = 5;
     /**
      * One-based page on screen, recomputed from currentLevel after each grid move.
      */
     private int pageIndex = 1;
     private AnimSprite pageIndicator;
     private Image[] musicIcons = new Image[2];
     private ResourceArchive levelData;
     /**
      * Value 0 means locked and gets the locked overlay; a cleared level stores playerScore + 1;
      * 10 means open with no stars drawn. Row 0 is shrunk to 20 entries in the constructor, so the
      * table holds 20 + 50 + 50 + 50 = 170 levels.
      */
     private byte[][] levelStars = new byte[4][50]; // 关卡得分
     /**
      * Holds 0 or 1. The constructor sets all of world 0 and the first level of every world to 1,
      * and a confirmed unlock purchase sets every entry.
      */
     public byte[][] unlocked = new byte[4][50]; // 关卡秘籍是否可用

     private boolean levelPurchased = false; // 关卡是否被购买
     /**
      * Counts render frames since the cursor last moved. Navigation resets it to 0 and it is
      * capped at 30. The preview is drawn while it is 6 to 29, so it appears on the sixth frame
      * and disappears at the thirtieth.
      */
     private short cursorBlink = 0; // 闪烁
     /**
      * Horizontal pixel offset of the whole grid strip. render slides it 16 pixels per frame
      * toward -(pageIndex-1)*SCREEN_WIDTH.
      */
     private int scrollOffset;
     private Image[] progressIcons;
     private Image helpImage;
     private Image starImage;
     private Image choiceBackground;
     /**
      * 1 marks the level purchase and 2 the unlock purchase. onDialogResult branches on it, so it
      * has to be set before showDialog is called.
      */
     private int purchaseType = 0; // 支付类型
     /**
      * Number of confirmed unlock purchases. It is saved with progress and padded to two digits as
      * the product code in promptBuyUnlocks.
      */
     private int unlockCount = 0;

     /**
      * Share of levels in worlds 1 to 3 with a nonzero star value, rounded down by integer
      * division; computed in initModeSelect.
      */
     private int passRate; // 通关率
     /**
      * Written by the help path and by openSettings, then restored by key 7 on modes -4 and -5.
      */
     private int returnMode; // 设置、帮助返回的界面
     /**
      * Written by showPauseScreen and restored by any key in mode -9.
      */
     private int pausedMode; // 暂停前的界面

     /**
      * Calls enter() before reading progress, so the music and the intro animation are already set
      * up when saved data is applied.
      */
     public LevelMenu() {
          if (GameGlobals.SCREEN_WIDTH >= 240) {
               this.columns = 5;
               this.rows = 5;
          }
          // The splash image is loaded only when quality is above 0; otherwise the splash mode
          // draws white only.
          if (GameConstants.quality > 0) {
               this.splashImage = loadImage("/sp1.png");
          }

          this.enter();

          // This shrink has to happen before the read loop, because the loop reads one star byte
          // and one unlock byte per levelStars entry. That gives 170 pairs, then two booleans and
          // an int, 346 bytes in all, matching what saveProgress writes.
          this.levelStars[0] = new byte[20];
          this.gateImage = loadImage("/res/gateN.png");

          try {
               // On first run record 1 does not exist, so getRecord throws. The empty catch then
               // leaves both tables all zero, and only the entries forced below are open.
               RecordStore recordStore = RecordStore.openRecordStore(appName, true);
               ByteArrayInputStream byteInputStream = new ByteArrayInputStream(recordStore.getRecord(1));//记录读
               DataInputStream dataInputStream = new DataInputStream(byteInputStream);
               for (int i = 0; i < this.levelStars.length; i++) {
                    for (int j = 0; j < this.levelStars[i].length; j++) {
                         this.levelStars[i][j] = dataInputStream.readByte();
                         this.unlocked[i][j] = dataInputStream.readByte();
                    }
               }
               this.tutorialDone = dataInputStream.readBoolean();
               this.levelPurchased = dataInputStream.readBoolean();
               this.unlockCount = dataInputStream.readInt();
               recordStore.closeRecordStore();
               dataInputStream.close();
          } catch (Exception e) {
          }
          // Applied after loading. Every world 0 level is reset to 10 (open, no stars) and
          // unlocked on every start, whatever was saved, and the first level of each other world
          // is always open.
          for (int i = 0; i < this.levelStars[0].length; i++) {
               this.levelStars[0][i] = 10;
               this.unlocked[0][i] = 1;
          }
          this.levelStars[1][0] = 10;
          this.levelStars[2][0] = 10;
          this.levelStars[3][0] = 10;

          this.unlocked[1][0] = 1;
          this.unlocked[2][0] = 1;
          this.unlocked[3][0] = 1;
     }

     /**
      * Restarts the background track and resets to the animated main menu in mode -3.
      */
     public final void enter() {

          music.changeTrack("/bg.mid");

          this.initMenu();
     }

     /**
      * Creates a new subSprite on each call but reuses mainSprite, restarting it in intro state 5
      * and resetting the selection to the first entry. loadMainSprite must run first, because it
      * creates stageArchive, which the menu animation is loaded from.
      */
     private void initMenu() {
          this.introDone = false;
          this.loadMainSprite();
          this.subSprite = new AnimSprite();
          this.mainSprite.setState(5);
          this.subSprite.load("/menu.at", this.stageArchive);
          this.subSprite.setState(0);
          this.menuIndex = 0;
          this.screenMode = -3;
     }

     /**
      * Enters world selection in mode -12. modeSprite is loaded once from stageArchive, so
      * loadMainSprite must already have run. The completion percentage is recomputed and
      * worldIndex restarts at 0 on every call.
      */
     private void initModeSelect() {
          if (this.modeSprite == null) {
               this.modeSprite = new AnimSprite();
               this.modeSprite.load("/mode.at", this.stageArchive);
          }
          this.modeSprite.setLooping(false);
          this.modeSprite.setState(0);
          this.screenMode = -12;
          this.progressIcons = new Image[2];
          this.passRate = 0;
          for (int i = 1; i < this.levelStars.length; i++) {
               for (int j = 0; j < this.levelStars[i].length; j++) {
                    if (this.levelStars[i][j] > 0) {
                         this.passRate++;
                    }
               }
          }
          // Divides by the 150 entries of worlds 1 to 3. For example, 30 nonzero levels give
          // 30*100/150 = 20. Because the constructor opens each world's first level, the lowest
          // value is 3*100/150 = 2.
          this.passRate = this.passRate * 100 / (this.levelStars[1].length + this.levelStars[2].length + this.levelStars[3].length);
          for (int i = 0; i < this.progressIcons.length; i++) {
               // Loads jinD1 as the bar frame at index 0 and jinD2 as the fill at index 1.
               this.progressIcons[i] = loadImage(new StringBuffer().append("/res/jinD").append(i + 1).append(".png").toString());
          }
          this.worldIndex = 0;
     }

     /**
      * Lazily creates the shared archive and the background sprite. It does so only when
      * mainSprite is null, as after releaseResources, so repeated calls keep the running
      * animation.
      */
     private void loadMainSprite() {
          if (this.mainSprite == null) {
               this.stageArchive = new ResourceArchive("/befor.z1");
               this.mainSprite = new AnimSprite();
               this.mainSprite.load("/bg.at", this.stageArchive);
               this.mainSprite.setState(0);
          }
     }

     /**
      * Builds the level grid for worldIndex in mode -11 from archive "/<worldIndex>.z1", for
      * example "/2.z1" for world 2. With restore true the page, scroll and selection are kept, as
      * on leaving the level purchase page. Otherwise they restart at level 1. pageCount must
      * already be set for the world.
      */
     public final void loadLevelScreen(boolean restore) {
          this.loadMainSprite();
          this.levelData = new ResourceArchive(new StringBuffer().append("/").append(this.worldIndex).append(".z1").toString());
          this.levelBg = loadImage("/res/gateBg.png");
          this.levelBgLocked = loadImage("/res/gateBg1.png");
          this.cursorSprite = new AnimSprite();
          this.cursorSprite.load("/choiceImg.at");
          this.choiceImage = loadImage("/res/choice.png");
          this.arrowSprite = new AnimSprite();
          this.arrowSprite.load("/chA.at");
          this.pageIndicator = new AnimSprite();
          this.pageIndicator.load("/Ye.at");
          // The page indicator's state is the page count, and keyPressed later picks its frame as
          // pageIndex - 1.
          this.pageIndicator.setState(this.pageCount);
          this.starImage = loadImage("/res/start.png");
          this.choiceBackground = loadImage("/res/choicebg.png");
          this.screenMode = -11;
          if (!restore) {
               this.scrollOffset = 0;
               this.pageIndex = 1;
               this.currentLevel = 1;
          }
          // Loads the current level's box map into the input handler so the grid can draw its
          // preview.
          GameGlobals.input.loadBox(new StringBuffer().append("/").append(this.currentLevel).append(".box").toString(), this.levelData, 1);
     }

     /**
      * Draws one frame for the current screenMode. Some cases also advance animation states, the
      * scroll, the cursor counter or the mode itself, so this also serves as the per-frame update
      * of the menu pages.
      */
     public final void render(Graphics graphics) {
          switch (screenMode) {
               case -3: // main_menu -3

                    // Keeps the background centered, and moves it to state 4 whenever its current
                    // state finishes.
                    if (this.mainSprite != null) {
                         this.mainSprite.x = GameGlobals.SCREEN_WIDTH / 2;
                         this.mainSprite.y = GameGlobals.SCREEN_HEIGHT / 2;
                         if (this.mainSprite.isFinished()) {
                              this.mainSprite.setState(4);
                         }

                         this.mainSprite.drawAt(graphics, this.mainSprite.x, this.mainSprite.y);
                    }

                    // Past frame 32 the intro counts as done and the menu overlay appears. Before
                    // that, while intro state 5 plays, a skip hint is drawn in the lower right.
                    if (this.mainSprite.getFrame() > 32) {
                         this.introDone = true;
                    } else if (this.mainSprite.getState() == 5) {
                         graphics.setColor(0xFFFF00);
                         graphics.drawString("跳过", GameGlobals.SCREEN_WIDTH - 40, GameGlobals.SCREEN_HEIGHT - 40, Graphics.HCENTER | Graphics.TOP);
                    }

                    if (this.introDone) {
                         // The menu sprite shares the background's anchor. After its opening state
                         // finishes it moves to state 1, where keyPressed picks frames by
                         // menuIndex.
                         this.subSprite.drawAt(graphics, this.mainSprite.x, this.mainSprite.y);
                         if (this.subSprite.isFinished()) {
                              this.subSprite.setState(1);
                         }

                         return;
                    }
                    break;
               case -16:

                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("购买秘籍", GameGlobals.SCREEN_WIDTH >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    // Both purchase pages wrap their description to the screen width minus two
                    // wide characters and space the lines one pixel apart.
                    String[] lines = wrapText("所有关的秘籍使用权", GameGlobals.SCREEN_WIDTH - (wideCharWidth << 1));

                    for (int i = 0; i < lines.length; ++i) {
                         graphics.drawString(lines[i], 5, 25 + i * (fontHeight + 1), 0);
                    }

                    return;
               case -15:

                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("购买关卡", GameGlobals.SCREEN_WIDTH >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    lines = wrapText("开启所有模式的共170关", GameGlobals.SCREEN_WIDTH - (wideCharWidth << 1));

                    for (int i = 0; i < lines.length; ++i) {
                         graphics.drawString(lines[i], 5, 25 + i * (fontHeight + 1), 0);
                    }

                    return;
               case -14:

                    // First-play page shown before the tutorial: a centered help image with a
                    // continue label; key 7 then starts tutorial level 1.
                    graphics.drawImage(this.helpImage, (GameGlobals.SCREEN_WIDTH - this.helpImage.getWidth()) / 2, (GameGlobals.SCREEN_HEIGHT - this.helpImage.getHeight()) / 2, 0);
                    graphics.setColor(0xFFFF00);
                    graphics.drawString("继续", GameGlobals.SCREEN_WIDTH - (wideCharWidth << 1) - 5, GameGlobals.SCREEN_HEIGHT - fontHeight - 3, 0);
                    return;
               case -13:
               case -5:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    // Settings page shared by mode -5 (from the main menu) and -13 (openSettings
                    // with a nonzero argument). Icon 0 is drawn while sound is on and icon 1 while
                    // it is off, both centered by the width of icon 0.
                    drawOutlinedText(graphics, "设置", GameGlobals.SCREEN_WIDTH >> 1, 5, 16776960, 0, 17);
                    graphics.setColor(16776960);
                    if (music.soundOn) {
                         graphics.drawImage(this.musicIcons[0], (GameGlobals.SCREEN_WIDTH - this.musicIcons[0].getWidth()) / 2, GameGlobals.SCREEN_HEIGHT / 2, 0);
                    } else {
                         graphics.drawImage(this.musicIcons[1], (GameGlobals.SCREEN_WIDTH - this.musicIcons[0].getWidth()) / 2, GameGlobals.SCREEN_HEIGHT / 2, 0);
                    }

                    softKeyLabels.drawFrame(graphics, 0, GameGlobals.SCREEN_HEIGHT - softKeyLabels.frameHeight - 4, leftKeyFrame);
                    softKeyLabels.drawFrame(graphics, GameGlobals.SCREEN_WIDTH - softKeyLabels.frameWidth, GameGlobals.SCREEN_HEIGHT - softKeyLabels.frameHeight - 4, rightKeyFrame);

                    return;
               case -12:

                    // The background is forced to state 0 on every frame. The world sprite plays
                    // state 0 or 1 once and then moves to state 2.
                    this.mainSprite.setState(0);
                    int state;
                    if (((state = this.modeSprite.getState()) == 0 || state == 1) && this.modeSprite.isFinished()) {
                         this.modeSprite.setState(2);
                    }
                    this.mainSprite.drawAt(graphics, GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2);
                    this.modeSprite.drawAt(graphics, GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2);
                    // Completion bar: the frame image is drawn first, then the fill is clipped to
                    // passRate percent of the frame width, so 20% of a 200-pixel frame gives a
                    // 40-pixel fill. The clip is reset afterward so later drawing is not cut.
                    graphics.drawImage(this.progressIcons[0], (GameGlobals.SCREEN_WIDTH - this.progressIcons[0].getWidth()) / 2, GameGlobals.SCREEN_HEIGHT - this.progressIcons[1].getHeight() - 30, 0);
                    graphics.setClip((GameGlobals.SCREEN_WIDTH - this.progressIcons[0].getWidth()) / 2 + 2, GameGlobals.SCREEN_HEIGHT - this.progressIcons[1].getHeight() - 28, this.passRate * this.progressIcons[0].getWidth() / 100, 40);
                    graphics.drawImage(this.progressIcons[1], (GameGlobals.SCREEN_WIDTH - this.progressIcons[0].getWidth()) / 2 + 2, GameGlobals.SCREEN_HEIGHT - this.progressIcons[1].getHeight() - 28, 0);
                    graphics.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    graphics.setColor(0xFFFF00);
                    graphics.drawString(new StringBuffer().append("通关率:").append(this.passRate).append("%").toString(),
                            GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT - this.progressIcons[1].getHeight() - 28, Graphics.HCENTER | Graphics.TOP);


                    return;
               case -6:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    graphics.setColor(0xFFFF00);
                    // About page, reached with menu index 3: the title is the selected entry and
                    // the body is GameConstants.helpText, wrapped to width with lines two pixels
                    // apart.
                    drawOutlinedText(graphics, this.menuItems[this.menuIndex], GameGlobals.SCREEN_WIDTH >> 1, 5, 16776960, 0, 17);
                    lines = wrapText(GameConstants.helpText, GameGlobals.SCREEN_WIDTH - (wideCharWidth << 1));
                    graphics.setColor(0xFFFF00);

                    for (int i = 0; i < lines.length; ++i) {
                         graphics.drawString(lines[i], 0, 30 + i * (fontHeight + 2), 0);
                    }

                    softKeyLabels.drawFrame(graphics, GameGlobals.SCREEN_WIDTH - softKeyLabels.frameWidth, GameGlobals.SCREEN_HEIGHT - softKeyLabels.frameHeight - 4, rightKeyFrame);

                    return;
               case -10:
               case -4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);

                    // Help page for modes -4 and -10. loadHelpImage must have set helpImage before
                    // switching here.
                    graphics.drawImage(this.helpImage, (GameGlobals.SCREEN_WIDTH - this.helpImage.getWidth()) / 2, (GameGlobals.SCREEN_HEIGHT - this.helpImage.getHeight()) / 2, 0);
                    softKeyLabels.drawFrame(graphics, GameGlobals.SCREEN_WIDTH - softKeyLabels.frameWidth, GameGlobals.SCREEN_HEIGHT - softKeyLabels.frameHeight - 4, rightKeyFrame);
                    return;
               case -2:

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("是否开启声音", GameGlobals.SCREEN_WIDTH >> 1, GameGlobals.SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.TOP);
                    // Sound prompt: key 6 answers yes and enables sound, key 7 answers no; both
                    // lead to the main menu.
                    drawBottomBar(graphics, "是", "否");
                    return;
               case -1:

                    graphics.setClip(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    if (this.frameCount > 0 && this.frameCount < 0 && GameConstants.quality > 1) {
                         this.splashImage = loadImage("/sp2.png");
                    } else if (this.frameCount > 0 && GameConstants.quality > 2) {
                         this.splashImage = loadImage("/sp3.png");
                    }
                    // The splash lasts 15 frames per quality level. Quality 2, for example, moves
                    // to the sound prompt after frame 30.
                    if (this.frameCount > 15 * GameConstants.quality) {
                         this.screenMode = -2;
                    }

                    // With no splash image, this frame shows only the white fill.
                    if (this.splashImage != null) {
                         graphics.drawImage(this.splashImage, GameGlobals.SCREEN_WIDTH - this.splashImage.getWidth() >> 1, GameGlobals.SCREEN_HEIGHT - this.splashImage.getHeight() >> 1, 0);
                         return;
                    }

                    break;
               case -9: // 暂停
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameGlobals.SCREEN_WIDTH, GameGlobals.SCREEN_HEIGHT);
                    graphics.setColor(0xFFFF00);
                    graphics.drawString("按任意键返回", GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
                    break;
               case -11:

                    this.mainSprite.drawAt(graphics, GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT / 2);

                    // Target offset of the page strip; page 2 on a 240-wide screen gives -240. The
                    // offset steps 16 pixels per frame until both values agree when divided by 16,
                    // so that move takes 15 frames.
                    int pageX = -(this.pageIndex - 1) * GameGlobals.SCREEN_WIDTH;
                    if (pageX / 16 > this.scrollOffset / 16) {
                         this.scrollOffset += 16;
                    } else if (pageX / 16 < this.scrollOffset / 16) {
                         this.scrollOffset -= 16;
                    }

                    // Margins center a grid of columns by rows cells with 5-pixel gaps, then add 5
                    // pixels on the left and 10 on top.
                    int x = (GameGlobals.SCREEN_WIDTH - (this.levelBg.getWidth() + 5) * this.columns) / 2 + 5;
                    int y = (GameGlobals.SCREEN_HEIGHT - (this.levelBg.getHeight() + 5) * this.rows) / 2 + 10;

                    for (int page = 0; page < this.pageCount; page++) {
                         for (int row = 0; row < this.rows; row++) {
                              for (int col = 0; col < this.columns; col++) {
                                   // Cells count row by row within each page. Page 1, row 2,
                                   // column 3 of a 5x5 grid gives 25 + 10 + 3 = 38, which is level
                                   // 39. Pages sit one screen width apart, shifted by
                                   // scrollOffset; every page is drawn, and cells past the world's
                                   // length are skipped.
                                   int level = page * this.columns * this.rows + (row * this.columns + col);
                                   int cellX = page * GameGlobals.SCREEN_WIDTH + this.scrollOffset + x + col * (this.levelBg.getHeight() + 5);
                                   int cellY = y + row * (this.levelBg.getWidth() + 5);
                                   if (level < this.levelStars[this.worldIndex].length) {
                                        graphics.drawImage(this.levelBg, cellX, cellY, 0);
                                        // Numbers 1 to 10 are drawn 8 pixels into the cell, later
                                        // numbers 2 pixels in.
                                        if (level < 10) {
                                             drawDigits(graphics, this.gateImage, level + 1, cellX + 8, cellY + 7, 10);
                                        } else {
                                             drawDigits(graphics, this.gateImage, level + 1, cellX + 2, cellY + 7, 10);
                                        }

                                        // Stars are drawn only when value % 10 is nonzero. The
                                        // default 10 shows none, a cleared value of 3 shows three
                                        // stars, and 0 gets the locked overlay below instead.
                                        if (this.levelStars[this.worldIndex][level] % 10 > 0) {
                                             for (int star = 0; star < this.levelStars[this.worldIndex][level]; star++) {
                                                  graphics.drawImage(this.starImage, cellX + 5 + this.starImage.getWidth() * star, cellY + this.levelBg.getHeight() - 8, 0);
                                             }
                                        }
                                        if (this.levelStars[this.worldIndex][level] == 0) {
                                             graphics.drawImage(this.levelBgLocked, cellX, cellY, 0);
                                        }
                                        // Only the selected cell positions and draws the cursor,
                                        // which leaves cursorSprite.x and y at that cell for the
                                        // preview.
                                        if (this.currentLevel == level + 1) {
                                             this.cursorSprite.x = cellX - 6;
                                             this.cursorSprite.y = cellY - 5;
                                             this.cursorSprite.draw(graphics);
                                        }
                                   }
                              }
                         }
                    }

                    graphics.drawImage(this.choiceImage, GameGlobals.SCREEN_WIDTH / 2 - this.choiceImage.getWidth() / 2, 20, 0);
                    this.pageIndicator.drawAt(graphics, GameGlobals.SCREEN_WIDTH - 40, 40);
                    // Right arrow (frame 0) appears unless on the last page; left arrow (frame 1)
                    // appears unless on the first.
                    if (this.pageIndex != this.pageCount) {
                         this.arrowSprite.setFrame(0);
                         this.arrowSprite.drawAt(graphics, GameGlobals.SCREEN_WIDTH - 20, GameGlobals.SCREEN_HEIGHT / 2);
                    }

                    if (this.pageIndex > 1) {
                         this.arrowSprite.setFrame(1);
                         this.arrowSprite.drawAt(graphics, 20, GameGlobals.SCREEN_HEIGHT / 2);
                    }

                    // The preview is anchored at the cursor position the grid loop just set.
                    x = this.cursorSprite.x;
                    y = this.cursorSprite.y;

                    this.cursorBlink++;
                    if (this.cursorBlink > 30) {
                         this.cursorBlink = 30;
                    }

                    // 光标停留片刻后显示关卡预览
                    if (this.cursorBlink > 5 && this.cursorBlink < 30) {
                         graphics.fillRect(x - 8, y - 5, 64, 64);
                         short[][] boxMap;
                         // Box map preview: each map cell is a 4x4 square offset from the anchor.
                         // Value -1 is black, -2 grey, odd values green and even values red. The
                         // frame image is drawn over the result.
                         if ((boxMap = GameGlobals.input.getBoxMap()) != null) {
                              for (int p = 0; p < boxMap.length; p++) {
                                   for (int q = 0; q < boxMap[p].length; q++) {
                                        if (boxMap[p][q] == -1) {
                                             graphics.setColor(0);
                                        } else if (boxMap[p][q] == -2) {
                                             graphics.setColor(0xD7D1D1);
                                        } else if (boxMap[p][q] % 2 == 1) {
                                             graphics.setColor(0x14ED1F);
                                        } else {
                                             graphics.setColor(0xF20808);
                                        }

                                        graphics.fillRect(x + (q << 2), y + (p << 2) - 5, 4, 4);
                                   }
                              }
                         }

                         graphics.drawImage(this.choiceBackground, x - 10, y - 8, 0);
                    }

                    // Page counter in the form current/total, centered near the bottom.
                    graphics.drawString(new StringBuffer().append(this.pageIndex).append("/").append(this.pageCount).toString(), GameGlobals.SCREEN_WIDTH / 2, GameGlobals.SCREEN_HEIGHT - 20, Graphics.HCENTER | Graphics.TOP);


                    softKeyLabels.drawFrame(graphics, 0, GameGlobals.SCREEN_HEIGHT - softKeyLabels.frameHeight - 4, leftKeyFrame);
                    softKeyLabels.drawFrame(graphics, GameGlobals.SCREEN_WIDTH - softKeyLabels.frameWidth, GameGlobals.SCREEN_HEIGHT - softKeyLabels.frameHeight - 4, rightKeyFrame);

                    return;
          }
     }

     /**
      * Routes a key by screenMode. On the grid, 1 and 50 move up a row, 2 and 56 down, 3 and 52
      * left, and 4 and 54 right; 5 and 53 select wherever they are handled; 7 leaves or continues
      * from most pages. Modes without a case ignore keys.
      */
     public final void keyPressed(int key) {
          switch (this.screenMode) {
               case -15:
                    switch (key) {
                         case 6:
                              break;
                         case 7:
                              // Key 7 on the level purchase page returns to the grid without
                              // resetting the selected level.
                              this.loadLevelScreen(true);
                              break;
                    }

                    return;
               case -16:
                    switch (key) {
                         case 6:
                              break;
                         case 7:
                              // Leaves the unlock purchase page for mode 2, which render here has
                              // no case for.
                              this.screenMode = 2;
                              break;
                    }

                    return;
               case -14:
                    switch (key) {
                         case 7:
                              GameGlobals.screen.loadResources();
                              // Starts the tutorial. World 0's archive is opened directly because
                              // loadLevelScreen has not run, and level 1 takes showLevel's
                              // tutorial branch while tutorialDone is false. The case then falls
                              // through to default's return.
                              this.levelData = new ResourceArchive("/0.z1");
                              this.startLevel(1);
                         default:
                              return;
                    }
               case -13:
               case -5:
                    switch (key) {
                         case 5:
                         case 6:
                         case 53:
                              // Keys 5, 6 and 53 toggle sound and stay on the settings page.
                              if (music.soundOn) {
                                   music.disableSound();
                              } else {
                                   music.enableSound();
                              }

                              return;
                         case 7:
                              // From the in-game settings page (-13), key 7 resets the game menu
                              // sprite and goes to mode 2. From the main-menu settings page it
                              // returns to returnMode.
                              if (this.screenMode == -13) {
                                   GameGlobals.screen.gameMenu.setFrame(0);
                                   GameGlobals.screen.gameMenu.setState(0);
                                   this.screenMode = 2;
                                   return;
                              }

                              this.screenMode = returnMode;
                    }

                    return;
               case -12:

                    switch (key) {
                         case 1:
                         case 50:
                              // World selection wraps across 0..3, and the world sprite plays
                              // state 1 once on the frame chosen by worldIndex.
                              --this.worldIndex;
                              if (this.worldIndex < 0) {
                                   this.worldIndex = 3;
                              }

                              this.modeSprite.setLooping(false);
                              this.modeSprite.setFrame(1, this.worldIndex);
                              return;
                         case 2:
                         case 56:
                              ++this.worldIndex;
                              if (this.worldIndex > 3) {
                                   this.worldIndex = 0;
                              }

                              this.modeSprite.setLooping(false);
                              this.modeSprite.setFrame(1, this.worldIndex);
                              return;
                         case 5:
                         case 53:
                              // Page counts follow world sizes at 25 cells per page: world 0's 20
                              // levels fit on one page, and the 50 levels of each other world need
                              // two.
                              switch (this.worldIndex) {
                                   case 0:
                                        this.pageCount = 1;
                                        break;
                                   case 1:
                                        this.pageCount = 2;
                                        break;
                                   case 2:
                                        this.pageCount = 2;
                                        break;
                                   case 3:
                                        this.pageCount = 2;
                                        break;
                              }

                              this.loadLevelScreen(false);
                              return;
                         case 7:
                              this.initMenu();
                              return;
                         default:
                              return;
                    }
               case -11:

                    switch (key) {
                         case 1:
                         case 50:
                              // Up moves only when the result stays at 1 or above. Down may
                              // overshoot and is clamped after the switch.
                              if (this.currentLevel - this.rows > 0) {
                                   this.currentLevel -= this.rows;
                              }
                              break;
                         case 2:
                         case 56:
                              this.currentLevel += this.rows;
                              break;
                         case 3:
                         case 52:
                              // Left from the first column on page 2 or later jumps 21 back, to
                              // the last column of the same row on the previous page. Level 26
                              // (page 2, row 0, column 0) becomes 5, and 31 becomes 10; this holds
                              // for 25-cell pages of 5 columns.
                              if (this.currentLevel % this.columns == 1) {
                                   if (this.pageIndex > 1) {
                                        this.currentLevel -= 21;
                                   } else {
                                        --this.currentLevel;
                                   }
                              } else {
                                   --this.currentLevel;
                              }
                              break;
                         case 4:
                         case 54:
                              // Right from the last column mirrors this with +21 when a next page
                              // exists: level 5 becomes 26 and 10 becomes 31.
                              if (this.currentLevel % this.columns == 0) {
                                   if (this.pageIndex < this.pageCount) {
                                        this.currentLevel += 21;
                                   } else {
                                        ++this.currentLevel;
                                   }
                              } else {
                                   ++this.currentLevel;
                              }
                              break;
                         case 5:
                         case 6:
                         case 53:
                              // In worlds 1 to 3, levels past the first need the level purchase,
                              // and the prompt replaces starting the level.
                              if (!this.levelPurchased && this.currentLevel > 1 && this.worldIndex > 0) {
                                   this.promptBuyLevels();
                                   return;
                              }

                              GameGlobals.screen.loadResources();
                              this.startLevel(this.currentLevel);
                              break;
                         case 7:
                              this.initModeSelect();
                              break;
                    }

                    // Keys 5, 6 and 53 skip this block. Every other key clamps currentLevel to
                    // 1..world length, restarts the preview delay, recomputes the page and reloads
                    // the preview box map.
                    if (key != 6 && key != 5 && key != 53) {
                         if (this.currentLevel < 1) {
                              this.currentLevel = 1;
                         }

                         if (this.currentLevel > this.levelStars[this.worldIndex].length) {
                              this.currentLevel = this.levelStars[this.worldIndex].length;
                         }

                         this.cursorBlink = 0;

                         // One-based page from the level: level 26 gives 25/25 + 1 = 2, so the
                         // indicator shows frame 1.
                         this.pageIndex = (this.currentLevel - 1) / (this.columns * this.rows) + 1;
                         this.pageIndicator.setFrame(this.pageIndex - 1);
                         if (this.pageIndex < 1) {
                              this.pageIndex = 1;
                         }

                         if (this.pageIndex > this.pageCount) {
                              this.pageIndex = this.pageCount;
                         }

                         GameGlobals.input.loadBox(new StringBuffer().append("/").append(this.currentLevel).append(".box").toString(), this.levelData, 1);
                         return;
                    }
                    return;
               case -10:
                    return;
               case -9:
                    // Any key leaves the pause page for the mode saved by showPauseScreen, and
                    // re-enables sound only if pausing turned it off.
                    this.screenMode = this.pausedMode;

                    if (this.resumeMusic && music != null) {
                         music.enableSound();
                    }
                    break;
               case -6:
                    this.screenMode = -3;
                    return;
               case -4:
                    switch (key) {
                         case 1:
                         case 2:
                         case 50:
                         case 56:
                              return;
                         case 7:
                              this.screenMode = returnMode;
                              break;
                    }

                    return;
               case -3: // 主菜单中的操作

                    // A key during the intro (state 5, before frame 32) jumps to state 4 and shows
                    // the menu at once, and that key press is used up.
                    if (this.mainSprite.getState() == 5 && this.mainSprite.getFrame() < 32) {
                         this.mainSprite.setState(4);

                         this.introDone = true;
                         this.subSprite.setState(1);
                         return;
                    }

                    if (this.subSprite != null) {
                         switch (key) {
                              case 1:
                              case 50:
                                   // Up and down wrap across the five entries and pick the menu
                                   // sprite's frame in state 1.
                                   --this.menuIndex;
                                   if (this.menuIndex < 0) {
                                        this.menuIndex = this.menuItems.length - 1;
                                   }

                                   this.subSprite.setFrame(1, this.menuIndex);
                                   return;
                              case 2:
                              case 56:
                                   ++this.menuIndex;
                                   if (this.menuIndex > this.menuItems.length - 1) {
                                        this.menuIndex = 0;
                                   }

                                   this.subSprite.setFrame(1, this.menuIndex);
                                   break;
                              case 5:
                              case 6:
                              case 53:
                                   switch (this.menuIndex) {
                                        case 0:

                                             // The first start goes to the help page -14 and then
                                             // to the tutorial. Once tutorialDone is set, start
                                             // opens world selection.
                                             if (this.tutorialDone) {
                                                  this.initModeSelect();
                                             } else {
                                                  this.screenMode = -14;
                                                  this.loadHelpImage();
                                             }

                                             return;
                                        case 1:

                                             // Help stores the main menu as returnMode so key 7 on
                                             // mode -4 comes back here.
                                             this.returnMode = this.screenMode;
                                             this.screenMode = -4;
                                             this.loadHelpImage();
                                             return;
                                        case 2:
                                             this.openSettings(0);
                                             return;
                                        case 3:
                                             this.screenMode = -6;
                                             return;
                                        case 4:
                                             this.screenMode = -8;
                                             return;
                                   }

                                   return;
                              default:
                                   return;
                         }
                    }
                    break;
               case -2:
                    switch (key) {
                         case 6:
                              this.screenMode = -3;
                              music.enableSound();
                              return;
                         case 7:
                              this.screenMode = -3;
                         default:
                              return;
                    }
          }

          return;
     }

     /**
      * Stores the current mode for the way back. Argument 0 opens the main-menu settings page -5,
      * any other value opens page -13. Both icon images are reloaded on each call.
      */
     public final void openSettings(int mode) {
          returnMode = this.screenMode;
          if (mode == 0) {
               this.screenMode = -5;
          } else {
               this.screenMode = -13;
          }

          this.musicIcons = new Image[2];
          for (int i = 0; i < this.musicIcons.length; i++) {
               this.musicIcons[i] = loadImage(new StringBuffer().append("/res/music").append(i).append(".png").toString());
          }
     }

     /**
      * Screens wider than 230 pixels get help1, the others help2.
      */
     private void loadHelpImage() {
          if (GameGlobals.SCREEN_WIDTH > 230) {
               this.helpImage = loadImage("/res/help1.png");
          } else {
               this.helpImage = loadImage("/res/help2.png");
          }
     }

     /**
      * Drops menu images and sprites so they can be collected. Since mainSprite becomes null,
      * loadMainSprite recreates both it and stageArchive on next use, and initModeSelect reloads
      * modeSprite. Fields such as helpImage, arrowSprite and pageIndicator are kept.
      */
     public final void releaseResources() {
          this.splashImage = null;
          this.mainSprite = null;
          this.subSprite = null;
          this.modeSprite = null;
          this.progressIcons = null;
          this.stageArchive = null;
          this.choiceImage = null;
          this.cursorSprite = null;
          this.levelBg = null;
          this.levelBgLocked = null;
          this.choiceBackground = null;
     }

     /**
      * Mode 1 marks a level as running. The script runner must receive levelData before showLevel
      * asks it to load a file.
      */
     private void startLevel(int level) {
          this.screenMode = 1;
          GameGlobals.scriptRunner.setResource(this.levelData);
          this.showLevel(level);
     }

     /**
      * Called when a level ends, with the score to store. When not skipped, the stored value is
      * score + 1, so any clear is nonzero; a score of 2 stores 3 and shows three stars. A skipped
      * level stores 10. After the seventh tutorial level the tutorial is marked done and world
      * selection opens. Otherwise the next level starts while one remains, and the last level also
      * returns to world selection. Progress is saved every time and the skip flag is cleared.
      */
     public final void onLevelCleared(byte playerScore) {
          this.screenMode = 1;
          if (!GameGlobals.screen.skipped) {
               this.levelStars[this.worldIndex][this.currentLevel - 1] = (byte) (playerScore + 1);
          } else {
               this.levelStars[this.worldIndex][this.currentLevel - 1] = 10;
          }

          if (this.worldIndex == 0 && this.currentLevel == 7 && !this.tutorialDone) {
               this.tutorialDone = true;
               this.loadMainSprite();
               this.initModeSelect();
          } else if (this.currentLevel <= this.levelStars[this.worldIndex].length - 1) {
               this.showLevel(++this.currentLevel);
          } else {
               this.tutorialDone = true;
               this.loadMainSprite();
               this.initModeSelect();
          }

          this.saveProgress();
          GameGlobals.screen.skipped = false;
     }

     /**
      * Reloads the current level into the script runner without changing screenMode or the stored
      * values.
      */
     public final void resumeLevel() {
          GameGlobals.scriptRunner.setResource(this.levelData);
          this.showLevel(this.currentLevel);
     }

     /**
      * Clears sprites and resets the script runner before loading. World 0 levels 1 to 7, while
      * tutorialDone is false, load a script such as "/3.s" and skip the purchase check. Other
      * levels load their ".box" file.
      */
     private void showLevel(int level) {
          SpriteManager.clear();

          GameGlobals.scriptRunner.reset();

          if (level < 8 && this.worldIndex == 0 && !this.tutorialDone) {
               GameGlobals.scriptRunner.loadFile(new StringBuffer().append("/").append(level).append(".s").toString());
               return;
          }

          // Same purchase rule as the grid's select key. It is repeated here because
          // onLevelCleared advances levels without going through the grid.
          if (!this.levelPurchased && level > 1 && this.worldIndex > 0) {
               promptBuyLevels();
          } else {
               // 加载关卡数据,开始游戏
               GameGlobals.scriptRunner.loadFile(new StringBuffer().append("/").append(level).append(".box").toString());
          }
     }

     /**
      * Writes the layout the constructor reads: star and unlock byte pairs for every levelStars
      * entry, then tutorialDone, levelPurchased and unlockCount. Record 1 is overwritten when the
      * store has any record, otherwise the data is added; in a new store addRecord returns id 1,
      * so both paths target the id the constructor reads. Any failure is swallowed and progress is
      * not saved.
      */
     private void saveProgress() {
          try {
               ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();//创建输出流对象
               DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
               for (int i = 0; i < levelStars.length; i++) {
                    for (int j = 0; j < levelStars[i].length; j++) {
                         dataOutputStream.writeByte(levelStars[i][j]);
                         dataOutputStream.writeByte(unlocked[i][j]);
                    }
               }

               dataOutputStream.writeBoolean(tutorialDone);
               dataOutputStream.writeBoolean(levelPurchased);
               dataOutputStream.writeInt(unlockCount);
               RecordStore recordStore;
               if ((recordStore = RecordStore.openRecordStore(appName, true)).getNumRecords() > 0) {
                    recordStore.setRecord(1, byteOutputStream.toByteArray(), 0, byteOutputStream.toByteArray().length);
               } else {
                    recordStore.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.toByteArray().length);
               }

               recordStore.closeRecordStore();
               dataOutputStream.close();
               byteOutputStream.close();
          } catch (Exception e) {
          }
     }

     /**
      * The guard stops a second pause from overwriting pausedMode with -9. Sound is turned off
      * only if it was on, and resumeMusic records that for the return.
      */
     public final void showPauseScreen() {
          if (this.screenMode != -9) {
               this.pausedMode = this.screenMode;
               this.screenMode = -9;
               if (music.soundOn) {
                    this.resumeMusic = true;
                    music.disableSound();
               } else {
                    this.resumeMusic = false;
               }
          }
     }

     /**
      * Sets purchaseType before the dialog so onDialogResult treats the answer as the level
      * purchase, then shows the purchase view.
      */
     private void promptBuyLevels() {
          this.purchaseType = 1;
          renderer.showDialog("\n购买关卡\n", "\n开启所有模式的共170关\n", 4, "01");
          GameGlobals.screen.showPurchase();
     }

     /**
      * The product code is unlockCount padded to two digits: 3 gives "03" and 12 gives "12".
      * Appending to "" turns the int into a string.
      */
     public final void promptBuyUnlocks() {
          this.purchaseType = 2;
          String productId = new StringBuffer().append("").append(this.unlockCount).toString();
          if (this.unlockCount < 10) {
               productId = new StringBuffer().append("0").append(this.unlockCount).toString();
          }

          renderer.showDialog("\n购买秘籍\n", "\n所有关的秘籍使用权\n", 2, productId);
     }

     /**
      * A confirmed level purchase sets levelPurchased. A confirmed unlock increments unlockCount
      * and marks every level unlocked. Both are saved at once. Declining the level purchase shows
      * the purchase view again, and declining the unlock goes to mode 2. With purchaseType 0, a
      * confirm only saves.
      */
     public final void onDialogResult(boolean confirmed) {
          if (confirmed) {
               switch (this.purchaseType) {
                    case 1:
                         this.levelPurchased = true;
                         break;
                    case 2:
                         ++this.unlockCount;

                         for (int i = 0; i < this.unlocked.length; i++) {
                              for (int j = 0; j < this.unlocked[i].length; j++) {
                                   this.unlocked[i][j] = 1;
                              }
                         }
                         break;
               }

               this.saveProgress();
          } else {
               switch (this.purchaseType) {
                    case 1:
                         GameGlobals.screen.showPurchase();
                         return;
                    case 2:
                         this.screenMode = 2;
                         return;
               }
          }
     }
}
