/*
 * Runs the whole game as one full-screen canvas driven by a screen code held in screen. A thread
 * calling run executes updateState, then repaint and serviceRepaints, every 50 ms; keyPressed only
 * records the latest key, which updateState handles once per frame for the current screen, and
 * paint draws whatever that code selects. Loading screens spread sprite loading over several
 * frames by advancing stepIndex, which also sets the loading bar length. A challenge goes from
 * greeting to briefing, loading, play in a PuzzleScreen, then a result dialogue that leads to the
 * next level or back to the shop menu. Progress is kept as one byte in a record store, and
 * hideNotify and showNotify park and restore the current screen.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so a thread can drive the frame loop in run; FullCanvas supplies the
 * full-screen canvas.
 */
final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Logical drawing area; paint shifts the origin so this 176-pixel width sits centred in a
	 * 208-pixel square, and the constructor derives its layout margins from these values.
	 */
	public static short screenWidth = 176;
	public static short screenHeight = 208;

	/**
	 * Shown on screen 9 when the title menu sprite is not on frame 2; with 29 entries and five
	 * visible lines the scroll stops at 24.
	 */
	public static final String[] CREDITS = {
			"Year of the Mouse",
			"Version 1.0.0",
			"Customer Support",
			"Hotline:",
			"[02]5550-0100",
			"Customer Support",
			"Email:",
			"help@support.example",
			"",
			"Production Team",
			"",
			"Producer",
			"Dana Holt",
			"Project Manager",
			"Morgan Reed",
			"Game Designer",
			"Taylor Quinn",
			"Game Developer",
			"Robin Vale  Casey Moor",
			"Art Director",
			"Jamie Frost",
			"Art Designer",
			"Avery Stone",
			"Music",
			"Riley Brooks",
			"Technical Support",
			"Parker Lane",
			"QA",
			"",
	};

	/**
	 * Shown on screen 9 when the title menu sprite is on frame 2; with 27 entries and five visible
	 * lines the scroll stops at 22.
	 */
	public static final String[] INSTRUCTIONS = {
			"Welcome to",
			"<Year of the Mouse>",
			"In this Lunar Year of",
			"2008, Goofy, Daisy,",
			"Donald, Minnie and",
			"Mickey Mouse have",
			"prepared some",
			"exciting events just",
			"for you.",
			"There is a whole",
			"range of wonderful",
			"puzzle games which",
			"Mickey and friends",
			"have prepared",
			"together with their",
			"blessings to you for",
			"this Lunar New Year.",
			"Instruction:",
			"[UP/DOWN/LEFT/",
			"RIGHT or NUM 2/",
			"8/4/6 Key]:",
			"Switch between",
			"different option",
			"modes.",
			"[OK/NUM5 Key]:",
			"OK/Confirm.",
			"LSK: Pause Menu",
	};

	/**
	 * Indexed as [kind][shop][variant], with the variant picked by randomInRange over the row
	 * length. Kind 1 lines carry two %d markers, filled with the challenge number and the question
	 * count from QUESTION_COUNT_TABLE.
	 */
	public static final String[][][] DIALOGUES =
			{
					// Start of challenge dialogue
					{
							{
					"Hi Friend! Welcome to \"Goofy's Kite Paradise\" where there are whole lots of fun waiting for you!",
					"I am happy to serve you at \"Goofy's Kite Paradise\".",
					"Enjoy yourself and have fun here!"
							},
							{
					"Hi! Welcome to \"Daisy's Fashion Shop\"!",
					"Thank you for coming to \"Daisy's Fashion Shop\", where we provide the world's best fashion brands!",
					"In this shop, you will find many beautiful clothings which you won't want to miss."
							},
							{
					"Happy Lunar New Year! Welcome to \"Donald's Fireworks Shop\".",
					"Nice seeing you here.",
					"Enjoy and have fun in my shop!"
							},
							{
					"Gong Xi Fa Cai. Welcome to \"Minnie's Bakery Shop\".",
					"I am so happy to see you here.",
					"I have prepared many exciting events for you. Enjoy!"
							},
							{
					"Happy Lunar New Year my friend.",
					"Welcome to \"Mickey's Calligraphy Shop\".",
					"This is \"Mickey's Calligraphy Shop\". I hereby wishe you a Happy and Prosperous New Year!"
							},
					},
					// Challenge warning dialogue
					{
							{
							"Goofy is about to challenge level %d! You have to answer %d questions correctly in 1 minute!",
							"Next is \"Goofy's Kite Paradise\" challenge number %d. To pass this level, you have to answer %d questions correctly in 1 minute!",
							},
							{
							"\"Daisy's Fashion Shop\" challenge number %d starts now! You have to answer %d questions correctly in 1 minute!",
							"\"Daisy's Fashion Shop\" challenge number %d party starts now! To pass this challenge, you have to answer %d questions correctly within 1 minute!",
							},
							{
							"Warning! Coming up is \"Donald's Fireworks Shop\" challenge number %d. You have to answer %d questions correctly within 1 minute!",
							"Beware of \"Donald's Fireworks Shop\" challenge number %d! To pass this challenge, you have to answer %d questions correctly in 1 minute!",
							},
							{
							"Get ready for \"Minnie's Bakery Shop\" challenge number %d. You have to answer %d questions correctly in 1 minute!",
							"Good luck in completing challenge number %d in \"Minnie's Bakery Shop\". To complete this challenge, you have to answer %d questions correctly within 1 minute!",
							},
							{
							"Coming up next is \"Mickey's Calligraphy Shop\" challenge number %d. You have to answer %d questions correctly in 1 minute!",
							"Do your best in \"Mickey's Calligraphy Shop\" challenge number %d! To pass this challenge, you have to answer %d questions correctly in 1 minute!",
							},
					},
					// Challenge success dialogue
					{
							{
									"That's great, my friend!",
									"Well done my friend!",
									"Yeah! You have made it!",
							},
							{
									"Cool! Excellent job!",
									"Wow, you are my hero!",
									"This is unbelievable!",
							},
							{
									"You are the best!",
									"Great job!",
									"Congratulation, you have successfully completed this challenge!",
							},
							{
									"Great job!",
									"Well done! You have completed this round.",
									"You are the best.",
							},
							{
									"See, I knew you can do it!",
									"Good work!",
									"Well done my friend!",
							},
					},
					// Challenge failure dialogue
					{
							{
									"That's ok my friend, Keep it up!",
									"You need to work harder my friend.",
					"Don't be sad, you can do it!"
							},
							{
									"Don't give up, let's do this again!",
									"Don't despair, you can do it!",
									"No pain no gain. Quick try again!",
							},
							{
									"I am sure you can do better, try again!",
									"You are almost there. Keep it up!",
									"Don't be sad, you can do it!",
							},
							{
									"You can do better.",
									"Practice more and you can do it.",
									"I believe you can pass this challenge in the next round.",
							},
							{
									"Having some problem here? Try again and I am sure you can make it.",
									"Don't be afraid of failure, practice more and you will become the winner.",
									"Work harder and you will make it",
							},
					},
					// All challenges completed dialogue
					{
							{
					"Hi friend, you have completed all the challenges in my shop. Why not go to my friends' shops for more exciting challenges. "					},
							{
					"Hey, looks like you have completed all the challenges here. Go to my friends' shops for more fun challenges."					
							},
							{
					"You have completed all the challenges. Why not take a look at my friends' shops for more interesting stuff."					},
							{
					"You have completed all the challenges we have for you. Looks like my friends have got more exciting challenges for you. Have fun there!"					},
							{
									"<Year of the Mouse> would like to wish you a Happy and Prosperous Lunar New Year! Gong Xi Fa Cai! "							},
					},
	};

	/**
	 * Questions needed per challenge, row by shop index and column by level minus one; for shop 1
	 * at level 2 the briefing asks for 14.
	 */
	public static final short[][] QUESTION_COUNT_TABLE = {
			{ 6, 8, 10, 12, 14 }, // goofy
			{ 12, 14, 16, 18, 20 }, // daisy
			{ 12, 13, 14, 15, 17 }, // donald
			{ 12, 13, 14, 15, 17 }, // minnie
			{ 12, 13, 14, 15, 17 }, // mickey
	};

	/**
	 * Shared sprite source: each loader calls selectGroup for its groups, then loadPending, then
	 * createCursor; releaseAll runs before each new loading sequence.
	 */
	public static SpriteSheet animations = new SpriteSheet("GameAnis.ani");

	/**
	 * Scratch rectangle (x, y, width, height) reused for each button frame passed to
	 * Painter.paintFrame.
	 */
	public static int[] clipRect = new int[4];

	/**
	 * Labels for the shop menu; shops above unlockedShop show Locked instead.
	 */
	private static final String[] SHOP_LABELS = {
			"Goofy's Shop", "Daisy's Shop", "Donald's Shop",
			"Minnie's Shop", "Mickey's Shop", };

	private GameMidlet midlet;
	/**
	 * Counts frames in run; several animations advance only on multiples of 5, and the prompt
	 * arrow uses it modulo 8.
	 */
	private short frameCounter;
	/**
	 * Exit prompt row: 0 saves and quits, 1 returns to the title; entering the prompt sets 1.
	 */
	private short exitChoice;
	/**
	 * Sound state captured by pauseGame so resumeGame knows whether to turn music back on.
	 */
	private boolean soundWasOn;
	/**
	 * Read position in stepSequence; when it reaches the end, pickSteps refills the sequence and
	 * resets it to 0.
	 */
	private short stepCursor;
	/**
	 * Order of mini-game slots for the current challenge, rebuilt by pickSteps.
	 */
	private int[] stepSequence;
	/**
	 * First visible line on the help screen.
	 */
	private short helpScroll;
	private Font font;
	/**
	 * Current page of dialogBox; reaching its page count ends that dialogue.
	 */
	private short textPos;

	/**
	 * Cached on the first paint.
	 */
	private int fontHeight = 0;

	/**
	 * Screen to return to after the canvas was hidden.
	 */
	private short previousScreen;

	private TextRenderer textRenderer;

	/**
	 * Title menu choice 0 to 5 (new, continue, help, sound, credits, exit); on the sound prompt it
	 * holds the highlighted row instead.
	 */
	private short menuSelection;

	/**
	 * Highest level passed in unlockedShop; -1 until a game is started or loaded.
	 */
	private short unlockedLevel;

	/**
	 * Strip image holding the title menu labels, loaded on the first paint.
	 */
	private Image menuImage = null;

	/**
	 * Furthest opened shop, 0 to 4; -1 means no progress.
	 */
	private short unlockedShop;

	/**
	 * One byte of saved progress: unlockedShop * 5 + unlockedLevel, 25 once everything is cleared,
	 * -1 when nothing has been saved.
	 */
	private byte[] recordData;

	/**
	 * Overwrite prompt choice; starts false so No is highlighted.
	 */
	private boolean confirmYes;

	/**
	 * True once the current page is fully shown; the first FIRE press sets it, the second turns
	 * the page.
	 */
	private boolean textDone;

	/**
	 * Created on step 1 of the challenge load and set to null when returning to the title.
	 */
	private PuzzleScreen gameScene;

	/**
	 * Created on the first paint, once the font is known.
	 */
	private PagedText dialogBox;

	/**
	 * Lines shown on the help screen, set to 5 on each paint.
	 */
	private static int linesVisible;

	/**
	 * Screen codes: 13 first load, 8 sound prompt, 10 title setup, 0 title menu, 11 overwrite
	 * prompt, 17 and 5 shop menu load, 1 shop menu, 18 greeting load, 2 greeting and briefing, 3
	 * challenge load, 4 play, 7 pause menu, 15 result load, 6 result dialogue, 14 title reload, 9
	 * help or credits, 20 exit prompt, 12 hidden.
	 */
	private short screen;

	/**
	 * Index into steps of the mini-game running now.
	 */
	private short currentStep;

	/**
	 * Raw code of the last key press; -6 and -7 are checked directly.
	 */
	private int lastKeyCode;

	/**
	 * Six slots indexed by step number; the challenge load fills only 0, 1 and 4.
	 */
	private Mapper[] steps;

	private int gameAction;

	/**
	 * Set by keyPressed and cleared by updateState, so each frame handles at most one press, and a
	 * newer press made before the frame replaces the older one.
	 */
	private boolean keyPending;

	private String[] menuLabels;

	/**
	 * Selected shop 0 to 4; it picks sprites, background colour, dialogue rows and question table
	 * rows.
	 */
	private short shopIndex;

	/**
	 * Pause menu row 0 to 2.
	 */
	private short menuIndex;
	/**
	 * Challenge level 1 to 5 within the current shop.
	 */
	private short level;
	/**
	 * False while the greeting is shown, true once the briefing has replaced it.
	 */
	private boolean briefingShown;
	/**
	 * Set when a shop has just been opened, so the title screen plays its lock animation once.
	 */
	private boolean unlockPending;
	/**
	 * True once the last level of the last shop is passed; unlockedShop then stays at 4.
	 */
	private boolean allCleared;

	public GameCanvas(GameMidlet midlet) {
		lockSprites = new Animation[5];
		level = 1;
		// Startup begins with the first loading screen, which leads to the sound prompt.
		screen = 13;
		// -1 stands for no saved progress until the record store supplies a byte.
		recordData = (new byte[] { -1 });
		unlockedShop = -1;
		unlockedLevel = -1;
		previousScreen = screen;
		stepIndex = 0;
		menuLabels = new String[5];
		this.midlet = midlet;
		setFullScreenMode(true);
		// With a 208-pixel height these give 35 (208 * 55 / 320) and 11 (208 * 18 / 320), so the
		// layout area starts at y 35 and is 176 wide and 162 high.
		PuzzleScreen.marginY = (short) (screenHeight * 55 / 320);
		PuzzleScreen.marginX = (short) (screenHeight * 18 / 320);
		LevelLayout.setArea(0, PuzzleScreen.marginY, screenWidth, screenHeight - PuzzleScreen.marginY - PuzzleScreen.marginX);
		goofySprites = new Animation[2];
		minnieSprites = new Animation[2];
		mickeySprites = new Animation[2];
		donaldSprites = new Animation[2];
		daisySprites = new Animation[2];
		textRenderer = new TextRenderer();
		RecordStore store = null;
		// Opens or creates the store named record; the progress byte is record 1.
		try {
			store = RecordStore.openRecordStore("record", true);
		} catch(final Exception ex) {
			ex.printStackTrace();
		}
		byte[] record;
		try {
			// Any exception while reading is swallowed and leaves recordData at -1, which means no
			// progress.
			if((record = store.getRecord(1)) != null) {
				recordData[0] = record[0];
			}
		} catch(final Exception ex) {}
		try {
			store.closeRecordStore();
		} catch(final Exception ex) {
			ex.printStackTrace();
		}
		// progress is stored as shop * 5 + level; 25 means every shop is cleared
		if(recordData[0] != -1) {
			// For example 13 gives shop 2 with level 3 passed; 25 gives shop 5 and level 0, which
			// the next check turns into allCleared with shop 4.
			unlockedShop = (short) (recordData[0] / 5);
			unlockedLevel = (short) (recordData[0] % 5);
			if(5 == unlockedShop && 0 == unlockedLevel) {
				allCleared = true;
				unlockedShop = 4;
			}
		}
	}

	/**
	 * Restores the screen saved by pauseGame. A track restarts only if sound was on when the game
	 * was hidden. A challenge in progress then comes back through the pause menu rather than
	 * straight into play; with sound off it resumes play, and the time away is kept out.
	 */
	public final void resumeGame() {
		screen = previousScreen;
		if(soundWasOn) {
			MusicPlayer.enable();
			// Menu, shop menu and help screens share the menu track.
			if(0 == screen || 1 == screen || 9 == screen) {
				MusicPlayer.play("main_menu_music", -1);
			} else if(2 == screen) {
				MusicPlayer.play("cha_dialog", -1);
			} else if(6 == screen) {
				if(4 == shopIndex && 5 == level && gameScene.isPassed()) {
					MusicPlayer.play("all_level_up", -1);
				} else {
					MusicPlayer.play("cha_dialog", -1);
				}
			} else if(4 == screen) {
				menuIndex = 0;
				screen = 7;
			}
		} else if(4 == screen) {
			gameScene.accumulateTime();
		}
		if(soundWasOn) {
			try {
				// Holds the calling thread for one second after a track was restarted.
				Thread.sleep(1000L);
				return;
			} catch(final InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Called from hideNotify: remembers the sound state and current screen, silences music and
	 * parks on screen 12, which updateState has no work for and paint draws only as the dark fill,
	 * so the loop idles. During play the scene also marks the pause.
	 */
	public final void pauseGame() {
		soundWasOn = MusicPlayer.isEnabled();
		MusicPlayer.disable();
		if(4 == screen) {
			gameScene.markPause();
		}
		previousScreen = screen;
		screen = 12;
	}

	/**
	 * Fills the drawing area with one solid colour per shop: shops 0 and 3 share green, 1 and 2
	 * purple, 4 brown; any other index keeps the current colour.
	 */
	private void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch(shopIndex) {
		default:
			break;

		case 0:
			g.setColor(20, 50, 30);

			break;

		case 1:
			g.setColor(40, 20, 50);

			break;

		case 2:
			g.setColor(40, 20, 50);

			break;

		case 3:
			g.setColor(20, 50, 30);

			break;

		case 4:
			g.setColor(55, 20, 0);

			break;
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Bar width is stepIndex / total of the area; each caller passes one less than the step at
	 * which its screen moves on, so the bar is full on the last drawn frame. For screen 17, total
	 * 15 and stepIndex 7 give 174 * 7 / 15 = 81 pixels.
	 */
	private void drawLoadingBar(Graphics g, int total) {
		// Runs garbage collection on every loading frame, between releases and loads of sprite
		// groups.
		System.gc();
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		g.fillRect(1, screenHeight - 5 - 8, (screenWidth - 2) * stepIndex / total, 5);
		String s = "Loading...";
		g.drawString("Loading...", (screenWidth - g.getFont().stringWidth(s)) / 2, (screenHeight - g.getFont().getHeight()) / 2, 0);
	}



	/**
	 * Draws total buttons over the backdrop, the selected one in blue, each with an outlined
	 * centred label and a frame from the cursor sprite. With height 208 the buttons are 29 high at
	 * y 21, 55, 90, 124 and 158, so the fifth ends at 187.
	 */
	private void drawMenu(Graphics g, int selected, int total, String[] options) {
		int buttonSpace = (80) * screenHeight / 100;
		backdropSprite.draw(g, screenWidth / 2, screenHeight / 2);
		int buttonWidth = 2 * screenWidth / 3;
		int buttonHeight = screenHeight / 7;
		for(int idx = 0; idx < total; idx++) {
			if(selected == idx) {
				g.setColor(95, 115, 150);
			} else {
				g.setColor(208,228,228);
			}
			int y = 1 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight / 2;
			g.setClip((screenWidth - buttonWidth) / 2, y, buttonWidth, buttonHeight);
			g.fillRect((screenWidth - buttonWidth) / 2, y, buttonWidth, buttonHeight);
			g.setColor(240, 210, 80);
			g.setClip((screenWidth - buttonWidth) / 2, y, buttonWidth, buttonHeight);
			int x = (screenWidth - buttonWidth) / 2 + (buttonWidth - g.getFont().stringWidth(options[idx])) / 2;
			int centerY = y + (buttonHeight - g.getFont().getHeight()) / 2;
			// outline the label by drawing it offset in each diagonal direction
			g.drawString(options[idx], x-1, centerY-1, Graphics.TOP | Graphics.LEFT);
			g.drawString(options[idx], x+1, centerY-1, Graphics.TOP | Graphics.LEFT);
			g.drawString(options[idx], x-1, centerY+1, Graphics.TOP | Graphics.LEFT);
			g.drawString(options[idx], x+1, centerY+1, Graphics.TOP | Graphics.LEFT);
			g.setColor(100, 20, 10);
			g.drawString(options[idx], x, centerY, Graphics.TOP | Graphics.LEFT);
			clipRect[0] = (screenWidth - buttonWidth) / 2;
			clipRect[1] = y;
			clipRect[2] = buttonWidth;
			clipRect[3] = buttonHeight;
			Painter.paintFrame(g, cursorSprite, clipRect, null);
		}

	}

	/**
	 * Draws a down-pointing triangle at the bottom centre only when frameCounter modulo 8 is 0, 1
	 * or 2, so it shows on 3 frames of every 8; with height 208 its size is 6 pixels.
	 */
	private void drawBlinkArrow(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int size = screenHeight/30;
		int cx = screenWidth / 2;
		int ay = screenHeight - size - 1;
		// Fully opaque ARGB value, as DirectGraphics.fillTriangle takes.
		int color = 0xFFFAD200;
		int phase = frameCounter % 8;
		if(phase < 3) {
			DirectUtils.getDirectGraphics(g).fillTriangle(cx - size, ay, cx + size, ay, cx, ay+size, color);
		}
	}

	/**
	 * Shows text in the upper area and Yes and No lines at three fifths of the height, with a red
	 * bar behind the line chosen by row: 0 for Yes, 1 for No.
	 */
	private void drawConfirm(Graphics g, String text, int row) {
		g.setClip(0, 0, screenWidth-16, screenHeight);
		backdropSprite.draw(g, screenWidth / 2, screenHeight / 2);
		g.setColor(255, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect((screenWidth - screenWidth / 2) / 2, 3*screenHeight/5 + row * g.getFont().getHeight()-1, screenWidth / 2, g.getFont().getHeight()+2);
		g.setColor(240, 210, 80);

		textRenderer.drawLines(g, text, screenWidth / 20, screenHeight/4, 18 * screenWidth / 20, 3 * screenHeight / 4, Graphics.VCENTER);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		String s = "Yes";
		g.setColor(240, 210, 80);
		g.drawString(s, (screenWidth - g.getFont().stringWidth(s)) / 2, 3*screenHeight / 5, Graphics.TOP | Graphics.LEFT);
		g.setColor(240, 210, 80);
		s = "No";
		g.drawString(s, (screenWidth - g.getFont().stringWidth(s)) / 2, 3*screenHeight / 5+g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Per-shop character animations: slot 0 plays during the greeting, slot 1 on the result
	 * screen.
	 */
	private Animation[] goofySprites;
	private Animation[] daisySprites;
	private Animation[] donaldSprites;
	private Animation[] minnieSprites;
	private Animation[] mickeySprites;
	private Animation backdropSprite;
	private Animation cursorSprite;
	private Animation cornerSprite;
	private Animation clearSprite;
	private Animation resultSprite;
	private Animation menuSprite;
	private Animation bonusSprite;

	/**
	 * lockSprites[4] is set to its last frame on title setup and drawn only when allCleared.
	 */
	private Animation[] lockSprites;

	private Animation titleSprite;

	/**
	 * Frame counter for multi-frame loading; it also sets the loading bar length, and on screen 15
	 * counts two frames.
	 */
	private short stepIndex;

	/**
	 * Paints black bars at the top and bottom and the current page at the top of the lower bar, in
	 * full while textDone and typed out otherwise. With height 208, 21 * 208 / 40 is 109, leaving
	 * 99, so each bar is 49 pixels.
	 */
	private void drawTextBox(Graphics g) {
		short textHeight = (short) (screenHeight - 21*screenHeight / 40 );
		short barH = (short) (textHeight / 2);
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, barH);
		g.fillRect(0, screenHeight - barH, screenWidth, barH);
		g.setColor(255, 255, 255);
		if(textDone) {
			dialogBox.paintPage(g, textPos, (screenWidth-dialogBox.getWidth()) / 2, screenHeight - barH, 0);
		} else {
			dialogBox.paintTyped(g, textPos, (screenWidth-dialogBox.getWidth()) / 2, screenHeight - barH, 0);
		}
	}

	/**
	 * Loads the shop's greeting group and makes a second cursor from it into slot 1, used on the
	 * result screen after a failure or an even level.
	 */
	private void loadSprites() {
		switch(shopIndex) {
			default:
				break;

			case 0:
				animations.selectGroup(86);
				break;

			case 1:
				animations.selectGroup(88);
				break;

			case 2:
				animations.selectGroup(40);
				break;

			case 3:
				animations.selectGroup(84);
				break;

			case 4:
				animations.selectGroup(90);
				break;
		}
		animations.loadPending();
		switch(shopIndex) {
			default:
				break;

			case 0:
				goofySprites[1] = animations.createCursor(86);
				break;

			case 1:
				daisySprites[1] = animations.createCursor(88);
				break;

			case 2:
				donaldSprites[1] = animations.createCursor(40);
				break;

			case 3:
				minnieSprites[1] = animations.createCursor(84);
				break;

			case 4:
				mickeySprites[1] = animations.createCursor(90);
				break;
		}
	}

	/**
	 * Only on levels 1, 3 and 5: queues the shop's result group plus group 116 and loads them, so
	 * finishChallenge can make cursors from them.
	 */
	private void loadEffects() {
		if(1 == level || 3 == level || 5 == level) {
			switch(shopIndex) {
				default:
					break;

				case 0:
					animations.selectGroup(87);
					break;

				case 1:
					animations.selectGroup(89);
					break;

				case 2:
					animations.selectGroup(41);
					break;

				case 3:
					animations.selectGroup(85);
					break;

				case 4:
					animations.selectGroup(117);
					break;
			}
			animations.selectGroup(116);
			animations.loadPending();
		}
	}

	/**
	 * Loads the backdrop and button cursor used by the shop menu, help and prompt screens, and
	 * resets the pause menu row.
	 */
	private void loadBackdrop() {
		menuIndex = 0;
		animations.selectGroup(111);
		animations.selectGroup(115);
		animations.loadPending();
		backdropSprite = animations.createCursor(111);
		cursorSprite = animations.createCursor(115);
	}

	/**
	 * Takes a sequence from RandomUtil.randomSequence(0, 6) and copies, in order, the values other
	 * than 2, 3 and 5 into a three-slot array; those are the steps slots the challenge load leaves
	 * empty.
	 */
	private void pickSteps() {
		stepCursor = 0;
		int stepOrder[] = random.randomSequence(0, 6);
		stepSequence = new int[3];
		int cursor = 0;
		for(int i = 0; i < stepOrder.length; i++) {
			if(stepOrder[i] != 2 && stepOrder[i] != 3 && stepOrder[i] != 5) {
				stepSequence[cursor++] = stepOrder[i];
			}
		}

	}

	/**
	 * Loads the result-screen sprites after a challenge. Passing the last level of shop 4 loads
	 * groups 91 to 93, with resultSprite playing once; passing level 1, 3 or 5 elsewhere takes
	 * slot 1 and resultSprite from what loadEffects loaded; even-level passes and every failure
	 * reuse the greeting group through loadSprites.
	 */
	private void finishChallenge() {
		if(gameScene.isPassed()) {
			if(4 == shopIndex && 5 == level) {
				animations.selectGroup(91);
				animations.selectGroup(92);
				animations.selectGroup(93);
				animations.loadPending();
				clearSprite = animations.createCursor(91);
				bonusSprite = animations.createCursor(92);
				resultSprite = animations.createCursor(93);
				resultSprite.setLoop(false);
			} else {
				loadEffects();
				// Even levels loaded no result groups, so slot 1 comes from the greeting group.
				if(1 != level && 3 != level && 5 != level) {
					loadSprites();
				} else {
					switch(shopIndex) {
						default:
							break;

						case 0:
							goofySprites[1] = animations.createCursor(87);
							break;

						case 1:
							daisySprites[1] = animations.createCursor(89);
							break;

						case 2:
							donaldSprites[1] = animations.createCursor(41);
							break;

						case 3:
							minnieSprites[1] = animations.createCursor(85);
							break;

						case 4:
							mickeySprites[1] = animations.createCursor(117);
							break;
					}
					resultSprite = animations.createCursor(116);
				}
			}
		} else {
			loadSprites();
		}
	}

	/**
	 * Loads the shop's greeting group and stores its cursor in slot 0 for the greeting screen;
	 * screen 18 calls this on two frames.
	 */
	private void loadIntroSprites() {
		if(0 == shopIndex) {
			animations.selectGroup(86);
		} else if(1 == shopIndex) {
			animations.selectGroup(88);
		} else if(2 == shopIndex) {
			animations.selectGroup(40);
		} else if(3 == shopIndex) {
			animations.selectGroup(84);
		} else if(4 == shopIndex) {
			animations.selectGroup(90);
		}
		animations.loadPending();
		if(0 == shopIndex) {
			goofySprites[0] = animations.createCursor(86);
		} else if(1 == shopIndex) {
			daisySprites[0] = animations.createCursor(88);
		} else if(2 == shopIndex) {
			donaldSprites[0] = animations.createCursor(40);
		} else if(3 == shopIndex) {
			minnieSprites[0] = animations.createCursor(84);
		} else if(4 == shopIndex) {
			mickeySprites[0] = animations.createCursor(90);
		}
	}

	/**
	 * Loads the corner sprite and backdrop on the first frame only; later frames of screens 17 and
	 * 5 just move the loading bar.
	 */
	private void loadCommonSprites() {
		if(0 == stepIndex) {
			animations.selectGroup(118);
			animations.loadPending();
			cornerSprite = animations.createCursor(118);
			loadBackdrop();
		}
	}

	/**
	 * Step 0 loads every group in one pass. Steps 1 to 7 each create one cursor from those loaded
	 * groups, which spreads the work over frames, so step 0 must come first. lockSprites play
	 * once and stop instead of looping.
	 */
	private void loadLevelSprites() {
		if(0 == stepIndex) {
			animations.selectGroup(111);
			animations.selectGroup(83);
			animations.selectGroup(99);
			animations.selectGroup(94);
			animations.selectGroup(95);
			animations.selectGroup(96);
			animations.selectGroup(97);
			animations.selectGroup(98);
			animations.selectGroup(118);
			animations.loadPending();
			cornerSprite = animations.createCursor(118);
			backdropSprite = animations.createCursor(111);
		} else if(1 == stepIndex) {
				titleSprite = animations.createCursor(83);
		} else if(2 == stepIndex) {
				menuSprite = animations.createCursor(99);
		} else if(3 == stepIndex) {
				lockSprites[0] = animations.createCursor(94);
				lockSprites[0].setLoop(false);
		} else if(4 == stepIndex) {
				lockSprites[1] = animations.createCursor(95);
				lockSprites[1].setLoop(false);
		} else if(5 == stepIndex) {
				lockSprites[2] = animations.createCursor(96);
				lockSprites[2].setLoop(false);
		} else if(6 == stepIndex) {
				lockSprites[3] = animations.createCursor(97);
				lockSprites[3].setLoop(false);
		} else if(7 == stepIndex) {
				lockSprites[4] = animations.createCursor(98);
				lockSprites[4].setLoop(false);
		}
	}
	
	
	/**
	 * Starts the first mini-game of a challenge: takes the next slot from stepSequence, refilling
	 * it when used up, prepares that mapper with key shopIndex * 5 + level (shop 2 at level 3
	 * gives 13), then resets the scene's attempts, remaining count, level, shop and sprites.
	 */
	private void runStep() {
		currentStep = (short) stepSequence[stepCursor++];
		if(stepCursor >= stepSequence.length) {
			pickSteps();
		}
		// step 5 needs sound, so skip it while sound is off
		if(5 == currentStep && !MusicPlayer.isEnabled()) {
			currentStep = (short) stepSequence[stepCursor++];
			if(5 == currentStep) {
				currentStep = (short) stepSequence[stepCursor++];
			}
		}
		if(stepCursor >= stepSequence.length) {
			pickSteps();
		}
		// Only slot 1 puts the scene in buffer mode.
		if(1 == currentStep) {
			gameScene.setBufferMode(true);
		} else {
			gameScene.setBufferMode(false);
		}
		if(2 != currentStep) {
			steps[currentStep].onEvent(shopIndex * 5 + level, gameScene);
		}
		gameScene.setAttempts(0);
		gameScene.setRemaining(0);
		gameScene.setLevel(level);
		gameScene.setShop(shopIndex);
		// Only slot 3 starts the countdown with true.
		if(3 == currentStep) {
			gameScene.startCountdown(true);
		} else {
			gameScene.startCountdown(false);
		}
		if(5 == currentStep) {
			gameScene.setSoundEnabled(false);
		} else {
			gameScene.setSoundEnabled(true);
		}
		gameScene.resetSprites();
	}

	/**
	 * Draws two values from the shared RandomUtil within a twentieth of the screen size and
	 * discards them; every shop index uses the same ranges.
	 */
	private void shakeScreen() {
		switch(shopIndex) {
			default:
				break;

			case 0:
				random.randomInRange(-screenWidth / 20, screenWidth / 20);
				random.randomInRange(-screenHeight / 20, screenHeight / 20);
				break;

			case 1:
				random.randomInRange(-screenWidth / 20, screenWidth / 20);
				random.randomInRange(-screenHeight / 20, screenHeight / 20);
				break;

			case 2:
				random.randomInRange(-screenWidth / 20, screenWidth / 20);
				random.randomInRange(-screenHeight / 20, screenHeight / 20);
				break;

			case 3:
				random.randomInRange(-screenWidth / 20, screenWidth / 20);
				random.randomInRange(-screenHeight / 20, screenHeight / 20);
				break;

			case 4:
				random.randomInRange(-screenWidth / 20, screenWidth / 20);
				random.randomInRange(-screenHeight / 20, screenHeight / 20);
				break;
		}
	}

	/**
	 * One frame of logic. A pending key is handled first for the current screen, and many branches
	 * return right after switching screen; then the screen's per-frame work runs, which on loading
	 * screens loads one step and advances stepIndex.
	 */
	private void updateState() {
		if(keyPending) {
			keyPending = false;
			switch (screen) {
				case 0:
					// Key codes -6 and -7 are the left and right soft keys.
					if(LEFT == gameAction) {
						// LEFT wraps from 0 to 5, and continue (1) is skipped while there is no
						// progress.
						if(menuSelection > 0) {
							menuSelection--;
						} else if(0 == menuSelection) {
							menuSelection = 5;
						}
						if(1 == menuSelection && -1 == unlockedShop && -1 == unlockedLevel) {
							menuSelection = 0;
						}
						menuSprite.setFrame(menuSelection);
					}
					if(RIGHT == gameAction) {
						// The last frame is the sound-off label, so the selection stops two short
						// of the frame count; 5 wraps to 0.
						if(menuSelection < menuSprite.getFrameCount() - 2) {
							menuSelection++;
						} else if(5 == menuSelection) {
							menuSelection = 0;
						}
						if(1 == menuSelection && -1 == unlockedShop && -1 == unlockedLevel) {
							menuSelection = 2;
						}
						menuSprite.setFrame(menuSelection);
					}
					// Landing on the sound item shows the frame matching the current sound state.
					if((LEFT == gameAction || RIGHT == gameAction) && 3 == menuSelection) {
						if(MusicPlayer.isEnabled()) {
							menuSprite.setFrame(3);
						} else {
							menuSprite.setFrame(menuSprite.getFrameCount() - 1);
						}
					}
					if(FIRE == gameAction || -6 == lastKeyCode) {
						// New game: with saved progress it asks before overwriting; otherwise it
						// starts with shop 0 open and nothing passed, then loads the shop menu.
						if(0 == menuSelection) {
							if(recordData[0] != -1) {
								confirmYes = false;
								screen = 11;
								return;
							}
							shakeScreen();
							unlockedShop = 0;
							unlockedLevel = 0;
							stepIndex = 0;
							animations.releaseAll();
							screen = 17;
							return;
						} else if(1 == menuSelection) {
							shakeScreen();
							if(allCleared) {
								shopIndex = 0;
							} else {
								shopIndex = unlockedShop;
							}
							stepIndex = 0;
							animations.releaseAll();
							screen = 17;
							return;
						} else if(2 == menuSelection) {
							// Help and credits share screen 9; the menu sprite frame left at 2 or
							// 4 decides which text it shows.
							helpScroll = 0;
							screen = 9;
							return;
						} else if(3 == menuSelection) {
							if(MusicPlayer.isEnabled()) {
								MusicPlayer.disable();
								menuSprite.setFrame(menuSprite.getFrameCount() - 1);
							} else {
								MusicPlayer.enable();
								MusicPlayer.play("main_menu_music", -1);
								menuSprite.setFrame(3);
							}
						} else if(4 == menuSelection) {
							helpScroll = 0;
							screen = 9;
							return;
						} else if(5 == menuSelection) {
							exitChoice = 1;
							screen = 20;
							return;
						}
					}
					break;

				case 1:
					if(UP == gameAction) {
						// The cursor moves only within opened shops.
						if(shopIndex > 0) {
							shopIndex--;
						}
					}
					if(DOWN == gameAction) {
						if(shopIndex < 4 && shopIndex < unlockedShop) {
							shopIndex++;
						}
					}
					if(FIRE == gameAction || -6 == lastKeyCode) {
						// The furthest shop starts at the level after the last one passed, so
						// unlockedLevel 2 gives level 3; earlier shops start at level 1.
						if(unlockedShop == shopIndex) {
							level = (short) (unlockedLevel + 1);
						} else {
							level = 1;
						}
						textPos = 0;
						textDone = false;
						briefingShown = false;
						stepIndex = 0;
						MusicPlayer.stopAll();
						animations.releaseAll();
						screen = 18;
						textPos = 0;
						// Greeting text; screen 2 swaps in the briefing once these pages run out.
						dialogBox.setText(DIALOGUES[0][shopIndex][random.randomInRange(0, DIALOGUES[0][shopIndex].length - 1)]);
						return;
					} else if(-7 == lastKeyCode) {
						stepIndex = 0;
						animations.releaseAll();
						screen = 14;
					}
					break;

				case 2:
					// The first press finishes typing the page; the next turns to the following
					// page.
					if(FIRE == gameAction || -6 == lastKeyCode) {

						if(textDone) {
							textPos++;
							textDone = false;
						} else {
							textDone = true;
						}
					}

					break;

				case 4:
					// Play keys go to the scene, which reads them on its next tick.
					gameScene.queueKey(lastKeyCode, gameAction);
					break;

				default:
					break;

				case 6:
					if(FIRE == gameAction || -6 == lastKeyCode) {

						if(textDone) {
							textPos++;
							textDone = false;
						} else {
							textDone = true;
						}
					}
					break;

				case 7:
					if(UP == gameAction && menuIndex > 0) {
						menuIndex--;
					}
					if(DOWN == gameAction && menuIndex < 2) {
						menuIndex++;
					}
					// The right soft key acts like Resume.
					if(-7 == lastKeyCode) {
						gameScene.accumulateTime();
						screen = 4;
						return;
					} else if(FIRE == gameAction || -6 == lastKeyCode) {
						if(0 == menuIndex) {
							gameScene.accumulateTime();
							screen = 4;
							return;
						} else if(1 == menuIndex) {
							if(MusicPlayer.isEnabled()) {
								MusicPlayer.disable();
							} else {
								MusicPlayer.enable();
							}
						} else if(2 == menuIndex) {
							// Return to title drops the scene, stops music and reloads the title
							// sprites.
							stepIndex = 0;
							gameScene = null;
							animations.releaseAll();
							MusicPlayer.stopAll();
							screen = 14;
							return;
						}
					}
					break;

				case 8:
					// Sound prompt: the choice takes effect at once, and FIRE moves on to title
					// setup.
					if(UP == gameAction) {
						MusicPlayer.enable();
						menuSelection = 0;
					}
					if(DOWN == gameAction) {
						MusicPlayer.disable();
						menuSelection = 1;
					}
					if(FIRE == gameAction) {
						screen = 10;
						return;
					}
					break;

				case 9:
					if(-7 == lastKeyCode) {
						screen = 0;
						return;
					}
					// Scrolling stops when the last of the five visible lines reaches the end, so
					// helpScroll tops out at length - 5, which is 22 for the 27 instruction lines.
					if(UP == gameAction && helpScroll > 0) {
						helpScroll--;
					}
					if(DOWN == gameAction) {
						if(2 == menuSprite.getFrame()) {
							if(helpScroll <= INSTRUCTIONS.length - (linesVisible + 1)) {
								helpScroll++;
							}
						} else {
							if(helpScroll <= CREDITS.length - (linesVisible + 1)) {
								helpScroll++;
							}
						}
					}
					break;

				case 11:
					if(UP == gameAction) {
						confirmYes = true;
					}
					if(DOWN == gameAction) {
						confirmYes = false;
					}
					if(FIRE == gameAction) {
						// Yes clears progress, saves it at once and loads the shop menu from shop
						// 0.
						if(confirmYes) {
							shopIndex = 0;
							shakeScreen();
							unlockedShop = 0;
							unlockedLevel = 0;
							allCleared = false;
							saveRecord();
							stepIndex = 0;
							animations.releaseAll();
							screen = 17;
						} else {
							screen = 0;
						}
						return;
					}
					break;

				case 20:
					if(UP == gameAction) {
						exitChoice = 0;
					}
					if(DOWN == gameAction) {
						exitChoice = 1;
					}
					// The right soft key or No goes back to the title; Yes saves progress and
					// exits through the midlet.
					if(-7 == lastKeyCode ||(FIRE == gameAction && 1 == exitChoice)) {
						screen = 0;
						return;
					} else if(FIRE == gameAction && 0 == exitChoice) {
						saveRecord();
						midlet.exitGame();
						return;
					}
					break;
			}
		}
		// Shop menu load: 16 frames, with sprites loaded only on the first.
		if(17 == screen) {
			loadCommonSprites();
			stepIndex++;
			if(16 == stepIndex) {
				screen = 1;
			}
		} else if(18 == screen) {
			loadIntroSprites();
			stepIndex++;
			if(2 == stepIndex) {
				MusicPlayer.play("cha_dialog", -1);
				screen = 2;
			}
		} else if(14 == screen) {
			loadLevelSprites();
			stepIndex++;
			if(9 == stepIndex) {
				screen = 10;
			}
		} else if(13 == screen) {
			loadLevelSprites();
			stepIndex++;
			if(9 == stepIndex) {
				screen = 8;
			}
		} else if(10 == screen) {
			for(int i = 0; i < lockSprites.length -1; i++) {
				lockSprites[i].setFrame(0);
			}
			lockSprites[lockSprites.length -1].setFrame(lockSprites[lockSprites.length -1].getFrameCount()-1);
			if(recordData[0] != -1) {
				menuSelection = 1;
			} else {
				menuSelection = 0;
			}
			menuSprite.setFrame(menuSelection);
			MusicPlayer.play("main_menu_music", -1);
			screen = 0;
		} else if(0 == screen) {
			titleSprite.nextFrame();
			// play the unlock animation of the newly opened shop once
			if(unlockPending) {
				// lockSprites[i] belongs to shop i + 1. It is painted while that shop is still
				// locked.
				lockSprites[unlockedShop -1].nextFrame();
				if(lockSprites[unlockedShop -1].isFinished()) {
					// Below the lock count the finished sprite rewinds to frame 0; otherwise it
					// stays on its last frame.
					if(unlockedShop < lockSprites.length) {
						lockSprites[unlockedShop -1].setFrame(0);
					} else {
						lockSprites[unlockedShop -1].setFrame(lockSprites[unlockedShop -1].getFrameCount()-1);
					}
					unlockPending = false;
				}
			}
		} else if(1 == screen) {
		} else if(2 == screen) {
			// The character animates on every fifth frame, four times a second at the 50 ms pace.
			if(0 == frameCounter % 5) {
				switch(shopIndex) {
					default:
						break;

					case 0:
						goofySprites[0].nextFrame();
						break;

					case 1:
						daisySprites[0].nextFrame();
						break;

					case 2:
						donaldSprites[0].nextFrame();
						break;

					case 3:
						minnieSprites[0].nextFrame();
						break;

					case 4:
						mickeySprites[0].nextFrame();
						break;
				}
			}
			// Typing that finished on its own counts as a fully shown page.
			if(dialogBox.isFinished() && !textDone) {
				textDone = true;
			}
			// Pages used up: the first time the briefing replaces the greeting, the second time
			// the challenge starts loading.
			if(textPos >= dialogBox.getPageCount()) {
				if(false == briefingShown) {
					textPos = 0;
					textDone = false;
					briefingShown = true;
					String briefing[] = { DIALOGUES[1][shopIndex][random.randomInRange(0, DIALOGUES[1][shopIndex].length - 1)] };
					// For shop 1 at level 2 this gives challenge number 2 and 14 questions.
					StringReplacer.replaceEach(briefing, new String[]{ "%d", "%d" }, new String[]{ String.valueOf(level), String.valueOf(QUESTION_COUNT_TABLE[shopIndex][level - 1]) });
					dialogBox.setText(briefing[0]);
				} else {
					stepIndex = 0;
					screen = 3;
					MusicPlayer.stopAll();
				}
			}
		} else if(3 == screen) {
			// Challenge load, one step per frame over 36 frames. Only slots 0, 1 and 4 get
			// mappers, matching the slots pickSteps can keep.
			if(0 == stepIndex) {
				animations.releaseAll();
			} else if(1 == stepIndex) {
				gameScene = new PuzzleScreen();
				gameScene.selectSprites();
				steps = new Mapper[6];
			} else if(2 == stepIndex) {
				steps[0] = new LevelGenerator();
				steps[0].consumeEvent(gameScene);
			} else if(3 == stepIndex) {
				steps[1] = new MoreOrLessScene();
				steps[1].consumeEvent(gameScene);
			} else if(4 == stepIndex) {
			} else if(5 == stepIndex) {
			} else if(6 == stepIndex) {
				steps[4] = new Board();
				steps[4].consumeEvent(gameScene);
			} else if(7 == stepIndex) {
			} else if(8 == stepIndex) {
				// Each mapper is tuned with the same shopIndex * 5 + level key and the
				// challengeLevels entry for its slot.
				steps[0].adjust(shopIndex * 5 + level, challengeLevels[0]);
			} else if(9 == stepIndex) {
				steps[1].adjust(shopIndex * 5 + level, challengeLevels[1]);
			} else if(10 == stepIndex) {
			} else if(11 == stepIndex) {
			} else if(12 == stepIndex) {
				steps[4].adjust(shopIndex * 5 + level, challengeLevels[4]);
			} else if(13 == stepIndex) {
			} else if(14 == stepIndex) {
				// Scene background and foreground sprites per shop; shop 3 gets two sprites
				// through setSprites.
				switch(shopIndex) {
					default:
						break;

					case 0:
						animations.selectGroup(82);
						animations.selectGroup(101);
						animations.loadPending();
						gameScene.setBackgroundSprite(animations.createCursor(82));
						gameScene.setSingleSprite(animations.createCursor(101));
						break;

					case 1:
						animations.selectGroup(81);
						animations.selectGroup(104);
						animations.loadPending();
						gameScene.setBackgroundSprite(animations.createCursor(81));
						gameScene.setSingleSprite(animations.createCursor(104));
						break;

					case 2:
						animations.selectGroup(79);
						animations.selectGroup(100);
						animations.loadPending();
						gameScene.setBackgroundSprite(animations.createCursor(79));
						gameScene.setSingleSprite(animations.createCursor(100));
						break;

					case 3:
						animations.selectGroup(80);
						animations.selectGroup(103);
						animations.selectGroup(102);
						animations.loadPending();
						gameScene.setBackgroundSprite(animations.createCursor(80));
						gameScene.setSprites(animations.createCursor(103), animations.createCursor(102));
						break;

					case 4:
						animations.selectGroup(78);
						animations.selectGroup(105);
						animations.loadPending();
						gameScene.setBackgroundSprite(animations.createCursor(78));
						gameScene.setSingleSprite(animations.createCursor(105));
						break;
				}
				// The sequence must exist before runStep at step 34.
				pickSteps();
			} else if(15 == stepIndex) {
				animations.selectGroup(118);
				animations.loadPending();
				cornerSprite = animations.createCursor(118);
			} else if(stepIndex > 15 && stepIndex < 34) {
				// Steps 16 to 33 hand the scene one sprite step each, counted from 16.
				gameScene.loadSpriteForStep(stepIndex, 16);
			} else if(34 == stepIndex) {
				runStep();
			}
			stepIndex++;
			if(36 == stepIndex) {
				screen = 4;
			}
		} else if(4 == screen) {
			// Tick result: 0 means the current mini-game ended, 2 the challenge ended, 3 open the
			// pause menu; other values keep playing.
			short result = (short) gameScene.tick();
			if(0 == result) {
				// Next mini-game: chosen as in runStep, but the scene keeps its counts, level and
				// shop, and startStage replaces startCountdown.
				steps[currentStep].onReset();
				currentStep = (short) stepSequence[stepCursor++];
				if(stepCursor >= stepSequence.length) {
					pickSteps();
				}
				if(5 == currentStep && !MusicPlayer.isEnabled()) {
					currentStep = (short) stepSequence[stepCursor++];
					if(5 == currentStep) {
						currentStep = (short) stepSequence[stepCursor++];
					}
				}
				if(stepCursor >= stepSequence.length) {
					pickSteps();
				}
				if(1 == currentStep) {
					gameScene.setBufferMode(true);
				} else {
					gameScene.setBufferMode(false);
				}
				if(2 != currentStep) {
					steps[currentStep].onEvent(shopIndex * 5 + level, gameScene);
				}
				if(3 == currentStep) {
					gameScene.startStage(true);
				} else {
					gameScene.startStage(false);
				}
				if(5 == currentStep) {
					gameScene.setSoundEnabled(false);
				} else {
					gameScene.setSoundEnabled(true);
				}
			} else if(2 == result) {
				stepIndex = 0;
				screen = 15;
			} else if(3 == result) {
				menuIndex = 0;
				screen = 7;
			}
		} else if(15 == screen) {
			// Result load. This block runs on two frames (stepIndex becomes 1, then 2), so the
			// dialogue line picked on the second frame is the one shown. The unlock outcome is the
			// same after both, because the first pass moves unlockedShop past shopIndex, or sets
			// it back to 4 with allCleared.
			steps[currentStep].onReset();
			animations.releaseAll();
			finishChallenge();
			textPos = 0;
			textDone = false;
			briefingShown = false;
			if(gameScene.isPassed()) {
				// resultSprite frame is shopIndex * 3 plus 0, 1 or 2 for levels 1, 3 and 5; shop 2
				// at level 3 uses frame 7. The last level of shop 4 uses its own sprite.
				if(1 == level) {
					resultSprite.setFrame(shopIndex * 3);
				}
				if(3 == level) {
					resultSprite.setFrame(shopIndex * 3 + 1);
				}
				if(5 == level) {
					if(shopIndex != 4) {
						resultSprite.setFrame(shopIndex * 3 + 2);
					}
				}
			}
			if(5 == level && gameScene.isPassed()) {
				dialogBox.setText(DIALOGUES[4][shopIndex][random.randomInRange(0, DIALOGUES[4][shopIndex].length - 1)]);
			} else if(gameScene.isPassed()) {
				dialogBox.setText(DIALOGUES[2][shopIndex][random.randomInRange(0, DIALOGUES[2][shopIndex].length - 1)]);
			} else {
				dialogBox.setText(DIALOGUES[3][shopIndex][random.randomInRange(0, DIALOGUES[3][shopIndex].length - 1)]);
			}
			// Passing a level in the furthest shop records it; passing level 5 there opens the
			// next shop, or sets allCleared after shop 4.
			if(gameScene.isPassed()) {
				if(unlockedShop == shopIndex) {
					unlockedLevel = level;
				}
				if(5 == level && unlockedShop == shopIndex) {
					unlockedShop++;
					unlockedLevel = 0;
					if(5 == unlockedShop) {
						unlockedShop--;
						allCleared = true;
					}
					if(!allCleared) {
						unlockPending = true;
					}
				}
			}
			saveRecord();
			stepIndex++;
			if(2 == stepIndex) {
				if(5 == level && 4 == shopIndex && gameScene.isPassed()) {
					MusicPlayer.play("all_level_up", -1);
				} else {
					MusicPlayer.play("cha_dialog", -1);
				}
				screen = 6;
			}
		} else if(5 == screen) {
			loadCommonSprites();
			stepIndex++;
			if(16 == stepIndex) {
				MusicPlayer.play("main_menu_music", -1);
				screen = 1;
			}
		} else if(6 == screen) {
			// The final clear animates its sprites every frame; other results animate on every
			// fifth frame.
			if(4 == shopIndex && 5 == level && gameScene.isPassed()) {
				clearSprite.nextFrame();
				resultSprite.nextFrame();
			} else if(0 == frameCounter % 5) {
				switch(shopIndex) {
					default:
						break;

					case 0:
						goofySprites[1].nextFrame();
						break;

					case 1:
						daisySprites[1].nextFrame();
						break;

					case 2:
						donaldSprites[1].nextFrame();
						break;

					case 3:
						minnieSprites[1].nextFrame();
						break;

					case 4:
						mickeySprites[1].nextFrame();
						break;
				}
			}
			if(dialogBox.isFinished() && !textDone) {
				textDone = true;
			}
			// Pages used up: after passing level 5 return to the shop menu; after the briefing
			// reload the challenge, one level up if passed; otherwise show the briefing for the
			// next or repeated challenge.
			if(textPos >= dialogBox.getPageCount()) {
				if(5 == level && gameScene.isPassed()) {
					stepIndex = 0;
					gameScene = null;
					animations.releaseAll();
					MusicPlayer.stopAll();
					screen = 5;
				} else if(briefingShown) {
					stepIndex = 0;
					MusicPlayer.stopAll();
					if(gameScene.isPassed()) {
						level++;
					}
					screen = 3;
				} else {
					textPos = 0;
					textDone = false;
					briefingShown = true;
					String briefing[] = { DIALOGUES[1][shopIndex][random.randomInRange(0, DIALOGUES[1][shopIndex].length - 1)] };
					String patterns[] = { "%d", "%d" };
					String values[] = new String[2];
					// After a pass the briefing names the next level: passing level 3 in shop 0
					// gives 4 and QUESTION_COUNT_TABLE[0][3] = 12. Level 5 passes never reach
					// here, so the column stays in range.
					if(gameScene.isPassed()) {
						values[0] = String.valueOf(level + 1);
						values[1] = String.valueOf(QUESTION_COUNT_TABLE[shopIndex][level]);
					} else {
						values[0] = String.valueOf(level);
						values[1] = String.valueOf(QUESTION_COUNT_TABLE[shopIndex][level - 1]);
					}
					StringReplacer.replaceEach(briefing, patterns, values);
					dialogBox.setText(briefing[0]);
				}
			}
		}
	}

	/**
	 * Stores unlockedShop * 5 + unlockedLevel as one byte in record 1, adding the record when the
	 * store is empty. Nothing is written while progress is -1 and -1, which gives -6; once
	 * everything is cleared 25 is stored, which the constructor reads back as allCleared.
	 */
	private void saveRecord() {
		recordData[0] = (byte) (unlockedShop * 5 + unlockedLevel);
		if(recordData[0] < 0) {
			return;
		}
		if(allCleared) {
			recordData[0] = 5 * 5;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("record", true);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		try {
			if(0 == store.getNumRecords()) {
				store.addRecord(recordData, 0, recordData.length);
			} else {
				store.setRecord(1, recordData, 0, recordData.length);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		try {
			store.closeRecordStore();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Per-slot tuning value passed to each mapper's adjust; all start at 1.
	 */
	public static short[] challengeLevels = { 1, 1, 1, 1, 1, 1 };

	/**
	 * Centres text horizontally; the bottom anchor sits half a line below the given y.
	 */
	final void drawCenteredText(Graphics g, String text, int line) {
		final int pos = (screenWidth - font.stringWidth(text)) / 2;
		g.drawString(text, pos, line + fontHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * The platform calls this when the canvas is hidden.
	 */
	protected final void hideNotify() {
		pauseGame();
	}

	/**
	 * getGameAction can throw IllegalArgumentException for an invalid key code; action 0 then
	 * matches no direction and not FIRE.
	 */
	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		try {
			gameAction = getGameAction(keyCode);
		} catch(Exception e) {
			gameAction = 0;
		}
		keyPending = true;
	}

	/**
	 * Places the corner sprite 5 pixels inside the bottom-right corner of the backdrop, which is
	 * drawn centred.
	 */
	private void drawCornerSprite(Graphics g) {
		cornerSprite.draw(g, screenWidth - cornerSprite.getWidth(0) - 5 - (screenWidth - backdropSprite.getWidth(0)) / 2,
				screenHeight - cornerSprite.getHeight(0) - 5 - (screenHeight - backdropSprite.getHeight(0)) / 2);
	}

	/**
	 * Clears a 208-pixel square, then shifts the origin by (208 - 176) / 2 = 16 so the 176-wide
	 * area is centred in it.
	 */
	protected final void paint(final Graphics g) {
		g.setColor(0,0,12);
		g.fillRect(0, 0, 208, 208);
		g.translate(16, 0);
		// On the first paint it takes the default font and builds the dialogue box 5/6 of the
		// width and 2.75 lines high.
		if(null == font) {
			font = g.getFont();
			textRenderer.setFont(font);
			dialogBox = new PagedText(textRenderer, "", 5 * screenWidth / 6, 2 * font.getHeight() + 3 * font.getHeight() / 4);
		}
		if(fontHeight == 0) {
			fontHeight = font.getHeight();
		}
		linesVisible = 5;
		// A failed load leaves null, so the next paint tries again.
		if(menuImage == null) {
			try{
				menuImage = Image.createImage( "/200.png" ) ;
			}catch( Exception ex ){
			}
		}
		// Each loading screen passes one less than the step count at which it ends.
		if(17 == screen) {
			drawLoadingBar(g, 15);
		} else if(18 == screen) {
			drawLoadingBar(g, 1);
		} else if(14 == screen) {
			drawLoadingBar(g, 8);
		} else if(5 == screen) {
			drawLoadingBar(g, 15);
		} else if(13 == screen) {
			drawLoadingBar(g, 8);
		} else if(8 == screen) {
			drawConfirm(g, "Enable Sound?", menuSelection);
		} else if(20 == screen) {
			drawConfirm(g, "Exit now?", exitChoice);
			drawCornerSprite(g);
		} else if(0 == screen) {
			g.setColor(0, 0, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			titleSprite.draw(g, screenWidth / 2, screenHeight / 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			// each menu label is an 11 pixel high strip of the menu image
			if(menuSelection == 0) {
				// Strips are not in selection order. Selection 0 uses strip 6, and selection 3
				// uses strip 2 or 3 depending on the sound state.
				g.drawRegion(menuImage, 0, 11*6, 59, 11, 0, screenWidth / 2+10-5, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);
			}
			if( menuSelection ==1 )
			{
				g.drawRegion(menuImage, 0, 11*0, 59, 11, 0, screenWidth / 2+10-5, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);
			}
			if( menuSelection == 2)
			{
				g.drawRegion(menuImage, 0, 11*1, 59, 11, 0, screenWidth / 2+10-3, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);
			}
			if(menuSelection ==3){
				if( MusicPlayer.isEnabled() )
					g.drawRegion(menuImage, 0, 11*2, 59, 11, 0, screenWidth / 2+10-5, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);
				else
					g.drawRegion(menuImage, 0, 11*3, 59, 11, 0, screenWidth / 2+10-5, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);	
			}
			if(menuSelection ==4){
				g.drawRegion(menuImage, 0, 11*4, 59, 11, 0, screenWidth / 2+10-3, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);	
			}
			if(menuSelection ==5){
				g.drawRegion(menuImage, 0, 11*5, 59, 11, 0, screenWidth / 2+10-3, screenHeight / 2+69, Graphics.TOP | Graphics.LEFT);	
			}
			// The lock of a just-opened shop stays drawn while its animation plays.
			if(unlockedShop-1 >= 0 && unlockPending) {
				lockSprites[unlockedShop-1].draw(g, screenWidth / 2, screenHeight / 2);
			}
			// Draws locks for every shop above unlockedShop; starting from -1 with no progress,
			// all four are drawn.
			for(int i = unlockedShop ; i < lockSprites.length - 1; i++) {
				if(i >= 0) {
					lockSprites[i].draw(g, screenWidth / 2, screenHeight / 2);
				}
			}
			if(allCleared) {
				lockSprites[lockSprites.length-1].draw(g, screenWidth / 2, screenHeight / 2);
			}
		} else if(9 == screen) {
			// Lines are 1.5 font heights apart; the clip height is 5/6 of the screen rounded down
			// to whole lines.
			int yoff = font.getHeight()/2;
			int firstLineY = screenHeight/10 + yoff/2 + yoff/4;
			backdropSprite.draw(g, screenWidth / 2, screenHeight / 2);
			g.setClip(0, screenHeight / 10, screenWidth, 5*screenHeight / 6 / font.getHeight() * font.getHeight());
			if(2 == menuSprite.getFrame()) {
				g.setColor(240, 210, 80);
				for(int i = 0; i < linesVisible; i++) {
					int k = (helpScroll + i) % INSTRUCTIONS.length;
					drawCenteredText(g, INSTRUCTIONS[k], firstLineY + (yoff + fontHeight) * i);
				}
			} else {
				g.setColor(240, 210, 80);
				for(int i = 0; i < linesVisible; i++) {
					int k = (helpScroll + i) % CREDITS.length;
					drawCenteredText(g, CREDITS[k], firstLineY + (yoff + fontHeight) * i);
				}
			}
			drawCornerSprite(g);
		} else if(1 == screen) {
			for(int i = 0; i < 5; i++) {
				if(i <= unlockedShop) {
					menuLabels[i] = SHOP_LABELS[i];
				} else {
					menuLabels[i] = "Locked";
				}
			}

			drawMenu(g, shopIndex, 5, menuLabels);
			drawCornerSprite(g);
		} else if(2 == screen) {
			drawBackground(g);
			switch (shopIndex) {
				default:
					break;

				case 0:
					goofySprites[0].draw(g, screenWidth / 2, screenHeight / 2);
					break;

				case 1:
					daisySprites[0].draw(g, screenWidth / 2, screenHeight / 2);
					break;

				case 2:
					donaldSprites[0].draw(g, screenWidth / 2, screenHeight / 2);
					break;

				case 3:
					minnieSprites[0].draw(g, screenWidth / 2, screenHeight / 2);
					break;

				case 4:
					mickeySprites[0].draw(g, screenWidth / 2, screenHeight / 2);
					break;
			}
			drawTextBox(g);
			drawBlinkArrow(g);
		} else if(3 == screen) {
			drawLoadingBar(g, 35);
		} else if(4 == screen) {
			gameScene.renderScene(g);
		} else if(15 == screen) {
			drawLoadingBar(g, 1);
		} else if(7 == screen) {
			// Eleven bands screenHeight / 10 high cover the screen, the red fading from 215 by 12
			// per band down to 95.
			int rowH = screenHeight / 10;
			for(int i = 0; i < 11; i++) {
				g.setClip(0,i*rowH, screenWidth, rowH);
				g.setColor(215-i*12, 0, 0);
				g.fillRect(0, i*rowH, screenWidth, rowH);
			}
			// With height 208 the three buttons are 26 high at y 42, 90 and 138.
			int buttonWidth = 2 * screenWidth / 3;
			int buttonHeight = screenHeight / 8;
			int buttonSpace = (80) * screenHeight / 100;
			for(int idx = 0; idx < 3; idx++) {
				String text = null;
				if(menuIndex == idx) {
					g.setColor(95, 115, 150);
				} else {
					g.setColor(208,228,228);
				}
				g.setClip((screenWidth - buttonWidth) / 2, 10 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight, buttonWidth, buttonHeight);
				g.fillRect((screenWidth - buttonWidth) / 2, 10 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight, buttonWidth, buttonHeight);
				if(0 == idx) {
					text = "Resume";
				} else if(1 == idx) {
					if(MusicPlayer.isEnabled()) {
						text = "Sound on";
					}
					else {
						text = "Sound off";
					}
				} else if(2 == idx) {
					text = "Return to title";
				}
				g.setColor(240, 210, 80);
				g.setClip((screenWidth - buttonWidth) / 2, 10 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight, buttonWidth, buttonHeight);
				g.drawRect((screenWidth - buttonWidth) / 2, 10 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight, buttonWidth-1, buttonHeight-1);
				int x = (screenWidth - buttonWidth) / 2 + (buttonWidth - g.getFont().stringWidth(text)) / 2;
				int centerY = 10 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight + (buttonHeight - g.getFont().getHeight()) / 2;
				g.drawString(text, x-1, centerY-1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x+1, centerY-1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x-1, centerY+1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x+1, centerY+1, Graphics.TOP | Graphics.LEFT);
				g.setColor(100, 20, 10);
				g.drawString(text, x, centerY, Graphics.TOP | Graphics.LEFT);
				clipRect[0] = (screenWidth - buttonWidth) / 2;
				clipRect[1] = 10 * screenHeight / 100 + (idx + 1) * (buttonSpace - 3 * buttonHeight) / 4 + idx * buttonHeight;
				clipRect[2] = buttonWidth;
				clipRect[3] = buttonHeight;
			}
		} else if(11 == screen) {
			String s = "Previous record will be removed, continue?";
			if(confirmYes) {
				drawConfirm(g, s, 0);
			} else {
				drawConfirm(g, s, 1);
			}
		} else if(6 == screen) {
			drawBackground(g);
			if(4 == shopIndex && 5 == level && gameScene.isPassed()) {
				clearSprite.draw(g, screenWidth / 2, screenHeight / 2);
				resultSprite.draw(g, screenWidth / 2, screenHeight / 2);

				bonusSprite.draw(g, screenWidth / 2, screenHeight / 2);
			} else {
				switch(shopIndex) {
					default:
						break;

					case 0:
						goofySprites[1].draw(g, screenWidth / 2, screenHeight / 2);
						break;

					case 1:
						daisySprites[1].draw(g, screenWidth / 2, screenHeight / 2);
						break;

					case 2:
						donaldSprites[1].draw(g, screenWidth / 2, screenHeight / 2);
						break;

					case 3:
						minnieSprites[1].draw(g, screenWidth / 2, screenHeight / 2);
						break;

					case 4:
						mickeySprites[1].draw(g, screenWidth / 2, screenHeight / 2);
						break;
				}
				// Passed odd levels overlay the resultSprite frame chosen in screen 15.
				if(gameScene.isPassed()) {
					if(1 == level || 3 == level || 5 == level) {
						resultSprite.draw(g, screenWidth / 2, screenHeight / 2);
					}
				}
			}
			drawTextBox(g);
			drawBlinkArrow(g);
		}
	}

	/**
	 * Loops forever: one update and one synchronous repaint, then a sleep for the rest of a 50 ms
	 * frame, about 20 frames per second; a slow frame is not made up. An exception is printed and
	 * the loop goes on.
	 */
	public final void run() {
		while(true) {
			long startTick = System.currentTimeMillis();
			try {
				updateState();
				this.frameCounter++;
				repaint();
				serviceRepaints();
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				long elapsed;
				long frameTime = 50L;
				if((elapsed = System.currentTimeMillis() - startTick) < frameTime) {
					Thread.sleep(frameTime - elapsed);
				}
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The platform calls this when the canvas is shown again.
	 */
	protected final void showNotify() {
		resumeGame();
	}
	
	/**
	 * Shared random source for dialogue variants, mini-game order and shakeScreen.
	 */
	public static final RandomUtil random = new RandomUtil();

}
