import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Almost all game state is held in static fields, so every instance shares it. The per-instance
 * parts are stateStack, topState and repaintNeeded.
 */
public class GameEngine extends FullCanvas implements Runnable {
    private static byte[] dataBuffer;
    private static int resourceIndex = 0;
    private static Sound[] sounds = new Sound[16];
    private static short[][] shortTables = {null, null};
    private static byte activeChannel = 0;
    private static byte lastChannel;
    public static int tableSize;
    public static int keyState;
    public static boolean paused;
    public static int[] rowData;
    public static int[] columnData;
    public static Actor activeBall = null;
    public static Sprite menuSprite;
    public static int cursorIndex;
    public static int[] physicsModeFlags = new int[8];
    public static int passIndex;
    public static int hitCount;
    public static int pointCount;
    public static int[] levelTable;
    public static int[][] gridPositions = new int[5][2];
    public static boolean primaryFlag;
    public static boolean secondaryFlag;
    public static Actor currentActor;
    public static int queueMark;
    public static int distanceMoved;
    public static int topActor;
    public static Object[][] levelData = new Object[60][5];
    public static int queueCount;
    public static int lastQueued;
    public static int[] scoreTable = new int[24];
    public static int stepCount;
    public static int spawnIndex;
    public static byte attemptCount;
    public static boolean hintModeActive;
    public static int hintActorIndex;
    public int[] stateStack = new int[8];
    public int topState;
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static byte[] snowSize;
    private static Random random;
    private static boolean isLoading = false;
    public static int variant;
    public static boolean ready;
    public static boolean resumed;
    public static final int[] resourceOrder = {45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11, 8,
            10, 13, 7, 12, 9, 15};
    public static boolean[] slotFlags = null;
    public static boolean enabled = true;
    public static boolean isGameLost;
    public static int markerCount;
    public static int stageIndex;
    public static int introOffsetY = 40;
    public static int introDy = -68;
    public static byte[] spriteTable;
    public static int clockScale;
    public static byte targetSlot;
    public static boolean isAlive;
    public static int cameraAngle;
    public static int[] aimBuffer = vec(0, 0);
    public static Actor ballActor;
    public static Actor playerSprite;
    public static Sprite backButton;
    public static Sprite panelSprite;
    public static Sprite bannerSprite;
    public static Sprite[] arrowSprites;
    public static Sprite[] buttonSprites;
    public static Sprite[] markerSprites = new Sprite[9];
    public static Sprite resultLabel;
    public static Sprite bannerLabel;
    public static Sprite obstacleLabel;
    public static Sprite titleLabel;
    public static Sprite backSprite;
    public static Sprite cue;
    public static Sprite obstacleSprite;
    public static Sprite secondIndicator;
    public static Sprite firstIndicator;
    public static String messageText = "";
    public static int slotOffset;
    public static boolean isBallStopped;
    public static boolean canControl;
    public static boolean finishOnMiss;
    public static boolean roundEnded;
    public static int[] playerLevels = new int[2];
    public static Actor goalActor;
    public static Actor[] actorPool = new Actor[16];
    public static Sprite hudSprite;
    public static Sprite infoSprite;
    public static Sprite helpButton;
    public static String[] buttonLabels;
    public static int menuX = 58 - slotOffset * 58;
    public static int canvasY;
    public static Sprite[] overlaySprites = new Sprite[6];
    public static Sprite cursorSprite;
    public static Sprite titleSprite;
    public boolean repaintNeeded = false;
    public static boolean shotActive;

