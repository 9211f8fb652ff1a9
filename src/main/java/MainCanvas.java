/*
 * Runs the game's menus, shop dialogs, loading screens and challenge rounds on one full-screen
 * canvas as a state machine keyed by the short field state. The run loop calls updateGame, then
 * repaint and serviceRepaints, about every 50 ms. keyPressed only records the key, and updateGame
 * applies it once per tick before doing the current state's per-frame work, while paint draws
 * whatever that state needs. Assets come from the shared animLoader in numbered steps counted by
 * stepCounter, so loading screens can show progress, and each reset of the loader is followed by
 * rebuilding what the next states draw. Progress is kept in one byte, shopCleared * 5 + subLevel,
 * in record 1 of the "record" store; the constructor reads it and saveProgress writes it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the screen and the game loop: paint and keyPressed are called by the platform,
 * and run drives updateGame, with all fields shared between them without locking.
 */
final class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Credits and support text for the scrolling screen of state 9, used whenever the cursor frame
	 * is not 2; lines are drawn modulo the array length, and the empty strings give blank rows.
	 */
	public static final String infoLines[] = { "Year of the Mouse",
			"Version 1.0.0", "Customer Support", "Hotline:",
			"[00]5550-0100", "Customer Support", "Email:",
			"help@support.example", "", "Production Team", "", "Producer", "Alex Doe",
			"Project Manager", "Sam Roe", "Game Designer", "Kim Poe", "Game Developer",
			"Lee Moe  Jay Voe", "Art Director", "Pat Loe", "Art Designer", "Ray Coe",
			"Music", "Max Joe", "Technical Support", "Ann Zoe", "QA", "" };

	/**
	 * Shared loader for every Animation in this class; buildAnimation takes an index into its
	 * data. State 3, Return to title, the final path of state 6 and state 15 each call reset on it
	 * before building again.
	 */
	public static TileMap animLoader = new TileMap("GameAnis.ani");

	/**
	 * Shop dialog texts: [0] welcome, [1] challenge intro, [2] success,
	 * [3] failure, [4] all challenges of the shop completed.
	 */
	public static final String[][][] dialogTexts = {
			{
					{ "Hi Friend! Welcome to \"Goofy's Kite Paradise\" where there are whole lots of fun waiting for you!",
							"I am happy to serve you at \"Goofy's Kite Paradise\".",
							"Enjoy yourself and have fun here!" },
					{ "Hi! Welcome to \"Daisy's Fashion Shop\"!",
							"Thank you for coming to \"Daisy's Fashion Shop\", where we provide the world's best fashion brands!",
							"In this shop, you will find many beautiful clothings which you won't want to miss." },
					{ "Happy Lunar New Year! Welcome to \"Donald's Fireworks Shop\".",
							"Nice seeing you here.",
							"Enjoy and have fun in my shop!" },
					{ "Gong Xi Fa Cai. Welcome to \"Minnie's Bakery Shop\".",
							"I am so happy to see you here.",
							"I have prepared many exciting events for you. Enjoy!" },
					{ "Happy Lunar New Year my friend.",
							"Welcome to \"Mickey's Calligraphy Shop\".",
							"This is \"Mickey's Calligraphy Shop\". I hereby wishes you a Happy and Prosperous New Year!" } },
			{
					{ "Goofy is about to challenge level %d! You have to answer %d questions correctly in 1 minute!",
							"Next is \"Goofy's Kite Paradise\" challenge number %d. To pass this level, you have to answer %d questions correctly in 1 minute!" },
					{ "\"Daisy's Fashion Shop\" challenge number %d starts now! You have to answer %d questions correctly in 1 minute!",
							"\"Daisy's Fashion Shop\" challenge number %d party starts now! To pass this challenge, you have to answer %d questions correctly within 1 minute!" },
					{ "Warning! Coming up is \"Donald's Fireworks Shop\" challenge number %d. You have to answer %d questions correctly within 1 minute!",
							"Beware of \"Donald's Fireworks Shop\" challenge number %d! To pass this challenge, you have to answer %d questions correctly in 1 minute!" },
					{ "Get ready for \"Minnie's Bakery Shop\" challenge number %d. You have to answer %d questions correctly in 1 minute!",
							"Good luck in completing challenge number %d in \"Minnie's Bakery Shop\". To complete this challenge, you have to answer %d questions correctly within 1 minute!" },
					{ "Coming up next is \"Mickey's Calligraphy Shop\" challenge number %d. You have to answer %d questions correctly in 1 minute!",
							"Do your best in \"Mickey's Calligraphy Shop\" challenge number %d! To pass this challenge, you have to answer %d questions correctly in 1 minute!" } },
			{
					{ "That's great, my friend!",
							"Well done my friend!", "Yeah! You have made it!" },
					{ "Cool! Excellent job!", "Wow, you are my hero!",
							"This is unbelievable!" },
					{ "You are the best!", "Great job!",
							"Congratulation, you have successfully completed this challenge!" },
					{ "Great job!", "Well done! You have completed this round.",
							"You are the best." },
					{ "See, I knew you can do it!", "Good work!",
							"Well done my friend!" } },
			{
					{ "That's ok my friend, Keep it up!",
							"You need to work harder my friend.",
							"Don't be sad, you can do it!" },
					{ "Don't give up, let's do this again!",
							"Don't despair, you can do it!",
							"No pain no gain. Quick try again!" },
					{ "I am sure you can do better, try again!",
							"You are almost there. Keep it up!",
							"Don't be sad, you can do it!" },
					{ "You can do better.",
							"Practice more and you can do it.",
							"I believe you can pass this challenge in the next round." },
					{ "Having some problem here? Try again and I am sure you can make it.",
							"Don't be afraid of failure, practice more and you will become the winner.",
							"Work harder and you will make it" } },
			{
					{ "Hi friend, you have completed all the challenges in my shop. Why not go to my friends' shops for more exciting challenges. " },
					{ "Hey, looks like you have completed all the challenges here. Go to my friends' shops for more fun challenges." },
					{ "You have completed all the challenges. Why not take a look at my friends' shops for more interesting stuff." },
					{ "You have completed all the challenges we have for you. Looks like my friends have got more exciting challenges for you. Have fun there!" },
					{ "<Year of the Mouse> would like to wish you a Happy and Prosperous Lunar New Year! Gong Xi Fa Cai! " } } };

	/**
	 * Number of correct answers a challenge needs, indexed [shopIndex][challengeIndex - 1]; it
	 * fills the second %d of an intro text, so shop 1 challenge 2 asks for 14.
	 */
	public static final short levelTargets[][] = {
			{ 6, 8, 10, 12, 14 },
			{ 12, 14, 16, 18, 20 },
			{ 12, 13, 14, 15, 17 },
			{ 12, 13, 14, 15, 17 },
			{ 12, 13, 14, 15, 17 } };

	/**
	 * Text scrolled in state 9 when the cursor frame is 2, that is after main menu entry 2; each
	 * string is one screen line, because drawString does no wrapping.
	 */
	public static final String welcomeLines[] = { "Welcome to",
			"<Year of the Mouse>", "In this Lunar Year of", "2008, Goofy, Daisy,",
			"Donald, Minnie and", "Mickey Mouse have", "prepared some",
			"exciting events just", "for you.", "There is a whole",
			"range of wonderful", "puzzle games which", "Mickey and friends",
			"have prepared", "together with their", "blessings to you for",
			"this Lunar New Year.", "Instruction:",
			"[UP/DOWN/LEFT/", "RIGHT or NUM 2/", "8/4/6 Key]:",
			"Switch between", "different option", "modes.", "[OK/NUM5 Key]:",
			"OK/Confirm.", "LSK: Pause Menu" };

	/**
	 * Screen size all layout is computed from; the constructor and paint derive every position
	 * from these two values rather than from getWidth or getHeight.
	 */
	public static short screenHeight = 320;
	public static short screenWidth = 240;

	/**
	 * Set once every challenge of all five shops is passed; it is saved as the byte 25, makes
	 * Continue open at shop 0 and makes the title draw the last progress mark.
	 */
	private boolean allCleared;
	private Animation endingFront;
	private Animation endingBack;
	private Animation cornerSprite;
	private Animation backdrop;
	/**
	 * Each character array holds slot 0, the sprite of the shop dialog in state 2, and slot 1, the
	 * sprite of the result dialog in state 6.
	 */
	private Animation daisySprites[];
	private Animation goofySprites[];
	private Animation minnieSprites[];
	private Animation mickeySprites[];
	private Animation donaldSprites[];
	private Animation levelMeter;
	/**
	 * Six shop-selection icons: 0 to 4 follow the shops and index 5 is drawn with them but never
	 * highlighted.
	 */
	private Animation shopIcons[];
	/**
	 * False while a dialog shows its opening text (welcome in state 2, result in state 6) and true
	 * once the challenge intro with its two %d values is up; when that intro runs out, the next
	 * challenge loads.
	 */
	private boolean questionPhase;
	private Animation endingBadge;
	/**
	 * Counts run-loop frames; character animations step on every fifth tick and the arrow shows on
	 * ticks 0 to 2 of every 8.
	 */
	private short frameTick;
	/**
	 * Game action of the last key, or 0 when getGameAction rejects the code; lastKeyCode keeps the
	 * raw code so the soft keys -6 and -7 can still be tested.
	 */
	private int gameAction;
	private GameMidlet midlet;
	/**
	 * One picture per shop for the selection screen, drawn for shopIndex.
	 */
	private Animation characterSprites[];
	public static final RandomUtil random = new RandomUtil();
	/**
	 * Title-screen progress marks: indices 0 to 3 follow shopCleared and index 4 is drawn only
	 * when allCleared; each is built non-looping so an unlock animation can end.
	 */
	private Animation[] progressMarks = new Animation[5];
	/**
	 * Current challenge within the shop, 1 to 5; it selects levelTargets column challengeIndex - 1
	 * and, with shopIndex, forms the level number shopIndex * 5 + challengeIndex given to every
	 * stage handler.
	 */
	private short challengeIndex = 1;
	/**
	 * Current screen. 13 and 14 are the start-up and Return-to-title loaders, 10 the menu reset, 0
	 * the main menu, 1 shop selection, 2 the shop dialog, 3 challenge loading, 4 play, 15 result
	 * bookkeeping, 6 the result dialog, 5 the reload after a fifth challenge, 7 the pause menu, 8
	 * the sound prompt, 9 scrolling text, 11 the overwrite prompt, 12 paused and 20 the exit
	 * prompt.
	 */
	private short state = 13;
	/**
	 * One-byte save buffer holding shopCleared * 5 + subLevel, or 25 once all is cleared; -1 means
	 * no record was read.
	 */
	private byte[] saveData = { -1 };
	/**
	 * Highest shop open for play, with subLevel the number of challenges passed in it; both are -1
	 * until a game starts or a record loads, and shopCleared stays at 4 after the last shop is
	 * done.
	 */
	private short shopCleared = -1;
	private short subLevel = -1;
	/**
	 * State to return to after a pause; pauseGame stores it and resumeGame restores it.
	 */
	private short previousState = state;
	private short scrollOffset;
	/**
	 * Two-press paging for the dialog box: false while the page types out through paintTyped, true
	 * once it is shown whole, either after the typing finishes or after one FIRE; the next FIRE
	 * then turns the page.
	 */
	private boolean advanceToggle;
	/**
	 * Set when a shop's fifth challenge opens the next shop, so the title screen plays
	 * progressMarks[shopCleared - 1] once before settling it.
	 */
	private boolean pendingUnlock;
	/**
	 * Exit prompt choice: 0 is Yes and 1 is No.
	 */
	private short exitChoice;
	private boolean clearConfirmed;
	private int lastKeyCode;
	private boolean keyPending;
	/**
	 * Index into stageHandlers of the mini-game being played, taken from stageSequence.
	 */
	private short currentStage;
	private Animation menuSprite;
	private short spriteX;
	private short spriteY;
	/**
	 * Step number shared by the loading states 13, 14, 5, 3 and 15; whoever enters one of them
	 * sets it to 0 first, and drawLoadingBar scales the bar from it.
	 */
	private short stepCounter;
	private Animation titleBackground;
	private Animation blessingAnim;
	private TextRenderer textRenderer;
	private Animation menuCursor;
	private PagedText textBox;
	/**
	 * Current page of textBox; reaching getPageCount ends the text.
	 */
	private short pageIndex;
	private Animation bgSprite;
	/**
	 * Pause menu highlight, 0 for Resume or 2 for Return to title.
	 */
	private short menuSelection;
	private Animation buttonTiles;
	/**
	 * Six mini-game handlers built in state 3; slots 2 and 3 are linked, because slot 3 is fed the
	 * shape of slot 2 and slot 2 is loaded and built with slot 3.
	 */
	private ScriptHandler[] stageHandlers;
	private BattleScene gameCore;
	private short sequenceIndex;
	/**
	 * Stage order from randomSequence(0, 6), consumed through sequenceIndex and drawn again once
	 * used up.
	 */
	private int[] stageSequence;
	private boolean soundWasOn;
	/**
	 * Main menu entry 0 to 5, also used as the highlighted row of the sound prompt in state 8.
	 */
	private short menuIndex;
	private Font font;
	public int lineHeight = 0;
	/**
	 * Scratch rectangle of x, y, width and height handed to Painter.paintFrame for each pause-menu
	 * button.
	 */
	public static int buttonRect[] = new int[4];
	private short shopIndex;
	private Image titleImage = null;
	/**
	 * Rows of scrolling text per screen, recomputed in every paint as half the screen height over
	 * lineHeight; with 16 px lines on 320 px it is 10.
	 */
	private static int linesPerScreen;

	public MainCanvas(GameMidlet midlet) {
		stepCounter = 0;
		this.midlet = midlet;

		setFullScreenMode(true);

		// Header and footer bands scale from a 320 px design height: at 320 they are 55 and 20 px,
		// leaving FrameLayout a 240 by 245 area starting at y 55.
		BattleScene.headerHeight = (short) (screenHeight * 55 / 320);
		BattleScene.footerHeight = (short) (screenHeight * 20 / 320);
		FrameLayout.setArea(0, BattleScene.headerHeight, screenWidth,
				screenHeight - BattleScene.headerHeight
						- BattleScene.footerHeight);
		shopIcons = new Animation[6];
		characterSprites = new Animation[5];
		daisySprites = new Animation[2];
		minnieSprites = new Animation[2];
		mickeySprites = new Animation[2];
		goofySprites = new Animation[2];
		donaldSprites = new Animation[2];
		textRenderer = new TextRenderer();

		// Reads the saved byte from record 1. If the store cannot be opened, rs stays null, and
		// any failure on the read is swallowed, leaving saveData[0] at -1, which the rest of the
		// class treats as no saved game.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("record", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			byte[] data;
			if ((data = rs.getRecord(1)) != null) {
				saveData[0] = data[0];
			}
		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Decodes the byte: 13 gives shop 2 with 3 challenges passed. The value 25 decodes to shop
		// 5, which does not exist, so it becomes shop 4 with allCleared set.
		if (saveData[0] != -1) {
			shopCleared = (short) (saveData[0] / 5);
			subLevel = (short) (saveData[0] % 5);
			if (5 == shopCleared && 0 == subLevel) {
				allCleared = true;
				shopCleared = 4;
			}
		}
	}

	/**
	 * Restores the state saved by pauseGame and restarts the music.
	 */
	public final void resumeGame() {
		// Only with the sound on does gameplay (state 4) come back into the pause menu. With the
		// sound off it resumes play directly, and the time away is kept out of the round.
		state = previousState;
		// Only states 0, 1, 9, 2 and 6 restart music, with the tracks those states start with in
		// updateGame, and the final win in state 6 gets its own track.
		if (soundWasOn) {
			SoundManager.enable();
			if (0 == state || 1 == state || 9 == state) {
				SoundManager.playMusic("main_menu_music", -1);
			} else if (2 == state) {
				SoundManager.playMusic("cha_dialog", -1);
			} else if (6 == state) {
				if (4 == shopIndex && 5 == challengeIndex && gameCore.isPassed()) {
					SoundManager.playMusic("all_level_up", -1);
				} else {
					SoundManager.playMusic("cha_dialog", -1);
				}
			} else if (4 == state) {
				// gameplay resumes into the pause menu
				menuSelection = 0;
				state = 7;
			}
			try {
				// Blocks the calling thread for one second after sound is re-enabled; this is
				// skipped when the sound was off.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (4 == state) {
			gameCore.addElapsedTime();
		}
	}

	/**
	 * Stops the sound and switches to the paused state.
	 */
	public final void pauseGame() {
		// The sound setting is recorded before it is switched off, so resumeGame turns it back on
		// only if it was on.
		soundWasOn = SoundManager.isEnabled();
		SoundManager.disable();
		// markStart here pairs with the addElapsedTime call made when play resumes, from
		// resumeGame or from the pause menu.
		if (4 == state) {
			gameCore.markStart();
		}
		// State 12 has no branch in updateGame or paint, so nothing advances or is drawn until
		// resumeGame restores the old state.
		previousState = state;
		state = 12;
	}

	/**
	 * Fills the screen with the dialog colour of shopIndex; shops 1 and 2 share one colour and
	 * shops 0 and 3 another, and any other index keeps the current colour.
	 */
	private void drawBackground(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (shopIndex) {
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
		default:
			break;
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a 5 px bar 8 px above the bottom edge, stepCounter / total of screenWidth - 2 wide; at
	 * 240 px with total 28 and step 14 it is 119 px. Callers pass the step count their loader ends
	 * at: 28 for the asset loaders, 35 for state 3 and 1 for state 15.
	 */
	private void drawLoadingBar(Graphics g, int total) {
		g.setColor(0, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		g.fillRect(1, screenHeight - 5 - 8, (screenWidth - 2) * stepCounter / total, 5);
		g.drawString("Loading...", (screenWidth - g.getFont().stringWidth("Loading...")) / 2, (screenHeight - g.getFont().getHeight()) / 2, 0);
	}

	/**
	 * Blinks a downward triangle at the bottom centre, visible on 3 of every 8 frames. At 240 by
	 * 320 its base runs from x 110 to 130 at y 309 and its tip is at y 319; the colour is ARGB
	 * with full alpha, as DirectGraphics fills take it.
	 */
	private void drawArrowMark(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int arrW = screenHeight / 30;
		int x = screenWidth / 2;
		int y = screenHeight - arrW - 1;
		int arrowColor = 0xFFFAD200;
		if ((frameTick % 8) < 3) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			directGraphics.fillTriangle(x - arrW, y, x + arrW, y, x, y + arrW, arrowColor);
		}
	}

	/**
	 * Draws a prompt over bgSprite with Yes on the row at 3/5 of the height and No one font height
	 * below; states 8, 11 and 20 pass their choice field as selectedRow.
	 */
	private void drawConfirmDialog(final Graphics g, String text, int selectedRow) {
		bgSprite.draw(g, screenWidth / 2, screenHeight / 2);
		g.setColor(0xFF, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The highlight sits behind row selectedRow, 0 for Yes and 1 for No. The rows start at 3/5 of the
		// height, one font height apart.
		g.fillRect((screenWidth - screenWidth / 2) / 2,
				(3 * screenHeight / 5) + selectedRow
						* (g.getFont().getHeight()) - 1, (screenWidth / 2),
				g.getFont().getHeight() + 2);
		g.setColor(0xf0, 0xd2, 0x50);
		// The prompt is laid out by textRenderer.drawLines in the box starting at x = width / 20
		// and y = height / 4.
		textRenderer.drawLines(g, text, screenWidth / 20, screenHeight / 4, 18 * screenWidth / 20, 3 * screenHeight / 4, 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		String yes = "Yes";
		g.setColor(0xf0, 0xd2, 0x50);
		g.drawString(yes, (screenWidth - g.getFont().stringWidth(yes)) / 2, (3 * screenHeight / 5), Graphics.TOP | Graphics.LEFT);
		g.setColor(0xf0, 0xd2, 0x50);
		String no = "No";
		g.drawString(no, (screenWidth - g.getFont().stringWidth(no)) / 2,
				(3 * screenHeight / 5) + g.getFont().getHeight(), Graphics.TOP
						| Graphics.LEFT);
	}

	/**
	 * Blacks out a band at the top and bottom, each (height - 19/40 of height) / 2 tall, which is
	 * 84 px at 320, and writes the current page of textBox in the bottom band, centred across;
	 * advanceToggle chooses the whole page or the typed reveal.
	 */
	private void drawTextPanel(Graphics g) {
		int panelHgt = (screenHeight - 19 * screenHeight / 40) / 2;
		g.setColor(0x0, 0x0, 0x0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, panelHgt);
		g.fillRect(0, screenHeight - panelHgt, screenWidth, panelHgt);
		g.setColor(0xff, 0xff, 0xff);
		if (advanceToggle) {
			textBox.paintPage(g, pageIndex, (screenWidth - textBox.getWidth()) / 2, screenHeight - panelHgt, 0);
			return;
		}
		textBox.paintTyped(g, pageIndex, (screenWidth - textBox.getWidth()) / 2, screenHeight - panelHgt, 0);
	}

	/**
	 * Rebuilds slot 1 of the current shop's sprite pair from the same animation index that
	 * loadStepAssets puts in slot 0, for the result dialog; it runs just after animLoader.reset in
	 * state 15.
	 */
	private void loadCharacterAnim() {
		switch (shopIndex) {
		case 0:
			goofySprites[1] = animLoader.buildAnimation(2 * 75 + 1);
			break;
		case 1:
			daisySprites[1] = animLoader.buildAnimation(2 * 76 + 1);
			break;
		case 2:
			donaldSprites[1] = animLoader.buildAnimation(2 * 45 + 1);
			break;
		case 3:
			minnieSprites[1] = animLoader.buildAnimation(2 * 74 + 1);
			break;
		case 4:
			mickeySprites[1] = animLoader.buildAnimation(2 * 77 + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the panel background and button tiles used by the pause menu and prompts, and puts
	 * the pause cursor on Resume.
	 */
	private void loadTitleSprites() {
		menuSelection = 0;
		bgSprite = animLoader.buildAnimation(2 * 89);
		buttonTiles = animLoader.buildAnimation(2 * 92 + 1);
	}

	/**
	 * Starts a new stage order and reads it from its first entry.
	 */
	private void shuffleSequence() {
		sequenceIndex = 0;
		stageSequence = random.randomSequence(0, 6);
	}

	/**
	 * Chooses the result art in state 15: the ending set for passing challenge 5 of shop 4, a
	 * result sprite plus endingBadge for passing challenge 1, 3 or 5 elsewhere, and the shop's
	 * usual sprite for other passes and for every failure.
	 */
	private void loadLevelSprites() {
		if (gameCore.isPassed()) {
			if (4 == shopIndex && 5 == challengeIndex) {
				endingFront = animLoader.buildAnimation(2 * 78);
				endingBack = animLoader.buildAnimation(2 * 78 + 1);
				endingBadge = animLoader.buildAnimation(2 * 79);
				endingBadge.setLoop(false);
			} else if (1 == challengeIndex
					|| 3 == challengeIndex
					|| 5 == challengeIndex) {
				switch (shopIndex) {
				case 0:
					goofySprites[1] = animLoader.buildAnimation(152);
					break;
				case 1:
					daisySprites[1] = animLoader.buildAnimation(154);
					break;
				case 2:
					donaldSprites[1] = animLoader.buildAnimation(92);
					break;
				case 3:
					minnieSprites[1] = animLoader.buildAnimation(150);
					break;
				case 4:
					mickeySprites[1] = animLoader.buildAnimation(187);
					break;
				default:
					break;
				}
				// state 15 sets this badge's frame to shopIndex * 3 plus 0, 1 or 2 for challenge
				// 1, 3 or 5.
				endingBadge = animLoader.buildAnimation(186);
			} else {
				loadCharacterAnim();
			}
		} else {
			loadCharacterAnim();
		}
	}

	/**
	 * Builds one asset per call, chosen by stepCounter 0 to 27, so a loading state can spread the
	 * work over many frames and draw progress between them; other values build nothing. The
	 * callers keep calling it until stepCounter reaches 29.
	 */
	private void loadStepAssets() {
		if (0 == stepCounter) {
			bgSprite = animLoader.buildAnimation(2 * 89);
			cornerSprite = animLoader.buildAnimation(2 * 97 + 1);
		} else if (1 == stepCounter) {
			levelMeter = animLoader.buildAnimation(2 * 47);
		} else if (2 == stepCounter) {
			menuSprite = animLoader.buildAnimation(2 * 50);
			menuSprite.setLoop(false);
		} else if (3 == stepCounter) {
			backdrop = animLoader.buildAnimation(93);
		} else if (4 == stepCounter) {
			shopIcons[5] = animLoader.buildAnimation(2 * 50 + 1);
		} else if (5 == stepCounter) {
			shopIcons[0] = animLoader.buildAnimation(2 * 51 + 1);
		} else if (6 == stepCounter) {
			shopIcons[1] = animLoader.buildAnimation(2 * 51);
		} else if (7 == stepCounter) {
			shopIcons[2] = animLoader.buildAnimation(2 * 52 + 1);
		} else if (8 == stepCounter) {
			shopIcons[3] = animLoader.buildAnimation(2 * 52);
		} else if (9 == stepCounter) {
			shopIcons[4] = animLoader.buildAnimation(2 * 53);
		} else if (10 == stepCounter) {
			blessingAnim = animLoader.buildAnimation(2 * 87);
		} else if (11 == stepCounter) {
			characterSprites[1] = animLoader.buildAnimation(2 * 47 + 1);
		} else if (12 == stepCounter) {
			characterSprites[0] = animLoader.buildAnimation(2 * 48);
		}

		else if (13 == stepCounter) {
			characterSprites[2] = animLoader.buildAnimation(2 * 48 + 1);
		}

		else if (14 == stepCounter) {
			characterSprites[3] = animLoader.buildAnimation(2 * 49);
		}

		else if (15 == stepCounter) {
			characterSprites[4] = animLoader.buildAnimation(2 * 49 + 1);
		} else if (16 == stepCounter) {
			titleBackground = animLoader.buildAnimation(2 * 74);
		} else if (17 == stepCounter) {
			menuCursor = animLoader.buildAnimation(2 * 82);
		} else if (18 == stepCounter) {
			daisySprites[0] = animLoader.buildAnimation(2 * 76 + 1);
		} else if (19 == stepCounter) {
			minnieSprites[0] = animLoader.buildAnimation(2 * 74 + 1);
		} else if (20 == stepCounter) {
			mickeySprites[0] = animLoader.buildAnimation(2 * 77 + 1);
		} else if (21 == stepCounter) {
			goofySprites[0] = animLoader.buildAnimation(2 * 75 + 1);
		} else if (22 == stepCounter) {
			donaldSprites[0] = animLoader.buildAnimation(2 * 45 + 1);
		} else if (23 == stepCounter) {
			// The progress marks are non-looping so state 0 can tell when an unlock animation has
			// finished.
			progressMarks[0] = animLoader.buildAnimation(2 * 79 + 1);

			progressMarks[0].setLoop(false);
		} else if (24 == stepCounter) {
			progressMarks[1] = animLoader.buildAnimation(2 * 80);
			progressMarks[1].setLoop(false);
		} else if (25 == stepCounter) {
			progressMarks[2] = animLoader.buildAnimation(2 * 80 + 1);
			progressMarks[2].setLoop(false);
		} else if (26 == stepCounter) {
			progressMarks[3] = animLoader.buildAnimation(2 * 81);
			progressMarks[3].setLoop(false);
		} else if (27 == stepCounter) {
			progressMarks[4] = animLoader.buildAnimation(2 * 81 + 1);
			progressMarks[4].setLoop(false);
		}
	}

	/**
	 * Starts the first mini-game of a challenge: picks the next stage, sets up gameCore for it,
	 * zeroes score and remaining count and sets stage and world. Unlike the next-stage branch of
	 * state 4, it uses beginFinish and restartAnims and resets the score.
	 */
	private void startStage() {
		currentStage = (short) stageSequence[sequenceIndex++];
		// The order is drawn again as soon as it is used up, so the next read stays inside the
		// array.
		if (sequenceIndex >= stageSequence.length) {
			shuffleSequence();
		}
		// the sound stage is skipped while sound is off
		if (5 == currentStage && !SoundManager.isEnabled()) {
			currentStage = (short) stageSequence[sequenceIndex++];
			if (5 == currentStage) {
				currentStage = (short) stageSequence[sequenceIndex++];
			}
		}
		if (sequenceIndex >= stageSequence.length) {
			shuffleSequence();
		}
		// Stage 1 uses direct drawing and the others do not. Stage 2 is built with slot 3 as a
		// partner; the rest enter with the level number, so shop 2 challenge 3 gives 13.
		if (1 == currentStage) {
			gameCore.setDirectDraw(true);
		} else {
			gameCore.setDirectDraw(false);
		}
		if (2 == currentStage) {
			stageHandlers[currentStage].onBuild(
					shopIndex * 5 + challengeIndex, gameCore,
					stageHandlers[3]);
		} else {
			stageHandlers[currentStage].onEnter(shopIndex * 5
					+ challengeIndex, gameCore);
		}
		gameCore.setScore(0);
		gameCore.setRemaining(0);
		gameCore.setStage(challengeIndex);
		gameCore.setWorld(shopIndex);
		// Stage 3 begins with beginFinish(true) and every other stage with false; stage 5 runs
		// with the scene's audio setting off.
		if (3 == currentStage) {
			gameCore.beginFinish(true);
		} else {
			gameCore.beginFinish(false);
		}
		if (5 == currentStage) {
			gameCore.setAudioEnabled(false);
		} else {
			gameCore.setAudioEnabled(true);
		}
		gameCore.restartAnims();
	}

	/**
	 * Places menuSprite near a fixed point for each shop, jittered by up to a twentieth of the
	 * screen each way; for shop 0 at 240 by 320 the anchor is (48, 192) with offsets from
	 * randomInRange(-12, 12) and randomInRange(-16, 16).
	 */
	private void randomizeSpawn() {
		switch (shopIndex) {
		case 0:
			spriteX = (short) (screenWidth / 5 + random.randomInRange(
					-screenWidth / 20, screenWidth / 20));
			spriteY = (short) (3 * screenHeight / 5 + random.randomInRange(
					-screenHeight / 20, screenHeight / 20));
			break;
		case 1:
			spriteX = (short) (3 * screenWidth / 4 + random.randomInRange(
					-screenWidth / 20, screenWidth / 20));
			spriteY = (short) (2 * screenHeight / 3 + random.randomInRange(
					-screenHeight / 20, screenHeight / 20));
			break;
		case 2:
			spriteX = (short) (2 * screenWidth / 3 + random.randomInRange(
					-screenWidth / 20, screenWidth / 20));
			spriteY = (short) (screenHeight / 5 + random.randomInRange(
					-screenHeight / 20, screenHeight / 20));
			break;
		case 3:
			spriteX = (short) (screenWidth / 4 + random.randomInRange(
					-screenWidth / 20, screenWidth / 20));
			spriteY = (short) (screenHeight / 5 + random.randomInRange(
					-screenHeight / 20, screenHeight / 20));
			break;
		case 4:
			spriteX = (short) (3 * screenWidth / 4 + random.randomInRange(
					-screenWidth / 20, screenWidth / 20));
			spriteY = (short) (screenHeight / 4 + random.randomInRange(
					-screenHeight / 20, screenHeight / 20));
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one tick: the pending key, if any, is applied to the current state first, then the
	 * state's per-frame work runs. Only the last key since the previous tick counts, because
	 * keyPressed overwrites lastKeyCode and gameAction.
	 */
	private final void updateGame() {
		if (keyPending) {
			keyPending = false;

			switch (state) {
			case 0: // main menu
				// Entries run 0 to 5.
				if (LEFT == gameAction) {
					if (menuIndex > 0) {
						menuIndex--;
					} else if (0 == menuIndex) {
						menuIndex = 5;
					}
					// Entry 1, Continue, is skipped while there is no progress: stepping left from
					// 2 lands on 0 and stepping right from 0 lands on 2.
					if (1 == menuIndex && -1 == shopCleared
							&& -1 == subLevel) {
						menuIndex = 0;
					}
					menuCursor.setFrame(menuIndex);
				}
				if (RIGHT == gameAction) {
					// Moving right stops at frameCount - 2 and wraps only from 5, so the cursor
					// animation needs at least 7 frames for entries 0 to 5; its last frame is the
					// one shown on entry 3 with sound off.
					if (menuIndex < menuCursor.getFrameCount() - 2) {
						menuIndex++;
					} else if (5 == menuIndex) {
						menuIndex = 0;
					}
					if (1 == menuIndex && -1 == shopCleared
							&& -1 == subLevel) {
						menuIndex = 2;
					}
					menuCursor.setFrame(menuIndex);
				}

				// On entry 3 the cursor frame shows the sound setting rather than the entry
				// number.
				if ((LEFT == gameAction || RIGHT == gameAction)
						&& 3 == menuIndex) {
					if (SoundManager.isEnabled()) {
						menuCursor.setFrame(3);
					} else {
						menuCursor.setFrame(menuCursor.getFrameCount() - 1);
					}
				}
				// -6 is the left soft key
				if (FIRE == gameAction || -6 == lastKeyCode) {
					// New game with a saved record asks first in state 11; without one it sets
					// progress to shop 0 with nothing passed and opens shop selection.
					if (0 == menuIndex) {
						if (saveData[0] != -1) {
							clearConfirmed = false;
							state = 11;
							return;
						}
						randomizeSpawn();
						shopCleared = 0;
						subLevel = 0;
						state = 1;
						return;
					} else if (1 == menuIndex) {
						// Continue
						randomizeSpawn();
						// After everything is cleared, Continue opens shop selection at shop 0
						// instead of the last shop.
						if (allCleared) {
							shopIndex = 0;
						} else {
							shopIndex = shopCleared;
						}
						state = 1;
						return;
					} else if (2 == menuIndex) {
						scrollOffset = 0;
						state = 9;
						return;
					} else if (3 == menuIndex) {
						if (SoundManager.isEnabled()) {
							SoundManager.disable();
							menuCursor.setFrame(menuCursor.getFrameCount() - 1);
						} else {
							SoundManager.enable();
							SoundManager.playMusic("main_menu_music", -1);
							menuCursor.setFrame(3);
						}
					} else if (4 == menuIndex) {
						scrollOffset = 0;
						state = 9;
						return;
					} else if (5 == menuIndex) {
						// The exit prompt opens with No highlighted.
						exitChoice = 1;
						state = 20;
						return;
					}
				}
				break;
			case 1: // Character selection
				// Selection is kept between shop 0 and shopCleared, capped at 4.
				if ((DOWN == gameAction || LEFT == gameAction)
						&& shopIndex > 0) {
					shopIndex--;
				}
				if ((UP == gameAction || RIGHT == gameAction)
						&& shopIndex < 4
						&& shopIndex < shopCleared) {
					shopIndex++;
				}
				if (FIRE == gameAction || -6 == lastKeyCode) {
					// On the newest open shop the next unpassed challenge starts, so subLevel 3
					// gives challenge 4; on an older shop play starts at challenge 1.
					if (shopCleared == shopIndex) {
						challengeIndex = (short) (subLevel + 1);// next
																// level
					} else {
						challengeIndex = 1;
					}
					// Restarts the two-press paging and picks the welcome text at random from the
					// shop's row of dialogTexts[0].
					pageIndex = 0;
					advanceToggle = false;
					questionPhase = false;
					state = 2;

					SoundManager.playMusic("cha_dialog", -1);
					pageIndex = 0;
					textBox.setText(dialogTexts[0][shopIndex][random.randomInRange(0,
							(dialogTexts[0][shopIndex].length - 1))]);
					return;
				} else if (-7 == lastKeyCode) {
					// -7 is the right soft key
					state = 10;
				}
				break;
			case 2:
				// The first FIRE shows the page whole and the second moves to the next page;
				// running past the last page is handled in the tick below.
				if (FIRE == gameAction || -6 == lastKeyCode) {
					if (advanceToggle) {
						pageIndex++;
						advanceToggle = false;
					} else {
						advanceToggle = true;
					}
				}
				break;
			case 4:
				gameCore.onKey(lastKeyCode, gameAction);
				break;
			case 6:
				if (FIRE == gameAction || -6 == lastKeyCode) {
					if (advanceToggle) {
						pageIndex++;
						advanceToggle = false;
					} else {
						advanceToggle = true;
					}
				}
				break;
			case 7: // pause menu
				// Only entries 0 and 2 can be selected; entry 1 is not drawn, so UP and DOWN jump
				// between Resume and Return to title.
				if (UP == gameAction && menuSelection > 0) {
					menuSelection = 0;
				}
				if (DOWN == gameAction && menuSelection < 2) {
					menuSelection = 2;
				}
				if (-7 == lastKeyCode) {
					// The right soft key and Resume both credit the paused time to the scene
					// before play goes on.
					this.gameCore.addElapsedTime();
					state = 4;
					return;
				} else if (FIRE == gameAction || -6 == lastKeyCode) {
					if (0 == menuSelection) {
						this.gameCore.addElapsedTime();
						state = 4;
						return;
					} else if (1 == menuSelection) {
						if (SoundManager.isEnabled()) {
							SoundManager.disable();
						} else {
							SoundManager.enable();
						}
					} else if (2 == menuSelection) {
						// Return to title drops the scene, resets the loader and stops sound, then
						// reloads the menu assets from step 0 in state 14.
						stepCounter = 0;
						this.gameCore = null;
						animLoader.reset();
						SoundManager.stopAll();
						state = 14;
						return;
					}
				}
				break;
			case 8:
				// UP and DOWN switch sound on and off at once and move the highlight; FIRE leaves
				// for the menu reset of state 10.
				if (UP == gameAction) {
					SoundManager.enable();
					menuIndex = 0;
				}
				if (DOWN == gameAction) {
					SoundManager.disable();
					menuIndex = 1;
				}
				if (FIRE == gameAction) {
					state = 10;
					return;
				}
				break;
			case 9: // help and about
				if (-7 == lastKeyCode) {
					state = 0;
					return;
				} else if (UP == gameAction && scrollOffset > 0) {
					scrollOffset--;
				} else if (DOWN == gameAction) {
					if (2 == menuCursor.getFrame()) {
						if (scrollOffset <= welcomeLines.length
								- (linesPerScreen + 1)) {
							scrollOffset++;
						}
					} else {
						if (scrollOffset <= infoLines.length
								- (linesPerScreen + 1)) {
							scrollOffset++;
						}
					}
				}
				break;
			case 11: // confirm removing the saved record
				// UP picks Yes and DOWN No, matching the highlight rows of drawConfirmDialog.
				if (UP == gameAction) {
					clearConfirmed = true;
				}
				if (DOWN == gameAction) {
					clearConfirmed = false;
				}
				if (FIRE == gameAction) {
					// Yes resets progress to shop 0 with nothing passed and saves it at once, so
					// the old byte becomes 0 before play.
					if (clearConfirmed) {
						shopIndex = 0;
						randomizeSpawn();
						shopCleared = 0;
						subLevel = 0;
						allCleared = false;
						saveProgress();
						state = 1;
						return;
					}
					state = 0;
					return;
				}
				break;
			case 20: // confirm exit
				if (UP == gameAction) {
					exitChoice = 0;
				}
				if (DOWN == gameAction) {
					exitChoice = 1;
				}
				// The right soft key or FIRE on No returns to the menu; FIRE on Yes saves and ends
				// through midlet.exitGame.
				if (-7 == lastKeyCode
						|| (FIRE == gameAction && 1 == exitChoice)) {
					state = 0;
					return;
				} else if (FIRE == gameAction && 0 == exitChoice) {
					saveProgress();
					midlet.exitGame();
					return;
				}
				break;
			default:
				break;
			}
		}

		// State 14 comes from Return to title and state 13 is the first start; both run
		// loadStepAssets for steps 0 to 28 and leave at 29 for the menu reset.
		if (14 == state) {
			loadStepAssets();
			stepCounter++;
			if (29 == stepCounter) {
				menuIndex = 1;
				state = 10;
			}
			return;
		} else if (13 == state) {
			loadStepAssets();
			stepCounter++;
			if (29 == stepCounter) {
				state = 10;
			}
			return;
		} else if (10 == state) {
			// Resets the title marks, marks 0 to 3 at their first frame and mark 4 at its last,
			// then opens the menu on Continue when a record exists and on entry 0 otherwise.
			for (int i = 0; i < progressMarks.length - 1; i++) {
				progressMarks[i].setFrame(0);
			}
			progressMarks[progressMarks.length - 1]
					.setFrame(progressMarks[progressMarks.length - 1]
							.getFrameCount() - 1);
			if (saveData[0] != -1) {
				menuIndex = 1;
			} else {
				menuIndex = 0;
			}
			menuCursor.setFrame(menuIndex);
			SoundManager.playMusic("main_menu_music", -1);
			state = 0;
			return;
		} else if (0 == state) {
			titleBackground.nextFrame();
			// An unlock animation plays on the mark for the shop just finished; when it ends the
			// mark goes back to frame 0, or to its last frame if shopCleared is 5, and the flag
			// clears.
			if (pendingUnlock) {
				progressMarks[shopCleared - 1].nextFrame();
				if (progressMarks[shopCleared - 1].isFinished()) {
					if (shopCleared < progressMarks.length) {
						progressMarks[shopCleared - 1].setFrame(0);
					} else {
						progressMarks[shopCleared - 1]
								.setFrame(progressMarks[shopCleared - 1]
										.getFrameCount() - 1);
					}
					pendingUnlock = false;
				}
			}
			return;

		} else if (1 == state) {
			// Highlights the selected shop's icon with frame 1; icon 5 is left as built.
			for (int i = 0; i < shopIcons.length - 1; i++) {
				if (shopIndex == i) {
					shopIcons[shopIndex].setFrame(1);
				} else {
					shopIcons[i].setFrame(0);
				}
			}
			if (0 == frameTick % 5) {
				blessingAnim.nextFrame();
			}
			// menuSprite plays once, then restarts at a new random spot near the shop's anchor.
			if (menuSprite.isFinished()) {
				randomizeSpawn();
				menuSprite.setFrame(0);
			}
			menuSprite.nextFrame();
			return;
		} else if (2 == state) {
			if (0 == frameTick % 5) {
				switch (shopIndex) {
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
				default:
					break;
				}
			}
			// Once the typing finishes the page counts as shown whole, so one FIRE turns the page.
			if (textBox.isFinished() && !advanceToggle) {
				advanceToggle = true;
			}
			// Running past the last page first swaps in the challenge intro; running past the
			// intro starts loading the challenge in state 3.
			if (pageIndex >= textBox.getPageCount()) {
				if (false == questionPhase) {
					pageIndex = 0;
					advanceToggle = false;
					questionPhase = true;
					// The intro's two %d fields get the challenge number and its target through
					// StringReplacer.replaceEach, so shop 1 challenge 2 gives 2 and 14.
					String text[] = { dialogTexts[1][shopIndex][random
							.randomInRange(0,
									(dialogTexts[1][shopIndex].length - 1))] };
					String find[] = new String[2];
					String replace[] = new String[2];
					find[0] = "%d";
					find[1] = "%d";
					replace[0] = String.valueOf(challengeIndex);
					replace[1] = String
							.valueOf(levelTargets[shopIndex][challengeIndex - 1]);
					StringReplacer.replaceEach(text, find, replace);
					textBox.setText(text[0]);
				} else {
					stepCounter = 0;
					state = 3;
					SoundManager.stopAll();
				}
			}
			return;
		} else if (3 == state) {
			// loads the challenge step by step
			if (0 == stepCounter) {
				// Step 0 resets the loader; steps 1 to 7 create the scene and then the six
				// handlers in slot order.
				animLoader.reset();
			} else if (1 == stepCounter) {
				gameCore = new BattleScene();
				stageHandlers = new ScriptHandler[6];
			} else if (2 == stepCounter) {
				stageHandlers[0] = new BoardGenerator();
				stageHandlers[0].onStart(this.gameCore);
			} else if (3 == stepCounter) {
				stageHandlers[1] = new GameScene();
				stageHandlers[1].onStart(this.gameCore);
			} else if (4 == stepCounter) {
				stageHandlers[2] = new ShapeTurnScript();
				stageHandlers[2].onStart(this.gameCore);
			} else if (5 == stepCounter) {
				// Slot 3 is fed the shape of slot 2, so slot 2 must be built first; step 10 in
				// turn hands slot 3 to slot 2.
				stageHandlers[3] = new PatternGenerator();
				stageHandlers[3].onEvent(this.gameCore,
						((ShapeTurnScript) stageHandlers[2]).getShape());
			} else if (6 == stepCounter) {
				stageHandlers[4] = new JigsawScene();
				stageHandlers[4].onStart(this.gameCore);
			} else if (7 == stepCounter) {
				stageHandlers[5] = new SoundPatternPlayer();
				stageHandlers[5].onStart(this.gameCore);
			} else if (8 == stepCounter) {
				// Steps 8 to 13 give each handler the level number shopIndex * 5 + challengeIndex.
				stageHandlers[0].onSelect(shopIndex * 5 + challengeIndex);
			} else if (9 == stepCounter) {
				stageHandlers[1].onSelect(shopIndex * 5 + challengeIndex);
			} else if (10 == stepCounter) {
				stageHandlers[2].onLoad(stageHandlers[3],
						shopIndex * 5 + challengeIndex);
			} else if (11 == stepCounter) {
				stageHandlers[3].onSelect(shopIndex * 5 + challengeIndex);
			} else if (12 == stepCounter) {
				stageHandlers[4].onSelect(shopIndex * 5 + challengeIndex);
			} else if (13 == stepCounter) {
				stageHandlers[5].onSelect(shopIndex * 5 + challengeIndex);
			} else if (14 == stepCounter) {
				// Step 14 sets the shop's overlay and character animations on the scene, shop 3
				// with a pair instead of one, and draws a fresh stage order.
				switch (shopIndex) {
				case 0:
					this.gameCore.setOverlay(animLoader
							.buildAnimation(2 * 73 + 1));
					this.gameCore.setSingleAnim(animLoader
							.buildAnimation(2 * 83 + 1));
					break;
				case 1:
					this.gameCore.setOverlay(animLoader
							.buildAnimation(2 * 73));
					this.gameCore.setSingleAnim(animLoader
							.buildAnimation(2 * 85));
					break;
				case 2:
					this.gameCore.setOverlay(animLoader
							.buildAnimation(2 * 72));
					this.gameCore.setSingleAnim(animLoader
							.buildAnimation(2 * 82 + 1));
					break;
				case 3:
					this.gameCore.setOverlay(animLoader
							.buildAnimation(2 * 72 + 1));
					this.gameCore.setAnimPair(animLoader
							.buildAnimation(2 * 84 + 1), animLoader
							.buildAnimation(2 * 84));
					break;
				case 4:
					this.gameCore.setOverlay(animLoader
							.buildAnimation(2 * 71 + 1));
					this.gameCore.setSingleAnim(animLoader
							.buildAnimation(2 * 85 + 1));
					break;
				default:
					break;
				}
				this.shuffleSequence();

			} else if (15 == stepCounter) {
				// Step 15 rebuilds cornerSprite, bgSprite and buttonTiles, which the pause menu
				// draws.
				cornerSprite = animLoader.buildAnimation(2 * 97 + 1);
				loadTitleSprites();
			} else if (stepCounter > 15 && stepCounter < 34) {
				gameCore.loadAnimation(stepCounter, 16);
			} else if (34 == stepCounter) {
				startStage();
			}
			stepCounter++;
			if (36 == stepCounter) {
				state = 4;
			}
			return;
		} else if (4 == state) {
			// The scene's result decides the tick: 0 moves to the next stage, 2 ends the round and
			// 3 opens the pause menu; for other values but -1, while the scene is in mode 1 and
			// state 0, the current handler's isFinished is called.
			short sceneState = ((short) (gameCore.update()));
			if (0 == sceneState) { // Next scene
				// The next stage is chosen with the same skipping and reshuffling as startStage,
				// but it begins with beginPlay and the score is not reset, so one round spans
				// several stages.
				stageHandlers[currentStage].onEnd();
				currentStage = (short) stageSequence[sequenceIndex++];
				if (sequenceIndex >= stageSequence.length) {
					shuffleSequence();
				}
				if (5 == currentStage && !SoundManager.isEnabled()) {
					currentStage = (short) stageSequence[sequenceIndex++];
					if (5 == currentStage) {
						currentStage = (short) stageSequence[sequenceIndex++];
					}
				}
				if (sequenceIndex >= stageSequence.length) {
					shuffleSequence();
				}
				if (1 == currentStage) {
					gameCore.setDirectDraw(true);
				} else {
					gameCore.setDirectDraw(false);
				}
				if (2 == currentStage) {
					stageHandlers[currentStage].onBuild(
							shopIndex * 5 + challengeIndex, gameCore,
							stageHandlers[3]);
				} else {
					stageHandlers[currentStage].onEnter(shopIndex
							* 5 + challengeIndex, gameCore);
				}
				if (3 == currentStage) {
					gameCore.beginPlay(true);
				} else {
					gameCore.beginPlay(false);
				}
				if (5 == currentStage) {
					gameCore.setAudioEnabled(false);
				} else {
					gameCore.setAudioEnabled(true);
				}
			} else if (2 == sceneState) {
				stepCounter = 0;
				state = 15;
			} else if (3 == sceneState) {
				menuSelection = 0;
				state = 7;
			} else if (-1 != sceneState && 1 == gameCore.getMode()
					&& 0 == gameCore.getState()) {
				stageHandlers[currentStage].isFinished();
			}
			return;
		} else if (15 == state) {
			// challenge over: load the result scene and store the progress
			stageHandlers[currentStage].onEnd();
			// The handler is ended and the loader reset before the result art is built; this whole
			// block runs on two ticks, stepCounter 0 and 1, and only the second moves on to state
			// 6.
			animLoader.reset();

			loadLevelSprites();
			pageIndex = 0;
			advanceToggle = false;
			questionPhase = false;
			if (this.gameCore.isPassed()) {
				// Passing challenge 1, 3 or 5 picks badge frame shopIndex * 3 + 0, 1 or 2, so shop
				// 2 challenge 3 shows frame 7; the final challenge of shop 4 uses the ending badge
				// instead.
				if (1 == challengeIndex) {
					endingBadge.setFrame(shopIndex * 3);
				}
				if (3 == challengeIndex) {
					endingBadge.setFrame(shopIndex * 3 + 1);
				}
				if (5 == challengeIndex && shopIndex != 4) {
					endingBadge.setFrame(shopIndex * 3 + 2);
				}
			}
			// After passing challenge 5 the shop's all-done line is shown, after other passes a
			// success line, and after a failure an encouragement line.
			if (5 == challengeIndex && this.gameCore.isPassed()) {
				textBox.setText(dialogTexts[4][shopIndex][random.randomInRange(
						0, (dialogTexts[4][shopIndex].length - 1))]);
			} else if (this.gameCore.isPassed()) {
				textBox.setText(dialogTexts[2][shopIndex][random.randomInRange(
						0, (dialogTexts[2][shopIndex].length - 1))]);
			} else {
				textBox.setText(dialogTexts[3][shopIndex][random.randomInRange(
						0, (dialogTexts[3][shopIndex].length - 1))]);
			}
			// Progress grows only from the newest open shop: passing challenge c there sets
			// subLevel to c, and passing challenge 5 opens the next shop. With shopCleared 1,
			// passing its challenge 5 gives shop 2 with 0 passed, saved as 10, and queues the
			// unlock animation.
			if (this.gameCore.isPassed()) {
				if (shopCleared == shopIndex) {
					subLevel = challengeIndex;
				}
				if (5 == challengeIndex && shopCleared == shopIndex) {
					shopCleared += 1;
					subLevel = 0;
					// Finishing shop 4 keeps shopCleared at 4 and sets allCleared instead of
					// opening a sixth shop.
					if (5 == shopCleared) {
						shopCleared -= 1;
						allCleared = true;
					}
					if (!allCleared) {
						pendingUnlock = true;
					}
				}
			}
			saveProgress();
			stepCounter++;
			// The music starts on the second tick; the final win of shop 4 gets its own track.
			if (2 == stepCounter) {
				if (5 == challengeIndex && 4 == shopIndex && this.gameCore.isPassed()) {
					SoundManager.playMusic("all_level_up", -1);
				} else {
					SoundManager.playMusic("cha_dialog", -1);
				}
				state = 6;
			}
			return;
		} else if (5 == state) {
			// After a fifth challenge is passed, the menu assets are rebuilt as at start-up, then
			// play returns to shop selection with the menu music.
			loadStepAssets();
			stepCounter++;
			if (29 == stepCounter) {
				SoundManager.playMusic("main_menu_music", -1);
				state = 1;
			}
			return;
		} else if (6 == state) {
			// The final ending steps every frame; other result scenes step the shop sprite every
			// fifth frame.
			if (4 == shopIndex && 5 == challengeIndex && this.gameCore.isPassed()) {
				endingFront.nextFrame();
				endingBadge.nextFrame();
			} else if (0 == frameTick % 5) {
				switch (shopIndex) {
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
				default:
					break;
				}
			}
			if (textBox.isFinished() && !advanceToggle) {
				advanceToggle = true;
			}

			if (pageIndex >= textBox.getPageCount()) {
				// Once a fifth challenge is passed the shop is done, and the game reloads into
				// shop selection instead of offering another round.
				if (5 == challengeIndex && this.gameCore.isPassed()) {
					stepCounter = 0;
					this.gameCore = null;
					animLoader.reset();
					SoundManager.stopAll();
					state = 5;
					return;
				}
				// After the intro the next challenge loads, one higher if this one was passed;
				// before that, the intro for it is shown.
				if (questionPhase) {
					stepCounter = 0;
					SoundManager.stopAll();
					if (this.gameCore.isPassed()) {
						challengeIndex++;
					}
					state = 3;
					return;
				} else {
					pageIndex = 0;
					advanceToggle = false;
					questionPhase = true;
					String text[] = { dialogTexts[1][shopIndex][random
							.randomInRange(0,
									(dialogTexts[1][shopIndex].length - 1))] };
					String find[] = new String[2];
					String replace[] = new String[2];
					find[0] = "%d";
					find[1] = "%d";
					replace[0] = null;
					replace[1] = null;
					// A pass announces the next challenge and its target, a failure the same one
					// again: passing challenge 2 of shop 0 announces 3 and 10.
					if (this.gameCore.isPassed()) {
						replace[0] = String.valueOf(challengeIndex + 1);
						replace[1] = String
								.valueOf(levelTargets[shopIndex][challengeIndex]);
					} else {
						replace[0] = String.valueOf(challengeIndex);
						replace[1] = String
								.valueOf(levelTargets[shopIndex][challengeIndex - 1]);
					}
					StringReplacer.replaceEach(text, find, replace);

					textBox.setText(text[0]);
				}
			}
		}
	}

	/**
	 * Writes the progress byte to record 1, adding the record when the store is empty. With both
	 * fields at -1 the byte is -6 and nothing is written; with allCleared set the byte written is
	 * 25, which the constructor decodes back.
	 */
	private void saveProgress() {
		this.saveData[0] = (byte) (shopCleared * 5 + subLevel);
		if (this.saveData[0] < 0) {
			return;
		}
		if (allCleared) {
			this.saveData[0] = 25;
		}
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore("record", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (0 == db.getNumRecords()) {
				// The first record added to a new store gets id 1, the id the constructor reads
				// and the branch below overwrites.
				db.addRecord(this.saveData, 0, this.saveData.length);
			} else {
				db.setRecord(1, this.saveData, 0, this.saveData.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			db.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres s across the screen with a bottom anchor at y + lineHeight / 2, so y is about the
	 * middle of the line; for y 100 and 16 px lines the text bottom sits at 108.
	 */
	final void drawCenteredText(Graphics g, String s, int y) {
		g.drawString(s, (screenWidth - font.stringWidth(s)) / 2, y + lineHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Pauses whenever the canvas is hidden; showNotify undoes it.
	 */
	protected final void hideNotify() {
		pauseGame();
	}

	/**
	 * Records the key for the next tick. getGameAction throws IllegalArgumentException for a code
	 * that is not a valid key, and such keys get action 0, so only lastKeyCode can match them.
	 */
	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
			gameAction = 0;
		}
		keyPending = true;
	}

	/**
	 * Draws the current state; states 10 and 12 have no branch and draw nothing.
	 */
	protected final void paint(Graphics g) {
		// Font, text box and line height are set on the first paint because the font comes from
		// the Graphics; the text box is 5/6 of the screen wide and 2.75 lines tall.
		if (null == font) {
			font = g.getFont();
			textRenderer.setFont(font);
			textBox = new PagedText(textRenderer, "", (5 * screenWidth / 6),
					2 * font.getHeight() + 3 * font.getHeight() / 4);
		}

		if (lineHeight == 0) {
			lineHeight = font.getHeight();
		}

		linesPerScreen = screenHeight / 2 / lineHeight;

		// The label image is loaded once; if loading fails it stays null and is tried again on the
		// next paint.
		if (titleImage == null) {
			try {
				titleImage = Image.createImage("/200.png");
			} catch (Exception e) {
			}
		}

		if (14 == state) {
			drawLoadingBar(g, 28);
			return;
		} else if (5 == state) {
			drawLoadingBar(g, 28);
			return;
		} else if (13 == state) {
			drawLoadingBar(g, 28);
			return;
		} else if (8 == state) {
			drawConfirmDialog(g, "Enable Sound?", menuIndex);
			return;
		} else if (20 == state) {
			drawConfirmDialog(g, "Exit now?", exitChoice);
			cornerSprite.draw(g, screenWidth - cornerSprite.getWidth(0) - 5 - (screenWidth - bgSprite.getWidth(0)) / 2,
					screenHeight - cornerSprite.getHeight(0) - 5 - (screenHeight - bgSprite.getHeight(0)) / 2);
			return;
		}
		// Main menu background + logo
		else if (0 == state) {
			g.setColor(0, 0, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			titleBackground.draw(g, screenWidth / 2, screenHeight / 2);

			g.setClip(0, 0, screenWidth, screenHeight);
			// the labels of the selected menu entry are regions of /200.png
			if (menuIndex == 0) {
				g.drawRegion(titleImage, 0, 90, 75, 15, 0, screenWidth / 2 + 10 - 4, screenHeight / 2 + 103, 0);
			}
			if (menuIndex == 1) {
				g.drawRegion(titleImage, 0, 0, 75, 15, 0, screenWidth / 2 + 10 - 2, screenHeight / 2 + 103, 0);
			}
			if (menuIndex == 2) {
				g.drawRegion(titleImage, 0, 15, 64, 15, 0, screenWidth / 2 + 10, screenHeight / 2 + 103, 0);
			}
			if (menuIndex == 3) {
				if (SoundManager.isEnabled()) {
					g.drawRegion(titleImage, 0, 30, 75, 15, 0, screenWidth / 2 + 10 - 2, screenHeight / 2 + 103, 0);
				} else {
					g.drawRegion(titleImage, 0, 45, 75, 15, 0, screenWidth / 2 + 10 - 2, screenHeight / 2 + 103, 0);
				}
			}
			if (menuIndex == 4) {
				g.drawRegion(titleImage, 0, 60, 64, 15, 0, screenWidth / 2 + 10, screenHeight / 2 + 103, 0);
			}
			if (menuIndex == 5) {
				g.drawRegion(titleImage, 0, 75, 64, 15, 0, screenWidth / 2 + 10, screenHeight / 2 + 103, 0);
			}

			// Draws the mark being unlocked while its animation runs, each mark from shopCleared
			// up to 3, and mark 4 once allCleared; with shopCleared at -1 the i >= 0 test makes
			// the loop start at mark 0.
			if (shopCleared - 1 >= 0 && pendingUnlock) {
				progressMarks[shopCleared - 1].draw(g, screenWidth / 2,
						screenHeight / 2);
			}
			for (int i = shopCleared; i < progressMarks.length - 1; i++) {
				if (i >= 0) {
					progressMarks[i].draw(g, screenWidth / 2, screenHeight / 2);
				}
			}
			if (this.allCleared) {
				progressMarks[progressMarks.length - 1].draw(g, screenWidth / 2,
						screenHeight / 2);
			}
			return;
		}

		else if (9 == state) {
			// Rows are gap + lineHeight apart under a clip rounded down to whole font heights;
			// with 16 px fonts at 320 the clip is 256 px from y 32, the first row is at 38 and
			// each next one 24 px lower.
			int gap = font.getHeight() / 2;
			int top = screenHeight / 10 + gap / 2 + gap / 4;

			bgSprite.draw(g, screenWidth / 2, screenHeight / 2);

			g.setClip(0, screenHeight / 10, screenWidth,
					(5 * screenHeight / 6) / font.getHeight() * font.getHeight());
			if (2 == menuCursor.getFrame()) {
				g.setColor(240, 210, 80);
				for (int i = 0; i < linesPerScreen; i++) {
					// The modulo keeps the index inside the array whatever scrollOffset is.
					int index = (scrollOffset + i) % welcomeLines.length;
					drawCenteredText(g, welcomeLines[index], top + (gap + lineHeight)
							* i);
				}
			} else {
				g.setColor(240, 210, 80);
				for (int i = 0; i < linesPerScreen; i++) {
					int index = (scrollOffset + i) % infoLines.length;
					drawCenteredText(g, infoLines[index], top + (gap + lineHeight)
							* i);
				}
			}
			// The corner icon sits 5 px in from the bottom-right of an area as wide and tall as
			// bgSprite's frame 0, centred on the screen.
			cornerSprite.draw(g, screenWidth - cornerSprite.getWidth(0) - 5 - (screenWidth - bgSprite.getWidth(0)) / 2,
					screenHeight - cornerSprite.getHeight(0) - 5 - (screenHeight - bgSprite.getHeight(0)) / 2);
			return;
		}

		else if (1 == state) {
			// Later draws land on top: backdrop, the selected character, all six icons, the
			// blessing animation, the roaming menuSprite, then the level meter set to shopCleared
			// and the corner icon.
			backdrop.draw(g, screenWidth / 2, screenHeight / 2);
			characterSprites[shopIndex].draw(g, screenWidth / 2,
					screenHeight / 2);

			for (int order = 0; order < shopIcons.length; order++) {
				shopIcons[order].draw(g, screenWidth / 2,
						screenHeight / 2);
			}

			//过年祝福动画
			blessingAnim.draw(g, screenWidth / 2, screenHeight / 2);
			menuSprite.draw(g, spriteX, spriteY);
			levelMeter.setFrame(shopCleared);
			levelMeter.draw(g, screenWidth / 2, screenHeight / 2);
			cornerSprite.draw(g, screenWidth - cornerSprite.getWidth(0) - 5 - (screenWidth - bgSprite.getWidth(0)) / 2,
					screenHeight - cornerSprite.getHeight(0) - 5 - (screenHeight - bgSprite.getHeight(0)) / 2);
			return;
		} else if (2 == state) {
			// Dialog layers: shop colour, the shop's dialog sprite, the text bands, then the
			// blinking arrow.
			drawBackground(g);
			switch (shopIndex) {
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
			default:
				break;
			}

			drawTextPanel(g);
			drawArrowMark(g);
			return;
		} else if (3 == state) {
			drawLoadingBar(g, 35);
			return;
		} else if (4 == state) {
			gameCore.paintScene(g);
			return;
		} else if (15 == state) {
			drawLoadingBar(g, 1);
			return;
		} else if (6 == state) {
			drawBackground(g);
			// The final ending stacks front, badge and back layers; other results show the shop's
			// result sprite and, for a pass of challenge 1, 3 or 5, the badge chosen in state 15.
			if (4 == shopIndex && 5 == challengeIndex && gameCore.isPassed()) {
				endingFront.draw(g, screenWidth / 2, screenHeight / 2);
				endingBadge.draw(g, screenWidth / 2, screenHeight / 2);
				endingBack.draw(g, screenWidth / 2, screenHeight / 2);
			} else {
				switch (shopIndex) {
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
				default:
					break;
				}

				if (gameCore.isPassed()
						&& (1 == challengeIndex
								|| 3 == challengeIndex || 5 == challengeIndex)) {
					endingBadge.draw(g, screenWidth / 2, screenHeight / 2);
				}
			}

			drawTextPanel(g);
			drawArrowMark(g);
			return;
		} else if (7 == state) {
			bgSprite.draw(g, screenWidth / 2, screenHeight / 2);
			// Buttons take a two-thirds-width column and 1/8 of the height each; the room left for
			// three buttons between 10% and 90% of the height is split into four equal gaps.
			int menuW = (screenWidth) * 2 / 3;
			// The width is rounded down to whole button tiles so the frame tiles evenly. For
			// example, 160 px with 12 px frames gives 156.
			menuW = (menuW / buttonTiles.getWidth(1)) * buttonTiles.getWidth(1);
			int menuH = screenHeight / 8;

			for (int order = 0; order < 3; order++) {
				if (order == 1) {
					continue;
				}
				if (menuSelection == order) {
					g.setColor(95, 115, 150);
				} else {
					g.setColor(208, 228, 228);
				}
				// Entry 2 takes the second slot, because entry 1 is skipped. At 320 px, with 40 px
				// buttons and 34 px gaps, Resume sits at y 66 and Return to title at y 140.
				int slot = order;
				if (2 == slot) {
					slot -= 1;
				}
				g.setClip((screenWidth - menuW) / 2, (10 * screenHeight / 100)
						+ ((slot + 1) * (80 * screenHeight / 100 - 3 * menuH) / 4)
						+ (slot * menuH), menuW, menuH);
				g.fillRect((screenWidth - menuW) / 2,
						(10 * screenHeight / 100)
								+ ((slot + 1) * (80 * screenHeight / 100 - 3 * menuH)
										/ 4) + (slot * menuH), menuW, menuH);

				// menuTxtIndex ends as the same slot number, so the label lands in the button just
				// filled.
				int menuTxtIndex = order;
				String sub = null;
				if (0 == menuTxtIndex) {
					sub = "Resume";
				} else if (1 == menuTxtIndex) {
					if (SoundManager.isEnabled()) {
						sub = "Sound on";
					} else {
						sub = "Sound off";
					}
				} else if (2 == menuTxtIndex) {
					sub = "Return to title";
					menuTxtIndex -= 1;
				}

				// The label is drawn four times, offset by one pixel diagonally in the light
				// colour, then once in dark red on top, giving an outline.
				g.setColor(240, 210, 80);
				g.setClip((screenWidth - menuW) / 2,
						(10 * screenHeight / 100)
								+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3
										* menuH) / 4) + (menuTxtIndex * menuH),
						menuW, menuH);
				g.drawString(
						sub,
						((screenWidth - menuW) / 2) + (menuW - g.getFont()
								.stringWidth(sub)) / 2 - 1,
						((10 * screenHeight / 100)
								+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3
										* menuH) / 4) + (menuTxtIndex * menuH))
								+ (menuH - g.getFont().getHeight()) / 2 - 1,
						Graphics.TOP | Graphics.LEFT);

				g.drawString(
						sub,
						((screenWidth - menuW) / 2) + (menuW - g.getFont()
								.stringWidth(sub)) / 2 + 1,
						((10 * screenHeight / 100)
								+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3
										* menuH) / 4) + (menuTxtIndex * menuH))
								+ (menuH - g.getFont().getHeight()) / 2 - 1,
						Graphics.TOP | Graphics.LEFT);

				g.drawString(
						sub,
						((screenWidth - menuW) / 2) + (menuW - g.getFont().stringWidth(
								sub)) / 2 - 1,
						((10 * screenHeight / 100)
								+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3
										* menuH) / 4) + (menuTxtIndex * menuH))
								+ (menuH - g.getFont().getHeight()) / 2 + 1,
						Graphics.TOP | Graphics.LEFT);

				g.drawString(
						sub,
						((screenWidth - menuW) / 2)
								+ (menuW - g.getFont().stringWidth(sub)) / 2 + 1,
						((10 * screenHeight / 100)
								+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3
										* menuH) / 4) + (menuTxtIndex * menuH))
								+ (menuH - g.getFont().getHeight()) / 2 + 1,
						Graphics.TOP | Graphics.LEFT);

				g.setColor(100, 20, 10);
				g.drawString(
						sub,
						((screenWidth - menuW) / 2)
								+ (menuW - g.getFont().stringWidth(sub)) / 2,
						((10 * screenHeight / 100)
								+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3
										* menuH) / 4) + (menuTxtIndex * menuH))
								+ (menuH - g.getFont().getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);

				// The button rectangle goes to Painter.paintFrame, which draws the frame from
				// buttonTiles.
				buttonRect[0] = ((screenWidth - menuW) / 2);
				buttonRect[1] = ((10 * screenHeight / 100)
						+ ((menuTxtIndex + 1) * (80 * screenHeight / 100 - 3 * menuH) / 4) + (menuTxtIndex * menuH));
				buttonRect[2] = menuW;
				buttonRect[3] = menuH;
				Painter.paintFrame(g, buttonTiles, buttonRect, null);
			}
			cornerSprite.draw(g, screenWidth - cornerSprite.getWidth(0) - 5 - (screenWidth - bgSprite.getWidth(0)) / 2,
					screenHeight - cornerSprite.getHeight(0) - 5 - (screenHeight - bgSprite.getHeight(0)) / 2);
			return;
		} else if (11 == state) {
			// Yes is highlighted when clearConfirmed is true and No otherwise.
			if (clearConfirmed) {
				drawConfirmDialog(g, "Previous record will be removed, continue?", 0);
			} else {
				drawConfirmDialog(g, "Previous record will be removed, continue?", 1);
			}
		}
	}

	/**
	 * Game loop for the Runnable: update, count the frame, repaint and wait for the paint, then
	 * sleep the rest of a 50 ms frame. A frame that took 30 ms sleeps 20 and one over 50 ms does
	 * not sleep; exceptions from a frame are printed and the loop goes on.
	 */
	public final void run() {
		long startTime;
		long deltaTime;
		final int target = 50;
		while (true) {
			startTime = System.currentTimeMillis();
			try {
				updateGame();
				frameTick++;
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				deltaTime = System.currentTimeMillis() - startTime;
				if (deltaTime < target) {
					Thread.sleep(target - (deltaTime));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resumes once the canvas is visible again, through resumeGame.
	 */
	protected final void showNotify() {
		resumeGame();
	}
}
