import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends FullCanvas implements Runnable {

	private static byte[] resourceData;
	private static int animTick = 0;
	private static Sprite currentSprite;
	private static byte charSpacing;
	private static byte lineHeight;
	private static int refreshCount = 0;
	public static int frameIndex;
	public static int keyState;
	public static int gameState;
	public static int[] ballX;
	public static int[] ballY;
	private static long[] timestamps;
	public static Actor activeBall = null;
	public static Actor cueBall;
	public static int cueAngle;
	public static int frameSkip;
	public static int shotPower;
	public static int shotTimer;
	public static int[] cursorPos = new int[2];
	public static int menuOffset;
	public static Actor[] actors;
	public int viewState;
	public static int aimAngle;
	public static int[][] gridPositions = new int[5][2];
	public static boolean aiming;
	public static Actor currentActor;
	public static int spinX;
	public static int spinY;
	public static Object[][] messageQueue = new Object[60][5];
	public static int winnerId;
	public static byte mode;
	private static boolean paused = false;
	public static boolean menuDirty;
	public static boolean isMenuActive;
	public static int variant;
	public static boolean keysInitialized;
	public static byte alignMode;
	public static byte pocketDelay;
	public static boolean overlayShown;
	public static int recordSlot;
	public static boolean autoLaunch;
	public static boolean isCueAnimating;
	public static boolean levelFinished;
	public static boolean hasSaved;
	public static boolean inputLocked;
	public static final String[] adImages = {"/module_ad_kingkong.png", "/module_ad_realfootball.png",
			"/module_ad_solitare.png", "/arcade.png", "/screen_gameloft.png"};
	private static int hintIndex = 0;
	private static Image backgroundImage = null;
	public static final int[] clipRect = {1, 1, 18, 18};
	public static int[] originPoint = vec(0, 0);
	public static boolean bonusPending;
	public static int[][][] levelData2;
	public static boolean[] stageCached;
	public static int currentIndex;
	public static int totalTime;
	public static int counter;
	public static int subIndex;
	public static int bytesRead;
	public static int partIndex;
	public static int loadPhase;
	public static byte[] dataBuffer;
	public static byte menuState;
	public static int lastState;
	public static int difficulty;
	public static int roundType;
	public static int screenId;
	public static int nextMenuId;
	public static boolean isCursorActive;
	public static int selectedSlot;
	public static boolean hasSound;
	public static byte cameraMode;
	public static boolean boosting;
	public static boolean tasksPending;
	public static boolean pendingLoad;
	public static boolean isStarted;
	public static boolean isGameOver;
	public static Actor ballActor;
	public static Actor playerSprite;
	public static Sprite[] messageSprites = new Sprite[25];
	public static Sprite[] playerBadges;
	public static Sprite[] cursorItems = new Sprite[9];
	public static Sprite titleLabel;
	public static Sprite hintLabel;
	public static Sprite[] dialogButtons;
	public static Sprite[] headerItems = new Sprite[3];
	public static Sprite confirmLabel;
	public static Sprite promptLabel;
	public static boolean canSpawnSecondary;
	public static Sprite[] menuItems = new Sprite[12];
	public static int frameCount;
	public static int ballCount;
	public static int blinkIndex;
	public static Sprite cue;
	public static Actor[][] actors2 = new Actor[75][2];
	public static int difficulty2;
	public static int otherVariant;
	public static boolean flashEnabled;
	public static boolean loadDefaultHighScores;
	public static int[][] levelSetup;
	public static int unlockMask = 1;
	public static int selectedLevel;
	public static int countdown;
	public static boolean fadeActive;
	public static int[] animTable;
	public static int bonusLimit;
	public static int[] controllers = new int[2];
	public static boolean firstRun = true;
	public static int activePlayer;
	public static int lastPlayer;
	public static boolean firstFrame;
	public static boolean restarting;
	public static int[] levelSelection = new int[2];
	public static Actor cueActor;
	public static Actor[] actorPool = new Actor[16];
	public static Sprite activePlayer2;
	public static boolean resultShown;
	public static boolean resultPending;
	public static int[] levelOffsets = new int[2];
	/**
	 * Reading a static field through a null-typed expression never dereferences the reference, so
	 * this cannot throw. activePlayer still holds its default 0 here, so menuX starts at 58.
	 */
	public static int menuX = 58 - ((GameEngine) null).activePlayer * 58;
	public static Sprite[] dialogSprites = new Sprite[6];
	public static Sprite activeDialog;
	public static int bonusLevel;
	public static int bonusTimer2;
	public static int waitDelay;
	public static boolean bonusShown;
	public static String[] menuLabels = new String[5];
	public static Sprite closeButton;
	public static Sprite backButton2;
	public static int labelX;
	public static int labelY;
	public static int introTimer;
	public static String[] hintTexts;
	public static String menuSource;
	public static String statusPrefix;
	public static int stageCounter;
	public static boolean[] alertFlags = new boolean[2];
	public static int[] keyMasks = new int[33];
	public static int[][] levelStats = new int[3][8];
	public int[] keyBuffer = new int[8];
	public int keyIndex;
	public static int menuSlide;
	public static Graphics screenGraphics;
	public static DirectGraphics directGraphics;
	
	public void updateTabSelection() {
		int upPressed = (screenId == 42) ? 131099 : ((screenId == 44) ? 131101
				: 131092);
		int downPressed = (screenId == 42) ? 131100
				: ((screenId == 44) ? 131102 : 131091);
		int step = 0;
		// Only bits set in keyState and clear in frameIndex count, so a bit set in both never
		// moves the selection.
		if ((((keyState & (~frameIndex))) & (keyMasks[3] | keyMasks[5])) != 0)
			step = 1;
		else if ((((keyState & (~frameIndex))) & (keyMasks[2] | keyMasks[4])) != 0)
			step = -1;
		if (step != 0) {
			cue.paint(screenGraphics, 0, 0);
			headerItems[blinkIndex].dirty = true;
			// Adding ballCount before the modulo keeps the result non-negative when stepping back
			// from 0: (0 - 1 + 9) % 9 = 8. ballCount must be positive.
			blinkIndex = (blinkIndex + step + ballCount) % ballCount;
			cue.posY = headerItems[blinkIndex].posY + 1;
			cue.dirty = true;
			headerItems[blinkIndex].dirty = true;
		}
	}
	
	public static void resetCells() {
		if (actorPool != null) {
			// Only the array is null-checked; all 16 entries must exist.
			for (int i = 0; i < 16; i++) {
				actorPool[i].state = 0;
				setVec(actorPool[i].partId, 0, 0);
				setVec(actorPool[i].partCode, 0, 0);
				actorPool[i].extra = 0;
				actorPool[i].posY = 0;
				actorPool[i].layer = 0;
			}
		}
	}

	public static void buildMainMenu() {
		ballCount = 9;
		blinkIndex = 0;
		// Stops at the first enabled slot, starting from 0.
		while (!isSlotEnabled(blinkIndex) && blinkIndex < 9)
			blinkIndex++;
		promptLabel.setPosition(7, 50);
		promptLabel.addToList();
		for (int i = 8; i >= 0; i--) {
			cursorItems[i].setPosition(115, 115);
			// Disabled slots show animation 4. Only the selected cursor item is listed below.
			cursorItems[i].animIndex = isSlotEnabled(i) ? 0 : 4;
			cursorItems[i].setFlag(false, (byte) 1);
		}
		cursorItems[blinkIndex].addToList();
		if (controllers[activePlayer] == -1) {
			if (lastState == 2) {
				menuItems[1] = allocSprite(new StringBuffer()
						.append(getString(activePlayer == 0
								? 131121 : 131122))
						.append("|").append(getString(52))
						.toString());
				menuItems[1].setPosition(88, 5);
			} else {
				menuItems[1] = allocSprite(getString(52));
				menuItems[1].setPosition(88, 15);
			}
		} else {
			menuItems[1] = allocSprite(getString(53));
			menuItems[1].setPosition(88, 15);
		}
		menuItems[1].nextAnim = 1;
		// Per-slot strings use consecutive ids: slot 3 uses 327683 here and 327694 for the score
		// text.
		menuItems[0] = allocSprite(getString(327680 + blinkIndex));
		menuItems[0].setPosition(18, 108);
		menuItems[2] = allocSprite(getString(54));
		menuItems[2].setPosition(10, 36);
		menuItems[3] = allocSprite(getString(55));
		menuItems[3].setPosition(10, 160);
		String scoreTitle = getString(327690);
		String scoreText = getString(327691 + blinkIndex);
		menuItems[4] = allocSprite(scoreTitle);
		// Right-aligns at x = 157: text 40 pixels wide starts at 117. The score value sits one
		// lineHeight lower.
		menuItems[4].setPosition(157 - measureText(scoreTitle), 118);
		menuItems[5] = allocSprite(scoreText);
		menuItems[5].setPosition(157 - measureText(scoreText), 118 + lineHeight);
		for (int i = 0; i < 6; i++) {
			menuItems[i].drawType = 39;
			menuItems[i].dynamic = true;
			menuItems[i].addToList();
		}
	}
	
	public void resetGameState() {
		isCueAnimating = false;
		cueActor.sprite.addToList();
		cueActor.sprite.dynamic = false;
		setSlotAnimations(-1, 131094);
		ballActor.sprite.animIndex = 0;
		playerSprite.isVisible = false;
		playerSprite.tag = null;
		playerSprite.flipped = false;
		playerSprite.posY = 0;
		playerSprite.layer = 0;
		playerSprite.sprite.setAnimation(2);
		playerSprite.sprite.setLayer(2, -1);
		playerSprite.sprite.addToList();
		playerSprite.type = 3;
		// The ball is removed only when loading and past the first frame. The fill and position
		// below apply only when nothing has been saved.
		if (pendingLoad && !firstFrame) {
			ballActor.sprite.removeFromList();
			boosting = true;
			setRepaint(true);
		} else if (!hasSaved) {
			playerSprite.colorFill = 950272;
			playerSprite.xPos = -2441216;
		}
	}
	
	public static void rebuildMenuItems() {
		for (int i = 0; i < menuLabels.length; i++)
			if (menuLabels[i] != null) {
				menuItems[i] = allocSprite(menuLabels[i]);
				// Rows are 20 pixels apart from y = 131, so entry 2 sits at 171. Null labels leave
				// their menuItems entry unchanged.
				menuItems[i].setState(39, 88, 131 + i * 20, -99, -99, 1, -99,
						-99, true);
				menuItems[i].addToList();
			}
	}

	public void setupLevelMenu() {
		if (bonusLevel != -1) {
			activeDialog = dialogSprites[bonusLevel];
			activeDialog.setAnimation(bonusTimer2);
			activeDialog.setLooping(bonusShown);
			activeDialog.addToList();
		}
		waitDelay = 1500;
		rebuildMenuItems();
		int leftBar = 0;
		int rightBar = 0;
		// Bonus levels 4 and -1 leave both bars at 0 and play no sound.
		switch (bonusLevel) {
			case 0 :
			case 1 :
				leftBar = 2;
				playSound(8, true, 1);
				break;
			case 2 :
			case 3 :
				leftBar = 2;
				playSound(6, true, 1);
				break;
			case 5 :
				rightBar = 1;
				playSound(7, true, 1);
				break;
		}
		setHealthBars(leftBar, rightBar);
	}
	
	public static void onLevelFinished() {
		moveCamera(0, 0);
		activePlayer2.addToList();
		ballActor.sprite.dynamic = true;
		resultShown = true;
		resultPending = true;
		// Messages are queued only in menu state 56 before game over, and only for otherVariant 1
		// at difficulty 1 or 2.
		if (menuState == 56 && !isGameOver) {
			if (difficulty2 == 1) {
				if (otherVariant == 1)
					queueMessage(65547,
							activePlayer2.isListed() ? 2 : 1);
			} else if (difficulty2 == 2)
				if (otherVariant == 1) {
					if (variant == 1)
						queueMessage(65571, activePlayer2.isListed()
								? 2
								: 1);
					else
						queueMessage(65552,
								activePlayer2.isListed() ? 2 : 1);
				}
		}
	}

	public static void startGame() {
		drawMenu();
		resetTasks();
		ballActor.sprite.removeFromList();
		canSpawnSecondary = false;
		setTimeout(10000L);
		confirmLabel.addToList();
		confirmLabel.setAnimation(2);
	}
	
	public void loadLevel() {
		activePlayer = 0;
		// Player 0 keeps its own selection unless difficulty is 10 or it chose 4. Player 1 always
		// gets 4, and activePlayer is left at 1.
		if (difficulty != 10 && levelSelection[0] != 4)
			selectLevel(levelSelection[0]);
		else
			selectLevel(0);
		activePlayer = 1;
		selectLevel(4);
		cursorItems[levelSelection[1]].animIndex = 0;
		loadColorTable();
		restoreLevel(levelSetup[difficulty2][0]);
		initLevelState();
		resetLevel();
		drawMenu();
		setRepaint(true);
		queueMessage(67 + difficulty2, 0);
		if (!flashEnabled)
			setSlotAnimations(131089, 131094);
		else {
			setSlotAnimations(-1, 131094);
			if (difficulty2 == 0)
				queueMessage(65539, 1);
		}
		queueMessage(levelSetup[difficulty2][1], 1);
	}

	public void loadPlayerStage() {
		roundType = 3;
		lastState = 4;
		menuState = 5;
		activePlayer = 0;
		lastPlayer = 1;
		loadColorTable();
		restoreLevel(animTable[selectedLevel]);
		resetLevel();
		// The decremented count is stored back into the slot's stats only for difficulty 1.
		bonusLimit--;
		if (difficulty == 1)
			levelStats[selectedSlot][5] = bonusLimit;
		updateTasks();
		drawMenu();
		firstFrame = true;
		if (selectedLevel == 9) {
			isStarted = true;
			bonusPending = false;
			boosting = false;
		} else {
			isStarted = false;
			bonusPending = true;
			if (selectedLevel == 14 && lastState == 4
					&& selectedLevel == 14) {
				// Center the gap between actors 0 and 3 around a fixed width
				int gap = 106496 - (actorPool[3].xPos - actorPool[0].xPos);
				actorPool[3].xPos += gap >> 1;
				actorPool[0].xPos -= gap >> 1;
			}
		}
		Sprite.loadFrameTables(levelOffsets[0]);
		setRepaint(true);
		if (!fadeActive) {
			applyLevelSettings();
			frameSkip = 0;
			// Leaves only bit 8192 set in frameSkip.
			frameSkip |= 8192;
		}
		fadeActive = false;
		// The badge is listed once; a badge already listed keeps its frame.
		if (isValidLevel() && !playerBadges[0].isListed()) {
			playerBadges[0].looping = true;
			playerBadges[0].frame = (short) countdown;
			playerBadges[0].addToList();
		}
		// One-shot: the flag is cleared so message 119 is queued only once, and not when
		// nextMenuId is 3.
		if (loadDefaultHighScores && nextMenuId != 3) {
			loadDefaultHighScores = false;
			queueMessage(119, 0);
		}
		// bonusLimit was already decremented above, so these checks see the new value. Level 3
		// with bonusLimit 2 queues 76 and 92; bonusLimit 6 queues 107.
		if (bonusLimit == 2) {
			if (selectedLevel <= 14) {
				if (difficulty == 3)
					queueMessage(73 + selectedLevel, 0);
				queueMessage(89 + selectedLevel, 1);
			}
		} else if (bonusLimit % 3 == 0)
			queueMessage(104 + selectedLevel, 1);
	}
	
	public static void runLoadStep() {
		// Phases run 0 to 4, one step per call. Phase 3 stops when loadResources returns -1, then
		// adds the pending count. Phase 4 feeds parts until subIndex reaches 5, then marks the
		// stage cached.
		switch (loadPhase) {
			case 0 :
				counter += loadResources(500);
				if (counter == -1)
					loadPhase++;
				break;
			case 1 :
				initResources();
				loadPhase++;
				break;
			case 2 :
				loadStage(currentIndex);
				loadPhase++;
				break;
			case 3 : {
				int loaded = loadResources(500);
				if (loaded == -1) {
					counter += getPendingCount();
					subIndex = 3;
					partIndex = 0;
					loadPhase++;
				} else
					counter += loaded;
				break;
			}
			case 4 :
				if (!isSpriteReady(currentIndex)) {
					switch (subIndex) {
						case 3 :
							playSpritePart(subIndex, currentIndex, partIndex);
							break;
						case 4 :
							if (hasSpriteData(subIndex, currentIndex, partIndex))
								createSprites(levelData2[subIndex][currentIndex][partIndex]);
							break;
						default :
							queueSpritePart(subIndex, currentIndex, partIndex);
					}
					partIndex++;
					counter++;
					if (!hasSpriteData(subIndex, currentIndex, partIndex)) {
						subIndex++;
						// Adds partIndex - 1 for the group just finished, before partIndex is
						// reset.
						bytesRead += partIndex - 1;
						partIndex = 0;
					}
					if (!isSpriteReady(currentIndex)) {
						if (subIndex == 5) {
							loadPhase++;
							stageCached[currentIndex] = true;
						}
						break;
					}
					loadPhase++;
				}
				break;
		}
		if (loadPhase >= 3) {
			// Progress bar
			int barWidth = 58 * counter / totalTime;
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.setColor(16724787);
			screenGraphics.drawRect(58, 147, 60, 8);
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(59, 148, barWidth, 7);
		}
	}
	
	public static void updateMenuSelection() {
		int previousIndex = blinkIndex;
		boolean previousActive = isCursorActive;
		if (isTimedOut(keyMasks[2])) {
			blinkIndex--;
			if (blinkIndex < 0)
				blinkIndex = 2;
			isCursorActive = false;
		} else if (isTimedOut(keyMasks[3])) {
			blinkIndex++;
			if (blinkIndex > 2)
				blinkIndex = 0;
			isCursorActive = false;
		} else if ((keyState & (~frameIndex) & keyMasks[4]) != 0
				&& isCursorActive)
			isCursorActive = false;
		else if ((keyState & (~frameIndex) & keyMasks[5]) != 0)
			if (!isItemLocked(blinkIndex) && !isCursorActive)
				isCursorActive = true;
		if ((isItemSolved(blinkIndex) || isSlotDone(blinkIndex))
				&& !isCursorActive)
			isCursorActive = true;
		// Runs after the solved/done check, so a locked item always ends up inactive, even if
		// solved.
		if (isCursorActive && isItemLocked(blinkIndex))
			isCursorActive = false;
		// Only the card that was left needs repainting. The current slot frame is redrawn on every
		// call.
		if (blinkIndex != previousIndex || isCursorActive != previousActive)
			drawUnitCard(screenGraphics, directGraphics, previousIndex);
		drawSlotFrame(screenGraphics, directGraphics, blinkIndex,
				isCursorActive, true);
	}

	public static void updateOptionsButtons() {
		// Each record takes 24 bytes of dataBuffer, so slot 2 reads from offset 48.
		int offset = recordSlot * 24;
		int value = readInt2(dataBuffer, offset);
		menuItems[5].frame = 0;
		menuItems[3].looping = false;
		menuItems[4].looping = false;
		if (blinkIndex == 0)
			menuItems[3].looping = true;
		else if (blinkIndex == 1)
			menuItems[4].looping = true;
		else if (blinkIndex == 2)
			menuItems[5].frame = 1;
		menuItems[5].dirty = true;
		menuItems[4].dirty = true;
		menuItems[3].dirty = true;
		menuItems[5].nextAnim = value;
		// Shift binds tighter than &, so this tests bit recordSlot of unlockMask. With unlockMask
		// at its initial 1, slot 0 is clear and slot 2 (1 << 2 = 4) is set to loop.
		menuItems[5].looping = (1 << recordSlot & unlockMask) == 0;
	}

	public static void showPendingAlerts() {
		// && binds tighter than ||. Player 0's flag is always honoured, but player 1's only when
		// lastState is 2.
		if (lastState == 2 && alertFlags[activePlayer] || activePlayer == 0
				&& alertFlags[0]) {
			alertFlags[activePlayer] = false;
			switch (playerBadges[activePlayer].frame) {
				case 1 :
					queueMessage(65611, 0);
					break;
				case 3 :
					queueMessage(roundType == 1 ? 65610
							: 65613, 0);
					break;
				case 11 :
					queueMessage(65612, 0);
					break;
			}
		}
	}

	/**
	 * Must run before any input handling. Until then every mask is 0 and no key test can succeed.
	 * Indices 2 to 5 drive the menu navigation in this class.
	 */
	public static void initKeyMasks() {
		if (variant == 1) {
			keyMasks[0] = 2100224;
			keyMasks[1] = 32768;
			keyMasks[2] = 131072;
			keyMasks[3] = 1048576;
			keyMasks[4] = 262146;
			keyMasks[5] = 524289;
			keyMasks[6] = 2132992;
			keyMasks[7] = 16384;
			keyMasks[8] = 131072;
			keyMasks[9] = 1048576;
			keyMasks[10] = 262146;
			keyMasks[11] = 524289;
			keyMasks[12] = 1310722;
			keyMasks[13] = 655361;
			keyMasks[14] = 128;
			keyMasks[15] = 8;
			keyMasks[16] = 256;
			keyMasks[17] = 516;
			keyMasks[18] = 16;
			keyMasks[19] = 131080;
			keyMasks[20] = 1048832;
			keyMasks[21] = 262146;
			keyMasks[22] = 524289;
			keyMasks[23] = 96;
			keyMasks[24] = 32;
			keyMasks[25] = 4;
			keyMasks[26] = 256;
			keyMasks[27] = 8;
			keyMasks[28] = 512;
			keyMasks[29] = 4;
			keyMasks[30] = 256;
			keyMasks[31] = 8;
			keyMasks[32] = 512;
		} else {
			keyMasks[0] = 2097184;
			keyMasks[1] = 32768;
			keyMasks[2] = 131076;
			keyMasks[3] = 1048832;
			keyMasks[4] = 262160;
			keyMasks[5] = 524352;
			keyMasks[6] = 2129952;
			keyMasks[7] = 16384;
			keyMasks[8] = 131076;
			keyMasks[9] = 1048832;
			keyMasks[10] = 262160;
			keyMasks[11] = 524352;
			keyMasks[12] = 1310992;
			keyMasks[13] = 655428;
			keyMasks[14] = 1024;
			keyMasks[15] = 2;
			keyMasks[16] = 8;
			keyMasks[17] = 1;
			keyMasks[18] = 512;
			keyMasks[19] = 131076;
			keyMasks[20] = 1048832;
			keyMasks[21] = 262160;
			keyMasks[22] = 524352;
			keyMasks[23] = 2048;
			keyMasks[24] = 32;
			keyMasks[25] = 2;
			keyMasks[26] = 512;
			keyMasks[27] = 128;
			keyMasks[28] = 8;
			keyMasks[29] = 2;
			keyMasks[30] = 512;
			keyMasks[31] = 128;
			keyMasks[32] = 8;
		}
	}

	private void handleMenuAction() {
		switch (alignMode) {
			case 0 :
				loadDefaultHighScores = true;
				restarting = true;
				selectLevel(levelSelection[0]);
				selectNextLevel();
				introTimer = 60;
				currentIndex = 1;
				switchMenuState(2);
				break;
			case 1 :
				// A successful high-score entry goes to menu 68 with a message. Otherwise it goes
				// to 52.
				if (addHighScore()) {
					queueMessage(65617, 0);
					switchMenuState(68);
				} else
					switchMenuState(52);
				break;
			default :
				clearSelection();
		}
	}

	private void handleHelpAction() {
		switch (alignMode) {
			case 0 :
				statusPrefix = " ";
				menuSource = replaceIntPlaceholder(getString(65536),
						5000);
				hasSound = true;
				levelStats[selectedSlot][7] = 1;
				resetSlotAnimation(selectedSlot);
				break;
			case 1 :
				statusPrefix = " ";
				menuSource = replaceIntPlaceholder(getString(65537),
						5000);
				releaseResources();
				handleKeyEvent(4, true, 1);
				break;
			case 2 :
				statusPrefix = " ";
				requestLoad(4);
				loadResources(-1);
				menuSource = getString(262144);
				menuSource = replaceFirst(menuSource, "%s",
						((MIDlet) GloftMDPLC.instance)
								.getAppProperty("MIDlet-Version"));
				break;
			default :
				break;
		}
	}
	
	public static String extractTimeFormat(String text) {
		if (text == null)
			return "";
		// Returns "" for null text.
		String token = new StringBuffer().append('%').append('t').toString();
		String result = "";
		int length = text.length();
		// A missing '|' makes lastIndexOf return -1, which indexOf treats as 0, so the whole text
		// is searched. The result is one "%t" per occurrence after the last '|': "a%t|b%t%t" gives
		// "%t%t".
		for (int index = text.indexOf(token, text.lastIndexOf('|', length)); index != -1
				&& index <= length; index = text.indexOf(token, index + 1))
			result = new StringBuffer().append(result).append(token).toString();
		return result;
	}

	public static void setCellsState(boolean dynamic, boolean includeFirst,
			boolean dirtyFlag, boolean removeFromList) {
		// includeFirst false leaves actorPool[0] untouched.
		for (int i = includeFirst ? 0 : 1; i < 16; i++) {
			actorPool[i].sprite.dynamic = dynamic;
			actorPool[i].sprite.dirty = dirtyFlag;
			if (removeFromList)
				actorPool[i].sprite.removeFromList();
		}
	}
	
	public void tryAutoLaunch(int keyCode) {
		// Clearing isMenuActive first makes this fire at most once per activation.
		if (isMenuActive && getPlayingSoundId() != 0) {
			isMenuActive = false;
			handleKeyEvent(keyCode, true, 1);
		}
	}

	// Slides the menu towards the active player's side in steps of 3
	public static void slideMenuOffset() {
		int offset = menuX;
		int slide = menuSlide;
		int leftEdge = 58;
		int rightEdge = 0;
		if (pocketDelay > 0) {
			if (activePlayer == 0) {
				// Each call moves 3 pixels toward the player's edge. The exact edge value is set
				// only when pocketDelay reaches 0.
				if (offset >= leftEdge)
					offset -= 3;
				else
					offset += 3;
				if (slide >= 0)
					slide -= 3;
				else
					slide += 3;
			} else {
				if (offset <= rightEdge)
					offset += 3;
				else
					offset -= 3;
				if (slide <= 0)
					slide += 3;
				else
					slide -= 3;
			}
			pocketDelay--;
		} else if (pocketDelay == 0) {
			pocketDelay--;
			slide = 0;
			offset = activePlayer == 0 ? leftEdge : rightEdge;
		}
		menuX = offset;
		menuSlide = slide;
	}

	public void updateVisibility() {
		// Uses the last entry written to keyBuffer, so keyIndex must be at least 1.
		switch (keyBuffer[keyIndex - 1]) {
			case 7 :
				confirmLabel.dynamic = false;
				break;
			case 55 :
				activeDialog.dynamic = false;
				rebuildMenuItems();
				break;
			case 57 :
				backButton2.dynamic = false;
				break;
			case 60 : {
				dialogButtons[0].dynamic = false;
				dialogButtons[1].dynamic = false;
				titleLabel.dynamic = false;
				String firstName = getString(131121);
				menuItems[0] = allocSprite(firstName);
				menuItems[0].setState(39, labelX, 64, -99, -99, -99, -99, 2,
						false);
				menuItems[0].addToList();
				// The second name's string id depends on whether controller 1 is -1.
				String secondName = getString(controllers[1] == -1
						? 131122
						: 131123);
				menuItems[1] = allocSprite(secondName);
				menuItems[1].setState(39, labelY, 64, -99, -99, -99, -99, 2,
						false);
				menuItems[1].addToList();
				break;
			}
			case 61 :
				confirmLabel.dynamic = false;
				break;
			case 63 :
				hintLabel.dynamic = false;
				break;
			case 72 :
				closeButton.dynamic = false;
				break;
		}
	}

}