    /**
     * Traces the next queued entry from its actor along the stored direction.
     */
    public static void stepQueue() {
        // A start of 0 means case 3 queued nothing (it clears the range to 0,0), so there is
        // nothing to trace.
        if (gridPositions[1][0] == 0) {
            hintActorIndex = -1;
            return;
        }

        Object[] entry;
        if (clockScale == 2) {
            entry = levelData[gridPositions[1][0] + hintActorIndex];

            // The entry is read before this range check. Once the index passes
            // gridPositions[1][1], the trace is marked finished with -1.
            if (gridPositions[1][0] + hintActorIndex > gridPositions[1][1]) {
                hintActorIndex = -1;
            }

            // Not a valid target: skip
            if ((Actor) entry[0] == null || ((Actor) entry[0]).slot != targetSlot || hintActorIndex == -1) {
                // This returns without advancing hintActorIndex. Case 1 of dispatchAction does the
                // increment after the call.
                return;
            }
        } else {
            int index = gridPositions[1][0] + hintActorIndex;
            if (index > gridPositions[1][1]) {
                hintActorIndex = -1;
                return;
            }
            entry = levelData[index];
        }

        Actor actor = (Actor) entry[0];
        int[] currentDir = copyVec((int[]) entry[2]);
        normalizeVec(currentDir);
        // The negative factor reverses the stored direction. 212992 is 13 × 16384, so each trace
        // step is 13 table units long.
        scaleVec(currentDir, -212992);

        playerSprite.moveTo(actor.posX, actor.posY);

        while (currentDir != null && hintActorIndex != -1) {
            playerSprite.posX += currentDir[0];
            playerSprite.posY += currentDir[1];

            // Left the table area: move on to the next entry
            if ((-playerSprite.posY <= 266240) || (-playerSprite.posY >= 3092480)
                    || (playerSprite.posX <= 299008) || (playerSprite.posX >= 1634304)) {

                hintActorIndex++;
                currentDir = null;
                // Recursing traces the next entry. After it returns, this loop still makes one
                // stepActor call before the null direction ends it. A run of entries that each
                // leave the area nests one call per entry.
                stepQueue();
            }

            if (!Actor.stepActor(playerSprite)) {
                break;
            }
        }
    }

