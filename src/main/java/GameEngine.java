import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine
    extends FullCanvas implements Runnable {

    // resource loader state: 1 idle, 2 requests pending, 3 purging, 4 loading
    public static int pageWidth;
    private static Object[] objectCache;
    // per-object flags: bit 1 requested, bit 2 loaded
    private static byte[] dataBuffer2;
    // [0..4] objects per group, [5..9] pending loads, [10..14] pending purges
    private static int[] intBuffer;
    private static int streamIndex = 0;
    private static int frameCounter = 0;
    private static int lastKeyState = 0;
    private static DataInputStream inputStream = null;
    private static int soundQueueCount = 0;
    private static int currentLevel2 = 0;
    private static byte[][] byteTable;
    private static Sound[] sounds = new Sound[16];
    private static boolean loadSettings = false;
    private static int currentSoundId = -1;
    public static byte[] sharedBytes;
    public static StringBuffer textBuffer;
    private static Sprite activeSprite;
    private static Image[] images = { null, null };
    private static short[][] shortTables = { null, null };
    private static byte imageSlot = 0;
    private static int currentImageSet = -1;
    private static byte spriteFlags;
    private static byte spriteMode;
    private static byte spriteLayer;
    private static byte spriteVariant;
    private static int drawOffsetX = 0;
    private static int drawOffsetY = 0;
    private static int selectedFrame = -1;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int gameState;
    public static int nextState;
    public static int stateTimer = 0;
    public static boolean paused;
    public static int[] soundParams = new int[16];
    public static int[] rowValues;
    public static int[] columnValues;
    private static long[] timestamps;
    private static int[] groupCounters = new int[5];
    public static GameObject focusedObject = null;
    public static Sprite cursorSprite;
    public static GameObject playerObject;
    public static GameObject targetObject = null;
    public static int tickCount = 0;
    public static int viewX;
    public static int viewY;
    public static int[] pathNodes = null;
    public static int levelIndex;
    public static int worldIndex;
    public static int cameraY;
    public static int lives;
    public static int score;
    public static int highScore;
    public static int bonusPoints;
    public static boolean gameOver;
    public static int[] keyStates = new int[8];
    public static int[] cursorPos = new int[2];
    public static int menuIndex;
    public static int menuCount;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static GameObject[] objects;
    public static int objectCount;
    public static int activeCount;
    public static int spawnTimer;
    public static int spawnIndex;
    public int[] pressedKeys = new int[8];
    public int lastKey;
    public static int animFrame;
    public static int animTimer;
    public static int animSpeed;
    public static int[] frameDurations;
    public static int[][] anchorPoints = new int[5][2];
    public static boolean blinkOn;
    public static boolean redrawNeeded;
    public static GameObject selectedObject;
    public static int selectionIndex;
    public static int scrollOffset;
    public static int scrollLimit;
    public static Object[][] eventTable = new Object[60][5];
    public static int eventCount;
    public static int eventIndex;
    public static int[] layoutValues = new int[24];
    public static int textColor;
    public static int bgColor;
    public static byte difficulty;
    public static boolean demoMode;
    public static int loadProgress;
    public static int loadStep = 0;
    public int[] releasedKeys = new int[8];
    public int keyRepeat;
    private static int[] tileMap;
    private static int[] tileFlags;
    private static int[] tileAnims;
    private static byte[] levelData;
    private static Random levelRandom;
    private static boolean levelLoaded = false;
    public static boolean levelComplete;
    public static int levelTimer;
    public static boolean timeUp;
    public static boolean inTransition;
    public static boolean fadeIn;
    public static int cameraX;
    public static boolean fadeOut;
    public static boolean shaking;
    public static byte transitionType;
    public static int[] transitionSteps = null;
    public static byte menuType;
    public static boolean[] softKeyVisible = new boolean[2];
    public static boolean confirmPending;
    public static int pendingAction = -1;
    public static int actionTimer;
    public static boolean interruptHandled;
    public static boolean hideNotified;
    public static boolean showNotified;
    public static boolean resuming;
    public static boolean exitRequested;
    public static boolean restartRequested;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static boolean newGameRequested;
    public static boolean continueAvailable;
    public static boolean tutorialShown;
    public static boolean introShown;
    public static boolean creditsShown;
    public static boolean helpShown;
    public static boolean firstRun = true;
    public static boolean cheatEnabled = false;
    public static int introFrame;
    public static int introTimer;
    public static int introStep;
    public static int introLength;
    public static final int[] orderTable = {45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11, 8, 10, 13,
            7, 12, 9, 15};
    public static final String[] splashImagePaths = {"/module_ad_kingkong.png", "/module_ad_realfootball.png",
            "/module_ad_solitare.png", "/arcade.png", "/screen_gameloft.png"};
    private static int splashIndex = 0;
    private static int splashTimer = 0;
    private static Image splashImage = null;
    public static boolean splashDone = false;
    public static int adIndex = 0;
    private static boolean adsEnabled = true;
    private static String[] adTitles = null;
    public static String[] adTexts = null;
    public static boolean[] adAvailable = null;
    public static String adLabel = null;
    private static int adTimer = 0;
    private static Image adImage = null;
    public static final int[] iconSrcX = {1, 1, 18, 18};
    public static final int[] iconSrcY = {1, 29, 1, 29};
    public static boolean iconsVisible = true;
    public static int popupX;
    public static int popupY;
    public static GameObject popupOwner;
    public static byte popupType;
    public static int[] startPoint = newPoint(0, 0);
    public static boolean dragging;
    public static boolean dragged;
    public static int dragX;
    public static int dragY;
    public static int dropX;
    public static int dropY;
    public static int[][][] frameRects;
    public static boolean[] layerVisible;
    public static int layerCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int tileWidth;
    public static int tileHeight;
    public static int visibleCols;
    public static int visibleRows;
    public static int firstCol;
    public static int firstRow;
    public static boolean mapDirty;
    public static int mapScroll;
    public static int barWidth = 40;
    public static int barOffset = -68;
    public static boolean barVisible;
    public static boolean barFlashing;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static byte language;
    public static int unlockedLevels;
    public static int currentStage;
    public static int stageCount;
    public static int stageProgress;
    public static int stageBonus;
    public static boolean stageCleared;
    public static int comboCount;
    public static boolean comboActive;
    public static String[] menuItems;
    public static int[][] menuBounds;
    // 16.16 fixed-point values
    public static int[] speedTable = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
    public static byte direction;
    public static boolean movingLeft;
    public static boolean movingRight;
    public static boolean jumping;
    public static byte moveState;
    public static byte facing;
    public static boolean onGround;
    public static boolean falling;
    public static boolean climbing;
    public static boolean hurt;
    public static int[] velocity = newPoint(0, 0);
    public static boolean invincible;
    public static boolean blinking;
    public static boolean dead;
    public static int hurtTimer;
    public static int deathTimer;
    public static boolean controlEnabled = true;
    public static boolean autoMove;
    public static boolean slowMotion;
    public static long lastFrameTime;
    public static int[] position = newPoint(0, 0);
    public static int gravity = 131072;
    public static GameObject hero;
    public static GameObject enemy;
    public static GameObject bossObject;
    public static GameObject pickupObject;
    public static String[] spriteNames = new String[25];
    public static Sprite[] spriteCache = new Sprite[25];
    public static Sprite fontSprite;
    public static Sprite smallFontSprite;
    public static Sprite menuSprite;
    public static Sprite buttonSprite;
    public static Sprite arrowSprite;
    public static Sprite cursorFrameSprite;
    public static Sprite[] tileSprites;
    public static Sprite[] itemSprites;
    public static Sprite[] hudSprites = new Sprite[9];
    public static Sprite backgroundSprite;
    public static Sprite titleSprite;
    public static String[] hudTexts;
    public static Sprite[] effectSprites;
    public static Sprite[] softKeySprites = new Sprite[2];
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static Sprite[] iconSprites = new Sprite[3];
    public static Sprite heroSprite;
    public static Sprite enemySprite;
    public static Sprite bossSprite;
    public static Sprite bulletSprite;
    public static Sprite explosionSprite;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static Sprite[] particleSprites = new Sprite[12];
    public static int particleCount;
    public static int particleTimer;
    public static int shakeAmount;
    public static boolean shakeActive;
    public static int shakeTimer;
    public static Sprite popupSprite;
    public static Sprite dialogSprite;
    public static Sprite frameSprite;
    public static boolean dialogVisible;
    public static boolean dialogClosing;
    public static boolean dialogOpening;
    public static int[] dialogRect = new int[4];
    public static int[] clipRect = new int[4];
    public static int dialogLine;
    public static int dialogLines;
    public static int dialogScroll;
    public static int dialogSpeed;
    public static int dialogTimer;
    public static Sprite portraitSprite;
    public static Sprite bubbleSprite;
    public static Sprite pointerSprite;
    public static int textWidth;
    public static int textHeight;
    public static int lineHeight;
    public static Sprite gaugeSprite;
    public static Sprite starSprite;
    public static String[] placeholderTokens = {"%a", "%p"};
    public static int placeholderValue;
    public static int placeholderCount;
    public static int textOffset;
    public static int textLength;
    public static GameObject[][] objectPairs = new GameObject[75][2];
    public static int pairCount;
    public static int pairIndex;
    public static int collisionX;
    public static int collisionY;
    public static int collisionW;
    public static boolean collided;
    public static int collisionH;
    public static int collisionType;
    public static boolean blocked;
    public static boolean hitTop;
    public static boolean hitBottom;
    public static boolean hitLeft;
    public static boolean hitRight;
    public static int[][] collisionBoxes;
    public static int scale = 1;
    public static int maxLevel = 7;
    public static int levelMask = 63;
    public static int bonusMask = 0;
    public static int bonusIndex;
    public static int bonusTimer;
    public static int bonusValue;
    public static int coins;
    public static int gems;
    public static boolean shopOpen;
    public static int shopIndex;
    public static int shopScroll;
    public static int shopPrice;
    public static int[] itemCounts;
    public static byte[] itemFlags;
    public static int itemCount;
    public static int[] scoreDigits = new int[2];
    public static String[] scoreTexts = new String[2];
    public static String statusText = "";
    public static boolean autoScroll = true;
    public static boolean soundOn = true;
    public static int volume = 0;
    public static boolean showHints = true;
    public static boolean showTimer = true;
    public static boolean showMap = true;
    public static boolean showScore = true;
    public static boolean showLives = true;
    public static boolean showHud = true;
    public static int menuState;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuItemCount;
    public static boolean menuChanged;
    public static boolean menuLocked;
    public static boolean menuBack;
    public static boolean menuConfirm;
    public static boolean menuCancel;
    public static boolean menuAnimating;
    public static boolean menuFadeIn;
    public static boolean menuFadeOut;
    public static boolean menuWrap;
    public static boolean menuSound;
    public static boolean menuTitleVisible;
    public static boolean menuFooterVisible;
    public static boolean menuArrowsVisible;
    public static int acceleration = 4096;
    public static int maxSpeed = 16384;
    public static int speedX;
    public static int speedY;
    public static int friction;
    public static boolean braking;
    public static int[][] boundsPair = new int[2][4];
    public static int[][] waypoints;
    public static int waypointIndex;
    public static boolean patrolling;
    public static boolean chasing;
    public static int chaseTimer;
    public static int aiState;
    public static int aiTimer;
    public static int aiTarget;
    public static int[] targetPos = new int[2];
    public static GameObject currentTarget;
    public static GameObject[] enemies = new GameObject[6];
    public static GameObject[] projectiles = new GameObject[16];
    public static int[][] spawnPoints = new int[15][2];
    public static int spawnCount;
    public static int waveIndex;
    public static boolean waveActive;
    public static boolean waveCleared;
    public static boolean[] projectileActive = new boolean[16];
    public static int[] projectileX = new int[16];
    public static int[] projectileY = new int[16];
    public static GameObject[] projectileOwners = new GameObject[16];
    public static int[] aimStart = new int[2];
    public static int[] aimEnd = new int[2];
    public static int aimAngle;
    public static boolean aiming;
    public static boolean canShoot = true;
    public static int reloadTimer;
    public static boolean reloading;
    public static Sprite weaponSprite;
    public static Sprite ammoSprite;
    public static Sprite muzzleSprite;
    public static String[] weaponNames;
    public static boolean weaponSwitched;
    public static boolean weaponLocked;
    public static long pauseTime;
    public static boolean pauseMenuOpen;
    public static boolean suspended;
    public static boolean resumed;
    public static int[] pointerPos = new int[2];
    public static int pointerX;
    public static int pointerY;
    public static int[] keyMap;
    public static int[] keyCodes;
    public static int keyCount;
    public static boolean keyHeld;
    public static int repeatDelay = 750;
    public static boolean repeating;
    public static boolean keyLocked;
    public static boolean anyKeyPressed;
    public static boolean fireKeyPressed;
    public static boolean menuKeyPressed;
    public static int softKeyPressed;
    /**
     * This runs during class initialization while menuState still holds its default 0, so the
     * initial value is always 58.
     */
    public static int softKeyOffset = 58 - menuState * 58;
    public static int softKeyTimer;
    public static Sprite[] numberSprites = new Sprite[6];
    public static Sprite timerSprite;
    public static int timerValue;
    public static int timerMax;
    public static int timerStep;
    public static boolean timerRunning;
    public static boolean timerExpired;
    public static String[] messageLines = new String[5];
    public static boolean messageVisible = true;
    public static int messageTimer;
    public static Sprite messageSprite;
    public static boolean messageAutoClose = true;
    public static Sprite loadingSprite;
    public static int loadingFrame;
    public static int loadingTimer;
    public static int loadingTotal;
    public static int loadingDone;
    public static boolean loadingShown;
    public static int loadingStep;
    public static Image loadingImage = null;
    public static int[] frameCorners = {10, 108, 108, 10, 9, 9, 198, 198};
    public static String[] creditLines;
    public static String versionText;
    public static String titleText;
    public static int creditsScroll;
    public static int creditsSpeed;
    public static int creditsLength;
    public static boolean creditsDone;
    public static boolean creditsPaused;
    public static boolean[] highlighted = new boolean[2];
    public static boolean highlightBlink;
    public static int[] charWidths = new int[33];
    public static int[] textSize = new int[2];
    public boolean painting = false;
    public static int[][] rankScores = new int[3][8];
    public static int rankIndex;
    public static StringBuffer[][] rankNames = new StringBuffer[3][1];
    public static int rankCursor;
    public static int rankLetter;
    public static int rankTimer;
    public static String[] optionLabels;
    public static int[] optionValues;
    public static long lastInputTime;
    public static Image screenCache;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static DirectGraphics offscreenDirectGraphics;
    public static boolean offscreenReady;
    public static boolean screenCached;
    public int[] keyTimes = new int[8];
    public int keyFlags;
    public static int frameTime;
    public static int frameDelay;
    public static boolean frameSkipped;
    public boolean running = true;
    public boolean started;
    public static boolean interrupted;
    public static boolean shownOnce;
    public static boolean musicOn;
    public static boolean effectsOn;
    public static boolean vibrationOn;
    public static boolean lightsOn;
    public static int volumeLevel;
    public static boolean autoSave;
    public static boolean saveFailed;
    public static Image layerImage;
    public static Graphics layerGraphics;
    public static DirectGraphics layerDirectGraphics;
    public volatile boolean threadActive;
    public static long startTime;
    public long lastTick;
    public static int fps;
    public static int fpsFrames;
    public static int fpsTimer;
    public static boolean showIntro;
    public static boolean showLogo;
    /**
     * The arguments are MIDP FACE_MONOSPACE (32), STYLE_PLAIN (0) and SIZE_SMALL (8).
     */
    public Font monoFont = Font.getFont(32, 0, 8);
    public boolean needsRepaint;
    public boolean fullRepaint;
    public int repaintCount;
    public static Random random;
    public static Image[] splashImages;
    public static boolean firstFrame;

    static {
	// This makes three rank tables of one name each, with every name buffer sized for 5
	// characters.
	for(int i = 0; i < 3; i++)
	    for(int j = 0; j < 1; j++)
		rankNames[i][j] = new StringBuffer(5);
	optionLabels = new String[4];
	optionValues = new int[4];
	screenCache = null;
	offscreenImage = null;
	offscreenReady = false;
	screenCached = false;
	musicOn = true;
	effectsOn = true;
	vibrationOn = true;
	lightsOn = true;
	volumeLevel = 0;
	autoSave = true;
	startTime = System.currentTimeMillis();
	showIntro = true;
	showLogo = true;
	splashImages = new Image[5];
	firstFrame = true;
    }


    // ── resource pack loader ─────────────────────────────────────

    public static byte[] getBytes(int id) {
	// This returns null while the object is not loaded, so callers must check before use.
	return (byte[])objectCache[id];
    }


    public static Image getImage(int id) {
	return (Image)objectCache[id];
    }


    // high 16 bits: string table object, low 16 bits: index in the table
    public static String getString(int id) {
	// Example: id (3 << 16) | 2 = 196610 reads entry 2 of the string table stored as object 3.
	return ((String[])objectCache[id >>> 16])[(id & 65535)];
    }


    /**
     * This is the number of requests not yet served by a load. It rises in requestLoad and falls
     * for each object read in loadResources.
     */
    private static int getPendingCount()        { return soundQueueCount; }


    // group that holds the object with this id
    private static int findSlot(int id) {
	// Ids must be below 190, the sum of the five group counts. Example with counts 42, 66, 24: id
	// 100 gives 100-42=58, then 58-66=-8, so the result is group 1. Ids 0..41 are group 0 and
	// 42..107 are group 1.
	int r = -1;
	do { r++; id -= intBuffer[r]; } while(id >= 0);
	return r;
    }


    // 7 bits per byte, high bit set on all but the last byte
    private static int readVarInt(DataInputStream dis) {
	// Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133. The signed byte is negative exactly when
	// its high bit is set.
	int i = 0;
	try {
	    byte byt = 0;
	    do { byt = dis.readByte();
		 i = i << 7 | byt & 127; } while(byt < 0);
	}
	catch(Exception e) { }
	// On a read error this returns whatever bits were gathered so far, and 0 if none were.
	return i;
    }


    public static void initResources2() {
	// The loader starts idle.
	pageWidth = 1;
	// Both per-object arrays hold 190 entries, one per id across all five groups. Any change to
	// the counts below must keep this total.
	objectCache = new Object[190];
	dataBuffer2 = new byte[190];
	// This holds one cached copy of each group file, "/0" to "/4", once it has been read.
	byteTable = new byte[5][];
	intBuffer = new int[15];

	// object counts per group
	intBuffer[0] = 42;
	intBuffer[1] = 66;
	intBuffer[2] = 24;
	intBuffer[3] = 43;
	intBuffer[4] = 15;
    }	


    public static void requestLoad(int id) {
	// Repeat requests for an object already marked are ignored, so counters move only once per
	// request.
	if((dataBuffer2[id] & 1) == 0) {
	    dataBuffer2[id] |= 1;
	    soundQueueCount ++;
	    int group = findSlot(id);
	    // A not-yet-loaded object adds a pending load for its group. One still loaded only takes
	    // one off its group's pending purges.
	    if((dataBuffer2[id] & 2) == 0) intBuffer[group+5] ++;
	    else intBuffer[group+10] --;
	    // Only the idle state becomes pending. A request made during a purge or a load leaves the
	    // state unchanged.
	    if(pageWidth == 1) pageWidth = 2;
	}
    }

    public static void skipLoad(int id) {}
    
    // Loads requested objects; stops early when timeLimit ms are used up (-1: no limit).
    public static int loadResources(int timeLimit) {
	int back = 0, done = 0;
      finish:
	{
	// -1 means nothing was requested. Otherwise the return value is the number of objects read in
	// this call.
	if(pageWidth == 1) back = -1;
	else {
	    pageWidth = 3;

	    // purge objects that are loaded but no longer requested
	    if(currentLevel2 > 0) {
		done = 0;
		for(int ptr=0; ptr<5; ptr++) {
		    // Ids are walked in group order, so done is always a global id. Once a group has no
		    // purges left, the rest of it is skipped at once by done += count.
		    int count = intBuffer[ptr];
		    while(intBuffer[ptr+10] > 0) {
			// A flag value of 2 means loaded and not requested.
			if((dataBuffer2[done] & 3) == 2) {
			    currentLevel2 --;
			    objectCache[done] = null;
			    dataBuffer2[done] &= ~2;
			    intBuffer[ptr+10] --;
			}
			done++;
			count --;
		    }
		    done += count;
		}
		System.gc();
	    }
	    
	    // read requested objects from the group files
	    pageWidth = 4;
	    // This resumes at the saved global id. frameCounter, streamIndex and lastKeyState survive
	    // only through the mid-group time-limit return below.
	    done = frameCounter;
	    long runStart = System.currentTimeMillis();
	    for(int ptr=streamIndex; ptr<5; ptr++) {
		int count = 0;
		// With an open stream left from an earlier call, the saved count of unread objects in this
		// group is used instead of the full group size.
		if(streamIndex == ptr && inputStream != null)
		    count = lastKeyState;
		else {
		    count = intBuffer[ptr];
		    lastKeyState = count;
		}
		// A group with no pending loads is never opened. Its ids are skipped at the bottom of the
		// loop.
		if(intBuffer[ptr+5] > 0)
		    try {
			if(byteTable[ptr] == null) {
			    Object temp = new Object();
			    Class clazz = temp.getClass();
			    DataInputStream stream = 
			    new DataInputStream(clazz.getResourceAsStream(
			    new StringBuffer().append("/").append(
			    String.valueOf(ptr)).toString()));
			    // A group file is an int byte length followed by its entries. Each entry is a
			    // varint size, a type byte, then the payload.
			    int size = stream.readInt();
			    byteTable[ptr] = new byte[size];
			    stream.read(byteTable[ptr]);
			    stream.close();
			    stream = null;
			}
			
			// The existing stream is reused only when it belongs to this group.
			if(streamIndex != ptr ||
			   inputStream == null) {
			    inputStream = new DataInputStream(
			    new ByteArrayInputStream(byteTable[ptr]));
			    streamIndex = ptr;
			}

			while(intBuffer[ptr+5] > 0) {
			    int size = readVarInt(inputStream);
			    // Only objects that are requested and not loaded (flags exactly 1) are read. All
			    // others are skipped by their size.
			    if((dataBuffer2[done] & 3) == 1) {
				back++;
				soundQueueCount --;
				int fileType = inputStream.readUnsignedByte();
				byte[] bytes = null;
				// The size includes the type byte just read.
				size = size - 1;
				
				// 3: string table, 4: image, other: raw bytes
				switch(fileType) {

				case 3:

				    // A string table is read by its own varint lengths. The entry size is not used
				    // here.
				    String[] names = new String[readVarInt(inputStream)];
				    for(int i=0; i<names.length; i++) {
					bytes = new byte[readVarInt(inputStream)];
					inputStream.read(bytes);
					names[i] = new String(bytes);
					bytes = null;
				    }
				    objectCache[done] = names;
				    names = null;
				    break;

				case 4:

				    bytes = new byte[size];
				    inputStream.read(bytes);
				    Image ing = Image.createImage(bytes, 0, size);
				    objectCache[done] = ing;
				    ing = null;
				    bytes = null;
				    break;

				default:

				    bytes = new byte[size];
				    inputStream.read(bytes);
				    objectCache[done] = bytes;
				    bytes = null;
				}
				// This sets the loaded bit (2) and also bit 4.
				dataBuffer2[done] |= 6;
				intBuffer[ptr+5] --;
				bytes = null;
				// A collection and a yield follow each object, so its temporary buffers can be
				// reclaimed before the next read.
				System.gc();
				Thread.yield();

				// check time limit on load
				long now = System.currentTimeMillis();
				// A limit of -1 disables the check. The limit is tested only after an object has
				// been read, so each call reads at least one object when one is pending.
				if(timeLimit == -1 ? false : now - runStart >= timeLimit) {
				    // The position is advanced past the object just read before it is saved.
				    done++;
				    frameCounter = done;
				    count--;
				    lastKeyState = count;
				    // When the group has just run out, no mid-group position is worth keeping. The
				    // stream is closed and the state is set from whether requests remain.
				    if(lastKeyState == 0) {
					if(soundQueueCount == 0) {
					    pageWidth = 1;
					    break finish;
					}
					streamIndex++;
					frameCounter++;
					lastKeyState = 0;
					try {
					    if(inputStream != null) {
						inputStream.close();
						inputStream = null;
						System.gc();
					    }
					}
					catch(Exception e) { 
					}
					pageWidth = 2;
					break finish;
				    }
				    // Returning here skips the reset block, so the open stream and the saved
				    // position let the next call continue mid-group.
				    pageWidth = 2;
				    return back;
				}
			    }
			    else inputStream.skip(size);
			    done ++;
			    count --;
			    lastKeyState = count;
			}
			inputStream.close();
			inputStream = null;
			System.gc();
		    }
		    catch(Exception e) { 
		    }
		// This skips this group's remaining ids so done starts the next group at its first global
		// id. Example: if group 0 has nothing pending, done goes from 0 to 42.
		done += count;
		frameCounter = done;
		lastKeyState = count;
	    }
	    pageWidth = 1;
	}
	}
	    // Every exit except the mid-group return lands here. The next call therefore restarts at
	    // group 0 with no open stream.
	    streamIndex = 0; 
	    frameCounter = 0;
	    lastKeyState = 0;
	    try {
		if(inputStream != null) {
		    inputStream.close();
		    inputStream = null;
		    System.gc();
		}
	    }
	    catch(Exception e) { 
	    }
	return back;
    }


    // ── sound ────────────────────────────────────────────────────


    private static void releaseSounds() {
	// After this, every Sound must be created again before it can play.
	for(int ptr=0; ptr<16; ptr++)
	    if(sounds[ptr] != null) {
		sounds[ptr].release();
		sounds[ptr] = null;
	    }
	currentSoundId = -1;
    }


    public static void playSound(int i, boolean repeat, int vol) {
	// The call returns without playing when it is a one-shot while loadSettings is set, when the
	// id is -1, when musicOn is off, or when autoScroll is set.
	if(!repeat && loadSettings || 
	   i == -1 || musicOn == false || 
	   autoScroll == true) return;
	// Other sounds are stopped first so that only one plays at a time.
	stopAllSounds();
	int j = mapKeyToCode(i);
	// The tone data is the cached resource at mapKeyToCode(i). Nothing plays until that resource
	// has been loaded.
	if(getBytes(j) != null) {
	    // The Sound object is built once per id and reused on later calls until releaseSounds.
	    if(sounds[i] == null) {
		System.out.println("PLAY SOUND 2");
		sounds[i] = new Sound(getBytes(j), Sound.FORMAT_TONE);
		sounds[i].init(getBytes(j), Sound.FORMAT_TONE);
	    }
	    // This plays the sound once.
	    sounds[i].play(1);
	    currentSoundId = i;
	}
    }


    public static boolean isSoundIdle(int i) {
	if(i == -1)                   return false;
	if(sounds[i] == null)         return false;
	// An id of -1 or a sound never created gives false. Otherwise the result is true only while
	// the sound reports state 0, which is Sound.SOUND_PLAYING.
	return sounds[i].getState() == 0;
    }
}
