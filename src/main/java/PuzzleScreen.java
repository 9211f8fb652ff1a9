/*
 * Runs one puzzle round on a canvas: a caller queues keys with queueKey, calls tick once per
 * frame, and calls renderScene to draw. tick moves through a countdown, an optional timed preview
 * and then the game, and updateGame drives that game through the numbered states. Tiles are stored
 * per layer by the add methods and drawn either directly or through cached buffer images when
 * bufferMode is set. The sprites must be loaded first, one loadSpriteForStep call per step,
 * because render and update code call them without null checks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PuzzleScreen
{
	/**
	 * Game state read by updateGame: 0 playing, 1 start cell chosen, 2 another cell chosen, 3
	 * badge countdown, 4 time up, 5 result. phase is the sub-step inside each state.
	 */
	private short state;
    private int keyCode;
    /**
     * 2 shows the countdown, 0 waits before the grid is shown, 1 is play, and 3 follows time-up or
     * a pass; tick sends modes 1 and 3 to updateGame.
     */
    private short screenMode;
    private boolean flashing;
    private short phase;
	/**
	 * Both margins are subtracted from the screen height when the vertical border strips are
	 * built, so they must be set before buildCellBorder or buildCursorBorder runs.
	 */
	public static short marginY;
	public static short marginX;
	private boolean needsRedraw;

	private boolean bufferMode;

	/**
	 * Row 0 holds base tiles and rows 1 to 4 hold layers 0 to 3, at most 24 tiles each; a 25th add
	 * to one row throws ArrayIndexOutOfBoundsException.
	 */
	private Box[][] tiles;

	public PuzzleScreen()
	{
		startCell = new short[] { 0, 0 };
		headerFrame = 0;
		hintIndex = 1;
		topFrame = 4;
		badgeFrame = 10;
		spriteStack = new Animation[] { null, null };
		blinkOn = true;
		stepReady = true;
		stepPending = false;
		elapsedSecs = 1;
		needsRedraw = true;
		rowCounts = new short[5];
		tiles = new Box[5][24];

	}

	/**
	 * Appends to row 1, which addLayerTiles also uses for layer 0; only addBaseTile writes row 0.
	 */
	public final void addBaseTiles(Box[] boxes)
	{
		for(int i = 0;i < boxes.length;i++)
		{
			tiles[1][rowCounts[1]++] = boxes[i];
		}
	}

	/**
	 * Moves both clocks forward by the length of the pause that began at pauseStart. For example,
	 * a pause from 10,000 to 13,000 ms adds 3,000, so the 60-second limit and the preview wait do
	 * not count it. pauseStart must first be set by markPause or by the tick pause key.
	 */
	public final void accumulateTime()
	{
		startTime += System.currentTimeMillis() - pauseStart;
		lastTick += System.currentTimeMillis() - pauseStart;
	}

	/**
	 * layer is shifted by one because row 0 is the base row; layer 0 to 3 only.
	 */
	public final void addLayerTile(Box box,int layer)
	{
		tiles[layer + 1][rowCounts[layer + 1]++] = box;
	}

	public final void addLayerTiles(Box[] boxes,int layer)
	{
		for(int i = 0;i < boxes.length;i++)
		{
			tiles[layer + 1][rowCounts[layer + 1]++] = boxes[i];
		}
	}

	public final void addBaseTile(Box box)
	{
		tiles[0][rowCounts[0]++] = box;
	}

	private static Image[] cellBorderStrips = {
			null,null
	};
	private static Image[] cursorBorderStrips = {
			null,null
	};

	private long startTime;
	private boolean passed;
	private short level;
	private short[] rowCounts;
	private boolean timedMode;
	private short levelIndex;
	private short cursorRow;
	private short cursorCol;
	private short shop;
	private short stepIndex;
	private short remaining;
	private short attempts;
	private short elapsedSecs;
	private short topFrame;
	private short hintIndex;
	private short badgeFrame;
	private boolean blinkOn;
	private boolean stepReady;
	private long pauseStart;
	private boolean stepPending;
	private long lastTick;
	private static int tipLevel;
	private Animation gridSprite;
	private Animation clockSprite;
	private Animation attemptSprite;
	private Animation meterSprite;
	private Animation backgroundSprite;
	private Animation tipSprite;
	private short tipFrame;
	private Animation stepSprite;
	private Animation timerSprite;
	private Animation statusSprite;
	private Animation correctSprite;
	private Animation incorrectSprite;
	Image[] levelImages = new Image[6];
	private short[] startCell;
	private short headerFrame;
	private Animation matchSprite;
	private Animation countSprite;
	private Animation cursorBorderSprite;
	private Animation activeSprite;
	private Animation successSprite;
	private Animation failSprite;
	private Animation bonusSprite;
	private short popupX;
	private short popupY;
	private Animation popupSprite;
	private short popupFrame;
	private boolean keyPending;
	private boolean soundEnabled;
	private int gameAction;
	private Animation cellBorderSprite;

	/**
	 * Clears only the cursor and state machine; attempts, remaining and the sprites are kept.
	 */
	private void resetState(boolean timed)
	{
		needsRedraw = true;
		timedMode = timed;
		this.phase = 0;
		state = 0;
		cursorRow = 0;
		cursorCol = 0;
	}

	/**
	 * Builds two cached strips: a horizontal one as wide as the screen, tiled with frame 1, and a
	 * vertical one spanning the area between the margins, tiled with frame 3. Both are passed to
	 * Painter.paintFrame for the cell borders.
	 */
	public final void buildCellBorder()
	{
		cellBorderSprite = GameCanvas.animations.createCursor(10);

		cellBorderStrips[0] = Image.createImage(GameCanvas.screenWidth,cellBorderSprite.getHeight(1));
		cellBorderStrips[1] = Image.createImage(cellBorderSprite.getWidth(3),GameCanvas.screenHeight - marginY - marginX);

		cellBorderSprite.setFrame(1);
		// One extra tile covers the remainder; with a 240-pixel strip and 16-pixel tiles, 16 tiles
		// are drawn and the last falls outside the image.
		for(int i = 0;i < cellBorderStrips[0].getWidth() / cellBorderSprite.getWidth(1) + 1;i ++)
		{
			cellBorderSprite.draw(cellBorderStrips[0].getGraphics(),i * cellBorderSprite.getWidth(1),0);
		}
		cellBorderSprite.setFrame(3);
		for(int i = 0;i < cellBorderStrips[1].getHeight() / cellBorderSprite.getHeight(3) + 1;i ++)
		{
			cellBorderSprite.draw(cellBorderStrips[1].getGraphics(),0,i * cellBorderSprite.getHeight(3));
		}
	}

	/**
	 * Same construction as buildCellBorder, using the sprite for the selected cell's border.
	 */
	public final void buildCursorBorder()
	{
		cursorBorderSprite = GameCanvas.animations.createCursor(11);

		cursorBorderStrips[0] = Image.createImage(GameCanvas.screenWidth,cursorBorderSprite.getHeight(1));
		cursorBorderStrips[1] = Image.createImage(cursorBorderSprite.getWidth(3),GameCanvas.screenHeight - marginY - marginX);

		cursorBorderSprite.setFrame(1);
		for(int i = 0;i < cursorBorderStrips[0].getWidth() / cursorBorderSprite.getWidth(1) + 1;i ++)
		{
			cursorBorderSprite.draw(cursorBorderStrips[0].getGraphics(),i * cursorBorderSprite.getWidth(1),0);
		}
		cursorBorderSprite.setFrame(3);
		for(int i = 0;i < cursorBorderStrips[1].getHeight() / cursorBorderSprite.getHeight(3) + 1;i ++)
		{
			cursorBorderSprite.draw(cursorBorderStrips[1].getGraphics(),0,i * cursorBorderSprite.getHeight(3));
		}
	}

	/**
	 * Paints back to front, so later items cover earlier ones: the background, the header, the
	 * level image and the stacked sprites, the grid, the counters, then the time-up box, the
	 * result sprite and the countdown on top.
	 */
	public final void renderScene(Graphics g)
	{
		g.setColor(250,250,230);
		g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
		g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);

		statusSprite.setFrame(topFrame);
		statusSprite.draw(g,(GameCanvas.screenWidth - statusSprite.getWidth(topFrame)) / 2,0);

			// Loads /201.png through /206.png on first use; a load that fails leaves the slot null
			// and is retried on the next paint.
			for(int i = 0;i < 6;i ++)
			{
				if(levelImages[i] == null)
				{
					try
					{
						levelImages[i] = Image.createImage("/20"+(i+1)+".png");
					}catch(Exception e){}
				}
			}
			if(null != tipSprite)
			{
				tipSprite.setFrame(this.tipFrame);
				if(tipLevel >= 1 && tipLevel <= 6)
				{
					if(null != levelImages[tipLevel - 1])
					{
						g.drawImage(levelImages[tipLevel - 1],(65 * (GameCanvas.screenWidth - statusSprite.getWidth(headerFrame))) / 100 - 2,GameCanvas.screenHeight / 30,0);
					}
				}
			}
		

		if(null != popupSprite)
		{
			popupSprite.setFrame(popupFrame);
			popupSprite.draw(g,this.popupX,this.popupY);
		}
		// Both stacked sprites and backgroundSprite share the x offset that centres the topFrame
		// header, so they line up with it.
		spriteStack[0].draw(g,(GameCanvas.screenWidth - statusSprite.getWidth(topFrame)) / 2,0);

		if(null != spriteStack[1])
		{
			spriteStack[1].draw(g,(GameCanvas.screenWidth - statusSprite.getWidth(topFrame)) / 2,0);
		}
		backgroundSprite.draw(g,(GameCanvas.screenWidth - statusSprite.getWidth(topFrame)) / 2,0);

		statusSprite.setFrame(hintIndex);
		statusSprite.draw(g,(GameCanvas.screenWidth - statusSprite.getWidth(hintIndex)) / 2,GameCanvas.screenHeight - statusSprite.getHeight(hintIndex));

		// Shows shop * 5 + level, so shop 2 and level 3 show 13.
		Painter.paintNumber(g,clockSprite,shop * 5 + level,1,(16 * GameCanvas.screenWidth) / 100,(193 * GameCanvas.screenHeight) / 200);

		if(2 != screenMode)
		{
			renderFrame(g);
		}

		// flashing is true while the meter animation started by a start-cell selection runs;
		// during that time two meter sprites replace the attempt counter.
		if(flashing)
		{
				for(int i = 0;i < 2;i ++)
				{
					meterSprite.draw(g,(61 * GameCanvas.screenWidth) / 200 + (i * (meterSprite.getWidth(0) + 2)),(96 * GameCanvas.screenHeight) / 100);
				}
		}
		else
		{
			Painter.paintNumberPadded(g,attemptSprite,attempts,2,(61 * GameCanvas.screenWidth) / 200,(96 * GameCanvas.screenHeight) / 100,2);
		}

		// During the badge countdown the active sprite sits on slot 5 - remaining and badges fill
		// the slots after it. With remaining 3, the sprite is on slot 2 and badges are drawn on
		// slots 2, 3 and 4.
		if(3 == state && 1 == phase)
		{
			activeSprite.draw(g,(71 * GameCanvas.screenWidth) / 100 + ((5 - remaining) * ((statusSprite.getWidth(badgeFrame) * 4) / 3)),(193 * GameCanvas.screenHeight) / 200);
			statusSprite.setFrame(badgeFrame);
			for(int i = 5 - remaining;i < 5;i ++)
				statusSprite.draw(g,(141 * GameCanvas.screenWidth) / 200 + (i * ((statusSprite.getWidth(badgeFrame) * 4) / 3)),(196 * GameCanvas.screenHeight) / 200);
		}
		else
		{
			statusSprite.setFrame(badgeFrame);
			for(int i = 0;i < remaining;i ++)
				statusSprite.draw(g,(141 * GameCanvas.screenWidth) / 200 + (i * ((statusSprite.getWidth(badgeFrame) * 4) / 3)),(196 * GameCanvas.screenHeight) / 200);
		}

		if(4 == state)
		{
			// The box width is rounded down to a whole number of bonus frame-1 widths; on a
			// 240-wide screen with 16-pixel frames it is 160. The height is rounded using the
			// width of frame 3.
			GameCanvas.clipRect[2] = (((GameCanvas.screenWidth * 160) / 240) / bonusSprite.getWidth(1)) * bonusSprite.getWidth(1);
			GameCanvas.clipRect[3] = (((GameCanvas.screenHeight * 100) / 320) / bonusSprite.getWidth(3)) * bonusSprite.getWidth(3);

			GameCanvas.clipRect[0] = (GameCanvas.screenWidth - GameCanvas.clipRect[2]) / 2;
			GameCanvas.clipRect[1] = (GameCanvas.screenHeight - GameCanvas.clipRect[3]) / 2;
			Painter.paintFrame(g,bonusSprite,GameCanvas.clipRect,null);
			g.setClip(GameCanvas.clipRect[0],GameCanvas.clipRect[1],GameCanvas.clipRect[2],GameCanvas.clipRect[3]);
			g.setColor(70,78,68);
			g.fillRect(GameCanvas.clipRect[0],GameCanvas.clipRect[1],GameCanvas.clipRect[2],GameCanvas.clipRect[3]);
			g.setColor(240,210,80);
			// The text is drawn at four diagonal one-pixel offsets in the light colour, then
			// centred in the dark colour, which gives it an outline.
			String s = "Time's Up!";
			g.drawString(s,GameCanvas.screenWidth / 2 - g.getFont().stringWidth(s) / 2 - 1,GameCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 - 1,0);
			g.drawString(s,GameCanvas.screenWidth / 2 - g.getFont().stringWidth(s) / 2 - 1,GameCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 + 1,0);
			g.drawString(s,GameCanvas.screenWidth / 2 - g.getFont().stringWidth(s) / 2 + 1,GameCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 - 1,0);
			g.drawString(s,GameCanvas.screenWidth / 2 - g.getFont().stringWidth(s) / 2 + 1,GameCanvas.screenHeight / 2 - g.getFont().getHeight() / 2 + 1,0);
			g.setColor(100,20,10);
			g.drawString(s,GameCanvas.screenWidth / 2 - g.getFont().stringWidth(s) / 2,GameCanvas.screenHeight / 2 - g.getFont().getHeight() / 2,0);
		}

		if(5 == state)
		{
			if(passed)successSprite.draw(g,GameCanvas.screenWidth / 2,GameCanvas.screenHeight / 2);else failSprite.draw(g,GameCanvas.screenWidth / 2,GameCanvas.screenHeight / 2);
		}

		if(2 == screenMode)
		{
			timerSprite.draw(g,GameCanvas.screenWidth / 2,GameCanvas.screenHeight / 2);
			if(blinkOn)stepSprite.draw(g,GameCanvas.screenWidth / 2,GameCanvas.screenHeight / 2);
		}
	}

	/**
	 * layerIndex 0 to 3 reads tile row layerIndex + 1. In buffer mode the tiles are only redrawn
	 * into MoreOrLessScene.imageBuffers[layerIndex] when needsRedraw is set; otherwise the cached
	 * image is drawn as it is.
	 */
	private void renderLayer(Graphics g,int[] region,int layerIndex)
	{
		if(needsRedraw && bufferMode)
		{
			Graphics bufferGraphics = MoreOrLessScene.imageBuffers[layerIndex].getGraphics();
			fillRegion(bufferGraphics,region,true);
			for(int i = 0;i < rowCounts[layerIndex + 1];i ++)
			{
				short x = tiles[layerIndex + 1][i].x;
				short y = tiles[layerIndex + 1][i].y;
				// The buffer image starts at the region origin, so each box is shifted by the
				// region's x and y while it is drawn and its coordinates are restored afterwards.
				tiles[layerIndex + 1][i].x -= region[0];
				tiles[layerIndex + 1][i].y -= region[1];
				tiles[layerIndex + 1][i].draw(bufferGraphics);
				tiles[layerIndex + 1][i].x = x;
				tiles[layerIndex + 1][i].y = y;
			}
		}
		if(bufferMode)
		{
			g.setClip(region[0],region[1],region[2],region[3]);
			g.drawImage(MoreOrLessScene.imageBuffers[layerIndex],region[0],region[1],0);
		}
		else
		{
			fillRegion(g,region,false);
			for(int i = 0;i < rowCounts[layerIndex + 1];i ++)
			{
				tiles[layerIndex + 1][i].draw(g);
			}
		}
	}

	/**
	 * Cell i, j is drawn as layer i * columns + j, so a layout may have at most four cells in
	 * total to stay within the tile rows.
	 */
	private void renderTiles(Graphics g,boolean mode)
	{
		int[][][] layers = LevelLayout.buildCells(levelIndex,mode);

		for(int i = 0;i < layers.length;i ++)
		{
			for(int j = 0;j < layers[i].length;j ++)
			{
				renderLayer(g,layers[i][j],i * layers[i].length + j);
			}
		}

		// Cleared only after every layer is drawn, so all buffers are rebuilt in the same paint.
		if(this.needsRedraw)
		{
			this.needsRedraw = false;
		}
	}

	/**
	 * Only the counts are reset; later adds overwrite the old references.
	 */
	public final void clearLayerCounts()
	{
		for(int i = 0;i < rowCounts.length;i ++)
			rowCounts[i] = 0;
	}

	/**
	 * Draws the plain border around every cell except the selected one. The selected cell gets
	 * gridSprite at its bottom-left corner and the cursor border.
	 */
	private void renderOverlay(Graphics g,boolean mode)
	{
		int[][][] layers = LevelLayout.buildCells(levelIndex,mode);

		for(int i = 0;i < layers.length;i ++)
		{
			for(int j = 0;j < layers[i].length;j ++)
			{
				if(cursorRow != i || cursorCol != j)
					Painter.paintFrame(g,cellBorderSprite,layers[i][j],cellBorderStrips);
			}
		}
		gridSprite.draw(g,layers[cursorRow][cursorCol][0],layers[cursorRow][cursorCol][1] + layers[cursorRow][cursorCol][3]);

		Painter.paintFrame(g,cursorBorderSprite,layers[cursorRow][cursorCol],cursorBorderStrips);
		if(2 == state)
		{
			// the counter sprite travels from the selected cell towards the next badge slot
			int px = layers[cursorRow][cursorCol][0] + layers[cursorRow][cursorCol][2] / 2;
			int py = layers[cursorRow][cursorCol][1] + layers[cursorRow][cursorCol][3] / 2;
			int tx = (141 * GameCanvas.screenWidth) / 200 + (remaining * ((statusSprite.getWidth(badgeFrame) * 4) / 3));
			int ty = (196 * GameCanvas.screenHeight) / 200;
			// Step per frame. For example, px 100, tx 170 and 8 frames give dx 10, so frame 3 is
			// drawn at x 130 and the last frame lands on the target slot.
			int dx = (tx - px) / (countSprite.getFrameCount() - 1);
			int dy = (ty - py) / (countSprite.getFrameCount() - 1);
			countSprite.draw(g,px + countSprite.getFrame() * dx,py + countSprite.getFrame() * dy);
		}
		else if(1 == state)
		{
			// Centres the match sprite in the selected cell using the size of frame 0.
			matchSprite.draw(g,layers[cursorRow][cursorCol][0] + ((layers[cursorRow][cursorCol][2] - matchSprite.getWidth(0)) / 2),layers[cursorRow][cursorCol][1]	+ ((layers[cursorRow][cursorCol][3] - matchSprite.getHeight(0)) / 2));
		}
	}

	/**
	 * Does nothing when LevelLayout.buildBounds returns null.
	 */
	private void renderBackground(Graphics g,boolean mode)
	{
		int[] regionBounds;
		if((regionBounds = LevelLayout.buildBounds(levelIndex,mode)) != null)
		{
				fillRegion(g,regionBounds,false);
				Painter.paintFrame(g,cellBorderSprite,regionBounds,cellBorderStrips);
				renderBaseLayer(g,regionBounds);
		}
	}

	/**
	 * Paints row 0 only, drawn directly with no buffer.
	 */
	private void renderBaseLayer(Graphics g,int[] region)
	{
		fillRegion(g,region,false);
		for(int index = 0;index < rowCounts[0];++index)
		{
			tiles[0][index].draw(g);
		}
	}

	private void fillRegion(Graphics g,int[] region,boolean toBuffer)
	{
		g.setColor(205,185,135);
		// For a buffer the graphics belongs to a region-sized image, so filling starts at its
		// origin.
		if(toBuffer)
		{
			g.setClip(0,0,region[2],region[3]);
			g.fillRect(0,0,region[2],region[3]);
		}
		else
		{
			g.setClip(region[0],region[1],region[2],region[3]);
			g.fillRect(region[0],region[1],region[2],region[3]);
		}
	}

	/**
	 * In timed mode, screen mode 0 shows only the background and base tiles, and the layered cells
	 * and cursor appear from mode 1 on. Untimed play always draws everything. The layout flag is
	 * the opposite of timedMode.
	 */
	private void renderFrame(Graphics g)
	{
		if(timedMode)
		{
			if(0 == screenMode)renderBackground(g,false);
			else if(1 == screenMode)
			{
				renderTiles(g,false);
				renderOverlay(g,false);
			}
		}
		else
		{
			renderBackground(g,true);
			renderTiles(g,true);
			renderOverlay(g,true);
		}
	}

	public final int getLevelIndex()
	{
		return this.levelIndex;
	}

	public final boolean isPassed()
	{
		return this.passed;
	}

	private void checkPassed()
	{
		// Passed when attempts reach the question count for this shop and level. level must
		// be at least 1 for this index.
		if(attempts < GameCanvas.QUESTION_COUNT_TABLE[shop][level - 1])
		{
			passed = false;
		}
		else passed = true;
	}

	/**
	 * Loads the resource belonging to the given loading step, counted from base.
	 */
	public final void loadSpriteForStep(int step,int base)
	{
		// step equal to base loads nothing, nor do base + 9 and any step past base + 17. Every
		// other step loads exactly one sprite or border, so base + 1 through base + 17 must all be
		// called before rendering.
		if(base != step)
		{
			if(base + 1 == step)
			{
				statusSprite = GameCanvas.animations.createCursor(12);
				return;
			}
			if(base + 2 == step)
			{
				buildCellBorder();
				return;
			}
			if(base + 3 == step)
			{
				gridSprite = GameCanvas.animations.createCursor(13);
				return;
			}
			if(base + 4 == step)
			{
				buildCursorBorder();
				return;
			}
			if(base + 5 == step)
			{
				matchSprite = GameCanvas.animations.createCursor(16);
				matchSprite.setLoop(false);
				return;
			}
			if(base + 6 == step)
			{
				countSprite = GameCanvas.animations.createCursor(15);
				countSprite.setLoop(false);
				return;
			}
			if(base + 7 == step)
			{
				correctSprite = GameCanvas.animations.createCursor(28);
				correctSprite.setLoop(false);
				return;
			}
			if(base + 8 == step)
			{
				incorrectSprite = GameCanvas.animations.createCursor(29);
				incorrectSprite.setLoop(false);
				return;
			}
			if(base + 9 == step)
			{
				return;
			}
			if(base + 10 == step)
			{
				clockSprite = GameCanvas.animations.createCursor(14);
				return;
			}
			if(base + 11 == step)
			{
				attemptSprite = GameCanvas.animations.createCursor(30);
				return;
			}
			if(base + 12 == step)
			{
				meterSprite = GameCanvas.animations.createCursor(31);
				meterSprite.setLoop(false);
				return;
			}
			if(base + 13 == step)
			{
				bonusSprite = GameCanvas.animations.createCursor(115);
				return;
			}
			if(base + 14 == step)
			{
				successSprite = GameCanvas.animations.createCursor(106);
				successSprite.setLoop(false);
				return;
			}
			if(base + 15 == step)
			{
				failSprite = GameCanvas.animations.createCursor(107);
				failSprite.setLoop(false);
				return;
			}
			if(base + 16 == step)
			{
				timerSprite = GameCanvas.animations.createCursor(112);
				return;
			}
			if(base + 17 == step)
			{
				stepSprite = GameCanvas.animations.createCursor(114);
				stepSprite.setLoop(false);
				return;
			}
		}
	}

	/**
	 * Only the per-second sounds go through this switch; other sounds call MusicPlayer.playSlot
	 * directly.
	 */
	public final void playSound(int slot)
	{
		if(soundEnabled)MusicPlayer.playSlot(slot);
	}

	/**
	 * Selects every animation id that loadSpriteForStep and the border builders load.
	 */
	public final void selectSprites()
	{
		GameCanvas.animations.selectGroup(12);
		GameCanvas.animations.selectGroup(13);
		GameCanvas.animations.selectGroup(16);
		GameCanvas.animations.selectGroup(15);
		GameCanvas.animations.selectGroup(28);
		GameCanvas.animations.selectGroup(29);
		GameCanvas.animations.selectGroup(14);
		GameCanvas.animations.selectGroup(30);
		GameCanvas.animations.selectGroup(31);
		GameCanvas.animations.selectGroup(115);
		GameCanvas.animations.selectGroup(106);
		GameCanvas.animations.selectGroup(107);
		GameCanvas.animations.selectGroup(112);
		GameCanvas.animations.selectGroup(114);
		GameCanvas.animations.selectGroup(10);
		GameCanvas.animations.selectGroup(11);
	}

	/**
	 * Returns -1 when a start-cell selection passes, 0 when a selection or badge countdown ends
	 * without a state change to show, 2 when the result display is over, and 1 otherwise.
	 */
	private int updateGame()
	{
		// elapsedSecs holds the next whole second that is due a sound. At 52.3 s, 52 >= 52 plays
		// slot 3 and sets it to 53; seconds 1 to 50 play slot 1, and nothing plays after 60. A
		// skipped second produces only one sound.
		int elapsedSecsInt = (int)((System.currentTimeMillis() - startTime) / 1000);

		if(elapsedSecsInt >= elapsedSecs)
		{
			if(50 < elapsedSecs && elapsedSecs < 61)
			{
				this.playSound(3);
			}
			else if(elapsedSecs < 51)
			{
				this.playSound(1);
			}

			elapsedSecs = (short)(elapsedSecsInt + 1);
		}

		switch(state)
		{
			case 0:
			{
				// Runs out 60 s after startTime. The preview wait has already moved startTime
				// forward 3 s, so in timed mode the preview is not counted.
				if(System.currentTimeMillis() - startTime >= 60000)
				{
					screenMode = 3;
					phase = 0;
					state = 4;

					MusicPlayer.playSlot(16);
					break;
				}
				updateSprite();
				break;
			}
			case 1:
			{
				switch(phase)
				{
					// attempts is counted here, once per start-cell selection, before checkPassed
					// compares it with the table.
					case 0:
					{
						attempts++;
						flashing = true;
						matchSprite.setFrame(0);
						meterSprite.setFrame(0);
						phase = 1;
						break;
					}
					case 1:
					{
						if(matchSprite.isFinished() && meterSprite.isFinished())
						{
							this.checkPassed();
							if(passed)
							{
								startTime = System.currentTimeMillis();
								screenMode = 3;
								phase = 0;
								state = 5;
								return -1;
							}
							// A failed check leaves state 1 and phase 1 unchanged; the return
							// value of 0 is the only signal.
							return 0;
						}
						matchSprite.nextFrame();
						meterSprite.nextFrame();
						if(meterSprite.isFinished())flashing = false;
						break;
					}
				}
				updateSprite();
				break;
			}
			case 2:
			{
				switch(phase)
				{
					case 0:
					{
						countSprite.setFrame(0);
						phase = 1;
						break;
					}
					case 1:
					{
						// Each finished flight adds one badge; on the fifth, the badge countdown
						// starts.
						if(countSprite.isFinished())
						{
							remaining++;
							if(5 == remaining)
							{
								phase = 0;
								state = 3;
								return 1;
							}
							return 0;
						}
						countSprite.nextFrame();
						break;
					}
				}
				updateSprite();
				break;
			}
			case 3:
			{
				switch(phase)
				{
					case 0:
					{
						// One animation, chosen at random, is replayed once per badge, and each
						// replay takes one badge away until none remain.
						if(0 == GameCanvas.random.randomInRange(0,1))activeSprite = correctSprite;else activeSprite = incorrectSprite;
						activeSprite.setFrame(0);
						phase = 1;
						break;
					}
					case 1:
					{
						if(activeSprite.isFinished())
						{
							remaining--;
							if(0 == remaining)return 0;
							activeSprite.setFrame(0);
						}
						else activeSprite.nextFrame();
						break;
					}
				}
				updateSprite();
				break;
			}
			case 4:
			{
				switch(phase)
				{
					case 0:
					{
						phase = 1;
						break;
					}
					case 1:
					{
						// Waits 2.5 s past the 60-second limit, or 2 s when music is off, before
						// checking the result.
						int bonusDelay = 2500;
						if(!MusicPlayer.isEnabled())
							bonusDelay = 2000;
						if(System.currentTimeMillis() - startTime >= 60000 + bonusDelay)
						{
							this.checkPassed();
							startTime = System.currentTimeMillis();
							phase = 0;
							state = 5;
						}
						break;
					}
				}
				break;
			}
			case 5:
			{
				switch(phase)
				{
					case 0:
					{
						MusicPlayer.stopAll();
						if(passed)
						{
							successSprite.setFrame(0);
							MusicPlayer.playSlot(17);
						}
						else
						{
							failSprite.setFrame(0);
							MusicPlayer.playSlot(18);
						}
						phase = 1;
						break;
					}
					case 1:
					{
						if(passed)
						{
							// The result stays up until its animation ends and at least 4 s have
							// passed since startTime, which was reset on entering state 5; the
							// wait is 3 s when music is off.
							int successDelay = 4000;
							if(!MusicPlayer.isEnabled())
								successDelay = 3000;
							if(successSprite.isFinished() && System.currentTimeMillis() - startTime >= successDelay)
							{
								MusicPlayer.stopAll();
								return 2;
							}
							successSprite.nextFrame();
						}
						else
						{
							int failDelay = 4000;
							if(!MusicPlayer.isEnabled())
								failDelay = 3000;
							if(failSprite.isFinished() && System.currentTimeMillis() - startTime >= failDelay)
							{
								MusicPlayer.stopAll();
								return 2;
							}
							failSprite.nextFrame();
						}
						break;
					}
				}
				break;
			}
		}
		return 1;
	}

	/**
	 * Also restarts the preview wait in timed mode, so the 3-second check in tick measures from
	 * the end of the countdown.
	 */
	private void resetTimer()
	{
		if(this.timedMode)this.lastTick = System.currentTimeMillis();
		this.startTime = System.currentTimeMillis();
	}

	public final void setBackgroundSprite(Animation sprite)
	{
		this.backgroundSprite = sprite;
		this.backgroundSprite.setLoop(false);
	}

	public final void setLevel(int level)
	{
		this.level = (short)level;
	}

	/**
	 * Skips the countdown and goes straight to screen mode 0.
	 */
	public final void startStage(boolean timed)
	{
		resetState(timed);
		screenMode = 0;
		if(this.timedMode)this.lastTick = System.currentTimeMillis();
	}

	public final void setTip(Animation sprite,int frame,int level)
	{
		this.tipSprite = sprite;
		this.tipFrame = (short)frame;
		tipLevel = level;
	}

	/**
	 * startCell[0] is compared with cursorRow and startCell[1] with cursorCol when FIRE is
	 * pressed.
	 */
	public final void setStartCell(int[] coords)
	{
		startCell[0] = (short)coords[0];
		startCell[1] = (short)coords[1];
	}

	public final void setStartCellRC(int row,int col)
	{
		startCell[0] = (short)col;
		startCell[1] = (short)row;
	}

	public final void setAttempts(int count)
	{
		this.attempts = (short)count;
	}

	public final void setSoundEnabled(boolean enabled)
	{
		this.soundEnabled = enabled;
	}

	public final void setShop(int shop)
	{
		this.shop = (short)shop;
	}

	public final void markPause()
	{
		this.pauseStart = System.currentTimeMillis();
	}

	/**
	 * Calls stepSprite, so loadSpriteForStep must have loaded it first. startTime here times the
	 * countdown steps, not the game.
	 */
	public final void startCountdown(boolean timed)
	{
		this.resetState(timed);
		screenMode = 2;
		MusicPlayer.playSlot(2);
		blinkOn = true;
		stepReady = true;
		stepIndex = 0;
		stepSprite.setFrame(stepIndex);
		stepPending = false;
		startTime = System.currentTimeMillis();
	}

	public final void setLevelIndex(int index)
	{
		this.levelIndex = (short)index;
	}

	/**
	 * second must be non-null; updateSprite then steps first once per update and drives second
	 * from the clock.
	 */
	public final void setSprites(Animation first,Animation second)
	{
		spriteStack[0] = first;
		spriteStack[1] = second;
		spriteStack[1].setLoop(false);
	}

	/**
	 * With no second sprite, updateSprite drives this one from the clock.
	 */
	public final void setSingleSprite(Animation sprite)
	{
		spriteStack[0] = sprite;
		spriteStack[0].setLoop(false);
		spriteStack[1] = null;
	}

	private Animation[] spriteStack;
	public final void resetSprites()
	{
		spriteStack[0].setFrame(0);
		if(null != spriteStack[1])spriteStack[1].setFrame(0);
	}

	public final void setBufferMode(boolean mode)
	{
		this.bufferMode = mode;
	}

	public final void setRemaining(int count)
	{
		this.remaining = (short)count;
	}

	/**
	 * Key -6 is handled before anything else and returns 3, recording pauseStart for
	 * accumulateTime. Cursor moves and FIRE are accepted only in screen mode 1 while state is 0.
	 * Any other queued key is dropped.
	 */
	public final int tick()
	{
		if(keyPending && -6 == keyCode)
		{
			keyPending = false;
			this.pauseStart = System.currentTimeMillis();
			return 3;
		}

		if(keyPending && 1 == screenMode && 0 == state)
		{
			switch(gameAction)
			{
				case Canvas.UP:
					if(cursorRow > 0)cursorRow--;
					break;
				case Canvas.LEFT:
					if(cursorCol > 0)cursorCol--;
					break;
				case Canvas.RIGHT:
					if(cursorCol < LevelLayout.getCols(levelIndex) - 1)cursorCol++;
					break;
				case Canvas.DOWN:
					if(cursorRow < LevelLayout.getRows(levelIndex) - 1)cursorRow++;
					break;
				case Canvas.FIRE:
					// Choosing the start cell leads to state 1; any other cell leads to state 2.
					if(startCell[0] == cursorRow && startCell[1] == cursorCol)
					{
						state = 1;
						MusicPlayer.playSlot(14);
					}
					else
					{
						state = 2;
						MusicPlayer.playSlot(15);
					}
					phase = 0;
					break;
			}
		}

		if(keyPending)keyPending = false;

		// Each countdown step lasts about 1 s from startTime. The step sprite is hidden after 700
		// ms, then shown again with the next frame after 1000 ms. Steps 0 and 1 play slot 2 and
		// step 2 plays slot 0. At step 3, play mode starts after about 4 s in total.
		if(2 == screenMode)
		{
			if(System.currentTimeMillis() - startTime > 1000 && stepPending)
			{
				blinkOn = true;
				if(stepIndex < 2)
				{
					MusicPlayer.playSlot(2);
				}
				if(2 == stepIndex)
				{
					MusicPlayer.playSlot(0);
				}
				if(3 == stepIndex)
				{
					elapsedSecs = 1;
					resetTimer();
					screenMode = 0;
				}
				else
				{
					stepSprite.setFrame(stepIndex + 1);
				}
				stepIndex++;
				stepReady = true;
				stepPending = false;
				startTime = System.currentTimeMillis();
			}
			else if(System.currentTimeMillis() - startTime > 700 && stepReady)
			{
				blinkOn = false;
				stepReady = false;
				stepPending = true;
			}
			timerSprite.nextFrame();
		}
		else if(0 == screenMode)
		{
			if(this.timedMode)
			{
				// Setting needsRedraw forces the layer buffers to be rebuilt the first time the
				// grid is shown.
				if(System.currentTimeMillis() - lastTick > 3000)
				{
					needsRedraw = true;
					startTime += 3000;
					screenMode = 1;
				}
			}
			else screenMode = 1;
		}
		else return this.updateGame();

		return 1;
	}

	/**
	 * Maps the 60-second game onto the frames. With 12 frames, each lasts 5000 ms, so 31 s shows
	 * frame 6; past the end, the frame is held at 11.
	 */
	private void updateSprite()
	{
		Animation animation = spriteStack[0];
		if(spriteStack[1] != null)
		{
			spriteStack[0].nextFrame();
			animation = spriteStack[1];
		}
		int frame = (int)((System.currentTimeMillis() - startTime) / (60000 / animation.getFrameCount()));
		if(frame > animation.getFrameCount() - 1)frame = animation.getFrameCount() - 1;
		animation.setFrame(frame);
	}

	/**
	 * Only the latest key is kept until the next tick consumes it.
	 */
	public final void queueKey(int keyCode,int gameAction)
	{
		this.keyCode = keyCode;
		this.gameAction = gameAction;
		this.keyPending = true;
	}
}
