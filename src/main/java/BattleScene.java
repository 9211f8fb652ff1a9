/*
 * Runs one pick-the-cell round, timed or untimed. update() takes the last key stored by onKey,
 * moves a selection over a FrameLayout grid and compares it with anchor. It then hands play to
 * stepState, which animates a right or wrong pick, keeps a 60-second clock and ends with a pass or
 * fail result from score and MainCanvas.levelTargets. paintScene draws the HUD, the board and the
 * overlays from the same fields, so update and paintScene work as a pair each frame. Resources
 * arrive one at a time through loadAnimation steps. Sprites sit in a base list plus four per-cell
 * lists, which paintLayer can cache in GameScene.images.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleScene {
   /**
    * Static and read by loadTiles and loadAltTiles, together with headerHeight, to size the
    * vertical strip as screenHeight minus both bars, so both must be set before either loader
    * runs.
    */
   public static short footerHeight;
   public static short headerHeight;
   private Animation tileSheet;
   private Animation wrongAnim;
   /**
    * Start instant shared by three timers: the 60-second round in stepState, the 700/1000 ms alert
    * cycle in mode 2, and the result hold in state 5; each of them resets it before use.
    */
   private long timerStart;
   private short footerFrame;
   private Animation baseAnim;
   /**
    * Static, so every BattleScene shares the strips last built by loadAltTiles; index 0 is a
    * horizontal strip, index 1 a vertical one.
    */
   private static Image[] altTileStrips = new Image[]{null, null};
   private Animation altTileSheet;
   /**
    * Together with selectedRow, the selection cursor over the grid, moved only in mode 1 state 0
    * and kept inside the FrameLayout row and column counts; resetState puts it back at the
    * top-left cell.
    */
   private short selectedCol;
   private short selectedRow;
   private Animation overlayAnim;
   private static Image[] tileStrips = new Image[]{null, null};
   private Animation activeAnim;
   private short level;
   private Animation timerAnim;
   /**
    * Set by resetState and when timed play starts picking; paintSprites clears it after one full
    * pass, so the cell caches are rebuilt once per layout change.
    */
   private boolean needsRedraw;
   private int pendingAction;
   private boolean timedMode;
   private boolean showAlert;
   private boolean passed;
   private boolean pairVisible;
   private boolean audioEnabled;
   private int pendingKeyCode;
   /**
    * Only one key is held: a second onKey before the next update replaces the first.
    */
   private boolean keyPending;
   private Animation loseAnim;
   private short stage;
   private Animation levelDigits;
   private Animation winAnim;
   private Animation hudAnim;
   /**
    * spriteCounts[i] is the fill level of sprites[i]. List 0 holds base sprites drawn by
    * paintBase, and lists 1 to 4 hold the sprites for cell layers 0 to 3. Each list has room for
    * 24, so a 25th add throws ArrayIndexOutOfBoundsException.
    */
   private short[] spriteCounts;
   private Actor[][] sprites;
   /**
    * Set by markStart and by key -6 in update; addElapsedTime reads it to move the timers past a
    * pause.
    */
   private long pausedAt;
   private Animation bonusAnim;
   private Animation popupAnim;
   private short popupX;
   private short popupY;
   private short popupFrame;
   private Animation frameAnim;
   private short frameIndex;
   /**
    * Target cell as {row, col}; FIRE in update compares anchor[0] with selectedRow and anchor[1]
    * with selectedCol.
    */
   private short[] anchor;
   private Animation hitAnim;
   private short score;
   private Animation scoreDigits;
   private Animation pairAnim;
   private Animation correctAnim;
   private short ringFrame;
   /**
    * Sub-step of the current state: phase 0 starts a state's animation and phase 1 plays it out;
    * every state change sets it back to 0.
    */
   private short phase;
   /**
    * 0 picking, 1 anchor cell chosen, 2 other cell chosen, 3 ring playback, 4 time up, 5 result;
    * set by FIRE in update and by stepState.
    */
   private short state;
   /**
    * Next whole second of the round that earns a tick cue; set back to 1 when the mode-2 intro
    * ends.
    */
   private short nextSecond;
   private short world;
   /**
    * Mode 2 runs the intro alert cycle, mode 0 waits before play and mode 1 allows picking. Modes
    * 1 and 3 both send update into stepState, and paintScene draws the board only outside mode 2.
    */
   private short mode;
   private long waitStart;
   /**
    * Counts the intro steps shown through doneAnim frames 0 to 3; the step after frame 3 ends the
    * intro.
    */
   private short introStep;
   /**
    * canAdvance and alertHidden make the mode-2 cycle alternate: the 700 ms branch runs once per
    * step to hide the alert, then the 1000 ms branch runs once to show the next frame.
    */
   private boolean canAdvance;
   private boolean alertHidden;
   private Image backdrop;
   private Animation[] animPair;
   private Animation doneAnim;
   private Animation boxTiles;
   private short headerFrame;
   private short labelFrame;
   /**
    * When true, paintLayer draws each cell from its cached image in GameScene.images instead of
    * drawing its sprites every paint.
    */
   private boolean directDraw;
   private Animation missAnim;
   /**
    * Number of footer rings: stepState counts it up on misses and down in state 3, and paintGrid
    * aims missAnim at ring slot remaining.
    */
   private short remaining;
   Image[] bannerImages;
   private static int bannerIndex;

   /**
    * labelFrame, footerFrame, headerFrame and ringFrame are fixed hudAnim frame numbers.
    * needsRedraw starts true, so the first paint builds the cell caches.
    */
   public BattleScene() {
      this.bannerImages = new Image[6];
      this.anchor = new short[]{0, 0};
      this.labelFrame = 0;
      this.footerFrame = 1;
      this.headerFrame = 4;
      this.ringFrame = 10;
      this.animPair = new Animation[]{null, null};
      this.showAlert = true;
      this.canAdvance = true;
      this.alertHidden = false;
      this.nextSecond = 1;
      this.needsRedraw = true;
      this.spriteCounts = new short[5];
      this.sprites = new Actor[5][24];
   }

   /**
    * layer is a cell layer from 0 to 3 and goes to list layer + 1, because list 0 is the base
    * list; paintLayer reads it back by the cell's index.
    */
   public final void addLayerSprite(Actor sprite, int layer) {
      this.sprites[layer + 1][this.spriteCounts[layer + 1]++] = sprite;
   }

   /**
    * Same layer + 1 mapping as addLayerSprite, one entry for each element of newSprites.
    */
   public final void addLayerSprites(Actor[] newSprites, int layer) {
      for(int i = 0; i < newSprites.length; ++i) {
         this.sprites[layer + 1][this.spriteCounts[layer + 1]++] = newSprites[i];
      }
   }

   /**
    * Appends to sprites[1], the list addLayerSprites uses for cell layer 0, not to the base list
    * that addBaseSprite fills.
    */
   public final void addBaseSprites(Actor[] newSprites) {
      for(int i = 0; i < newSprites.length; ++i) {
         this.sprites[1][this.spriteCounts[1]++] = newSprites[i];
      }
   }

   /**
    * Each call adds the whole gap since pausedAt was set, so it needs a markStart or key -6 before
    * it; calling it twice counts the pause twice.
    */
   public final void addElapsedTime() {
      // timerStart and waitStart hold start instants, not durations. Moving both forward by
      // the time since markStart keeps a pause out of the 60-second round and out of the 3-second
      // pre-play wait.
      this.timerStart += System.currentTimeMillis() - this.pausedAt;
      this.waitStart += System.currentTimeMillis() - this.pausedAt;
   }

   /**
    * Base sprites are drawn by paintBase inside the highlight bounds, not per cell.
    */
   public final void addBaseSprite(Actor sprite) {
      this.sprites[0][this.spriteCounts[0]++] = sprite;
   }

   /**
    * Shared by beginPlay and beginFinish; mode and the timers are set by those methods after it,
    * and score and remaining are left alone.
    */
   private final void resetState(boolean timed) {
      this.needsRedraw = true;
      this.timedMode = timed;
      this.phase = 0;
      this.state = 0;
      this.selectedRow = 0;
      this.selectedCol = 0;
   }

   /**
    * Needs headerHeight, footerHeight and the MainCanvas screen size. Builds both static strips
    * from animation 10: a screen-wide row of frame 1 and a play-area-tall column of frame 3.
    */
   public final void loadTiles() {
      this.tileSheet = MainCanvas.animLoader.buildAnimation(10);
      tileStrips[0] = Image.createImage(MainCanvas.screenWidth, this.tileSheet.getHeight(1));
      tileStrips[1] = Image.createImage(this.tileSheet.getWidth(3), MainCanvas.screenHeight - headerHeight - footerHeight);
      this.tileSheet.setFrame(1);

      int i;
      // Tiles are drawn width / tileWidth + 1 times so the partial last tile is covered: a
      // 240-pixel strip with 32-pixel tiles draws 8 tiles over 256 pixels, and the image edge cuts
      // off the last one.
      for(i = 0; i < tileStrips[0].getWidth() / this.tileSheet.getWidth(1) + 1; ++i) {
         this.tileSheet.draw(tileStrips[0].getGraphics(), i * this.tileSheet.getWidth(1), 0);
      }

      this.tileSheet.setFrame(3);

      for(i = 0; i < tileStrips[1].getHeight() / this.tileSheet.getHeight(3) + 1; ++i) {
         this.tileSheet.draw(tileStrips[1].getGraphics(), 0, i * this.tileSheet.getHeight(3));
      }
   }

   /**
    * Same strip building as loadTiles, but from animation 11 and into altTileStrips, which
    * paintGrid uses only for the selected cell.
    */
   public final void loadAltTiles() {
      this.altTileSheet = MainCanvas.animLoader.buildAnimation(11);
      altTileStrips[0] = Image.createImage(MainCanvas.screenWidth, this.altTileSheet.getHeight(1));
      altTileStrips[1] = Image.createImage(this.altTileSheet.getWidth(3), MainCanvas.screenHeight - headerHeight - footerHeight);
      this.altTileSheet.setFrame(1);

      int i;
      for(i = 0; i < altTileStrips[0].getWidth() / this.altTileSheet.getWidth(1) + 1; ++i) {
         this.altTileSheet.draw(altTileStrips[0].getGraphics(), i * this.altTileSheet.getWidth(1), 0);
      }

      this.altTileSheet.setFrame(3);

      for(i = 0; i < altTileStrips[1].getHeight() / this.altTileSheet.getHeight(3) + 1; ++i) {
         this.altTileSheet.draw(altTileStrips[1].getGraphics(), 0, i * this.altTileSheet.getHeight(3));
      }
   }

   /**
    * Draw order sets the stacking: white fill, bonus and header, banner, popup, animPair and
    * overlay at the header position, footer with level number, board, score or pair marks, rings,
    * then the time-up box, the result and the intro alert on top. Needs every animation used here
    * loaded, plus animPair[0] and overlayAnim set.
    */
   public final void paintScene(Graphics g) {
      g.setColor(255, 255, 255);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.bonusAnim.draw(g, MainCanvas.screenWidth / 2, FrameLayout.areaY + FrameLayout.areaHeight / 2);
      this.hudAnim.setFrame(this.headerFrame);
      this.hudAnim.draw(g, (MainCanvas.screenWidth - this.hudAnim.getWidth(this.headerFrame)) / 2, 0);

      int i;
      // Banner images load on paint; a failed load leaves the slot null and is tried again on the
      // next paint.
      for(i = 0; i < 6; ++i) {
         if (this.bannerImages[i] == null) {
            try {
               this.bannerImages[i] = Image.createImage("/20" + (i + 1) + ".png");
            } catch (Exception e) {
            }
         }
      }

      if (this.frameAnim != null) {
         this.frameAnim.setFrame(this.frameIndex);
         // bannerIndex 1 to 6 picks bannerImages 0 to 5; any other value draws no banner.
         if (bannerIndex >= 1 && bannerIndex <= 6 && this.bannerImages[bannerIndex - 1] != null) {
            g.drawImage(this.bannerImages[bannerIndex - 1], 65 * (MainCanvas.screenWidth - this.hudAnim.getWidth(this.labelFrame)) / 100, MainCanvas.screenHeight / 30, 0);
         }
      }

      if (this.popupAnim != null) {
         this.popupAnim.setFrame(this.popupFrame);
         this.popupAnim.draw(g, this.popupX, this.popupY);
      }

      this.animPair[0].draw(g, (MainCanvas.screenWidth - this.hudAnim.getWidth(this.headerFrame)) / 2, 0);
      if (this.animPair[1] != null) {
         this.animPair[1].draw(g, (MainCanvas.screenWidth - this.hudAnim.getWidth(this.headerFrame)) / 2, 0);
      }

      this.overlayAnim.draw(g, (MainCanvas.screenWidth - this.hudAnim.getWidth(this.headerFrame)) / 2, 0);
      this.hudAnim.setFrame(this.footerFrame);
      this.hudAnim.draw(g, (MainCanvas.screenWidth - this.hudAnim.getWidth(this.footerFrame)) / 2, MainCanvas.screenHeight - this.hudAnim.getHeight(this.footerFrame));
      // Level shown is world * 5 + stage: world 2, stage 3 shows 13.
      Painter.paintNumber(g, this.levelDigits, this.world * 5 + this.stage, 1, 16 * MainCanvas.screenWidth / 100, 193 * MainCanvas.screenHeight / 200);
      if (2 != this.mode) {
         this.paintOverlay(g);
      }

      // pairVisible is set by a correct pick and cleared when pairAnim ends, so two marks take the
      // score's place while it plays.
      if (this.pairVisible) {
         for(i = 0; i < 2; ++i) {
            this.pairAnim.draw(g, 30 * MainCanvas.screenWidth / 100 + i * (this.pairAnim.getWidth(0) + 2), 96 * MainCanvas.screenHeight / 100);
         }
      } else {
         Painter.paintNumberPadded(g, this.scoreDigits, this.score, 2, 30 * MainCanvas.screenWidth / 100, 96 * MainCanvas.screenHeight / 100, 2);
      }

      // In state 3 phase 1 the rings start at slot 5 - remaining, with activeAnim over the first
      // of them: remaining 3 puts activeAnim on slot 2 and rings on slots 2 to 4. Otherwise rings
      // fill slots 0 to remaining - 1, each 4/3 of a ring width apart.
      if (3 == this.state && 1 == this.phase) {
         this.activeAnim.draw(g, 71 * MainCanvas.screenWidth / 100 + (5 - this.remaining) * (4 * this.hudAnim.getWidth(this.ringFrame) / 3), 193 * MainCanvas.screenHeight / 200);
         this.hudAnim.setFrame(this.ringFrame);

         for(i = 5 - this.remaining; i < 5; ++i) {
            this.hudAnim.draw(g, 141 * MainCanvas.screenWidth / 200 + i * (4 * this.hudAnim.getWidth(this.ringFrame) / 3), 196 * MainCanvas.screenHeight / 200);
         }
      } else {
         this.hudAnim.setFrame(this.ringFrame);

         for(i = 0; i < this.remaining; ++i) {
            this.hudAnim.draw(g, 141 * MainCanvas.screenWidth / 200 + i * (4 * this.hudAnim.getWidth(this.ringFrame) / 3), 196 * MainCanvas.screenHeight / 200);
         }
      }

      if (4 == this.state) {
         // The box width is 160/240 of the screen, rounded down to whole tiles: on a 240-pixel
         // screen this gives 160 with 32-pixel tiles and 140 with 28-pixel tiles. The height uses
         // 100/320 of the screen and frame 3's width. The result is stored in the shared
         // MainCanvas.buttonRect.
         MainCanvas.buttonRect[2] = MainCanvas.screenWidth * 160 / 240 / this.boxTiles.getWidth(1) * this.boxTiles.getWidth(1);
         MainCanvas.buttonRect[3] = MainCanvas.screenHeight * 100 / 320 / this.boxTiles.getWidth(3) * this.boxTiles.getWidth(3);
         MainCanvas.buttonRect[0] = (MainCanvas.screenWidth - MainCanvas.buttonRect[2]) / 2;
         MainCanvas.buttonRect[1] = (MainCanvas.screenHeight - MainCanvas.buttonRect[3]) / 2;
         Painter.paintFrame(g, this.boxTiles, MainCanvas.buttonRect, null);
         g.setClip(MainCanvas.buttonRect[0], MainCanvas.buttonRect[1], MainCanvas.buttonRect[2], MainCanvas.buttonRect[3]);
         g.setColor(70, 78, 68);
         g.fillRect(MainCanvas.buttonRect[0], MainCanvas.buttonRect[1], MainCanvas.buttonRect[2], MainCanvas.buttonRect[3]);
         g.setColor(240, 210, 80);
         // Four yellow copies shifted one pixel diagonally, then the dark red copy on top, give
         // the text an outline.
         g.drawString("Time's Up!", MainCanvas.screenWidth / 2 - g.getFont().stringWidth("Time's Up!") / 2 - 1, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 - 1, 0);
         g.drawString("Time's Up!", MainCanvas.screenWidth / 2 - g.getFont().stringWidth("Time's Up!") / 2 - 1, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 + 1, 0);
         g.drawString("Time's Up!", MainCanvas.screenWidth / 2 - g.getFont().stringWidth("Time's Up!") / 2 + 1, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 - 1, 0);
         g.drawString("Time's Up!", MainCanvas.screenWidth / 2 - g.getFont().stringWidth("Time's Up!") / 2 + 1, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 + 1, 0);
         g.setColor(100, 20, 10);
         g.drawString("Time's Up!", MainCanvas.screenWidth / 2 - g.getFont().stringWidth("Time's Up!") / 2, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, 0);
      }

      if (5 == this.state) {
         // passed is set by checkPass before state 5 is entered.
         if (this.passed) {
            this.winAnim.draw(g, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
         } else {
            this.loseAnim.draw(g, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
         }
      }

      if (2 == this.mode) {
         this.timerAnim.draw(g, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
         if (this.showAlert) {
            this.doneAnim.draw(g, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
         }
      }
   }

   /**
    * Cell layer maps to sprite list layer + 1. The cached path redraws GameScene.images[layer]
    * only while needsRedraw is set and blits it on every paint; that image must be at least the
    * cell's size.
    */
   private final void paintLayer(Graphics g, int[] rect, int layer) {
      Graphics bufferGraphics;
      int i;
      short savedX;
      short savedY;
      if (this.needsRedraw && this.directDraw) {
         // Render into the cached buffer with sprite positions made relative to the cell.
         bufferGraphics = GameScene.images[layer].getGraphics();
         this.paintBackdrop(bufferGraphics, rect, true);

         for(i = 0; i < this.spriteCounts[layer + 1]; ++i) {
            savedX = this.sprites[layer + 1][i].anchorX;
            savedY = this.sprites[layer + 1][i].anchorY;
            // Example: a sprite anchored at (100, 80) in a cell at (64, 40) is drawn at (36, 40)
            // in the cache, then its anchor is restored.
            this.sprites[layer + 1][i].anchorX -= rect[0];
            this.sprites[layer + 1][i].anchorY -= rect[1];
            this.sprites[layer + 1][i].draw(bufferGraphics);
            this.sprites[layer + 1][i].anchorX = savedX;
            this.sprites[layer + 1][i].anchorY = savedY;
         }
      }

      if (this.directDraw) {
         g.setClip(rect[0], rect[1], rect[2], rect[3]);
         g.drawImage(GameScene.images[layer], rect[0], rect[1], 0);
      } else {
         this.paintBackdrop(g, rect, false);

         for(i = 0; i < this.spriteCounts[layer + 1]; ++i) {
            this.sprites[layer + 1][i].draw(g);
         }
      }

   }

   /**
    * Cell index row * cols + col is the layer, so a 2 by 2 grid uses layers 0 to 3. needsRedraw is
    * cleared only after all cells are painted, so every cache is rebuilt in the same pass.
    */
   private final void paintSprites(Graphics g, boolean full) {
      int[][][] cells = FrameLayout.buildCells(this.level, full);

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[row].length; ++col) {
            this.paintLayer(g, cells[row][col], row * cells[row].length + col);
         }
      }

      if (this.needsRedraw) {
         this.needsRedraw = false;
      }

   }

   /**
    * Every cell except the selected one gets a tileSheet frame. The selected cell is drawn last,
    * with baseAnim at its lower-left corner and an altTileSheet frame, so it sits on top.
    */
   private final void paintGrid(Graphics g, boolean full) {
      int[][][] cells = FrameLayout.buildCells(this.level, full);

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[row].length; ++col) {
            if (this.selectedRow != row || this.selectedCol != col) {
               Painter.paintFrame(g, this.tileSheet, cells[row][col], tileStrips);
            }
         }
      }

      this.baseAnim.draw(g, cells[this.selectedRow][this.selectedCol][0], cells[this.selectedRow][this.selectedCol][1] + cells[this.selectedRow][this.selectedCol][3]);
      Painter.paintFrame(g, this.altTileSheet, cells[this.selectedRow][this.selectedCol], altTileStrips);
      int centerX;
      int centerY;
      int targetX;
      int targetY;
      if (2 == this.state) {
         centerX = cells[this.selectedRow][this.selectedCol][0] + cells[this.selectedRow][this.selectedCol][2] / 2;
         centerY = cells[this.selectedRow][this.selectedCol][1] + cells[this.selectedRow][this.selectedCol][3] / 2;
         targetX = 141 * MainCanvas.screenWidth / 200 + this.remaining * (4 * this.hudAnim.getWidth(this.ringFrame) / 3);
         targetY = 196 * MainCanvas.screenHeight / 200;
         // missAnim flies from the selected cell's centre to the next free ring slot in frameCount
         // - 1 equal steps. From (60, 100) to (180, 310) with 8 frames the steps are (17, 30), and
         // frame 7 lands at (179, 310); integer steps can stop a few pixels short.
         int stepX = (targetX - centerX) / (this.missAnim.getFrameCount() - 1);
         int stepY = (targetY - centerY) / (this.missAnim.getFrameCount() - 1);
         this.missAnim.draw(g, centerX + this.missAnim.getFrame() * stepX, centerY + this.missAnim.getFrame() * stepY);
      } else if (1 == this.state) {
         // hitAnim is centred in the cell using frame 0's size.
         centerX = cells[this.selectedRow][this.selectedCol][0] + (cells[this.selectedRow][this.selectedCol][2] - this.hitAnim.getWidth(0)) / 2;
         centerY = cells[this.selectedRow][this.selectedCol][1] + (cells[this.selectedRow][this.selectedCol][3] - this.hitAnim.getHeight(0)) / 2;
         this.hitAnim.draw(g, centerX, centerY);
      }

   }

   /**
    * computeBounds may return null, and then nothing is drawn; otherwise the bounds get the
    * backdrop, a tileSheet frame and the base sprites.
    */
   private final void paintHighlight(Graphics g, boolean full) {
      int[] bounds;
      if ((bounds = FrameLayout.computeBounds(this.level, full)) != null) {
         this.paintBackdrop(g, bounds, false);
         Painter.paintFrame(g, this.tileSheet, bounds, tileStrips);
         this.paintBase(g, bounds);
      }

   }

   private final void paintBase(Graphics g, int[] rect) {
      this.paintBackdrop(g, rect, false);

      for(int i = 0; i < this.spriteCounts[0]; ++i) {
         this.sprites[0][i].draw(g);
      }

   }

   /**
    * The backdrop is drawn turned 90 degrees when the rectangle is taller than the image, unturned
    * otherwise, and always clipped to the rectangle.
    */
   private final void paintBackdrop(Graphics g, int[] rect, boolean toBuffer) {
      int rotation = 0;
      if (rect[3] > this.backdrop.getHeight()) {
         rotation = 90;
      }

      DirectGraphics directGraphics;
      if (toBuffer) {
         // For a cache, g draws into a cell-sized image, so the backdrop goes at its origin
         // rather than at the cell position.
         g.setClip(0, 0, rect[2], rect[3]);
         directGraphics = DirectUtils.getDirectGraphics(g);
         directGraphics.drawImage(this.backdrop, 0, 0, 0, rotation);
      } else {
         g.setClip(rect[0], rect[1], rect[2], rect[3]);
         directGraphics = DirectUtils.getDirectGraphics(g);
         directGraphics.drawImage(this.backdrop, rect[0], rect[1], 0, rotation);
      }

   }

   /**
    * Timed play shows only the highlight while waiting in mode 0, and the cells plus the grid in
    * mode 1, both with the full = false layout; in mode 3 no board is drawn. Untimed play draws
    * all three with full = true.
    */
   private final void paintOverlay(Graphics g) {
      if (this.timedMode) {
         if (0 == this.mode) {
            this.paintHighlight(g, false);
         } else if (1 == this.mode) {
            this.paintSprites(g, false);
            this.paintGrid(g, false);
         }
      } else {
         this.paintHighlight(g, true);
         this.paintSprites(g, true);
         this.paintGrid(g, true);
      }

   }

   public final void clearLayerCounts() {
      for(int i = 0; i < this.spriteCounts.length; ++i) {
         this.spriteCounts[i] = 0;
      }

   }

   public final Image getBackdrop() {
      return this.backdrop;
   }

   public final int getState() {
      return this.state;
   }

   public final int getMode() {
      return this.mode;
   }

   public final int getLevel() {
      return this.level;
   }

   public final boolean isPassed() {
      return this.passed;
   }

   /**
    * stage is 1-based here: stage 1 reads levelTargets[world][0]. A score equal to the target
    * passes.
    */
   private final void checkPass() {
      if (this.score < MainCanvas.levelTargets[this.world][this.stage - 1]) {
         this.passed = false;
      } else {
         this.passed = true;
      }

   }

   /**
    * Loads one resource per call, chosen by step - base: 0 is the backdrop and 1 to 17 are
    * animations or strips; any other step does nothing. Steps 2 and 4 need headerHeight and
    * footerHeight set.
    */
   public final void loadAnimation(int step, int base) {
      if (base == step) {
         try {
            this.backdrop = Image.createImage("/TempComBg.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if (base + 1 == step) {
         this.hudAnim = MainCanvas.animLoader.buildAnimation(12);
      } else if (base + 2 == step) {
         this.loadTiles();
      } else if (base + 3 == step) {
         this.baseAnim = MainCanvas.animLoader.buildAnimation(13);
      } else if (base + 4 == step) {
         this.loadAltTiles();
      } else if (base + 5 == step) {
         this.hitAnim = MainCanvas.animLoader.buildAnimation(16);
         // Non-looping animations let isFinished end the phase-1 waits in stepState.
         this.hitAnim.setLoop(false);
      } else if (base + 6 == step) {
         this.missAnim = MainCanvas.animLoader.buildAnimation(15);
         this.missAnim.setLoop(false);
      } else if (base + 7 == step) {
         this.correctAnim = MainCanvas.animLoader.buildAnimation(42);
         this.correctAnim.setLoop(false);
      } else if (base + 8 == step) {
         this.wrongAnim = MainCanvas.animLoader.buildAnimation(43);
         this.wrongAnim.setLoop(false);
      } else if (base + 9 == step) {
         this.bonusAnim = MainCanvas.animLoader.buildAnimation(67);
      } else if (base + 10 == step) {
         this.levelDigits = MainCanvas.animLoader.buildAnimation(14);
      } else if (base + 11 == step) {
         this.scoreDigits = MainCanvas.animLoader.buildAnimation(44);
      } else if (base + 12 == step) {
         this.pairAnim = MainCanvas.animLoader.buildAnimation(45);
         this.pairAnim.setLoop(false);
      } else if (base + 13 == step) {
         this.boxTiles = MainCanvas.animLoader.buildAnimation(185);
      } else if (base + 14 == step) {
         this.winAnim = MainCanvas.animLoader.buildAnimation(172);
         this.winAnim.setLoop(false);
      } else if (base + 15 == step) {
         this.loseAnim = MainCanvas.animLoader.buildAnimation(173);
         this.loseAnim.setLoop(false);
      } else if (base + 16 == step) {
         this.timerAnim = MainCanvas.animLoader.buildAnimation(179);
      } else if (base + 17 == step) {
         this.doneAnim = MainCanvas.animLoader.buildAnimation(184);
         this.doneAnim.setLoop(false);
      }

   }

   /**
    * Only sounds sent through here obey audioEnabled; the other calls in this class go to
    * SoundManager directly.
    */
   public final void playCue(int sound) {
      if (this.audioEnabled) {
         SoundManager.playSound(sound);
      }
   }

   /**
    * Returns 1 to keep going, -1 when a correct pick reaches the target, and 2 when the result
    * hold is over. It returns 0, leaving state unchanged, when a correct pick stays below target,
    * a miss leaves fewer than 5 rings, or state 3 uses its last ring. Inner phase steps break out
    * to advanceAnim, so the clock animation keeps moving during pick animations.
    */
   private final int stepState() {
      int seconds;
      // seconds counts from the round start in timerStart. Setting nextSecond to seconds + 1
      // gives one cue per tick even after a stall: a jump from second 3 to 6 plays once and then
      // waits for 7. Cue 1 sounds through second 50, cue 3 for seconds 51 to 60, and nothing
      // after.
      if ((seconds = (int)((System.currentTimeMillis() - this.timerStart) / 1000L)) >= this.nextSecond) {
         if (50 < this.nextSecond && this.nextSecond < 61) {
            this.playCue(3);
         } else if (this.nextSecond < 51) {
            this.playCue(1);
         }

         this.nextSecond = (short)(seconds + 1);
      }

      switch(this.state) {
      case 0:
         // Mode 3 keeps update routing into stepState. timerStart is left alone, so state 4
         // measures its extra delay from the same round start.
         if (System.currentTimeMillis() - this.timerStart >= 60000L) {
            this.mode = 3;
            this.phase = 0;
            this.state = 4;
            SoundManager.playSound(16);
            return 1;
         }

         this.advanceAnim();
         break;
      case 1:
         switch(this.phase) {
         case 0:
            // Phase 0 scores the pick once and restarts hitAnim and pairAnim.
            ++this.score;
            this.pairVisible = true;
            this.hitAnim.setFrame(0);
            this.pairAnim.setFrame(0);
            this.phase = 1;
            break;
         case 1:
            // Both animations advance together until both have finished; the pair marks hide as
            // soon as pairAnim ends.
            if (!this.hitAnim.isFinished() || !this.pairAnim.isFinished()) {
               this.hitAnim.nextFrame();
               this.pairAnim.nextFrame();
               if (this.pairAnim.isFinished()) {
                  this.pairVisible = false;
               }
               break;
            }

            this.checkPass();
            if (this.passed) {
               // Reaching the target ends the round early: timerStart now times the result hold,
               // and mode 3 keeps update in stepState.
               this.timerStart = System.currentTimeMillis();
               this.mode = 3;
               this.phase = 0;
               this.state = 5;
               return -1;
            }

            return 0;
         }

         this.advanceAnim();
         break;
      case 2:
         switch(this.phase) {
         case 0:
            this.missAnim.setFrame(0);
            this.phase = 1;
            break;
         case 1:
            if (!this.missAnim.isFinished()) {
               this.missAnim.nextFrame();
               break;
            }

            // Each finished missAnim run adds one to remaining. 0 is returned until remaining
            // reaches 5, which starts state 3.
            ++this.remaining;
            if (5 != this.remaining) {
               return 0;
            }

            this.phase = 0;
            this.state = 3;
            return 1;
         }

         this.advanceAnim();
         break;
      case 3:
         switch(this.phase) {
         case 0:
            // Each playback step picks correctAnim or wrongAnim at random and uses up one ring
            // when it ends; the last ring returns 0.
            if (0 == MainCanvas.random.randomInRange(0, 1)) {
               this.activeAnim = this.correctAnim;
            } else {
               this.activeAnim = this.wrongAnim;
            }

            this.activeAnim.setFrame(0);
            this.phase = 1;
            break;
         case 1:
            if (!this.activeAnim.isFinished()) {
               this.activeAnim.nextFrame();
               break;
            }

            --this.remaining;
            if (0 == this.remaining) {
               return 0;
            }

            this.activeAnim.setFrame(0);
            this.phase = 0;
         }

         this.advanceAnim();
         break;
      case 4:
         switch(this.phase) {
         case 0:
            this.phase = 1;
            break;
         case 1:
            int delay = 2500;
            if (!SoundManager.isEnabled()) {
               delay = 2000;
            }

            // Waits past the 60 s limit for another 2500 ms, or 2000 ms with sound off. It then
            // scores the round and resets timerStart to time the result.
            if (System.currentTimeMillis() - this.timerStart >= 60000 + delay) {
               this.checkPass();
               this.timerStart = System.currentTimeMillis();
               this.phase = 0;
               this.state = 5;
               return 1;
            }
         }
         break;
      case 5:
         switch(this.phase) {
         case 0:
            // Entering the result stops all sound, then plays 17 on a pass or 18 on a fail, with
            // the matching animation from frame 0.
            SoundManager.stopAll();
            if (this.passed) {
               this.winAnim.setFrame(0);
               SoundManager.playSound(17);
            } else {
               this.loseAnim.setFrame(0);
               SoundManager.playSound(18);
            }

            this.phase = 1;
            break;
         case 1:
            int resultDelay;
            // Returns 2 only once the animation has finished and 4000 ms have passed since
            // timerStart, or 3000 ms with sound off; until then the animation keeps advancing.
            if (this.passed) {
               resultDelay = 4000;
               if (!SoundManager.isEnabled()) {
                  resultDelay = 3000;
               }

               if (this.winAnim.isFinished() && System.currentTimeMillis() - this.timerStart >= resultDelay) {
                  SoundManager.stopAll();
                  return 2;
               }

               this.winAnim.nextFrame();
            } else {
               resultDelay = 4000;
               if (!SoundManager.isEnabled()) {
                  resultDelay = 3000;
               }

               if (this.loseAnim.isFinished() && System.currentTimeMillis() - this.timerStart >= resultDelay) {
                  SoundManager.stopAll();
                  return 2;
               }

               this.loseAnim.nextFrame();
            }
         }
      }

      return 1;
   }

   /**
    * waitStart is reset only for timed play, because only timed play checks it in mode 0.
    */
   private final void resetTimers() {
      if (this.timedMode) {
         this.waitStart = System.currentTimeMillis();
      }

      this.timerStart = System.currentTimeMillis();
   }

   /**
    * The overlay is set not to loop and is drawn on every paint at the header position.
    */
   public final void setOverlay(Animation overlay) {
      this.overlayAnim = overlay;
      this.overlayAnim.setLoop(false);
   }

   public final void setStage(int stage) {
      this.stage = (short)stage;
   }

   /**
    * Enters mode 0 without the mode-2 intro: timed play then waits 3000 ms from waitStart, and
    * untimed play moves to mode 1 on the next update.
    */
   public final void beginPlay(boolean timed) {
      this.resetState(timed);
      this.mode = 0;
      if (this.timedMode) {
         this.waitStart = System.currentTimeMillis();
      }

   }

   /**
    * banner goes into the static bannerIndex, so it applies to every BattleScene; values 1 to 6
    * select a banner image.
    */
   public final void setFrame(Animation frame, int index, int banner) {
      this.frameAnim = frame;
      this.frameIndex = (short)index;
      bannerIndex = banner;
   }

   public final void setAnchor(int[] position) {
      this.anchor[0] = (short)position[0];
      this.anchor[1] = (short)position[1];
   }

   /**
    * Argument order is swapped: the second argument becomes anchor[0], the row compared with
    * selectedRow.
    */
   public final void setAnchorReversed(int col, int row) {
      this.anchor[0] = (short)row;
      this.anchor[1] = (short)col;
   }

   public final void setScore(int score) {
      this.score = (short)score;
   }

   public final void setAudioEnabled(boolean enabled) {
      this.audioEnabled = enabled;
   }

   public final void setWorld(int world) {
      this.world = (short)world;
   }

   /**
    * Records when a pause starts; addElapsedTime later adds the gap to the timers.
    */
   public final void markStart() {
      this.pausedAt = System.currentTimeMillis();
   }

   /**
    * Starts the mode-2 intro. Each doneAnim frame from 0 to 3 shows for 700 ms, then hides until
    * more than 1000 ms from the step start, then the next frame appears. Sound 2 plays here and
    * with frames 1 and 2, and sound 0 plays with frame 3. After frame 3, update resets the timers
    * and goes to mode 0.
    */
   public final void beginFinish(boolean timed) {
      this.resetState(timed);
      this.mode = 2;
      SoundManager.playSound(2);
      this.showAlert = true;
      this.canAdvance = true;
      this.introStep = 0;
      this.doneAnim.setFrame(this.introStep);
      this.alertHidden = false;
      this.timerStart = System.currentTimeMillis();
   }

   public final void setLevel(int level) {
      this.level = (short)level;
   }

   /**
    * animPair[0] advances one frame per advanceAnim call, while animPair[1], set not to loop,
    * follows the round clock.
    */
   public final void setAnimPair(Animation first, Animation second) {
      this.animPair[0] = first;
      this.animPair[1] = second;
      this.animPair[1].setLoop(false);
   }

   /**
    * The single animation follows the round clock in advanceAnim; animPair[1] is cleared so
    * paintScene and advanceAnim skip it.
    */
   public final void setSingleAnim(Animation single) {
      this.animPair[0] = single;
      this.animPair[0].setLoop(false);
      this.animPair[1] = null;
   }

   public final void restartAnims() {
      this.animPair[0].setFrame(0);
      if (this.animPair[1] != null) {
         this.animPair[1].setFrame(0);
      }

   }

   public final void setDirectDraw(boolean direct) {
      this.directDraw = direct;
   }

   public final void setRemaining(int remaining) {
      this.remaining = (short)remaining;
   }

   /**
    * Returns 3 for key -6, the stepState result in modes 1 and 3, and 1 otherwise. A pending key
    * is used up by this call whether or not it acted, so keys outside mode 1 state 0 are dropped.
    */
   public final int update() {
      // Key -6 is handled first and in every mode. It resets pausedAt as markStart does and
      // returns 3.
      if (this.keyPending && -6 == this.pendingKeyCode) {
         this.keyPending = false;
         this.pausedAt = System.currentTimeMillis();
         return 3;
      } else {
         if (this.keyPending && 1 == this.mode && 0 == this.state) {
            // Moving is only allowed while picking, in mode 1 and state 0.
            switch(this.pendingAction) {
            case Canvas.UP:
               if (this.selectedRow > 0) {
                  --this.selectedRow;
               }
               break;
            case Canvas.LEFT:
               if (this.selectedCol > 0) {
                  --this.selectedCol;
               }
               break;
            case Canvas.RIGHT:
               // Row and column limits come from FrameLayout for the current level.
               if (this.selectedCol < FrameLayout.getCols(this.level) - 1) {
                  ++this.selectedCol;
               }
               break;
            case Canvas.DOWN:
               if (this.selectedRow < FrameLayout.getRows(this.level) - 1) {
                  ++this.selectedRow;
               }
               break;
            case Canvas.FIRE:
               // FIRE on the anchor cell goes to state 1 with sound 14; any other cell goes to
               // state 2 with sound 15.
               if (this.anchor[0] == this.selectedRow && this.anchor[1] == this.selectedCol) {
                  this.state = 1;
                  SoundManager.playSound(14);
               } else {
                  this.state = 2;
                  SoundManager.playSound(15);
               }

               this.phase = 0;
            }
         }

         if (this.keyPending) {
            this.keyPending = false;
         }

         if (2 == this.mode) {
            // The 1000 ms branch is tested first, but it runs only after the 700 ms branch has set
            // alertHidden.
            if (System.currentTimeMillis() - this.timerStart > 1000L && this.alertHidden) {
               this.showAlert = true;
               if (this.introStep < 2) {
                  SoundManager.playSound(2);
               }

               if (2 == this.introStep) {
                  SoundManager.playSound(0);
               }

               if (3 == this.introStep) {
                  this.nextSecond = 1;
                  this.resetTimers();
                  this.mode = 0;
               } else {
                  this.doneAnim.setFrame(this.introStep + 1);
               }

               ++this.introStep;
               this.canAdvance = true;
               this.alertHidden = false;
               this.timerStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.timerStart > 700L && this.canAdvance) {
               this.showAlert = false;
               this.canAdvance = false;
               this.alertHidden = true;
            }

            this.timerAnim.nextFrame();
         } else {
            if (0 != this.mode) {
               return this.stepState();
            }

            if (this.timedMode) {
               // The pre-play wait is 3000 ms. Adding it to timerStart starts the 60-second
               // round when picking begins. needsRedraw makes the caches rebuild for the layout
               // built with full = false.
               if (System.currentTimeMillis() - this.waitStart > 3000L) {
                  this.needsRedraw = true;
                  this.timerStart += 3000L;
                  this.mode = 1;
               }
            } else {
               this.mode = 1;
            }
         }

         return 1;
      }
   }

   /**
    * With two animations, animPair[0] steps once per call and animPair[1] follows the clock; with
    * one, animPair[0] follows it. Example: 12 frames give 60000 / 12 = 5000 ms each, so 37 s shows
    * frame 7 and 65 s is clamped to frame 11.
    */
   private final void advanceAnim() {
      Animation current = this.animPair[0];
      if (this.animPair[1] != null) {
         this.animPair[0].nextFrame();
         current = this.animPair[1];
      }

      // Spread the frames evenly over the 60-second round.
      int frame;
      if ((frame = (int)((System.currentTimeMillis() - this.timerStart) / (60000 / current.getFrameCount()))) > current.getFrameCount() - 1) {
         frame = current.getFrameCount() - 1;
      }

      current.setFrame(frame);
   }

   /**
    * Only stores the key; update acts on it and clears it on its next run.
    */
   public final void onKey(int keyCode, int action) {
      this.pendingKeyCode = keyCode;
      this.pendingAction = action;
      this.keyPending = true;
   }
}