    /**
     * Runs one step of the state machine: phase 0 enters a state, 1 updates it, 2 leaves it.
     */
    public void dispatchAction(int action, int phase, boolean keyDown) {
        switch (action) {
            case 0:
                if (phase == 1) {
                    if (keyDown) {
                        if (canControl && isBallStopped) {
                            // A transition runs three steps: phase 2 on the old state, replace the
                            // top of stateStack, then phase 0 on the new state. No case acts on
                            // phase 2, so the transitions here that skip the exit call behave the
                            // same.
                            dispatchAction(stateStack[topState], 2, false);
                            stateStack[topState] = 1;
                            dispatchAction(1, 0, false);
                            return;
                        }
                        dispatchAction(stateStack[topState], 2, false);
                        stateStack[topState] = -1;
                        dispatchAction(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    if (!canControl) {
                        setVec(aimBuffer, 0, 16384);
                        // Fields 3 and 4 of the level row are converted to hundredths by × 100 >>
                        // 14 (8192 becomes 50). The random value is taken within that span and
                        // turned back with × 16384 / 100.
                        cameraAngle = 16384 * (randomInt((levelTable[playerLevels[slotOffset] * 14 + 4] * 100 >> 14)
                                - (levelTable[playerLevels[slotOffset] * 14 + 3] * 100 >> 14))
                                + (levelTable[playerLevels[slotOffset] * 14 + 3] * 100 >> 14)) / 100;
                    } else if (!isBallStopped) {
                        if (clockScale == 1) {
                            int[] freePos = vec(0, 0);
                            randomizeLayout(freePos);
                            playerSprite.moveTo(freePos[0], freePos[1]);
                        } else {
                            // Each level uses a 14-int row of levelTable, chosen by
                            // playerLevels[slotOffset]. Fields 9 and 10 hold a fixed start
                            // position.
                            playerSprite.posX = levelTable[playerLevels[slotOffset] * 14 + 9];
                            playerSprite.posY = levelTable[playerLevels[slotOffset] * 14 + 10];
                        }
                        // The aim runs toward (59, -55) × 16384, that is 966656 and -901120.
                        int[] aimVec = vec(966656 - playerSprite.posX, -901120 - playerSprite.posY);
                        setVec(aimBuffer, aimVec[0], aimVec[1]);
                        cameraAngle = jitter(levelTable[playerLevels[slotOffset] * 14 + 1]);
                    } else if (isBallStopped && isAlive && clockScale == 1 && isGameLost) {
                        int[] freePos = vec(0, 0);
                        randomizeLayout(freePos);
                        playerSprite.moveTo(freePos[0], freePos[1]);
                    }
                    buildGraph();
                    attemptCount = 0;
                    hintModeActive = false;
                    hintActorIndex = 0;
                    roundEnded = false;
                    return;
                }
                return;

            case 1:
                if (phase == 1) {
                    runSteps(2);
                    if (keyDown) {
                        if (clockScale != 1 && isAlive) {
                            // queueCount reaching 60 means every row of levelData is used. A hit
                            // limit of 2 applies when clockScale is not 1 and isAlive is set;
                            // otherwise the limit is 9 (see the else branch). 8192 is half of
                            // 16384.
                            if (hitCount >= 2 || distanceMoved >= 8192 || queueCount >= 60 || stepCount >= 8) {
                                // hintActorIndex is 0 only before the first trace, so the first
                                // trace always runs even when distanceMoved is already past the
                                // limit.
                                if ((hintActorIndex == -1 || distanceMoved >= 8192) && hintActorIndex != 0) {
                                    shotActive = false;
                                    stateStack[topState] = 5;
                                    dispatchAction(5, 0, false);
                                    return;
                                }
                                stepQueue();
                                if (hintActorIndex != -1) {
                                    hintActorIndex++;
                                    expandLayer(1, false);
                                }
                            }
                        } else if (hitCount >= 9 || distanceMoved >= 8192 || queueCount >= 60 || stepCount >= 8) {
                            shotActive = false;
                            stateStack[topState] = 5;
                            dispatchAction(5, 0, false);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shotActive = true;
                    passIndex = 0;
                    // Retry 1 forces secondaryFlag on and retry 2 forces primaryFlag on. Any other
                    // count takes both from fields 12 and 13 of the level row.
                    if (attemptCount == 1) {
                        primaryFlag = levelTable[playerLevels[slotOffset] * 14 + 12] != 0;
                        secondaryFlag = true;
                    } else if (attemptCount == 2) {
                        primaryFlag = true;
                        secondaryFlag = levelTable[playerLevels[slotOffset] * 14 + 13] != 0;
                    } else {
                        primaryFlag = levelTable[playerLevels[slotOffset] * 14 + 12] != 0;
                        secondaryFlag = levelTable[playerLevels[slotOffset] * 14 + 13] != 0;
                    }
                    stepCount = 0;
                    // Queue indices up to gridPositions[0][1] are kept, and this pass appends
                    // after them.
                    queueCount = gridPositions[0][1] + 1;
                    lastQueued = queueCount;
                    hitCount = 0;
                    pointCount = 0;
                    topActor = -1;
                    distanceMoved = 0;
                    // Row 0 of gridPositions survives. Rows 1 to 4 are cleared for the new shot.
                    for (int i = 1; i < 5; i++) {
                        gridPositions[i][0] = 0;
                        gridPositions[i][1] = 0;
                    }
                    // The actor list must be rebuilt before Actor.head is read.
                    Actor.buildActorList();
                    currentActor = Actor.head;
                    queueMark = queueCount;
                    return;
                }
                return;

            case 3:
                if (phase == 1) {
                    expandLayer(1, false);
                    if (keyDown) {
                        stateStack[topState] = 5;
                        dispatchAction(5, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    passIndex = 1;
                    stepCount = 0;
                    queueCount = gridPositions[0][1] + 1;
                    // This records where this pass's entries begin, before any are queued.
                    gridPositions[1][0] = queueCount;
                    Actor.buildActorList();
                    currentActor = Actor.head;
                    if (isAlive) {
                        // 950272 and -2441216 are 58 and -149 times 16384. These match the (58,
                        // 149) position given to goalActor in createSprites.
                        playerSprite.posX = 950272;
                        playerSprite.posY = -2441216;
                    }
                    while (currentActor != null) {
                        if (!currentActor.removed) {
                            int slot = currentActor.slot;
                            // physicsModeFlags holds four words per side: slotOffset 0 uses words
                            // 0 to 3 and slotOffset 1 uses words 4 to 7. Each bit marks one actor
                            // slot. Word 0 selects here.
                            if ((physicsModeFlags[(slotOffset << 2) + 0] & 1 << slot) != 0) {
                                int[] dirVec = vec(currentActor.posX - playerSprite.posX, currentActor.posY - playerSprite.posY);
                                normalizeVec(dirVec);
                                // This gives a point 6.5 units (106496 = 6.5 × 16384) beyond the
                                // actor on the side facing away from the player.
                                scaleVec(dirVec, -106496);
                                dirVec[0] = currentActor.posX + dirVec[0];
                                dirVec[1] = currentActor.posY + dirVec[1];
                                int[] arrowVel = {16384, 0, 3276, 16384};
                                lastQueued = enqueueNode(currentActor, dirVec, null, arrowVel, null);
                            }
                        }
                        currentActor = currentActor.next;
                    }
                    // If queueCount is unchanged, no entry was queued. The range is then cleared
                    // to 0,0, which stepQueue reads as empty. Otherwise [1][1] becomes the index
                    // of the last entry queued.
                    if (gridPositions[1][0] == queueCount) {
                        gridPositions[1][0] = 0;
                        gridPositions[1][1] = 0;
                    } else {
                        gridPositions[1][1] = queueCount - 1;
                    }
                    distanceMoved = 0;
                    return;
                }
                return;

            case 5:
                if (phase == 1) {
                    // case 1 phase 0 resets topActor to -1, so a negative value means no actor was
                    // recorded during the shot.
                    spawnIndex = topActor;
                    if (keyDown) {
                        // Up to three retries are allowed, and only after the case 3 pass.
                        if (spawnIndex < 0 && attemptCount < 3 && passIndex == 1) {
                            if (clockScale == 2) {
                                applySlot(targetSlot);
                                hintModeActive = targetSlot != 9;
                            }
                            attemptCount++;
                            dispatchAction(stateStack[topState], 2, false);
                            stateStack[topState] = 1;
                            dispatchAction(1, 0, false);
                            return;
                        }
                        if (spawnIndex < 0 && passIndex != 1) {
                            if (clockScale == 1 && !isGameLost && isBallStopped && isAlive && clockScale == 1) {
                                // Setting isGameLost first makes this relocation happen at most
                                // once.
                                isGameLost = true;
                                int[] randomPos = vec(0, 0);
                                randomizeLayout(randomPos);
                                playerSprite.moveTo(randomPos[0], randomPos[1]);
                                buildGraph();
                                dispatchAction(stateStack[topState], 2, false);
                                stateStack[topState] = 1;
                                dispatchAction(1, 0, false);
                                return;
                            }
                            hintModeActive = false;
                            stateStack[topState] = 3;
                            dispatchAction(3, 0, false);
                            return;
                        }
                        if (finishOnMiss && spawnIndex < 0) {
                            roundEnded = true;
                            dispatchAction(stateStack[topState], 2, false);
                            stateStack[topState] = -1;
                            dispatchAction(-1, 0, false);
                            return;
                        }
                        stateStack[topState] = 6;
                        dispatchAction(6, 0, false);
                        return;
                    }
                    return;
                }
                return;

            case 6:
                if (phase == 1) {
                    if (keyDown) {
                        dispatchAction(stateStack[topState], 2, false);
                        stateStack[topState] = -1;
                        dispatchAction(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    if (spawnIndex < 0) {
                        currentActor = Actor.head;
                        while (currentActor != null) {
                            if (!currentActor.removed) {
                                int slot = currentActor.slot;
                                // When clockScale is 2, the second flag word of this side is used;
                                // otherwise the first. The aim goes to the first live actor whose
                                // bit is set.
                                if (clockScale == 2 ? (physicsModeFlags[(slotOffset << 2) + 1] & 1 << slot) != 0
                                        : (physicsModeFlags[(slotOffset << 2) + 0] & 1 << slot) != 0) {
                                    int[] aimDir = vec(currentActor.posX - playerSprite.posX, currentActor.posY - playerSprite.posY);
                                    setVec(aimBuffer, aimDir[0], aimDir[1]);
                                    break;
                                }
                            }
                            currentActor = currentActor.next;
                        }
                        // 12288 is 0.75 × 16384.
                        cameraAngle = 12288;
                        return;
                    }
                    showActor(spawnIndex);
                    return;
                }
                return;

            default:
                return;
        }
    }

    /**
     * Initialize the snowflake arrays.
     */
    private static void initSnowflakes() {
        if (snowX == null) {
            snowX = new int[50];
            snowY = new int[50];
            snowSpeed = new int[50];
            snowSize = new byte[50];
            random = new Random();
        }
        for (int i = 0; i < 50; i++) {
            // Java's % keeps the sign, so nextInt() % 100 lies in -99..99. That gives x in
            // -174..174 and y in -205..205, and drawSnowflakes wraps these onto the screen.
            snowX[i] = random.nextInt() % 100 * 176 / 100;
            snowY[i] = random.nextInt() % 100 * 208 / 100;
            // The speed is always 4 to 8 pixels per frame.
            snowSpeed[i] = 8 - Math.abs(random.nextInt() % 5);
            // The size is -1, 0 or 1. Any nonzero value draws a 2×2 flake, so about two thirds are
            // large.
            snowSize[i] = (byte) (random.nextInt() % 2);
        }
    }

    private static void drawSnowflakes(Graphics g) {
        // Snow is drawn only while isLoading is set. The arrays are created on first use.
        if (!isLoading) return;
        if (snowX == null) initSnowflakes();
        g.setClip(0, 0, 176, 208);
        // The sign flips per flake, so neighbouring flakes drift one pixel in opposite directions
        // each frame.
        int xDir = 1;
        for (int i = 0; i < 50; i++) {
            snowX[i] += xDir * 1;
            xDir = -xDir;
            snowY[i] += snowSpeed[i];
            int x = snowX[i], y = snowY[i];
            while (x < 0) x += 176;
            while (x >= 176) x -= 176;
            while (y < 0) y += 208;
            while (y >= 208) y -= 208;
            snowX[i] = x; snowY[i] = y;
            g.setColor(16777215);
            if (snowSize[i] != 0) g.fillRect(x, y, 2, 2);
            else g.fillRect(x, y, 1, 1);
        }
    }

    public int lerp(int x, int y, int x0, int x1) {
        // Division truncates toward zero. For example, lerp(0, 100, 1, 4) is 25. x1 of 0 throws
        // ArithmeticException, and a large (y - x) * x0 can overflow int.
        return x + ((y - x) * x0 / x1);
    }

    public static void createSprites(int id) {
        int parentIndex = -1;
        int startFrame = 0;
        switch (id) {
            case 16:
                if (backSprite == null) {
                    // Sprites behind a null check are reused across calls. Cases 17, 27, 61, 83
                    // and 92 create new objects every time.
                    backSprite = new Sprite();
                    backSprite.drawType = 16;
                }
                backSprite.setLayer(-1, 1);
                backSprite.dynamic = true;
                break;
            case 17:
                backButton = new Sprite(174, 46);
                backButton.setPosition(88, 42);
                break;
            case 24:
                if (ballActor == null)
                    ballActor = new Actor(512, new Sprite());
                ballActor.slot = 24;
                ballActor.sprite.setState(24, 0, 0, -99, 0, 0, 3, 1, false);
                break;
            case 27:
                arrowSprites = new Sprite[2];
                for (int i = 0; i < 2; i++) {
                    arrowSprites[i] = new Sprite();
                    arrowSprites[i].setState(27, 0, 0, 0, 0, 0, 1, 1, false);
                }
                break;
            case 35:
                resetEffects();
                setRegion(-1, 4, 16, 11);
                break;
            case 41:
                if (cue == null)
                    cue = new Sprite();
                cue.setState(41, 0, 0, -99, -99, -99, 5, 2, true);
                break;
            case 43:
                if (hudSprite == null)
                    hudSprite = new Sprite();
                hudSprite.setState(43, 6, 68, 0, -99, -99, -99, 2, true);
                buttonLabels = new String[4];
                // Variant 1 takes its four labels from the next block of string ids. The break
                // skips the default set.
                if (variant == 1) {
                    buttonLabels[0] = wrapText(getString(131117), 53);
                    buttonLabels[1] = wrapText(getString(131118), 54);
                    buttonLabels[2] = wrapText(getString(131119), 54);
                    buttonLabels[3] = getString(131120);
                    break;
                }
                buttonLabels[0] = wrapText(getString(131113), 53);
                buttonLabels[1] = wrapText(getString(131114), 54);
                buttonLabels[2] = wrapText(getString(131115), 54);
                buttonLabels[3] = getString(131116);
                break;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                initMarkerSprite(id - 46);
                break;
            case 55:
                if (infoSprite == null)
                    infoSprite = new Sprite();
                infoSprite.removed = false;
                infoSprite.setState(55, 10, 110, 0, -99, -99, 6, 2, false);
                break;
            case 58:
                {
                    int offset = 522;
                    // Each spriteTable record is 9 bytes: an int id at +0, an int size at +4 and a
                    // flags byte at +8, found at 9 × id. Here 522 = 9 × 58. Cases 59, 63, 64 and
                    // 66 follow the same rule (531, 567, 576, 594).
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (firstIndicator == null) {
                        firstIndicator = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    firstIndicator.setAnimation(0);
                    firstIndicator.setLayer(6, 2);
                    if (secondIndicator == null) {
                        // Both indicators load the same resource and differ only in the animation
                        // chosen.
                        secondIndicator = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    secondIndicator.setAnimation(1);
                    secondIndicator.setLayer(6, 2);
                    break;
                }
            case 59:
                {
                    int offset = 531;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (panelSprite == null) {
                        panelSprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    panelSprite.setState(59, 81, 51, 0, -99, -99, -99, 2, panelSprite.dynamic);
                    break;
                }
            case 60:
                if (helpButton == null)
                    helpButton = new Sprite();
                helpButton.setState(60, 0, 0, 0, 0, 0, 4, 2, true);
                break;
            case 61:
                buttonSprites = new Sprite[2];
                for (int i = 0; i < 2; i++) {
                    buttonSprites[i] = new Sprite();
                    buttonSprites[i].setState(61, 0, 0, 0, -99, -99, 1, 1, true);
                }
                // menuX is fixed when the class loads, while slotOffset is still 0. It is
                // therefore 58 unless changed elsewhere, which places the buttons at x 4 and 217.
                buttonSprites[0].setPosition(menuX - 58 + 4, canvasY + 181);
                buttonSprites[1].setPosition(menuX + 159, canvasY + 181);
                break;
            case 63:
                {
                    int offset = 567;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (cursorSprite == null) {
                        cursorSprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    cursorSprite.animFrame = 0;
                    cursorSprite.setAnimation(0);
                    cursorSprite.setPosition(73, 129);
                    cursorSprite.setLayer(-1, 2);
                    cursorSprite.removed = false;
                    break;
                }
            case 64:
                {
                    int offset = 576;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (titleSprite == null) {
                        titleSprite = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    titleSprite.animFrame = 0;
                    titleSprite.setAnimation(0);
                    titleSprite.setPosition(88, 79);
                    titleSprite.setLayer(-1, 2);
                    titleSprite.removed = false;
                    break;
                }
            case 66:
                {
                    int offset = 594;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    if (goalActor == null) {
                        goalActor = new Actor(512, new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags));
                    }
                    goalActor.slot = 66;
                    goalActor.sprite.setLayer(-1, 1);
                    goalActor.sprite.drawType = 66;
                    goalActor.sprite.setPosition(58, 149);
                    break;
                }
            case 67:
            case 68:
            case 69:
            case 70:
            case 72:
                {
                    int offset = 9 * id;
                    int resourceSize = readInt(spriteTable, offset + 4);
                    int resourceId = readInt(spriteTable, offset + 0);
                    byte resourceFlags = spriteTable[offset + 8];
                    // Ids 67 to 72 map to overlaySprites indexes 0 to 5. Id 71 is not listed, so
                    // index 4 is never set here.
                    int index = id - 67;
                    if (overlaySprites[index] == null) {
                        overlaySprites[index] = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
                    }
                    overlaySprites[index].setState(id, 88, 104, 0, 0, -99, -99, 2, false);
                    break;
                }
            case 73:
                if (resultLabel == null)
                    resultLabel = new Sprite(157, 75);
                resultLabel.setPosition(88, 136);
                resultLabel.setLayer(-1, 1);
                resultLabel.removed = false;
                break;
            case 76:
                if (bannerLabel == null)
                    bannerLabel = new Sprite(171, 68);
                bannerLabel.setPosition(88, 104);
                bannerLabel.setLayer(-1, 1);
                bannerLabel.removed = false;
                break;
            case 77:
                if (titleLabel == null)
                    titleLabel = new Sprite(135, 73);
                titleLabel.setLayer(2, 1);
                titleLabel.dynamic = false;
                break;
            case 83:
                bannerSprite = new Sprite();
                bannerSprite.setState(83, 0, 0, -99, -99, -99, 0, 0, false);
                bannerSprite.setLooping(true);
                break;
            case 85:
                preloadSprites();
                break;
            case 86:
                requestLoad(18);
                loadResources(-1);
                loadLevelTable();
                skipLoad(18);
                loadResources(-1);
                break;
            case 87:
                initTables();
                break;
            case 88:
                loadTables();
                break;
            case 91:
                if (obstacleLabel == null)
                    obstacleLabel = new Sprite(159, 52);
                obstacleLabel.setPosition(88, 104);
                obstacleLabel.setLayer(-1, 1);
                obstacleLabel.removed = false;
                break;
            case 92:
                obstacleSprite = new Sprite();
                obstacleSprite.setState(92, 0, 0, -99, -99, -99, 7, 2, false);
                break;
            default:
                break;
        }
    }

    public static void initMarkerSprite(int index) {
        int parentIndex = -1;
        int startFrame = 0;
        // Marker ids 46 to 54 map to indexes 0 to 8, the full size of markerSprites. The record
        // offset follows the 9-byte spriteTable layout. Every marker is set with state id 46,
        // whatever its index.
        int offset = 9 * (46 + index);
        int resourceSize = readInt(spriteTable, offset + 4);
        int resourceId = readInt(spriteTable, offset + 0);
        byte resourceFlags = spriteTable[offset + 8];
        if (markerSprites[index] == null) {
            markerSprites[index] = new Sprite(resourceId, resourceSize, parentIndex, startFrame, false, resourceFlags);
        }
        markerSprites[index].setState(46, 0, 0, -99, -99, -99, 1, 1, true);
        placeMarker(index);
    }

    public void drawSoftKeys(Graphics g) {
        g.setClip(introOffsetY, 92, 24, 24);
        // Anchor 6 is LEFT | VCENTER and anchor 10 is RIGHT | VCENTER. Centering on y 104 makes
        // the 24-pixel images span 92 to 116, exactly the clip height.
        g.drawImage(getImage(76), introOffsetY, 104, 6);
        g.setClip(introDy - 24, 92, 24, 24);
        g.drawImage(getImage(78), introDy, 104, 10);
    }

    private static void writeInt(ByteArrayOutputStream baos, int i) {
        // Bytes go out low first (little-endian). 0x12345678 is written as 78 56 34 12.
        baos.write(i & 255);
        baos.write((i >> 8) & 255);
        baos.write((i >> 16) & 255);
        baos.write((i >> 24) & 255);
    }
}
