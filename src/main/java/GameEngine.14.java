import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that also implements Runnable. handleState below dispatches every screen of
 * the game as a numbered state kept on a stack (stateStack, stateTop), and each state handles an
 * enter, an update and a leave phase.
 */
public class GameEngine extends FullCanvas implements Runnable {
    public static int displayMode;
    private static Object[] resourceCache;
    private static byte[] resourceBytes;
    private static int[] resourceOffsets;
    private static int resourceCount = 0;
    private static int resourcePos = 0;
    private static DataInputStream resourceStream = null;
    private static int streamPos = 0;
    private static byte[][] dataBlocks;
    private static Sound[] sounds = new Sound[16];
    private static boolean soundsLoaded = false;
    public static StringBuffer textBuffer;
    private static Sprite tempSprite;
    private static Image[] bufferImages = {null, null};
    private static short[][] imageRegions = {null, null};
    private static byte currentSound = 0;
    private static byte pendingSound;
    private static byte soundLoops;
    private static byte textOffsetY;
    /**
     * keyState & ~lastKeyState gives the keys newly pressed this frame. isKeyHeld is used where
     * holding a key should repeat.
     */
    public static int lastKeyState;
    public static int keyState;
    public static int menuStartTime;
    public static int frameTime;
    public static int keyHoldTime;
    public static int keyRepeatTime;
    public static int repeatCounter = 0;
    public static boolean paused;
    public static int[] scoreTable;
    public static int[] scoreValues;
    private static long[] timestamps;
    private static int[] slotValues = new int[5];
    public static Actor currentActor = null;
    public static Actor opponentActor;
    public static Actor targetActor = null;
    public static int[] hitOrder = null;
    public static int cursorY;
    public static int cursorX;
    public static int contactCount;
    public static int pocketedMask;
    public static boolean contactMade;
    /**
     * Four flag words per player: player p uses indices (p << 2) + 0 to + 3.
     */
    public static int[] playerFlags = new int[8];
    public static int[] cursorPos = new int[2];
    public static int pocketCount;
    public static int railHits;
    public static Actor[] activeActors;
    public static int ballsLeft;
    public int[] aiParams = new int[8];
    public int aiValue;
    public static int shotCount;
    public static int[] tableLayouts;
    public static int[][] pocketCoords = new int[5][2];
    public static boolean arrowsVisible;
    public static Actor selectedActor;
    public static int ballCountOnTable;
    public static int pocketedCount;
    public static Object[][] objectSlots = new Object[60][5];
    public static int lastPocket;
    public static int[] pocketedOrder = new int[24];
    public static byte inputMode;
    public static boolean highlight;
    public static int timerState = 0;
    public int[] aiSteps = new int[8];
    public int aiStepIndex;
    private static int[] tempInts;
    private static int[] menuValues;
    private static byte[] soundBytes;
    private static Random random;
    private static boolean startingGame = false;
    public static boolean poweringUp;
    public static int autoScrollFrames;
    public static boolean gameActive;
    public static boolean isMenuActive;
    public static int platformVariant;
    public static boolean shotEndMenu;
    public static byte textMode;
    public static byte breakEffect;
    public static boolean[] breakMessagePending = new boolean[2];
    public static boolean challengeProgress;
    /**
     * -1 means no new high score; it is set back to -1 when the high-score screen is left.
     */
    public static int newScoreRank = -1;
    public static int previewCue;
    public static boolean hardShot;
    public static boolean versusRedraw;
    public static boolean shotMenuOpened;
    public static boolean powerMenuOpened;
    public static boolean pauseRequested;
    public static boolean powerDownMenuOpened;
    public static boolean aiMenuOpened;
    public static boolean scratchMenuOpened;
    public static boolean lagPending;
    public static boolean aimSuspended;
    public static boolean ballPanelOpen;
    public static boolean placementMenuOpened;
    public static boolean aiThinkingWasVisible;
    public static boolean englishWasVisible;
    /**
     * Starts true so the first aim frame recomputes the aim line.
     */
    public static boolean aimDirty = true;
    /**
     * Its length sets the step counts of the splash (78) and preload (79) states.
     */
    public static final int[] preloadResources = {45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11, 8, 10, 13,
            7, 12, 9, 15};
    /**
     * Indexed by adIndex 0..4. adTexts, adUrls and adAvailable are also five long and use the same
     * index.
     */
    public static final String[] adImagePaths = {"/module_ad_kingkong.png", "/module_ad_realfootball.png",
            "/module_ad_solitare.png", "/arcade.png", "/screen_gameloft.png"};
    private static int preloadStep = 0;
    private static int splashTick = 0;
    private static Image adImage = null;
    public static boolean preloadDone = false;
    public static int adIndex = 0;
    private static String[] adTexts = null;
    public static String[] adUrls = null;
    public static boolean[] adAvailable = null;
    public static String selectedUrl = null;
    private static int adScroll = 0;
    public static final int[] arrowRect = {1, 1, 18, 18};
    public static boolean moreGamesFirstVisit = true;
    public static Actor focusActor;
    public static byte coinChoice;
    public static int[] savedCueBallPos = newVec(0, 0);
    public static boolean ballPlaced;
    public static boolean legalHit;
    public static int linesPerPage;
    public static int pageCount;
    public static int currentPage;
    public static int ruleChoice;
    public static int loadMode;
    public static int tableColor;
    public static int introCounter;
    public static int loadStep;
    public static boolean introRevealed;
    public static int introFrame;
    /**
     * introDy starts at -68, rises 9 per frame for 12 frames to 40, then falls 3 per frame. At
     * introFrame 29 it is 40 - 17 * 3 = -11.
     */
    public static int introWidth = 40;
    public static int introDy = -68;
    public static boolean keepMenu;
    public static boolean menuNeedsRebuild;
    public static byte[] loadFlags;
    public static byte gamePhase;
    public static int matchType;
    public static int gameMode;
    public static int rules;
    public static int confirmId;
    public static int menuId;
    public static boolean deleteMode;
    public static int selectedProfile;
    public static boolean introSeen;
    public static int[][] pathTable;
    /**
     * Nine entries indexed by playerCharacters[1], added to a message base id to pick that
     * opponent's line. Any character index used here must stay within 0..8.
     */
    public static int[] opponentMessageOffsets = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
    public static byte menuChosen;
    public static boolean callShots;
    public static boolean foulCommitted;
    public static boolean placeRequested;
    public static byte aimHintFrame;
    public static byte gameResult;
    public static boolean ballInHand;
    public static boolean respawnBalls;
    public static boolean shotConfirmed;
    public static boolean showEnglish;
    public static int[] viewOffset = newVec(0, 0);
    public static boolean englishLocked;
    public static boolean englishToggleLocked;
    public static int savedPower;
    public static int shotPower;
    public static boolean powerRising = true;
    public static boolean selectionConfirmed;
    public static boolean commentReady;
    public static long shotStartTime;
    public static int[] aimDirection = newVec(0, 0);
    /**
     * Cue pull-back start value, restored after each shot and each restart. State 19 strikes once
     * it reaches 53248.
     */
    public static int cueRetract = 131072;
    public static Actor cueActor;
    public static Actor cueBall;
    public static Actor lagBall;
    public static Actor placingBall;
    public static Sprite[] spritePool = new Sprite[25];
    public static Sprite cheatIcon;
    public static Sprite profileTitle;
    public static Sprite scratchLabel;

    // phase 0 enters a state, phase 1 updates it, phase 2 leaves it
    public void handleState(int state, int phase, boolean useInputQueue) {
        // A transition call (pushState, popState, changeState, switchState) is normally followed
        // straight away by return, so the rest of the phase does not run. When useInputQueue is
        // false, a state only animates and draws. Overlay states such as aim, power and play-shot
        // call the state below them this way every frame, so the table keeps updating while only
        // the top state reads keys and moves the stack. In a few places a state is placed on the
        // stack by hand, and its phase 0 is then called directly.
        switch (state) {
            case 0:
                if (phase == 1) {
                    statusText = "game prelude";
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    // From frame 13 the logo is drawn every frame and stays on.
                    if (introFrame == 13) {
                        introRevealed = true;
                    }
                    if (introRevealed) {
                        introWidth += 10;
                        // The reveal clip widens 9 px per frame: 61 px at introFrame 13 and 124 px
                        // at 20. The logo centred at x 88 shows through it.
                        screenGraphics.setClip(0, 104 - getImage(65).getHeight(), 40 + (introFrame - 12) * 9 + 12, 104 + getImage(65).getHeight());
                        screenGraphics.drawImage(getImage(65), 88, 104, 3);
                    }
                    drawSoftKeys(screenGraphics);
                    if (introFrame < 12) {
                        introDy += 9;
                    } else {
                        introDy -= 3;
                    }
                    introFrame++;
                    // After 29 frames it loads with loadMode 0, which never skips the loading
                    // screen, and then enters state 1.
                    if (useInputQueue && introFrame >= 29) {
                        loadMode = 0;
                        nextState = 1;
                        changeState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // The platform property may be absent. null becomes "" so startsWith can be
                    // called.
                    String property = System.getProperty("microedition.platform");
                    if (property == null) {
                        property = "";
                    }
                    // platformVariant 1 selects alternative texts for the controls help and the
                    // press-key prompt.
                    if (property.startsWith("Nokia3650")) {
                        platformVariant = 1;
                    } else if (property.startsWith("Nokia6600")) {
                        platformVariant = 2;
                    } else {
                        platformVariant = 0;
                    }
                    cursorPhase = 7;
                    titleTable = loadIntTable(titleTable, 29);
                    requestLoad(76);
                    requestLoad(78);
                    menuTable = loadIntTable(menuTable, 32);
                    requestLoad(65);
                    requestLoad(16);
                    // Loads the intro assets requested above before the first intro frame.
                    loadResources(-1);
                    isMenuActive = true;
                    return;
                }
                if (phase == 2) {
                    // Leaving the intro builds the tables and menus, drops intro-only assets 76
                    // and 65, and queues the menu assets.
                    initTables();
                    initKeyMasks();
                    buildMenus();
                    skipLoad(76);
                    skipLoad(65);
                    requestLoad(19);
                    requestLoad(21);
                    requestLoad(26);
                    requestLoad(24);
                    requestLoad(132);
                    // -1 tells the next loading screen to start at step 0. Any other value starts
                    // it at step 2.
                    loadStep = -1;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    statusText = "has sound";
                    // Any of the four direction keys toggles music, and the marker moves to line 2
                    // when off and line 1 when on.
                    if ((keyState & ~lastKeyState & (keyMasks[3] | keyMasks[5] | keyMasks[2] | keyMasks[4])) != 0) {
                        musicOn = !musicOn;
                        soundToggle.paint(screenGraphics, 0, 0);
                        if (!musicOn) {
                            soundToggle.posY = menuItems[2].posY + 1;
                        } else {
                            soundToggle.posY = menuItems[1].posY + 1;
                        }
                        soundToggle.dirty = true;
                        menuItems[1].dirty = true;
                        menuItems[2].dirty = true;
                    }
                    if (useInputQueue && ((keyState & ~lastKeyState & keyMasks[6]) != 0 || demoRequested)) {
                        changeState(74);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startupFlag = false;
                    Sprite.selectCueStyle(cueStyles[activePlayer]);
                    resetAnimations();
                    musicOn = true;
                    requestLoad(79);
                    loadResources(-1);
                    loadSettings();
                    resetGameState();
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    setSoftKeys(-1, 131090);
                    paused = true;
                    return;
                }
                if (phase == 2) {
                    // The music choice also sets the sound effects setting.
                    effectsOn = musicOn;
                    clearSoftKey(1);
                    freeSprite(menuItems[0]);
                    freeSprite(menuItems[1]);
                    freeSprite(menuItems[2]);
                    soundToggle.hide();
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    statusText = "Loading";
                    System.out.println(new StringBuffer().append("LOADING ").append(loadStep).toString());
                    // One loading step per frame. Loading moves on to nextState once loadStep
                    // reaches 5.
                    loadNextStep();
                    if (useInputQueue && loadStep >= 5) {
                        changeState(nextState);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, -1);
                    // loadMode 1 sets up a table: sounds stop and the table is prepared before
                    // loading.
                    if (loadMode == 1) {
                        stopAllSounds();
                        stopSound(0);
                        isMenuActive = true;
                        prepareTable(tableIndex);
                    }
                    // If the content for loadMode is already loaded, and loadMode is not 0, the
                    // screen is skipped and the rest of this enter phase does not run.
                    if (isLoaded(loadMode) && loadMode != 0) {
                        changeState(nextState);
                        return;
                    }
                    if (loadStep == -1) {
                        loadStep = 0;
                    } else {
                        loadStep = 2;
                    }
                    loading = true;
                    return;
                }
                if (phase == 2) {
                    if (loadMode == 1) {
                        gameActive = true;
                    }
                    loading = false;
                    interrupted = false;
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    statusText = "game lag";
                    // lagPending is set just before a shot state is pushed, so the soft keys are
                    // restored once on the first frame back here.
                    if (lagPending) {
                        lagPending = false;
                        setSoftKeys(-1, 131094);
                    }
                    updateScene();
                    cueActor.step();
                    // Checks run in a fixed order: pending dialogs, then panning to the active
                    // side, then the next shot step.
                    if (useInputQueue) {
                        if (!noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // Without a confirmed shot, a human waits for power (16) and an AI plans
                        // its shot (44). A confirmed shot goes to power-down (19).
                        if (!shotConfirmed) {
                            resetRound();
                            if (aiLevels[activePlayer] == -1) {
                                lagPending = true;
                                pushState(16);
                                return;
                            }
                            lagPending = true;
                            pushState(44);
                            return;
                        }
                        lagPending = true;
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    fromEnglish = false;
                    lagPending = false;
                    tableDirty = true;
                    aimSprite.hide();
                    playerPanels[otherPlayer].hide();
                    // gamePhase 3 marks the lag. States 6 and 22 read it.
                    gamePhase = 3;
                    loadLevelAsset(131);
                    setupTable();
                    rackBalls();
                    setVec(viewOffset, 0, 0);
                    showEnglish = false;
                    breakDone = false;
                    breakShot = true;
                    lagBall.moveTo(0, 0);
                    setRepaint(true);
                    cueActor.sprite.show();
                    cueActor.sprite.animIndex = 1;
                    cueActor.step();
                    shotCounter = 0;
                    setSoftKeys(-1, 131094);
                    savedPower = 0;
                    shotPower = 0;
                    setHudMode(0, 0);
                    // The opponent's opening line is queued only when player 1 is AI-controlled.
                    if (aiLevels[1] != -1) {
                        queueMessage(917504 + opponentMessageOffsets[playerCharacters[1]], 1);
                    }
                    // gameMode 2 takes its matchType from player 1: 3 against the AI, 2 for two
                    // humans.
                    if (gameMode == 2) {
                        matchType = aiLevels[1] != -1 ? 3 : 2;
                    }
                    return;
                }
                if (phase == 2) {
                    cueActor.sprite.hide();
                    aimSprite.hide();
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    statusText = "game normal";
                    updateScene();
                    if (useInputQueue) {
                        if (!demoRunning && !noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // Puts back one pocketed ball per frame, highest number first. Its bit is
                        // cleared and state 58 is pushed, so the next update picks the next ball.
                        // Ball 0 is never handled here.
                        if (!demoRunning && respawnBalls) {
                            // put the highest pocketed ball back on a free spot of the spot line
                            int[] oldPos = new int[2];
                            int step = 106496;
                            for (int index = 15; index > 0; index--) {
                                if ((pocketedMask >> index & 1) != 0) {
                                    Actor ball = balls[index];
                                    int startY = -901120;
                                    setVec(oldPos, ball.posX, ball.posY);
                                    ball.posX = 966656;
                                    ball.posY = startY;
                                    // The ball is walked along a fixed x in steps of 106496 until
                                    // it no longer overlaps. From -901120 the steps run -794624,
                                    // -688128, .., -262144. That last value is at least -266240,
                                    // so the ball jumps to -1007616, the step turns negative, and
                                    // the search continues the other way.
                                    while (Actor.isOverlapping(ball)) {
                                        ball.posY += step;
                                        if (ball.posY >= -266240) {
                                            ball.posY = -1007616;
                                            step = -step;
                                        }
                                    }
                                    int finalY = ball.posY;
                                    ball.offTable = false;
                                    ball.settled = false;
                                    ball.pathTarget = null;
                                    ball.state = 3;
                                    ball.sprite.setAnimation(2);
                                    // The found spot is stored in savedPos and the ball is put
                                    // back where it was pocketed. State 58 then runs with this
                                    // ball as placingBall.
                                    setVec(ball.savedPos, ball.posX, ball.posY);
                                    ball.moveTo(oldPos[0], oldPos[1]);
                                    placingBall = ball;
                                    // nextState -1 makes state 58 pop back here when placement is
                                    // done, instead of pushing a follow-up state.
                                    nextState = -1;
                                    pocketedMask &= ~(1 << index);
                                    pushState(58);
                                    return;
                                }
                            }
                            // The loop finished without a return, so no pocketed bits are left.
                            // Reset the actors and stop respawning.
                            Actor.resetAll();
                            Object o = null;
                            respawnBalls = false;
                        }
                        // A placement request outside the break becomes ball-in-hand, which the
                        // next check turns into a placement.
                        if (placeRequested && !breakShot) {
                            placingBall = cueBall;
                            nextState = aiLevels[activePlayer] == -1 ? 8 : 43;
                            ballInHand = true;
                        }
                        if (ballInHand && !ballPlaced) {
                            resetRound();
                            placingBall = cueBall;
                            nextState = aiLevels[activePlayer] == -1 ? 8 : 43;
                            if (nextState == 43) {
                                // An AI placement pushes 43 by hand and runs only its enter phase
                                // here. State 43 searches for a free spot itself.
                                stateTop++;
                                stateStack[stateTop] = 43;
                                handleState(43, 0, false);
                                return;
                            }
                            // A human starts from the same fixed spot the AI uses on the break.
                            // After placement, state 58 pushes nextState 8 for free positioning.
                            setVec(cueBall.savedPos, 950272, -2441216);
                            pushState(58);
                            return;
                        }
                        // Without a confirmed shot, a human aims (9) and an AI plans (44).
                        // Otherwise power-down (19) follows and comments are allowed.
                        if (!shotConfirmed) {
                            commentReady = false;
                            resetRound();
                            if (aiLevels[activePlayer] == -1) {
                                pushState(9);
                                return;
                            }
                            pushState(44);
                            return;
                        }
                        commentReady = true;
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    ballPlaced = false;
                    beginNormalGame();
                    return;
                }
                if (phase == 2) {
                    hideHud();
                    cleanupMatch();
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    statusText = "game challenge";
                    updateScene();
                    if (useInputQueue) {
                        // Interruptions open the pause screen, except while confirm 23 (the
                        // challenge intro question) is current.
                        if (interrupted && confirmId != 23) {
                            pushState(75);
                            return;
                        }
                        if (!noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        // The challenge intro question is asked once, when the challenge starts.
                        if (challengeIntroPending) {
                            challengeIntroPending = false;
                            confirmId = 23;
                            pushState(28);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        if (respawnBalls) {
                            int[] oldPos = new int[2];
                            int step = 106496;
                            for (int index = 15; index > 0; index--) {
                                if ((pocketedMask >> index & 1) != 0) {
                                    Actor ball = balls[index];
                                    int startY = -901120;
                                    setVec(oldPos, ball.posX, ball.posY);
                                    ball.posX = 966656;
                                    ball.posY = startY;
                                    while (Actor.isOverlapping(ball)) {
                                        ball.posY += step;
                                        if (ball.posY >= -266240) {
                                            ball.posY = -1007616;
                                            step = -step;
                                        }
                                    }
                                    int finalY = ball.posY;
                                    ball.offTable = false;
                                    ball.settled = false;
                                    ball.pathTarget = null;
                                    ball.state = 3;
                                    ball.sprite.setAnimation(2);
                                    setVec(ball.savedPos, ball.posX, ball.posY);
                                    ball.moveTo(oldPos[0], oldPos[1]);
                                    placingBall = ball;
                                    nextState = -1;
                                    pocketedMask &= ~(1 << index);
                                    pushState(58);
                                    return;
                                }
                            }
                            Actor.resetAll();
                            Object o = null;
                            respawnBalls = false;
                        }
                        if (ballInHand && !ballPlaced) {
                            placingBall = cueBall;
                            // Challenges are always played by a human: placement is followed by
                            // free positioning in state 8.
                            nextState = 8;
                            pushState(58);
                            return;
                        }
                        // Comments are allowed only after a confirmed shot.
                        commentReady = shotConfirmed;
                        if (!shotConfirmed) {
                            resetRound();
                            pushState(9);
                            return;
                        }
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    beginChallenge();
                    return;
                }
                if (phase == 2) {
                    hideHud();
                    if (groupIcons[0].isVisible()) {
                        groupIcons[0].hide();
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    statusText = "game_end";
                    if (useInputQueue) {
                        if (!noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        // gamePhase 3 is the lag. Result 1 starts the normal game, and result 2
                        // plays the defeat music and asks confirm 25. Any other result re-racks
                        // and repeats the lag, or the coin toss for ruleChoice 1.
                        if (gamePhase == 3) {
                            fullRedraw = true;
                            if (gameResult == 1) {
                                switchState(4);
                                return;
                            }
                            if (gameResult == 2) {
                                stopAllSounds();
                                playMusic(3, true, 1);
                                confirmId = 25;
                                pushState(28);
                                return;
                            }
                            resetMatch();
                            changeState(ruleChoice == 1 ? 72 : 3);
                            return;
                        }
                        if (gamePhase == 56) {
                            popState();
                            return;
                        }
                        // replace the state under the top of the stack with the result screen
                        if (matchType != 1) {
                            // A side-0 win goes to victory, except in two-player versus. There,
                            // victory goes to whichever side is on view; any other outcome leads
                            // to the defeat screen.
                            if (winnerSide == 0 && matchType != 2) {
                                handleState(stateStack[stateTop], 2, false);
                                stateStack[stateTop--] = -1;
                                handleState(stateStack[stateTop], 2, false);
                                stateStack[stateTop] = 7;
                                handleState(7, 0, false);
                                return;
                            }
                            if (winnerSide == viewSide && matchType == 2) {
                                handleState(stateStack[stateTop], 2, false);
                                stateStack[stateTop--] = -1;
                                handleState(stateStack[stateTop], 2, false);
                                stateStack[stateTop] = 7;
                                handleState(7, 0, false);
                                return;
                            }
                            handleState(stateStack[stateTop], 2, false);
                            stateStack[stateTop--] = -1;
                            handleState(stateStack[stateTop], 2, false);
                            stateStack[stateTop] = 61;
                            handleState(61, 0, false);
                            return;
                        }
                        // In the tournament the money animation (57) runs first and returns here
                        // with paymentDone set.
                        if (!paymentDone) {
                            pushState(57);
                            return;
                        }
                        if (winnerSide == 0) {
                            changeState(7);
                            return;
                        }
                        handleState(stateStack[stateTop], 2, false);
                        stateStack[stateTop--] = -1;
                        handleState(stateStack[stateTop], 2, false);
                        stateStack[stateTop] = 61;
                        handleState(61, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    cueActor.sprite.animIndex = 1;
                    // gameResult is relative to the player whose turn it is. The result is 1 for a
                    // win by activePlayer and 2 for a loss. Side 0 therefore wins when player 0 is
                    // active with result 1, or when player 1 is active with result 2.
                    if (activePlayer == 0 && gameResult == 1 || activePlayer == 1 && gameResult == 2) {
                        winnerSide = 0;
                    } else {
                        winnerSide = 1;
                    }
                    // Win and loss lines come from the opponent only after the lag, for matchTypes
                    // 0 and 1 (and 4 below).
                    if (gamePhase != 3 && (matchType == 1 || matchType == 0)) {
                        if (winnerSide == 0) {
                            queueMessage(917506 + opponentMessageOffsets[playerCharacters[1]], 1);
                        } else {
                            queueMessage(917505 + opponentMessageOffsets[playerCharacters[1]], 1);
                        }
                    }
                    if (gamePhase != 3 && matchType == 4) {
                        if (winnerSide == 0) {
                            queueMessage(917507 + opponentMessageOffsets[playerCharacters[1]], 1);
                        } else {
                            queueMessage(917508 + opponentMessageOffsets[playerCharacters[1]], 1);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    setHudMode(0, 0);
                    cueActor.sprite.hide();
                    clearBallMarkers();
                    // The tutorial keeps its match set up when the end state is left.
                    if (matchType != 5) {
                        cleanupMatch();
                    }
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    statusText = "game victor";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (useInputQueue && ((keyState & ~lastKeyState) != 0 || isTimerExpired())) {
                        recordResult(selectedProfile, matchType);
                        switch (matchType) {
                            case 0:
                                resultSprite.hide();
                                if (unlockItem(playerCharacters[1], false)) {
                                    saveSettings();
                                    changeState(64);
                                    return;
                                }
                                confirmId = 29;
                                pushState(28);
                                return;
                            case 1:
                                resultSprite.hide();
                                // Tournament progress: entry 4 >> 1 is the level, so each level
                                // spans two increments. A counter of 15 is still level 7, and 16
                                // reaches level 8, which unlocks the tournament end once.
                                if (++profiles[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                    hideHud();
                                    profiles[selectedProfile][0] = 4;
                                    tournamentUnlocked = true;
                                    textMode = 1;
                                    confirmToContinue = true;
                                    saveProfile(selectedProfile);
                                    saveSettings();
                                    nextState = 66;
                                    switchState(2);
                                    return;
                                }
                                // Retries are refilled to 3 and stored in profile entry 5.
                                retries = 3;
                                profiles[selectedProfile][5] = retries;
                                advanceTournament();
                                // The cash screen is shown once. After that, a tournament win
                                // continues in the common code after the switch.
                                if (!cashShown) {
                                    cashShown = true;
                                    changeState(67);
                                    return;
                                }
                                break;
                            case 2:
                            case 3:
                                resultSprite.hide();
                                confirmId = 29;
                                pushState(28);
                                return;
                            case 4:
                                break;
                            case 5:
                                resultSprite.hide();
                                switchState(37);
                                return;
                            default:
                                return;
                        }
                        // Reached by matchType 4, and by matchType 1 once the cash screen has been
                        // shown.
                        retries = 3;
                        resultSprite.hide();
                        if (gameMode == 1) {
                            if (++profiles[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                // Undoes the increment made in the test above, so the counter
                                // keeps its old value on this path.
                                profiles[selectedProfile][4]--;
                                hideHud();
                                profiles[selectedProfile][0] = 4;
                                tournamentUnlocked = true;
                                textMode = 1;
                                confirmToContinue = true;
                                saveProfile(selectedProfile);
                                saveSettings();
                                nextState = 66;
                                switchState(2);
                                return;
                            }
                            profiles[selectedProfile][5] = 3;
                            advanceTournament();
                            loadMode = 1;
                            switchState(2);
                            return;
                        }
                        // Moves on to the next challenge only if its bit in unlockedChallenges is
                        // set. Otherwise the index is restored and the challenge list opens.
                        if ((unlockedChallenges & 1 << ++challengeIndex) == 0) {
                            challengeIndex--;
                            menuId = 3;
                            switchState(38);
                            return;
                        }
                        rules = 3;
                        nextState = 5;
                        loadMode = 1;
                        // Challenges 6 and up give player 1 character challengeIndex - 6. Player 0
                        // uses character 4 in challenge 6 and character 0 otherwise.
                        if (challengeIndex >= 6) {
                            activePlayer = 1;
                            characterSprites[playerCharacters[activePlayer]].hide();
                            selectCharacter(0 + (challengeIndex - 6));
                        }
                        activePlayer = 0;
                        otherPlayer = 1;
                        characterSprites[playerCharacters[activePlayer]].hide();
                        selectCharacter(challengeIndex == 6 ? 4 : 0);
                        switchState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    setSoftKeys(-1, 131093);
                    stopAllSounds();
                    playMusic(2, true, 1);
                    showVictory();
                    return;
                }
                if (phase == 2) {
                    if (gameMode == 1) {
                        saveProfile(selectedProfile);
                        saveSettings();
                    }
                    hideHud();
                    clearTimer();
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    statusText = "Scratch";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // The scratch label blinks on bit 3 of the frame counter, 8 frames shown and 8
                    // hidden.
                    if ((frameCounter & 8) != 0) {
                        scratchLabel.show();
                    } else {
                        scratchLabel.hide();
                    }
                    // First frame back from the in-game menu: the frozen sprites are released
                    // again.
                    if (scratchMenuOpened) {
                        scratchMenuOpened = false;
                        cueBall.sprite.frozen = false;
                        placementMarker.sprite.frozen = false;
                    }
                    // Pending dialogs come before placement, except in the demo.
                    if (!demoRunning && !noPendingDialogs()) {
                        scratchLabel.hide();
                        pushState(40);
                        return;
                    }
                    updateScene();
                    updateBallPlacement();
                    // Held movement speeds up by 4096 per frame up to 65536, so from 16384 the cap
                    // is reached after 12 frames. Releasing resets the speed to 16384.
                    if (moveBallByKeys()) {
                        moveSpeed = Math.min(moveSpeed + 4096, 65536);
                    } else {
                        moveSpeed = 16384;
                    }
                    cueBall.step();
                    placementMarker.step();
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            scratchMenuOpened = true;
                            cueBall.sprite.frozen = true;
                            placementMarker.sprite.frozen = true;
                            scratchLabel.hide();
                            pushState(26);
                            return;
                        }
                        // Read as (new press of keyMasks[0] and no overlap) or demoRunning. The
                        // demo places the ball at once, even where it overlaps.
                        if ((keyState & ~lastKeyState & keyMasks[0]) != 0 && !Actor.isOverlapping(cueBall) || demoRunning) {
                            placementMarker.sprite.setAnimation(0);
                            playSound(10, false, 1);
                            ballPlaced = true;
                            aimDirty = true;
                            popState();
                            return;
                        }
                        // keyMasks[18] is read as held, not newly pressed, and is ignored under
                        // rules 1.
                        if (rules != 1 && (keyState & keyMasks[18]) != 0) {
                            scratchLabel.hide();
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    prepareScratch();
                    scratchLabel = allocSprite(wrapText(getString(131074), 88));
                    scratchLabel.configure(39, 58 + viewportX, 170 + viewportY, -99, -99, 1, 8, 2, false);
                    return;
                }
                if (phase == 2) {
                    scratchMenuOpened = false;
                    freeSprite(scratchLabel);
                    cueBall.sprite.setLayer(1, -1);
                    cueActor.step();
                    if (placeRequested) {
                        placeRequested = false;
                        setRepaint(true);
                        cueActor.sprite.show();
                    }
                    // A settled marker lets state 58, which pushed this state, pop on its next
                    // update.
                    placementMarker.settled = true;
                    ballPlaced = true;
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    statusText = "set target";
                    // The game state below updates without input first.
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (useInputQueue) {
                        // aimSuspended is set before each push from here. The first frame back
                        // clears it and releases the cue.
                        if (aimSuspended) {
                            aimDirty = true;
                            aimSuspended = false;
                            cueActor.sprite.frozen = false;
                        }
                        if (!demoRunning && !noPendingDialogs()) {
                            aimSuspended = true;
                            cueBall.sprite.frozen = true;
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            aimSuspended = true;
                            cueBall.sprite.frozen = true;
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // A placement requested during aim keeps the cue ball where it is:
                        // savedPos is its current position.
                        if (placeRequested && ballInHand) {
                            cueBall.savedPos[0] = cueBall.posX;
                            cueBall.savedPos[1] = cueBall.posY;
                            placingBall = cueBall;
                            aimSuspended = true;
                            pushState(58);
                            return;
                        }
                        // Tutorial hint. In lesson 4, when the action is not yet done, the entry
                        // after next is queued and tutorialMessage ends unchanged; when it is
                        // done, it moves on by 2. For example, from 3 and not done, entry 5 is
                        // queued and the index stays 3; once done, entry 6 is queued and the index
                        // becomes 5.
                        if (hintPending && hintStage > 0) {
                            if (tutorialLesson == 4) {
                                if (hintStage != 3) {
                                    tutorialMessage += 2;
                                    if (!tutorialActionDone) {
                                        tutorialMessage--;
                                        queueMessage(tutorialMessages[tutorialLesson][1 + tutorialMessage], 1);
                                        setVec(aimDirection, 0, 1);
                                        aimDirty = true;
                                        tutorialMessage--;
                                    } else {
                                        queueMessage(tutorialMessages[tutorialLesson][1 + tutorialMessage], 1);
                                        allowedKeys = keyMasks[1] | keyMasks[7] | keyMasks[14];
                                        hintStage = 3;
                                        tutorialActionDone = false;
                                    }
                                } else {
                                    tutorialMessage += 2;
                                    if (!tutorialActionDone) {
                                        tutorialMessage--;
                                        queueMessage(tutorialMessages[tutorialLesson][1 + tutorialMessage], 1);
                                        tutorialMessage--;
                                        setVec(aimDirection, balls[2].posX - cueBall.posX, balls[2].posY - cueBall.posY);
                                        aimDirty = true;
                                    } else {
                                        queueMessage(tutorialMessages[tutorialLesson][1 + tutorialMessage], 1);
                                        allowedKeys = 0;
                                        hintStage = 0;
                                    }
                                }
                            } else {
                                // Other lessons step one message forward and end the hint.
                                tutorialMessage++;
                                queueMessage(tutorialMessages[tutorialLesson][1 + tutorialMessage], 1);
                                hintStage = 0;
                            }
                            hintPending = false;
                            aimSuspended = true;
                            cueBall.sprite.frozen = true;
                            pushState(40);
                            return;
                        }
                        // Cheat mode toggles on a fixed key bit, not a keyMasks entry, and only
                        // after cheats have been enabled.
                        if (cheatsEnabled && (keyState & ~lastKeyState & 0x800) != 0) {
                            cheatMode = !cheatMode;
                        }
                        if (cheatMode) {
                            if ((keyState & ~lastKeyState & 2) != 0) {
                                setRepaint(true);
                                cheatMode = false;
                                ballInHand = true;
                                ballPlaced = false;
                                placeRequested = true;
                                placementMarker.posX = cueBall.posX;
                                placementMarker.posY = cueBall.posY;
                                placementMarker.savedPos[0] = cueBall.savedPos[0];
                                placementMarker.savedPos[1] = cueBall.savedPos[1];
                                changeState(58);
                                return;
                            }
                            // Cheat keys end the game as a win (result 1) or a loss (result 2) for
                            // the active player.
                            if ((keyState & ~lastKeyState & 8) != 0) {
                                fullRedraw = true;
                                cheatMode = false;
                                gameResult = 1;
                                changeState(6);
                                return;
                            }
                            if ((keyState & ~lastKeyState & 0x10) != 0) {
                                fullRedraw = true;
                                cheatMode = false;
                                gameResult = 2;
                                changeState(6);
                                return;
                            }
                            // forceWin makes the shot end skip evaluateShot.
                            if ((keyState & ~lastKeyState & 4) != 0) {
                                fullRedraw = true;
                                cheatMode = false;
                                if (!cheatWinUsed) {
                                    cheatWinUsed = false;
                                    shotConfirmed = true;
                                    forceWin = true;
                                }
                                popState();
                                return;
                            }
                            if ((keyState & ~lastKeyState & 0x20) != 0) {
                                fullRedraw = true;
                                cheatMode = false;
                                for (int item = 0; item < 9; item++) {
                                    unlockItem(item, false);
                                }
                                saveSettings();
                                playSound(8, true, 1);
                            }
                        } else {
                            // The demo goes straight to power-up.
                            if ((keyState & ~lastKeyState & keyMasks[0]) != 0 || demoRunning) {
                                changeState(17);
                                return;
                            }
                            if ((keyState & ~lastKeyState & keyMasks[17]) != 0 && !englishLocked) {
                                changeState(10);
                                return;
                            }
                            if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                                if (aimHint != null) {
                                    aimHint.hide();
                                }
                                aimSuspended = true;
                                cueBall.sprite.frozen = true;
                                pushState(26);
                                return;
                            }
                            // Back in the tutorial without tutorialActive returns to the lesson
                            // list. With ball in hand, it requests a placement, which is picked up
                            // next frame.
                            if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                                if (matchType == 5 && !tutorialActive) {
                                    menuId = 10;
                                    switchState(38);
                                    return;
                                }
                                if (ballInHand) {
                                    placeRequested = true;
                                }
                            }
                            if (rules != 1 && (keyState & keyMasks[18]) != 0) {
                                aimSuspended = true;
                                pushState(42);
                                return;
                            }
                        }
                    }
                    // The ball-in-hand soft key is put back if another screen cleared it.
                    if (ballInHand && !isSoftKeySet(0)) {
                        setSoftKeys(131095, 131094);
                    }
                    if (!cheatMode) {
                        // The aim moved on the previous frame is redrawn once, before this frame's
                        // input is read.
                        if (aimMoved) {
                            redrawAim();
                        }
                        aimMoved = false;
                        // Held rotation speeds up by 4096 per frame, up to 65536 after 15 frames.
                        // Any frame without aim movement drops it back to 4096.
                        if (isKeyHeld(keyMasks[12])) {
                            aimMoved = true;
                            rotateAim(aimSpeed);
                        } else if (isKeyHeld(keyMasks[13])) {
                            aimMoved = true;
                            rotateAim(-aimSpeed);
                        } else if ((keyState & ~lastKeyState & keyMasks[14]) != 0) {
                            if ((allowedKeys & keyMasks[14]) != 0) {
                                tutorialActionDone = true;
                            }
                            // keyMasks[14] turns the aim by the fixed amount 2097152 per press.
                            // keyMasks[15] and keyMasks[16] nudge it by one step.
                            aimMoved = true;
                            rotateAim(2097152);
                        } else if ((keyState & ~lastKeyState & keyMasks[15]) != 0) {
                            if ((allowedKeys & keyMasks[15]) != 0) {
                                tutorialActionDone = true;
                            }
                            aimMoved = true;
                            nudgeAim(1);
                        } else if ((keyState & ~lastKeyState & keyMasks[16]) != 0) {
                            if ((allowedKeys & keyMasks[16]) != 0) {
                                tutorialActionDone = true;
                            }
                            aimMoved = true;
                            nudgeAim(-1);
                        }
                        if (aimMoved) {
                            aimSprite.animIndex = 0;
                            aimDirty = true;
                            aimSpeed = Math.min(aimSpeed + 4096, 65536);
                            cueActor.step();
                        } else {
                            aimSpeed = 4096;
                        }
                    }
                    // The aim hint shows on the break under rules 0 and 1, and on every shot under
                    // rules 2, when a hint frame is set.
                    if ((breakShot && (rules == 0 || rules == 1) || rules == 2) && aimHintFrame != 0) {
                        if (aimHint == null) {
                            aimHint = new Sprite();
                            aimHint.configure(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        aimHint.frame = (short) aimHintFrame;
                        // The hint blinks every other frame, but only for a human; for an AI it
                        // keeps its last visibility.
                        if (aiLevels[activePlayer] == -1) {
                            if ((frameCounter & 1) == 0) {
                                aimHint.show();
                            } else {
                                aimHint.hide();
                            }
                        }
                        aimHint.dirty = true;
                    }
                    return;
                }
                if (phase == 0) {
                    tutorialActionDone = false;
                    aimDirty = true;
                    aimSuspended = false;
                    // Soft keys: no ball in hand, ball in hand, and tutorial. An active tutorial
                    // keeps its current keys.
                    if (!ballInHand && matchType != 5) {
                        setSoftKeys(-1, 131094);
                    } else if (matchType != 5) {
                        setSoftKeys(131095, 131094);
                    } else if (!tutorialActive) {
                        setSoftKeys(131089, 131094);
                    }
                    foulCommitted = false;
                    forceWin = false;
                    resetRound();
                    setHudVisible(true, true, true, false);
                    playerPanels[0].hide();
                    playerPanels[1].hide();
                    cueActor.sprite.show();
                    cueActor.step();
                    aimSprite.animIndex = 0;
                    aimSprite.show();
                    cueBall.sprite.frozen = false;
                    fromEnglish = false;
                    computeAim();
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    placementActive = false;
                    tutorialActionDone = false;
                    aimSuspended = false;
                    if (aimHint != null && aimHint.isVisible()) {
                        aimHint.hide();
                    }
                    aimSprite.hide();
                    cueBall.sprite.frozen = true;
                    cueActor.sprite.animIndex = 1;
                    setRepaint(true);
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    statusText = "set english";
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (!isSoftKeySet(0)) {
                        setSoftKeys(131098, 131094);
                    }
                    // Only one english direction applies per frame, in the order right, left, up,
                    // down, at 16384 per frame.
                    if (isKeyHeld(keyMasks[22])) {
                        adjustEnglish(16384, 0);
                    } else if (isKeyHeld(keyMasks[21])) {
                        adjustEnglish(-16384, 0);
                    } else if (isKeyHeld(keyMasks[19])) {
                        adjustEnglish(0, -16384);
                    } else if (isKeyHeld(keyMasks[20])) {
                        adjustEnglish(0, 16384);
                    }
                    if (useInputQueue) {
                        if (!noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != activePlayer) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            pushState(26);
                            return;
                        }
                        // Back or the english key leaves the english panel and returns to aim.
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0 || (keyState & ~lastKeyState & keyMasks[17]) != 0) {
                            englishSprite.hide();
                            cueActor.sprite.frozen = false;
                            aimSprite.frozen = false;
                            cueBall.sprite.frozen = false;
                            englishVisible = false;
                            fromEnglish = false;
                            fullRedraw = true;
                            changeState(9);
                            return;
                        }
                        // Toggling the english display in tutorial lesson 3 at message 1 queues
                        // the matching tip.
                        if ((keyState & ~lastKeyState & keyMasks[23]) != 0 && !englishToggleLocked) {
                            showEnglish = !showEnglish;
                            if (gamePhase == 56 && tutorialLesson == 3 && showEnglish && tutorialMessage == 1) {
                                queueMessage(65557, englishSprite.isVisible() ? 2 : 1);
                            }
                            englishSprite.dirty = true;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[0]) != 0) {
                            englishSprite.hide();
                            englishVisible = false;
                            changeState(17);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    setSoftKeys(131098, 131094);
                    showEnglishControls();
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    statusText = "wait power";
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    cueActor.step();
                    if (useInputQueue) {
                        // Lag shots have no aiming: the fire key goes straight to power-up.
                        if ((keyState & ~lastKeyState & keyMasks[0]) != 0) {
                            changeState(17);
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            pushState(26);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shotPower = 0;
                    cueBall.sprite.dirty = true;
                    setRepaint(true);
                    paused = false;
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    statusText = "power up";
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (powerMenuOpened) {
                        setSoftKeys(131098, 131094);
                        powerMenuOpened = false;
                        playerPanels[activePlayer].show();
                        cueActor.sprite.frozen = false;
                    }
                    if (useInputQueue) {
                        // In the demo the shot fires automatically after 25 frames.
                        if (demoRunning) {
                            autoPowerFrames++;
                        }
                        // Confirming pops back to the game state, which sees shotConfirmed and
                        // pushes power-down (19).
                        if ((keyState & ~lastKeyState & keyMasks[0]) != 0 || autoPowerFrames == 25) {
                            shotConfirmed = true;
                            autoPowerFrames = 0;
                            popState();
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            powerMenuOpened = true;
                            playerPanels[activePlayer].hide();
                            cueActor.sprite.frozen = true;
                            pushState(26);
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            shotPower = 0;
                            cueActor.step();
                            fullRedraw = true;
                            // Back from power returns to the english screen if the shot came from
                            // there. Otherwise the pop lets the game state push the aim state
                            // again.
                            if (fromEnglish) {
                                cueBall.sprite.frozen = true;
                                changeState(10);
                                return;
                            }
                            // Resetting the tutorial stage makes state 56 push the aim state again
                            // instead of power-down.
                            if (matchType == 5) {
                                tutorialStage = 0;
                            }
                            popState();
                            return;
                        }
                    }
                    cueActor.step();
                    // savedPower follows the live power every frame, so it holds the last value
                    // when the shot is confirmed.
                    updatePower();
                    savedPower = shotPower;
                    paused = false;
                    return;
                }
                if (phase == 0) {
                    poweringUp = true;
                    powerMenuOpened = false;
                    setSoftKeys(131098, 131094);
                    playerPanels[activePlayer].frozen = false;
                    playerPanels[activePlayer].show();
                    cueActor.sprite.animIndex = 5;
                    powerRising = true;
                    shotPower = 0;
                    cueActor.step();
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    cueActor.sprite.animIndex = 1;
                    paused = true;
                    poweringUp = false;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    statusText = "power down";
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (powerDownMenuOpened) {
                        cueActor.sprite.animIndex = 4;
                        playerPanels[activePlayer].frozen = false;
                        powerDownMenuOpened = false;
                    }
                    cueActor.step();
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            powerDownMenuOpened = true;
                            cueActor.sprite.animIndex = 0;
                            playerPanels[activePlayer].frozen = true;
                            pushState(26);
                            return;
                        }
                        // The strike happens once cueRetract has come down to 53248. It starts at
                        // 131072 and is restored to that value when the shot ends.
                        if (cueRetract <= 53248) {
                            // Above 8192 the hard strike sound plays. A human break above 15485
                            // with no foul also sets breakEffect 8 and restarts the comment timer.
                            // Softer shots clear breakEffect.
                            if (shotPower > 8192) {
                                if (aiLevels[activePlayer] == -1 && breakShot && shotPower > 15485 && !foulCommitted) {
                                    breakEffect = 8;
                                    commentTimer = 0;
                                }
                                playSound(14, true, 1);
                            } else {
                                breakEffect = 0;
                                playSound(15, true, 1);
                            }
                            changeState(21);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    playerPanels[activePlayer].frozen = false;
                    // hardShot is set for a saved power of 13108 or more and cleared again when
                    // this state is left.
                    if (savedPower >= 13108) {
                        hardShot = true;
                    }
                    powerDownMenuOpened = false;
                    cueActor.sprite.animIndex = 4;
                    setSoftKeys(-1, 131094);
                    return;
                }
                if (phase == 2) {
                    shotPower = 0;
                    cueActor.sprite.animIndex = 10;
                    aimSprite.hide();
                    aimSprite.frozen = false;
                    shotDelay = 750;
                    fullRedraw = true;
                    nameplates[0].frozen = true;
                    nameplates[0].dirty = true;
                    groupIcons[0].dirty = true;
                    groupIcons[1].frozen = true;
                    nameplates[1].frozen = true;
                    nameplates[1].dirty = true;
                    groupIcons[1].dirty = true;
                    hardShot = false;
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    handleState(stateStack[stateTop - 1], 1, false);
                    statusText = "play shot";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    updateShot();
                    if (shotMenuOpened) {
                        shotMenuOpened = false;
                        // After the menu, only balls still moving are released. Settled ones stay
                        // frozen.
                        for (int index = 0; index < 16; index++) {
                            if (!balls[index].settled) {
                                balls[index].sprite.frozen = false;
                            }
                        }
                        playerPanels[activePlayer].show();
                        setRepaint(true);
                        if (breakEffect <= 0) {
                            breakCommentShown = true;
                        }
                    }
                    if (cueActor.sprite.animIndex == 11) {
                        cueActor.sprite.animIndex = 0;
                        cueActor.sprite.hide();
                    } else if (cueActor.sprite.animIndex != 0) {
                        cueActor.step();
                    }
                    // Comments are allowed 600 ms after the shot started.
                    if (!commentReady && shotStartTime + 600L <= currentTimeMs) {
                        commentReady = true;
                    }
                    // movingCount is cleared before simulate so the simulation counts the balls
                    // still moving. A count of 0 ends the shot below.
                    Actor.movingCount = 0;
                    Actor.simulate(50);
                    // check one ball per frame for leaving the table
                    int index = frameCounter & 0xf;
                    Actor ball = balls[index];
                    // A ball is out when its centre ± 53248 passes x 0..1933312 or negated y
                    // -32768..3391488. It is stopped once and hidden; offTable keeps this from
                    // repeating.
                    if ((ball.posX + 53248 < 0 || ball.posX - 53248 > 1933312 || -ball.posY + 53248 < -32768
                            || -ball.posY - 53248 > 3391488) && !ball.offTable) {
                        ball.offTable = true;
                        ball.sprite.hide();
                        ball.velocity[0] = 0;
                        ball.velocity[1] = 0;
                        ball.spin = 0;
                    }
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            shotMenuOpened = true;
                            setHudVisible(true, true, false, false);
                            playerPanels[activePlayer].hide();
                            breakCommentShown = false;
                            pushState(26);
                            return;
                        }
                        // All balls stopped: the shot ends and the shot-end state evaluates it.
                        if (Actor.movingCount == 0) {
                            setHudVisible(true, true, true, false);
                            endShot();
                            changeState(22);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shotIdle = false;
                    commentTimer = 0;
                    shotMenuOpened = false;
                    setSoftKeys(-1, 131094);
                    shotRunning = true;
                    trailsOn = true;
                    if (breakShot) {
                        commentReady = true;
                    }
                    Actor.resetAll();
                    firstContact = false;
                    fullRedraw = true;
                    breakCommentShown = false;
                    shotCounter = 0;
                    contactCount = 0;
                    setActorHighlight(cueBall, false);
                    setHudVisible(false, true, false, false);
                    legalHit = false;
                    ballInHand = false;
                    return;
                }
                if (phase == 2) {
                    commentTimer = 0;
                    shotRunning = false;
                    trailsOn = false;
                    breakCommentShown = false;
                    cueActor.sprite.animIndex = 0;
                    cueActor.sprite.hide();
                    breakEffect = 0;
                    shotIdle = true;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    statusText = "shot end";
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (useInputQueue) {
                        if (!shotEndMenu) {
                            if (demoRunning) {
                                demoRunning = false;
                                musicOn = savedMusic;
                                demoOverlay = false;
                                // End of demo: every state above the bottom is left and dropped,
                                // and the bottom slot becomes state 1 with the saved music setting
                                // restored.
                                while (stateTop > 0) {
                                    handleState(stateStack[stateTop], 2, false);
                                    stateStack[stateTop--] = -1;
                                }
                                handleState(stateStack[stateTop], 2, false);
                                stateStack[stateTop] = 1;
                                handleState(1, 0, false);
                                return;
                            }
                            // The end-of-frame animation (55) runs only after the break, and never
                            // in challenges or the tutorial.
                            if (endAnimPending) {
                                if (matchType != 4 && breakDone && matchType != 5) {
                                    pushState(55);
                                    return;
                                }
                                endAnimation.hide();
                                endAnimation = null;
                                endAnimPending = false;
                            }
                            // Group choice under rules 1. A human on view is asked (confirm 42);
                            // an AI side picks at random below.
                            if (choicePending && aiLevels[viewSide] == -1 && rules == 1 && gameResult == 0) {
                                choicePending = false;
                                confirmId = 42;
                                pushState(28);
                                return;
                            }
                            if (choicePending && aiLevels[viewSide] != -1 && rules == 1 && gameResult == 0) {
                                choicePending = false;
                                // choice is 0 or 1, and the other side gets the remaining group.
                                int choice = randomInt(2);
                                assignGroups(choice, 1 - choice);
                                queueMessage(choice == 1 ? 65615 : 65614, 1);
                            }
                            if (!noPendingDialogs()) {
                                pushState(40);
                                return;
                            }
                            if (viewSide != activePlayer) {
                                viewSide = activePlayer;
                                pushState(65);
                                return;
                            }
                            // The break message is shown once per player, when bit 0x100 of that
                            // player's first flag word is set.
                            if (breakMessagePending[activePlayer] && (playerFlags[(activePlayer << 2) + 0] & 0x100) != 0) {
                                breakMessagePending[activePlayer] = false;
                                queueMessage(65597, 0);
                            }
                            // The ball-in-hand question after a break without a legal hit is asked
                            // only of a human under rules 1. The prompt is re-armed each time a
                            // shot ends.
                            if (ballInHandPrompt && ballInHand && aiLevels[activePlayer] == -1 && rules == 1 && !legalHit && breakShot && gameResult == 0) {
                                ballInHandPrompt = false;
                                confirmId = 43;
                                pushState(28);
                                return;
                            }
                            if (ballInHandPrompt && ballInHand && aiLevels[activePlayer] != -1 && rules == 1 && gameResult == 0) {
                                ballInHandPrompt = false;
                            }
                            if (callPocketPrompt && aiLevels[activePlayer] == -1 && gameResult == 0) {
                                confirmId = 31;
                                pushState(28);
                                return;
                            }
                            if (callPocketPrompt && aiLevels[activePlayer] != -1 && gameResult == 0) {
                                callPocketPrompt = false;
                                callPocketEnabled = false;
                            }
                            if (pushOutPrompt && aiLevels[activePlayer] == -1 && !pushOutPending && gameResult == 0) {
                                confirmId = 32;
                                pushState(28);
                                return;
                            }
                            if (pushOutPending && aiLevels[activePlayer] != -1 && gameResult == 0) {
                                pushOutPrompt = false;
                                pushOutPending = false;
                                playerPanels[activePlayer].hide();
                                resetPushOut();
                            } else if (matchType == 4 && challengeProgress && challengeFrame > 0) {
                                groupIcons[0].frame = (short) challengeFrame;
                                groupIcons[0].dirty = true;
                                challengeProgress = false;
                                setRepaint(true);
                            }
                            // First pass through the lag: the second lag ball is placed 106496 +
                            // 16384 to the right of the cue ball, and popping back to state 3
                            // starts the next lag shot.
                            if (gamePhase == 3) {
                                tableDirty = true;
                                if (!breakDone && !lagDone) {
                                    lagDone = true;
                                    lagBall.moveTo(cueBall.posX + 106496 + 16384, cueBall.posY);
                                    loadLevelAsset(131);
                                    lagBall.step();
                                    lagBall.settled = false;
                                    lagBall.offTable = false;
                                    lagBall.sprite.show();
                                    setupTable();
                                    cueActor.sprite.show();
                                    popState();
                                    return;
                                }
                            }
                            // The tutorial ends each shot with one of the lesson's last two
                            // entries: with length 6, result 1 queues entry 4 and any other result
                            // queues entry 5.
                            if (matchType == 5) {
                                int length = tutorialMessages[tutorialLesson].length;
                                int fromEnd = gameResult == 1 ? 2 : 1;
                                queueMessage(tutorialMessages[tutorialLesson][length - fromEnd], 1);
                            }
                            if (gameResult != 0) {
                                changeState(6);
                                return;
                            }
                            // Pops only when no dialog is pending. Otherwise the dialog state is
                            // pushed on the next update.
                            if (noPendingDialogs()) {
                                popState();
                                return;
                            }
                        } else {
                            // The question was put aside with its third option. Back reopens it
                            // with the same confirmId, and keyMasks[18] still shows the ball
                            // numbers.
                            if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                                shotEndMenu = false;
                                pushState(28);
                                return;
                            }
                            if (rules != 1 && (keyState & keyMasks[18]) != 0) {
                                pushState(42);
                                return;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // A cheat win and a pending push-out skip shot evaluation.
                    if (!forceWin && !pushOutPending) {
                        evaluateShot();
                    }
                    // The group icon switches to frame 8 when the player's first flag word is
                    // exactly 256, outside the lag and under rules 0 or 1.
                    if (gamePhase != 3 && (rules == 0 || rules == 1) && playerFlags[(activePlayer << 2) + 0] == 256 && groupIcons[activePlayer].frame != 8) {
                        groupIcons[activePlayer].frame = 8;
                    }
                    ballInHandPrompt = true;
                    challengeProgress = checkChallengeGoal();
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    // Clearing shotConfirmed makes the game state below start a new aim when this
                    // state pops.
                    cueRetract = 131072;
                    shotConfirmed = false;
                    afterShot();
                    challengeProgress = false;
                    return;
                }
                return;
            case 26:
                if (phase == 1) {
                    statusText = "Menu in game";
                    // A rebuild request reopens the in-game menu with its soft keys.
                    if (menuNeedsRebuild) {
                        openMenu(1);
                        setSoftKeys(131089, 131090);
                        setRepaint(true);
                        menuDirty = true;
                    }
                    updateMenu(false, false);
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            popState();
                            return;
                        }
                        // Menu items: 0 resume, 1 cue menu, 2 help, 3 confirm 33, 4 confirm 27, 5
                        // confirm 30.
                        if ((keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            if (menuSelection == 0) {
                                popState();
                                return;
                            }
                            if (menuSelection == 1) {
                                closeMenu();
                                menuSelection = 6;
                                menuId = 6;
                                pushState(38);
                                return;
                            }
                            if (menuSelection == 2) {
                                closeMenu();
                                menuId = 7;
                                pushState(29);
                                return;
                            }
                            if (menuSelection == 3) {
                                closeMenu();
                                confirmId = 33;
                                pushState(28);
                                return;
                            }
                            if (menuSelection == 4) {
                                closeMenu();
                                confirmId = 27;
                                pushState(28);
                                return;
                            }
                            if (menuSelection == 5) {
                                closeMenu();
                                confirmId = 30;
                                pushState(28);
                                return;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = false;
                    englishWasVisible = false;
                    // The english panel and the AI indicator are hidden while the menu is open,
                    // and their visibility is remembered for the leave phase.
                    if (englishSprite != null && englishSprite.isVisible()) {
                        englishVisible = false;
                        englishWasVisible = true;
                        englishSprite.frozen = true;
                        englishSprite.hide();
                    }
                    cueActor.sprite.frozen = true;
                    aimSprite.frozen = true;
                    cueBall.sprite.frozen = true;
                    if (aiThinking != null && aiThinking.isVisible()) {
                        aiThinkingWasVisible = true;
                        aiThinking.hide();
                    }
                    updateScene();
                    menuDirty = true;
                    openMenu(1);
                    // The table under the menu is captured here and restored when the menu is
                    // left.
                    captureBackground();
                    setSoftKeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    if (englishWasVisible) {
                        englishVisible = true;
                        englishSprite.show();
                        englishWasVisible = false;
                        aimSprite.hide();
                    }
                    if (aiThinkingWasVisible) {
                        aiThinkingWasVisible = false;
                        aiThinking.show();
                    }
                    cueActor.sprite.frozen = false;
                    aimSprite.frozen = false;
                    cueBall.sprite.frozen = false;
                    restoreBackground();
                    if (!menuNeedsRebuild) {
                        closeMenu();
                    }
                    fullRedraw = true;
                    menuClosed = false;
                    if (scratchMenuOpened) {
                        cueBall.sprite.frozen = false;
                        placementMarker.sprite.frozen = false;
                    }
                    // If the shot is still rolling below, the aim and cue stay hidden.
                    if (stateStack[stateTop - 1] == 21) {
                        aimSprite.hide();
                        cueActor.sprite.hide();
                        setHudVisible(false, true, false, false);
                    }
                    // With the english panel open, the cue and ball stay frozen.
                    if (englishSprite.isVisible()) {
                        cueBall.sprite.frozen = true;
                        cueActor.sprite.frozen = true;
                        englishSprite.dirty = true;
                    }
                    refreshHud();
                    setRepaint(true);
                    interrupted = false;
                    gameActive = true;
                    return;
                }
                return;
            case 28:
                if (phase == 1) {
                    statusText = "menu yes no";
                    drawYesNo();
                    if (useInputQueue) {
                        // Selection 0 is yes.
                        if (menuSelection == 0 && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            // The label lets an inner default leave the whole confirm switch. A
                            // plain break there would only leave the inner switch and fall through
                            // into case 27.
                            confirmSwitch: switch (confirmId) {
                                case 23:
                                    popState();
                                    return;
                                case 25:
                                case 29:
                                case 33:
                                    setHudVisible(true, true, false, false);
                                    shotPower = 0;
                                    savedPower = 0;
                                    resetTable();
                                    cueRetract = 131072;
                                    shotConfirmed = false;
                                    loading = false;
                                    powerDownMenuOpened = false;
                                    placementMarker.sprite.frozen = false;
                                    playerPanels[0].frozen = false;
                                    playerPanels[1].frozen = false;
                                    playerPanels[0].hide();
                                    playerPanels[1].hide();
                                    // Confirm 25, 29 or 33 answered yes restarts according to
                                    // matchType.
                                    switch (matchType) {
                                        case 0:
                                            activePlayer = 0;
                                            otherPlayer = 1;
                                            setupQuickMatch(true);
                                            switchState(60);
                                            return;
                                        case 1:
                                            resetCueBall(cueBall);
                                            lagDone = false;
                                            activePlayer = 1;
                                            otherPlayer = 0;
                                            switchState(60);
                                            return;
                                        case 2:
                                        case 3:
                                            resetMatch();
                                            switchState(60);
                                            return;
                                        case 4:
                                            activePlayer = 0;
                                            otherPlayer = 1;
                                            switchState(5);
                                            return;
                                        case 5:
                                            switchState(56);
                                            return;
                                        default:
                                            break confirmSwitch;
                                    }
                                case 27:
                                    if (englishVisible) {
                                        englishSprite.hide();
                                        cueActor.sprite.frozen = false;
                                        aimSprite.frozen = false;
                                        englishVisible = false;
                                    }
                                    activePlayer = 0;
                                    otherPlayer = 1;
                                    callShots = false;
                                    // Quitting the active tutorial shows its closing message
                                    // first. The dialog state then switches to main menu through
                                    // exitAfterDialog.
                                    if (matchType == 5 && tutorialActive) {
                                        exitAfterDialog = true;
                                        tutorialDone = true;
                                        queueMessage(65540, 0);
                                        for (int index = 0; index < characterCount; index++) {
                                            menuSprites[index].hide();
                                        }
                                        if (menuItems[0] != null) {
                                            closeMenu();
                                            soundToggle.hide();
                                        }
                                        setSoftKeys(-1, 131093);
                                        nextState = 37;
                                        setRepaint(true);
                                        pushState(40);
                                        return;
                                    }
                                    loading = false;
                                    placementMarker.sprite.frozen = false;
                                    playerPanels[0].hide();
                                    playerPanels[1].hide();
                                    hideHud();
                                    switchState(37);
                                    return;
                                // Deletes the profile, saves it, and reloads the profile screen
                                // through loading mode 2.
                                case 28:
                                    deleteMode = false;
                                    setSpriteText(profileTitle, getString(56));
                                    resetProfile(selectedProfile);
                                    saveProfile(selectedProfile);
                                    nextState = 53;
                                    loadMode = 2;
                                    switchState(2);
                                    return;
                                case 30:
                                    hideHud();
                                    switchState(41);
                                    return;
                                case 31:
                                    setRepaint(true);
                                    callPocketEnabled = true;
                                    callPocketPrompt = false;
                                    popState();
                                    return;
                                case 32:
                                    setRepaint(true);
                                    pushOutPrompt = false;
                                    popState();
                                    return;
                                case 42:
                                    setRepaint(true);
                                    assignGroups(viewSide, 1 - viewSide);
                                    popState();
                                    return;
                                case 43:
                                    setRepaint(true);
                                    popState();
                                    return;
                                case 44:
                                    coinSprite.setLooping(false);
                                    coinSprite.show();
                                    coinChoice = 0;
                                    setRepaint(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Selection 1 is no.
                        if (menuSelection == 1 && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            switch (confirmId) {
                                case 23:
                                case 25:
                                    hideHud();
                                    // Every branch of this inner switch returns, so control never
                                    // falls through into case 27/33 below.
                                    switch (matchType) {
                                        case 1:
                                            activePlayer = 0;
                                            otherPlayer = 1;
                                            switchState(37);
                                            return;
                                        case 4:
                                            if (gameMode == 1) {
                                                // The same level-up test as on victory, applied when
                                                // the player declines after a challenge in career
                                                // mode.
                                                if (++profiles[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                                    profiles[selectedProfile][0] = 4;
                                                    tournamentUnlocked = true;
                                                    textMode = 1;
                                                    saveProfile(selectedProfile);
                                                    saveSettings();
                                                    confirmToContinue = true;
                                                    nextState = 66;
                                                    switchState(2);
                                                    return;
                                                }
                                                matchType = 1;
                                                profiles[selectedProfile][5] = 3;
                                                rules = profiles[selectedProfile][2];
                                                advanceTournament();
                                                loadMode = 1;
                                                switchState(2);
                                                return;
                                            }
                                            activePlayer = 0;
                                            otherPlayer = 1;
                                            menuId = 3;
                                            saveProfile(selectedProfile);
                                            saveSettings();
                                            switchState(38);
                                            return;
                                        case 5:
                                            // Declining in the tutorial moves lesson 0 on to
                                            // lesson 1. Any other lesson ends the tutorial and
                                            // starts the mode chosen earlier.
                                            if (gameMode != 10) {
                                                if (tutorialLesson == 0) {
                                                    tutorialStage = 0;
                                                    tutorialLesson = 1;
                                                    changeState(56);
                                                    return;
                                                }
                                                tutorialActive = false;
                                                saveSettings();
                                                if (gameMode == 1) {
                                                    selectCharacter(playerCharacters[0]);
                                                    textMode = 0;
                                                    confirmToContinue = true;
                                                    nextState = 66;
                                                } else if (gameMode == 0) {
                                                    setupQuickMatch(false);
                                                    nextState = 4;
                                                } else if (gameMode == 2) {
                                                    activePlayer = 1;
                                                    selectCharacter(opponentCharacter);
                                                    aiLevels[1] = opponentAi;
                                                    nextState = 60;
                                                } else if (gameMode == 3) {
                                                    nextState = 5;
                                                }
                                                loadMode = 1;
                                                if (!tutorialDone) {
                                                    exitAfterDialog = true;
                                                    tutorialDone = true;
                                                    queueMessage(65540, 0);
                                                    setSoftKeys(-1, 131093);
                                                    for (int index = 0; index < characterCount; index++) {
                                                        menuSprites[index].hide();
                                                    }
                                                    if (menuItems[0] != null) {
                                                        closeMenu();
                                                        soundToggle.hide();
                                                    }
                                                    setRepaint(true);
                                                    pushState(40);
                                                    return;
                                                }
                                                switchState(2);
                                                return;
                                            }
                                            menuId = 10;
                                            changeState(38);
                                            return;
                                        default:
                                            cleanupMatch();
                                            setRepaint(true);
                                            switchState(37);
                                            return;
                                    }
                                case 27:
                                case 33:
                                    popState();
                                    return;
                                case 28:
                                    // Only reached with deleteMode on, so this turns it off before
                                    // the profile screen reloads.
                                    deleteMode = !deleteMode;
                                    setSpriteText(profileTitle, getString(56));
                                    nextState = 53;
                                    loadMode = 2;
                                    switchState(2);
                                    return;
                                case 29:
                                    hideHud();
                                    switchState(37);
                                    return;
                                case 30:
                                    popState();
                                    return;
                                case 31:
                                    setRepaint(true);
                                    callPocketEnabled = false;
                                    callPocketPrompt = false;
                                    popState();
                                    return;
                                case 32:
                                    setRepaint(true);
                                    pushOutPrompt = false;
                                    playerPanels[activePlayer].hide();
                                    resetPushOut();
                                    popState();
                                    return;
                                case 42:
                                    setRepaint(true);
                                    assignGroups(1 - viewSide, viewSide);
                                    popState();
                                    return;
                                case 43:
                                    setRepaint(true);
                                    ballInHand = false;
                                    popState();
                                    return;
                                case 44:
                                    coinSprite.setLooping(false);
                                    coinSprite.show();
                                    coinChoice = 1;
                                    setRepaint(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        // The third option hides the question so the table can be seen. Shot-end
                        // reopens it on back.
                        if (menuSelection == 2 && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            setSoftKeys(131089, -1);
                            shotEndMenu = true;
                            setRepaint(true);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    openMenu(0);
                    menuFrame.dirty = true;
                    buildYesNo();
                    setSoftKeys(-1, 131090);
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    for (int index = 0; index < 3; index++) {
                        menuSprites[index].hide();
                    }
                    if (menuItems[0] != null) {
                        closeMenu();
                        soundToggle.hide();
                    }
                    interrupted = false;
                    return;
                }
                return;
            case 29:
                if (phase == 1) {
                    statusText = "menu help";
                    updateMenu(false, false);
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            changeState(70);
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    openMenu(4);
                    setSoftKeys(131089, 131090);
                    soundToggle.show();
                    return;
                }
                if (phase == 2) {
                    closeMenu();
                    soundToggle.hide();
                    return;
                }
                return;
            case 32:
                if (phase == 1) {
                    statusText = "Char select";
                    int direction = 0;
                    // Up or left gives -1 and down or right gives +1. If both come in one frame,
                    // +1 wins.
                    if ((keyState & ~lastKeyState & (keyMasks[2] | keyMasks[4])) != 0) {
                        direction = -1;
                    }
                    if ((keyState & ~lastKeyState & (keyMasks[3] | keyMasks[5])) != 0) {
                        direction = 1;
                    }
                    // autoScrollFrames refreshes the display even without a direction key.
                    if (direction != 0 || autoScrollFrames > 0) {
                        if (autoScrollFrames > 0) {
                            autoScrollFrames--;
                        }
                        characterSprites[menuSelection].hide();
                        // Adding characterCount keeps the remainder non-negative. With 9
                        // characters, selection 0 and direction -1 give (0 - 1 + 9) % 9 = 8.
                        menuSelection = (menuSelection + direction + characterCount) % characterCount;
                        // A second human in a two-player versus game, and any AI opponent, skips
                        // over player 0's character by one extra step in the same direction.
                        if (activePlayer == 1 && matchType == 2 && playerCharacters[0] == menuSelection) {
                            menuSelection = (menuSelection + direction + characterCount) % characterCount;
                        }
                        if (aiLevels[activePlayer] != -1 && menuSelection == playerCharacters[0]) {
                            menuSelection = (menuSelection + direction + characterCount) % characterCount;
                        }
                        characterSprites[menuSelection].show();
                        selectionFrame.dirty = true;
                        // Locked characters show a placeholder name, lose the right soft key, and
                        // cannot be confirmed.
                        setSpriteText(menuItems[0], isCharacterUnlocked(menuSelection) ? getString(327680 + menuSelection) : getString(327689));
                        if (isCharacterUnlocked(menuSelection)) {
                            if (!isSoftKeySet(1)) {
                                setSoftKeys(131089, 131090);
                            }
                            setSpriteText(menuItems[4], getString(327690));
                            menuItems[4].show();
                            setSpriteText(menuItems[5], getString(327691 + menuSelection));
                            // The value is right-aligned to x 157.
                            menuItems[5].setPosition(157 - textWidth(getString(327691 + menuSelection)), 118 + textOffsetY);
                            menuItems[5].show();
                        } else {
                            if (isSoftKeySet(1)) {
                                setSoftKeys(131089, -1);
                            }
                            menuItems[4].hide();
                            menuItems[5].hide();
                        }
                        menuItems[0].dirty = true;
                        menuItems[4].dirty = true;
                        menuItems[5].dirty = true;
                    }
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[6]) != 0 && isCharacterUnlocked(menuSelection)) {
                            selectCharacter(menuSelection);
                            changeState(33);
                            return;
                        }
                        // Back leads to name input in the tournament, to the menu for player 0,
                        // and otherwise to the previous player's selection.
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            selectionFrame.hide();
                            characterSprites[menuSelection].hide();
                            if (matchType == 1) {
                                changeState(34);
                                return;
                            }
                            if (activePlayer == 0) {
                                changeState(38);
                                return;
                            }
                            previousPlayer();
                            changeState(32);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    autoScrollFrames = 0;
                    setRepaint(true);
                    prepareCharacterSelect();
                    setSoftKeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    freeSprite(menuItems[0]);
                    freeSprite(menuItems[1]);
                    freeSprite(menuItems[2]);
                    freeSprite(menuItems[3]);
                    freeSprite(menuItems[4]);
                    freeSprite(menuItems[5]);
                    return;
                }
                return;
            case 33:
                if (phase == 1) {
                    statusText = "char selected";
                    int frameX = 115;
                    int frameY = 59;
                    // The frame colour alternates every frame. The rectangle is 41 x 55 inside a
                    // 42 x 56 clip.
                    screenGraphics.setColor((frameCounter & 1) == 0 ? 3355545 : 16711680);
                    screenGraphics.setClip(frameX + 0, frameY + 0, 42, 56);
                    screenGraphics.drawRect(frameX + 0, frameY + 0, 41, 55);
                    // After the one-second timer, tournament player 0 picks the game, and the
                    // other player loads the versus screen. Outside the tournament, player 0
                    // returns to selection and any other player goes to game select.
                    if (useInputQueue && isTimerExpired()) {
                        if (matchType == 1) {
                            if (activePlayer == 0) {
                                changeState(36);
                                return;
                            }
                            nextState = 60;
                            loadMode = 1;
                            changeState(2);
                            return;
                        }
                        if (activePlayer == 0) {
                            changeState(32);
                            return;
                        }
                        changeState(36);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setTimer(1000L);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    resetPushOut();
                    selectionFrame.hide();
                    characterSprites[menuSelection].hide();
                    setRepaint(true);
                    return;
                }
                return;
            case 34:
                if (phase == 1) {
                    statusText = "name input";
                    int edited = 0;
                    int finished = 0;
                    // The cursor stays within 0..4, so a name holds at most five characters.
                    if ((keyState & ~lastKeyState & keyMasks[4]) != 0 && menuSelection > 0) {
                        menuSelection--;
                        int changed = 1;
                    }
                    if ((keyState & ~lastKeyState & (keyMasks[0] | keyMasks[5])) != 0) {
                        if (menuSelection < 4) {
                            menuSelection++;
                            // Moving the cursor past the last character appends an 'a', so charAt
                            // below always has a character to read.
                            if (menuSelection == profileNames[selectedProfile][0].length()) {
                                profileNames[selectedProfile][0].append('a');
                            }
                            int changed = 1;
                        } else {
                            finished = 1;
                        }
                    }
                    char current = profileNames[selectedProfile][0].charAt(menuSelection);
                    if ((keyState & ~lastKeyState & keyMasks[2]) != 0) {
                        char replacement;
                        // Stepping down cycles a to z. At position 0 a wraps to z; elsewhere a
                        // becomes a space and a space becomes z. The first character is therefore
                        // never a space.
                        if (current == 'a') {
                            if (menuSelection == 0) {
                                replacement = 'z';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'z';
                        } else {
                            replacement = (char) (current - 1);
                        }
                        profileNames[selectedProfile][0].setCharAt(menuSelection, replacement);
                        int changed = 1;
                    } else if ((keyState & ~lastKeyState & keyMasks[3]) != 0) {
                        char replacement;
                        // Stepping up mirrors stepping down: z wraps to a at position 0, and
                        // elsewhere z becomes a space and a space becomes a.
                        if (current == 'z') {
                            if (menuSelection == 0) {
                                replacement = 'a';
                            } else {
                                replacement = ' ';
                            }
                        } else if (current == ' ') {
                            replacement = 'a';
                        } else {
                            replacement = (char) (current + 1);
                        }
                        profileNames[selectedProfile][0].setCharAt(menuSelection, replacement);
                        int changed = 1;
                    }
                    drawNameBox(screenGraphics, directGraphics, selectedProfile);
                    drawNameText(screenGraphics, directGraphics, selectedProfile);
                    drawNameCursor(screenGraphics, directGraphics, selectedProfile, menuSelection);
                    if (useInputQueue) {
                        if (finished != 0 || (keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            // The name is trimmed before it is accepted, so a name made only of
                            // spaces is refused and editing continues.
                            String name = profileNames[selectedProfile][0].toString().trim();
                            if (name.length() != 0) {
                                activePlayer = 0;
                                profileNames[selectedProfile][0] = new StringBuffer(name);
                                changeState(32);
                                return;
                            }
                        }
                        // Cancelling resets the profile state to 0 and reloads the profile screen.
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            profiles[selectedProfile][0] = 0;
                            nextState = 53;
                            loadMode = 2;
                            switchState(2);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    menuSelection = 0;
                    setSoftKeys(131098, 66);
                    // Profile state 1 while the name is being edited.
                    profiles[selectedProfile][0] = 1;
                    // An empty buffer gets one 'a' so charAt(0) is valid on the first update.
                    if (profileNames[selectedProfile][0].length() == 0) {
                        profileNames[selectedProfile][0].append('a');
                    }
                    drawProfileScreen(screenGraphics, directGraphics);
                    drawNameText(screenGraphics, directGraphics, selectedProfile);
                    drawTitle(screenGraphics, getString(65), 88, 5, 0);
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    return;
                }
                return;
            case 35:
                if (phase == 1) {
                    statusText = "Select bet";
                    if (!noPendingDialogs()) {
                        pushState(40);
                        return;
                    }
                    // Draws the bet screen on the first update, or after the intro dialog queued
                    // on entry has closed.
                    if (betIntroPending) {
                        setSoftKeys(-1, profiles[selectedProfile][3] >= minBet ? 131090 : 131093);
                        drawBetScreen(screenGraphics);
                        betLabel.show();
                        betIntroPending = false;
                    }
                    // Bets can change only when the balance covers minBet. Holding a key changes
                    // the bet continuously.
                    if (profiles[selectedProfile][3] >= minBet && isKeyHeld(keyMasks[2] | keyMasks[5])) {
                        changeBet(1);
                        String suffix = " ^r";
                        String prefix = betAmount <= minBet ? " " : "^l ";
                        int labelX = 88;
                        // At the cap, the bet is clamped and the label shifts by half a glyph
                        // width as the suffix changes.
                        if (betAmount >= maxBet) {
                            suffix = " ";
                            labelX -= (FontData.fonts[35].widths[229] & 0xff) >> 1;
                            betAmount = maxBet;
                        }
                        betLabel.posX = labelX;
                        setSpriteText(betLabel, new StringBuffer().append(prefix).append(formatNumber(getString(131140), betAmount)).append(suffix).toString());
                    } else if (profiles[selectedProfile][3] >= minBet && isKeyHeld(keyMasks[3] | keyMasks[4])) {
                        changeBet(-1);
                        String suffix = betAmount >= maxBet ? " " : " ^r";
                        String prefix = "^l ";
                        int labelX = 88;
                        // At the floor, the bet is clamped and the label shifts the other way as
                        // the prefix changes.
                        if (betAmount <= minBet) {
                            prefix = " ";
                            labelX += (FontData.fonts[35].widths[226] & 0xff) >> 1;
                            betAmount = minBet;
                        }
                        betLabel.posX = labelX;
                        setSpriteText(betLabel, new StringBuffer().append(prefix).append(formatNumber(getString(131140), betAmount)).append(suffix).toString());
                    }
                    if (useInputQueue && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                        lagDone = false;
                        tableDirty = true;
                        changeState(ruleChoice == 1 ? 72 : 3);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    int level = profiles[selectedProfile][4] >> 1;
                    betAmount = 0;
                    betBalance = 0;
                    minBet = betLimits[level][0];
                    // The cap is the level's limit or the balance, whichever is lower. For
                    // example, a limit of 500 with 300 in hand caps the bet at 300.
                    maxBet = Math.min(betLimits[level][1], profiles[selectedProfile][3]);
                    betAmount = minBet;
                    // With too little money, a wrapped message replaces the bet value.
                    betLabel = profiles[selectedProfile][3] >= minBet
                            ? allocSprite(new StringBuffer().append(" ").append(formatNumber(getString(131140), betAmount)).append(" ^r").toString())
                            : allocSprite(wrapText(getString(131084), 130));
                    int labelY = profiles[selectedProfile][3] >= minBet ? 59 : 71;
                    betLabel.configure(39, 88 + ((FontData.fonts[35].widths[226] & 0xff) >> 1), labelY + 21, -99, -99, 1, -99, 2, false);
                    // If the flag is already set, the intro message is queued and drawing waits
                    // for it to close. Otherwise the flag is set so the first update draws.
                    if (betIntroPending) {
                        setSoftKeys(-1, 131093);
                        queueMessage(65538, 0);
                    } else {
                        setSoftKeys(-1, profiles[selectedProfile][3] >= minBet ? 131090 : 131093);
                        betIntroPending = true;
                    }
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    freeSprite(betLabel);
                    betLabel = null;
                    betBalance = profiles[selectedProfile][3];
                    // With less than minBet in hand, nothing is staked, so a loss costs nothing.
                    if (betBalance < minBet) {
                        betAmount = 0;
                    }
                    betIntroPending = false;
                    interrupted = false;
                    return;
                }
                return;
            case 36:
                if (phase == 1) {
                    statusText = "game select";
                    if (!selectionConfirmed) {
                        updateMenu(false, false);
                        if (menuNeedsInit) {
                            menuNeedsInit = false;
                            if (gameMode == 10) {
                                restoreHud();
                                if (powerMenuOpened) {
                                    aimSprite.hide();
                                    cueActor.sprite.frozen = true;
                                }
                                if (playerPanels[activePlayer].isVisible()) {
                                    playerPanels[activePlayer].hide();
                                }
                            }
                            setRepaint(true);
                            setSoftKeys(131089, 131090);
                            openMenu(7);
                        }
                    }
                    if (useInputQueue) {
                        // The help-only modes 7 and 10 play no confirm sound, so the wait below
                        // passes at once.
                        if (!selectionConfirmed && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            if (gameMode != 7 && gameMode != 10) {
                                playSound(11, true, 1);
                            }
                            selectionConfirmed = true;
                        }
                        // The selection takes effect only after confirm sound 11 has finished.
                        if (selectionConfirmed && !isSoundPlaying(11)) {
                            if (gameMode == 10) {
                                hideGameHud();
                            }
                            menuChosen = 1;
                            // Selection 0, 1 or 2 sets rules 0, 1 or 2. Rules 1 also turn on
                            // called shots.
                            switch (menuSelection) {
                                case 0:
                                    ruleChoice = 0;
                                    rules = 0;
                                    callShots = false;
                                    break;
                                case 1:
                                    ruleChoice = 1;
                                    rules = 1;
                                    callShots = true;
                                    break;
                                case 2:
                                    ruleChoice = 2;
                                    rules = 2;
                                    break;
                                default:
                                    break;
                            }
                            if (gameMode == 7 || gameMode == 10) {
                                menuNeedsInit = true;
                                closeMenu();
                                // Rule titles and texts are consecutive string ids: rule 2 gives
                                // title 196612 and text 196613.
                                helpTitle = getString(196608 + (ruleChoice << 1));
                                helpText = getString(196608 + (ruleChoice << 1) + 1);
                                confirmToContinue = false;
                                textMode = 3;
                                selectionConfirmed = false;
                                pushState(69);
                                return;
                            }
                            // Tournament picks are saved in the profile (character, rules, state
                            // 2) before the next screen loads.
                            switch (matchType) {
                                case 1:
                                    profiles[selectedProfile][1] = playerCharacters[0];
                                    profiles[selectedProfile][2] = rules;
                                    profiles[selectedProfile][0] = 2;
                                    saveProfile(selectedProfile);
                                    if (tutorialActive) {
                                        tutorialLesson = 0;
                                        nextState = 56;
                                    } else {
                                        textMode = 0;
                                        confirmToContinue = true;
                                        nextState = 66;
                                    }
                                    loadMode = 1;
                                    changeState(2);
                                    return;
                                case 2:
                                case 3:
                                    nextState = 60;
                                    lagDone = false;
                                    loadMode = 1;
                                    changeState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Back returns to character select in normal modes. Help mode 7 pops, and
                        // help mode 10 returns to the help menu.
                        if (!selectionConfirmed && (keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            if (gameMode != 7 && gameMode != 10) {
                                previousPlayer();
                                changeState(32);
                                return;
                            }
                            if (gameMode == 7) {
                                popState();
                                return;
                            }
                            changeState(29);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    selectionConfirmed = false;
                    setRepaint(true);
                    menuNeedsInit = false;
                    setSoftKeys(131089, 131090);
                    openMenu(7);
                    menuFrame.dirty = true;
                    return;
                }
                if (phase == 2) {
                    menuNeedsInit = false;
                    closeMenu();
                    helpText = null;
                    setRepaint(true);
                    selectionConfirmed = false;
                    return;
                }
                return;
            case 37:
                if (phase == 1) {
                    statusText = "Menu Start";
                    if (interrupted) {
                        autoScrollFrames = 0;
                        pushState(75);
                        return;
                    }
                    updateMainMenu();
                    setSoftKeys(-1, 131090);
                    // typing the cheat key sequence enables the cheat menu
                    if (!cheatsEnabled && (keyState & ~lastKeyState & keyMasks[25 + cheatProgress]) != 0) {
                        if (++cheatProgress == 8) {
                            fullRedraw = true;
                            cheatMode = false;
                            for (int item = 0; item < 9; item++) {
                                unlockItem(item, false);
                            }
                            saveSettings();
                            cheatIcon.show();
                            cheatsEnabled = true;
                            playSound(8, true, 1);
                        }
                    } else if ((keyState & ~lastKeyState) != 0) {
                        cheatProgress = 0;
                    }
                    if (useInputQueue) {
                        startingGame = true;
                        // Menu animation state 5 means an item was chosen. The menu is torn down
                        // and menuSelection becomes the gameMode.
                        if (menuAnimState == 5) {
                            interrupted = false;
                            if (cheatsEnabled) {
                                cheatIcon.hide();
                            }
                            menuNeedsInit = true;
                            menuIntroDone = false;
                            for (int index = 0; index < menuItemCount; index++) {
                                menuItems[index].hide();
                            }
                            menuBackground.hide();
                            upArrow.hide();
                            downArrow.hide();
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = 176;
                            clipRect[3] = 208;
                            gameMode = menuSelection;
                            menuId = gameMode;
                            startingGame = false;
                            // A demo turns music and effects off, saves the previous settings, and
                            // loads a quick match straight into the normal game state.
                            if (demoRequested) {
                                demoSeen = false;
                                setupQuickMatch(true);
                                demoRequested = false;
                                savedMusic = musicOn;
                                musicOn = false;
                                savedEffects = effectsOn;
                                effectsOn = false;
                                nextState = 4;
                                sfxOn = false;
                                loadMode = 1;
                                changeState(2);
                                return;
                            }
                            // 0 quick match, 1 tournament, 2/3/10 sub-menus, 4 high scores, 5 more
                            // games, 6 options, 7 help, 8 text pages, 9 confirm exit.
                            switch (menuSelection) {
                                case 0:
                                    setupQuickMatch(true);
                                    if (demoRequested) {
                                        demoRequested = false;
                                        savedMusic = musicOn;
                                        musicOn = false;
                                        nextState = 4;
                                        sfxOn = false;
                                    } else {
                                        nextState = 60;
                                    }
                                    loadMode = 1;
                                    changeState(2);
                                    return;
                                case 1:
                                    matchType = 1;
                                    breakDone = false;
                                    activePlayer = 0;
                                    playerLabels[0] = "";
                                    playerLabels[1] = "";
                                    aiLevels[0] = -1;
                                    aiLevels[1] = 0;
                                    nextState = 53;
                                    loadMode = 2;
                                    changeState(2);
                                    return;
                                case 2:
                                case 3:
                                case 10:
                                    closeMenu();
                                    pushState(38);
                                    return;
                                case 4:
                                    changeState(52);
                                    return;
                                case 5:
                                    if (moreGamesFirstVisit) {
                                        moreGamesFirstVisit = false;
                                        saveSettings();
                                    }
                                    closeMenu();
                                    pushState(79);
                                    return;
                                case 6:
                                    closeMenu();
                                    pushState(38);
                                    return;
                                case 7:
                                    closeMenu();
                                    pushState(29);
                                    return;
                                case 8:
                                    closeMenu();
                                    textMode = 2;
                                    confirmToContinue = false;
                                    pushState(66);
                                    return;
                                case 9:
                                    closeMenu();
                                    confirmId = 30;
                                    pushState(28);
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = false;
                    autoScrollFrames = 0;
                    setSoftKeys(-1, 131090);
                    menuStartTime = frameTime;
                    // Key state and repeat timers are reset when the main menu is entered.
                    lastKeyState = 0;
                    keyHoldTime = 0;
                    keyRepeatTime = 0;
                    keyState ^= keyState;
                    keyState &= ~keyMasks[6];
                    activePlayer = 0;
                    Sprite.selectCueStyle(cueStyles[activePlayer]);
                    menuNeedsInit = true;
                    resetMainMenu();
                    buildMainMenu();
                    menuBackground.show();
                    upArrow.setPosition(88, clipRect[1] - 2);
                    upArrow.show();
                    downArrow.setPosition(88, clipRect[1] + clipRect[3]);
                    downArrow.show();
                    setVec(aimDirection, 16384, 0);
                    if (cueBall != null) {
                        cueBall.sprite.hide();
                    }
                    inMainMenu = true;
                    setRepaint(true);
                    return;
                }
                if (phase == 2) {
                    menuBackground.hide();
                    // The background and logo are dropped here and rebuilt by buildMainMenu on the
                    // next entry.
                    menuBackground = null;
                    menuLogo.hide();
                    menuLogo = null;
                    if (!keepMenu) {
                        closeMenu();
                    }
                    inMainMenu = false;
                    menuClosed = true;
                    menuNeedsInit = false;
                    upArrow.hide();
                    downArrow.hide();
                    setRepaint(true);
                    return;
                }
                return;
            case 38:
                if (phase == 1) {
                    statusText = "menu tutorial";
                    if (!selectionConfirmed) {
                        switch (menuId) {
                            case 3:
                                updateChallengeList();
                                break;
                            case 6:
                                {
                                    updateMenu(false, true);
                                    // Cue settings belong to the active player when human,
                                    // otherwise to player 0.
                                    int player = 0;
                                    if (aiLevels[activePlayer] == -1) {
                                        player = activePlayer;
                                    }
                                    if (menuSelection < characterCount && (keyState & ~lastKeyState & (keyMasks[6] | keyMasks[4] | keyMasks[5])) != 0) {
                                        cycleCue(player);
                                        setRepaint(true);
                                    }
                                    drawCueInfo();
                                    break;
                                }
                            default:
                                {
                                    updateMenu(false, false);
                                    break;
                                }
                        }
                    }
                    if (useInputQueue) {
                        // The cue menu (6) never confirms: it acts on keys directly and is left
                        // with back.
                        if (menuId != 6 && !selectionConfirmed && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            if (menuId == 10 || menuId == 3) {
                                playSound(11, true, 1);
                            }
                            selectionConfirmed = true;
                        }
                        if (selectionConfirmed && !isSoundPlaying(11)) {
                            // The label lets an inner default leave the whole menu switch.
                            menuSwitch: switch (menuId) {
                                case 2:
                                    switch (menuSelection) {
                                        case 0:
                                            matchType = 3;
                                            breakDone = false;
                                            activePlayer = 0;
                                            playerLabels[0] = "";
                                            playerLabels[1] = "";
                                            playerCharacters[0] = -1;
                                            aiLevels[0] = -1;
                                            aiLevels[1] = 0;
                                            switchState(32);
                                            return;
                                        case 1:
                                            matchType = 2;
                                            breakDone = false;
                                            activePlayer = 0;
                                            playerLabels[0] = getString(131121);
                                            playerLabels[1] = getString(131122);
                                            aiLevels[0] = -1;
                                            aiLevels[1] = -1;
                                            switchState(32);
                                            return;
                                        default:
                                            break menuSwitch;
                                    }
                                case 3:
                                    activePlayer = 1;
                                    selectCharacter(4);
                                    // The opponent defaults to character 4. Challenge 7 gives
                                    // opponent character 1 and player character 0; challenge 6
                                    // gives opponent 0 and player 4.
                                    challengeIndex = challengeList[challengeCursor];
                                    if (challengeIndex >= 6) {
                                        selectCharacter(0 + (challengeIndex - 6));
                                    }
                                    activePlayer = 0;
                                    otherPlayer = 1;
                                    selectCharacter(challengeIndex == 6 ? 4 : 0);
                                    if (tutorialActive) {
                                        tutorialLesson = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    loadMode = 1;
                                    switchState(2);
                                    return;
                                case 10:
                                    tutorialActive = false;
                                    tutorialDone = true;
                                    exitAfterDialog = false;
                                    tutorialLesson = menuSelection;
                                    activePlayer = 0;
                                    selectCharacter(0);
                                    nextState = 56;
                                    loadMode = 1;
                                    switchState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (!selectionConfirmed && (keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            // Leaving the cue menu saves the settings and pops back to the screen
                            // that pushed it.
                            if (menuId == 6) {
                                saveSettings();
                                popState();
                                return;
                            }
                            if (menuId != 3 && menuId != 10 && menuId != 2) {
                                changeState(37);
                                return;
                            }
                            switchState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    selectionConfirmed = false;
                    switch (menuId) {
                        case 2:
                            openMenu(9);
                            soundToggle.show();
                            break;
                        case 3:
                            challengeIndex = 0;
                            challengeCursor = 0;
                            challengeCount = 0;
                            openMenu(10);
                            // The challenge list holds only the unlocked challenges, in index
                            // order.
                            for (int index = 0; index < challenges.length; index++) {
                                if ((unlockedChallenges & 1 << index) != 0) {
                                    challengeList[challengeCount++] = (byte) index;
                                }
                            }
                            downArrow.setPosition(88, menuItems[5].posY + (FontData.fonts[35].widths[2] & 0xff));
                            upArrow.setPosition(88, menuItems[0].posY);
                            upArrow.setLayer(7, -1);
                            downArrow.setLayer(7, -1);
                            // More than six entries need the down arrow.
                            if (challengeCount > 6) {
                                downArrow.show();
                            }
                            break;
                        case 6:
                            {
                                openMenu(3);
                                int player = 0;
                                if (aiLevels[activePlayer] == -1) {
                                    player = activePlayer;
                                    Sprite.selectCueStyle(cueStyles[player]);
                                } else {
                                    Sprite.selectCueStyle(cueStyles[player]);
                                }
                                previewCue = cueStyles[player];
                                int stat = Sprite.cueStats[previewCue][5];
                                menuItems[5].value = stat;
                                // looping marks a locked cue preview.
                                menuItems[5].looping = (1 << previewCue & unlockedCues) == 0;
                                break;
                            }
                        case 10:
                            openMenu(8);
                            break;
                        default:
                            break;
                    }
                    setRepaint(true);
                    if (menuId != 6) {
                        setSoftKeys(131089, 131090);
                    } else {
                        setSoftKeys(131089, -1);
                    }
                    return;
                }
                if (phase == 2) {
                    switch (menuId) {
                        case 2:
                            soundToggle.hide();
                            break;
                        case 3:
                            retries = 3;
                            upArrow.hide();
                            downArrow.hide();
                            upArrow.setLayer(7, -1);
                            downArrow.setLayer(7, -1);
                            break;
                        case 6:
                            {
                                int player = 0;
                                if (aiLevels[activePlayer] == -1) {
                                    player = activePlayer;
                                }
                                // The previewed cue is kept only if it is unlocked. Otherwise the
                                // stored cue is selected again.
                                if ((1 << previewCue & unlockedCues) != 0) {
                                    cueStyles[player] = previewCue;
                                }
                                Sprite.selectCueStyle(cueStyles[player]);
                                break;
                            }
                        default:
                            break;
                    }
                    closeMenu();
                    selectionConfirmed = false;
                    return;
                }
                return;
            case 40:
                if (phase == 1) {
                    statusText = "Dialog";
                    if (useInputQueue) {
                        // Dialog side 1 pans to side 1 and side 2 pans to side 0 before the text
                        // opens.
                        if (dialogSides[dialogIndex] == 1 && viewSide != 1) {
                            viewSide = 1;
                            pushState(65);
                            return;
                        }
                        if (dialogSides[dialogIndex] == 2 && viewSide != 0) {
                            viewSide = 0;
                            pushState(65);
                            return;
                        }
                        if (dialogPending) {
                            dialogPending = false;
                            openDialog(dialogTexts[dialogIndex], dialogSides[dialogIndex]);
                            layoutDialog();
                        }
                        // keyMasks[2] pages back. Any other new key pages forward, or closes the
                        // dialog once the shown position plus 4 reaches dialogLength.
                        if ((keyState & ~lastKeyState & keyMasks[2]) != 0) {
                            previousDialogPage();
                            dialogText.dirty = true;
                            dialogFrame.dirty = true;
                        } else if ((keyState & ~lastKeyState) != 0) {
                            dialogText.dirty = true;
                            dialogFrame.dirty = true;
                            if (dialogText.value + 4 >= dialogLength) {
                                setRepaint(true);
                                // exitAfterDialog ends the tutorial and switches to nextState
                                // instead of popping.
                                if (exitAfterDialog) {
                                    exitAfterDialog = false;
                                    tutorialActive = false;
                                    hideHud();
                                    switchState(nextState);
                                    return;
                                }
                                popState();
                                return;
                            }
                            nextDialogPage();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = false;
                    dialogPending = true;
                    dialogIndex = findDialog();
                    // A visible cue and aim are frozen under the dialog. They are marked dirty
                    // only when the english panel is not showing.
                    if (cueActor.sprite.isVisible()) {
                        cueActor.sprite.frozen = true;
                        aimSprite.frozen = true;
                        if (!englishSprite.isVisible()) {
                            cueActor.sprite.dirty = true;
                            aimSprite.dirty = true;
                        }
                    }
                    setSoftKeys(-1, 131093);
                    return;
                }
                if (phase == 2) {
                    dialogIndex = -1;
                    closeDialog();
                    if (cueActor != null && !englishSprite.isVisible()) {
                        cueActor.sprite.frozen = false;
                        aimSprite.frozen = false;
                    }
                    interrupted = false;
                    gameActive = true;
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    statusText = "Exit";
                    if (useInputQueue) {
                        // The exit state leaves itself, which clears running, and enters -1, which
                        // matches no case.
                        handleState(stateStack[stateTop], 2, false);
                        stateStack[stateTop] = -1;
                        handleState(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    running = false;
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    statusText = "show ball nb";
                    updateScene();
                    if (useInputQueue) {
                        // While keyMasks[18] is held, the timer is pushed 1000 ms ahead. The
                        // markers stay one second after release.
                        if ((keyState & keyMasks[18]) != 0) {
                            timerEnd = currentTimeMs + 1000L;
                            timerFlag = true;
                        } else {
                            if (isTimerExpired()) {
                                updateScene();
                                popState();
                                return;
                            }
                            timerFlag = true;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setTimer(1000L);
                    showTargetMarkers(cueBall.targetBalls);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    setRepaint(true);
                    hideTargetMarkers(cueBall.targetBalls);
                    return;
                }
                return;
            case 43:
                if (phase == 1) {
                    statusText = "AI Scratch";
                    runAiStep(this.aiSteps[aiStepIndex], 1, true);
                    cueActor.step();
                    // AI steps run until the current step is -1. The indicator then switches to
                    // its animation 2 for a 500 ms timer.
                    if (this.aiSteps[aiStepIndex] == -1 && aiThinking.animIndex != 2) {
                        aiThinking.setAnimation(2);
                        setTimer(500L);
                    } else if (aiThinking.isAnimationDone() && aiThinking.animIndex == 0) {
                        aiThinking.setAnimation(1);
                        aiThinking.looping = true;
                    }
                    updateScene();
                    if (useInputQueue && this.aiSteps[aiStepIndex] == -1 && isTimerExpired()) {
                        // The AI moves the ball right by 65536 each frame until it no longer
                        // overlaps.
                        if (!Actor.isOverlapping(cueBall)) {
                            // The first free spot is animated from the original position through
                            // state 58. Once ballPlaced is set, the next pass fires the shot at
                            // savedPower.
                            if (!ballPlaced) {
                                ballPlaced = true;
                                nextState = -1;
                                setVec(cueBall.savedPos, cueBall.posX, cueBall.posY);
                                cueBall.moveTo(savedCueBallPos[0], savedCueBallPos[1]);
                                pushState(58);
                                return;
                            }
                            placementMarker.sprite.setAnimation(0);
                            playSound(10, false, 1);
                            shotConfirmed = true;
                            shotPower = savedPower;
                            popState();
                            return;
                        }
                        cueBall.nudge(65536, 0);
                    }
                    return;
                }
                if (phase == 0) {
                    cueActor.sprite.animIndex = 0;
                    setSoftKeys(-1, 131094);
                    cueBall.settled = false;
                    cueBall.offTable = false;
                    cueBall.rollAngle = 0;
                    cueBall.rollSpeed = 0;
                    cueBall.sprite.setAnimation(2);
                    cueBall.state = 3;
                    setVec(savedCueBallPos, cueBall.posX, cueBall.posY);
                    // The break spot is fixed. Otherwise entries 9 and 10 of the opponent's 14-int
                    // layout record are used; character 2 uses entries 37 and 38.
                    if (breakShot) {
                        cueBall.posX = 950272;
                        cueBall.posY = -2441216;
                    } else {
                        cueBall.posX = tableLayouts[playerCharacters[1] * 14 + 9];
                        cueBall.posY = tableLayouts[playerCharacters[1] * 14 + 10];
                    }
                    fullRedraw = true;
                    aiStepIndex = 0;
                    this.aiSteps[0] = 0;
                    runAiStep(0, 0, false);
                    aiThinking.setPosition(viewportX + 134, viewportY + 106);
                    aiThinking.setAnimation(0);
                    aiThinking.looping = false;
                    aiThinking.show();
                    return;
                }
                if (phase == 2) {
                    cueActor.step();
                    if (placeRequested) {
                        placeRequested = false;
                        setRepaint(true);
                    }
                    cueActor.sprite.show();
                    placementMarker.settled = true;
                    aiThinking.hide();
                    clearTimer();
                    ballPlaced = true;
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    statusText = "Ai set shot";
                    handleState(stateStack[stateTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    runAiStep(this.aiSteps[aiStepIndex], 1, true);
                    if (aiMenuOpened) {
                        aiMenuOpened = false;
                        aiThinking.show();
                        cueActor.sprite.show();
                    }
                    cueActor.step();
                    if (this.aiSteps[aiStepIndex] == -1 && aiThinking.animIndex != 2) {
                        aiThinking.setAnimation(2);
                        setTimer(500L);
                    } else if (aiThinking.isAnimationDone() && aiThinking.animIndex == 0) {
                        aiThinking.setAnimation(1);
                        aiThinking.looping = true;
                    }
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            aiMenuOpened = true;
                            aiThinking.hide();
                            cueActor.sprite.hide();
                            pushState(26);
                            return;
                        }
                        if (this.aiSteps[aiStepIndex] == -1 && isTimerExpired()) {
                            // A pending push-out skips the shot and goes straight to shot-end with
                            // a message.
                            if (pushOutPending) {
                                queueMessage(65616, 1);
                                changeState(22);
                                return;
                            }
                            pushOutPrompt = false;
                            playerPanels[activePlayer].show();
                            shotConfirmed = true;
                            shotPower = savedPower;
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131094);
                    aiMenuOpened = false;
                    aiStepIndex = 0;
                    this.aiSteps[0] = 0;
                    runAiStep(0, 0, false);
                    cueActor.step();
                    cueActor.sprite.show();
                    aimSprite.hide();
                    aiThinking.setPosition(viewportX + 134, viewportY + 106);
                    aiThinking.setAnimation(0);
                    aiThinking.looping = false;
                    aiThinking.show();
                    cueActor.sprite.frozen = true;
                    cueActor.sprite.dirty = true;
                    return;
                }
                if (phase == 2) {
                    aiThinking.hide();
                    cueActor.sprite.frozen = false;
                    setRepaint(true);
                    clearTimer();
                    return;
                }
                return;
            case 52:
                if (phase == 1) {
                    statusText = "menu high score";
                    if (useInputQueue) {
                        // Pages run 0..2, and the arrows track which end has been reached.
                        if ((keyState & ~lastKeyState & (keyMasks[3] | keyMasks[5])) != 0 && scorePage < 2) {
                            scorePage++;
                            if (scorePage < 2 && !upArrow.isVisible()) {
                                upArrow.show();
                            }
                            if (scorePage >= 2 && downArrow.isVisible()) {
                                downArrow.hide();
                            }
                            drawHighScores();
                        }
                        if ((keyState & ~lastKeyState & (keyMasks[2] | keyMasks[4])) != 0 && scorePage > 0) {
                            scorePage--;
                            if (scorePage > 0 && !downArrow.isVisible()) {
                                downArrow.show();
                            }
                            if (scorePage <= 0 && upArrow.isVisible()) {
                                upArrow.hide();
                            }
                            drawHighScores();
                        }
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            changeState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    loadHighScores();
                    setSoftKeys(131089, -1);
                    // The high-score screen opens on page 2, with only the up arrow shown.
                    scorePage = 2;
                    upArrow.setPosition(upArrow.posX, 15);
                    downArrow.setPosition(downArrow.posX, 181);
                    upArrow.show();
                    drawHighScores();
                    return;
                }
                if (phase == 2) {
                    newScoreRank = -1;
                    setRepaint(true);
                    return;
                }
                return;
            case 53:
                if (phase == 1) {
                    statusText = "profile select";
                    // The title is recreated if a delete confirm freed it.
                    if (profileTitle == null) {
                        profileTitle = allocSprite(getString(56));
                        profileTitle.configure(39, 88, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileTitle.show();
                    updateProfileSelect();
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            selectedProfile = menuSelection;
                            if (deleteMode) {
                                if (profileTitle != null) {
                                    freeSprite(profileTitle);
                                    profileTitle = null;
                                }
                                confirmId = 28;
                                pushState(28);
                                return;
                            }
                            // An existing profile loads, showing the intro text once if introSeen
                            // is false. An empty slot goes to name input.
                            if (!isProfileEmpty(menuSelection)) {
                                loadProfile(menuSelection);
                                if (!introSeen) {
                                    textMode = 0;
                                    confirmToContinue = true;
                                    nextState = 66;
                                    loadMode = 1;
                                    changeState(2);
                                    return;
                                }
                                advanceTournament();
                                loadMode = 1;
                                switchState(2);
                                return;
                            }
                            resetProfile(menuSelection);
                            changeState(34);
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            changeState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    menuSelection = 0;
                    deleteMode = false;
                    activePlayer = 0;
                    profiles[selectedProfile][3] = 150;
                    for (int slot = 0; slot < 3; slot++) {
                        loadProfileSummary(slot);
                    }
                    drawProfileScreen(screenGraphics, directGraphics);
                    setSoftKeys(131089, 131090);
                    if (profileTitle == null) {
                        profileTitle = allocSprite(getString(56));
                        profileTitle.configure(39, 88, 5, -99, -99, 1, -99, 2, true);
                    }
                    profileTitle.show();
                    tournamentUnlocked = false;
                    return;
                }
                if (phase == 2) {
                    if (profileTitle != null) {
                        freeSprite(profileTitle);
                        profileTitle = null;
                    }
                    setRepaint(true);
                    return;
                }
                return;
            case 55:
                if (phase == 1) {
                    statusText = "shot end anim";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (endAnimation != null) {
                        // Once the animation is done, endAnimTime counts down. At 0 the closing
                        // animation (1) plays once.
                        if (endAnimation.isAnimationDone() && endAnimTime > 0) {
                            endAnimTime -= frameDelta;
                            if (endAnimTime <= 0) {
                                endAnimation.setAnimation(1);
                                endAnimation.setLooping(false);
                            }
                        }
                    } else {
                        endAnimTime -= frameDelta;
                    }
                    if (useInputQueue) {
                        if (endAnimation != null) {
                            // Pops when the time is spent and the closing animation is done.
                            // Without an animation, only the time is checked.
                            if (endAnimTime <= 0 && endAnimation.isAnimationDone()) {
                                popState();
                                return;
                            }
                        } else if (endAnimTime <= 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    setRepaint(true);
                    startEndAnimation();
                    return;
                }
                if (phase == 2) {
                    if (endAnimation != null) {
                        endAnimation.hide();
                        endAnimation = null;
                    }
                    endAnimPending = false;
                    setHudMode(0, 0);
                    for (int index = 0; index < endAnimObjects.length; index++) {
                        if (endAnimObjects[index] != null) {
                            menuItems[index].hide();
                            freeSprite(menuItems[index]);
                            endAnimObjects[index] = null;
                        }
                    }
                    setRepaint(true);
                    return;
                }
                return;
            case 56:
                if (phase == 1) {
                    statusText = "game tutorial";
                    // While the tutorial is active, the soft keys are forced to back only, except
                    // while english or power is shown.
                    if (tutorialActive && !englishVisible && !poweringUp && (softKeys[1] != 131094 || softKeys[0] != -1)) {
                        setSoftKeys(-1, 131094);
                    }
                    if (!isSoftKeySet(0) && !tutorialActive) {
                        if (!aimPaused) {
                            aimPaused = true;
                            aimSprite.setLooping(false);
                        }
                        setSoftKeys(131089, 131094);
                    }
                    updateScene();
                    if (useInputQueue) {
                        if (!noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        // No panning once the tutorial shot has been taken.
                        if (viewSide != activePlayer && tutorialStage != 3) {
                            viewSide = activePlayer;
                            pushState(65);
                            return;
                        }
                        // Stage 0 aims, stage 1 shoots through power-down, and stage 3 handles the
                        // result. Backing out of power resets the stage to 0.
                        switch (tutorialStage) {
                            case 0:
                                commentReady = false;
                                tutorialStage = 1;
                                pushState(9);
                                return;
                            case 1:
                                tutorialStage = 3;
                                pushState(19);
                                return;
                            case 3:
                                if (gameResult == 2) {
                                    confirmId = 25;
                                    pushState(28);
                                    return;
                                }
                                if (tutorialActive) {
                                    if (tutorialLesson == 0) {
                                        tutorialStage = 0;
                                        tutorialLesson = 1;
                                        changeState(56);
                                        return;
                                    }
                                    saveSettings();
                                    if (!tutorialDone) {
                                        tutorialDone = true;
                                        queueMessage(65540, 0);
                                        setSoftKeys(-1, 131093);
                                        pushState(40);
                                        return;
                                    }
                                    tutorialActive = false;
                                    if (gameMode == 1) {
                                        textMode = 0;
                                        confirmToContinue = true;
                                        nextState = 66;
                                        loadMode = 1;
                                        changeState(2);
                                        return;
                                    }
                                    if (gameMode == 0) {
                                        setupQuickMatch(false);
                                        nextState = 4;
                                    } else if (gameMode == 2) {
                                        setupQuickMatch(false);
                                        activePlayer = 1;
                                        selectCharacter(opponentCharacter);
                                        aiLevels[1] = opponentAi;
                                        nextState = 60;
                                    } else if (gameMode == 3) {
                                        if (challengeIndex >= 6) {
                                            activePlayer = 1;
                                            selectCharacter(0 + (challengeIndex - 6));
                                        }
                                        nextState = 5;
                                    }
                                    loadMode = 1;
                                    switchState(2);
                                    return;
                                }
                                menuId = 10;
                                changeState(38);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    if (!aimPaused) {
                        aimPaused = true;
                        aimSprite.setLooping(false);
                    }
                    startTutorial();
                    return;
                }
                if (phase == 2) {
                    if (!aimSprite.looping) {
                        aimPaused = false;
                        aimSprite.setLooping(true);
                    }
                    hideHud();
                    return;
                }
                return;
            case 57:
                if (phase == 1) {
                    statusText = "paiement";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (useInputQueue) {
                        // After the money animation, a 1500 ms countdown sets paymentDone.
                        if (moneySprite.isAnimationDone() && moneyTimer > 0) {
                            moneyTimer -= frameDelta;
                            if (moneyTimer <= 0) {
                                paymentDone = true;
                            }
                        }
                        if (paymentDone) {
                            // The money then slides 22 px in x and 26 px in y per frame, toward
                            // the top-left for side 0 and the bottom-right otherwise.
                            moneySprite.setPosition(moneySprite.posX + (winnerSide == 0 ? -22 : 22), moneySprite.posY + (winnerSide == 0 ? -26 : 26));
                        }
                        // Pops once the money has left the 176 x 208 screen on both axes.
                        if (paymentDone && (winnerSide == 0 ? moneySprite.posX < 0 : moneySprite.posX > 176) && (winnerSide == 0 ? moneySprite.posY < 0 : moneySprite.posY > 208)) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    moneySprite.setPosition(winnerSide == 0 ? 134 : 42, winnerSide == 0 ? 131 : 0);
                    moneySprite.setAnimation(winnerSide == 0 ? 0 : 1);
                    setHudMode(2, 0);
                    moneyTimer = 1500;
                    moneySprite.setLooping(false);
                    moneySprite.show();
                    playSound(5, true, 1);
                    return;
                }
                if (phase == 2) {
                    moneySprite.setAnimation(0);
                    moneySprite.hide();
                    setHudMode(0, 0);
                    paymentDone = true;
                    return;
                }
                return;
            case 58:
                if (phase == 1) {
                    statusText = "Ball_Placement";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    if (placementMenuOpened) {
                        placementMenuOpened = false;
                        cueBall.sprite.frozen = false;
                        placementMarker.sprite.frozen = false;
                        placingBall.sprite.show();
                        placementMarker.sprite.show();
                        if (aiThinkingWasVisible) {
                            aiThinkingWasVisible = false;
                            aiThinking.show();
                        }
                    }
                    updateScene();
                    placingBall.step();
                    placementMarker.step();
                    // A placement with ball in hand outside the break, and not under rules 2,
                    // turns called shots on.
                    if (ballInHand && !breakShot && rules != 2) {
                        callShots = true;
                        updateBallPlacement();
                    }
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & keyMasks[1]) != 0) {
                            placementMenuOpened = true;
                            cueBall.sprite.frozen = true;
                            placementMarker.sprite.frozen = true;
                            if (aiThinking.isVisible()) {
                                aiThinkingWasVisible = true;
                            }
                            aiThinking.hide();
                            placementMarker.sprite.hide();
                            placingBall.sprite.hide();
                            pushState(26);
                            return;
                        }
                        // The marker is settled when a pushed state 8 or 43 is left, and then this
                        // state pops.
                        if (placementMarker.settled) {
                            popState();
                            return;
                        }
                        if (placementDone && placementMarker.sprite.animIndex == 1) {
                            // nextState -1 pops. Any other value pushes that state for the next
                            // step.
                            if (nextState != -1) {
                                pushState(nextState);
                                return;
                            }
                            popState();
                            return;
                        }
                        if (placementMarker.sprite.animIndex == 1) {
                            placingBall.sprite.show();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    placementDone = false;
                    placementMarker.sprite.setAnimation(0);
                    placementMarker.settled = false;
                    placementMarker.sprite.show();
                    placementMarker.sprite.frozen = false;
                    cueBall.sprite.frozen = false;
                    cueBall.sprite.dirty = true;
                    cueActor.sprite.hide();
                    aimSprite.hide();
                    fullRedraw = true;
                    return;
                }
                if (phase == 2) {
                    placementMenuOpened = false;
                    placingBall.step();
                    placingBall.sprite.frozen = true;
                    placingBall.sprite.dirty = true;
                    placementMarker.sprite.hide();
                    cueBall.sprite.frozen = true;
                    cueBall.sprite.dirty = true;
                    if (!ballInHand) {
                        setSoftKeys(131095, -1);
                    }
                    // Back on the aim state outside the tutorial, the aim and cue are shown again.
                    if (stateStack[stateTop - 1] == 9 && matchType != 5) {
                        aimSprite.animIndex = 0;
                        aimSprite.show();
                        cueActor.sprite.show();
                        cueBall.sprite.frozen = false;
                    }
                    placementActive = false;
                    setRepaint(true);
                    return;
                }
                return;
            case 60:
                if (phase == 1) {
                    statusText = "versus";
                    if (versusRedraw) {
                        versusRedraw = false;
                        drawVersus(screenGraphics);
                    }
                    if (interrupted) {
                        versusRedraw = true;
                        pushState(75);
                        return;
                    }
                    // The characters slide in 4 px per frame until player 0's sprite reaches x 0.
                    if (characterSprites[playerCharacters[0]].posX < 0) {
                        characterSprites[playerCharacters[0]].posX += 4;
                        characterSprites[playerCharacters[1]].posX -= 4;
                        nameplates[0].posX -= 4;
                        nameplates[1].posX += 4;
                        menuItems[0].posX -= 4;
                        menuItems[1].posX += 4;
                    }
                    // The versus screen ends on the confirm key or after the 8000 ms timer.
                    if (useInputQueue && ((keyState & ~lastKeyState & keyMasks[6]) != 0 || isTimerExpired())) {
                        if (matchType == 1) {
                            activePlayer = 1;
                            otherPlayer = 0;
                            changeState(35);
                            return;
                        }
                        // An AI player 1 takes the first turn; otherwise player 0 does.
                        if (aiLevels[1] != -1) {
                            activePlayer = 1;
                            otherPlayer = 0;
                        } else {
                            activePlayer = 0;
                            otherPlayer = 1;
                        }
                        if (matchType == 0) {
                            changeState(4);
                            return;
                        }
                        tableDirty = true;
                        changeState(ruleChoice == 1 ? 72 : 3);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setupVersus();
                    setRepaint(true);
                    drawVersus(screenGraphics);
                    versusRedraw = false;
                    stopAllSounds();
                    playMusic(1, true, 1);
                    setTimer(8000L);
                    return;
                }
                if (phase == 2) {
                    characterSprites[playerCharacters[0]].setLayer(-1, 1);
                    characterSprites[playerCharacters[1]].setLayer(-1, 1);
                    nameplates[0].setLayer(-1, 1);
                    nameplates[1].setLayer(-1, 1);
                    freeSprite(menuItems[0]);
                    freeSprite(menuItems[1]);
                    nameplates[0].frozen = true;
                    nameplates[1].frozen = true;
                    nameplates[0].hide();
                    nameplates[1].hide();
                    versusBanner.hide();
                    characterSprites[playerCharacters[0]].frozen = true;
                    characterSprites[playerCharacters[1]].frozen = true;
                    characterSprites[playerCharacters[0]].hide();
                    characterSprites[playerCharacters[1]].hide();
                    clearTimer();
                    setRepaint(true);
                    if (gameMode == 1) {
                        saveProfile(selectedProfile);
                        saveSettings();
                    }
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    statusText = "game defeat";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // A challenge loss is acknowledged at once, without waiting for a key or the
                    // timer.
                    if (isTimerExpired() || (keyState & ~lastKeyState) != 0 || matchType == 4) {
                        defeatAcknowledged = true;
                        if (matchType != 4) {
                            resultSprite.hide();
                        }
                    }
                    if (useInputQueue && ((keyState & ~lastKeyState) != 0 || defeatAcknowledged)) {
                        // A loss costs the stake. betAmount is cleared so it is not taken twice.
                        profiles[selectedProfile][3] -= betAmount;
                        betAmount = 0;
                        // In career mode, outside challenges, a match with no retries left ends
                        // the run. A tournament match marks the profile finished and checks for a
                        // high score; other matches advance a level.
                        if (gameMode == 1 && matchType != 4 && profiles[selectedProfile][5] == 0) {
                            if (matchType == 1) {
                                profiles[selectedProfile][0] = 3;
                                if (isNewHighScore()) {
                                    queueMessage(65617, 0);
                                    changeState(68);
                                    return;
                                }
                                changeState(52);
                                return;
                            }
                            if (++profiles[selectedProfile][4] >> 1 > 7 && !tournamentUnlocked) {
                                hideHud();
                                profiles[selectedProfile][0] = 4;
                                tournamentUnlocked = true;
                                textMode = 1;
                                confirmToContinue = true;
                                saveProfile(selectedProfile);
                                saveSettings();
                                nextState = 66;
                                switchState(2);
                                return;
                            }
                            advanceTournament();
                            matchType = 1;
                            profiles[selectedProfile][5] = 3;
                            rules = profiles[selectedProfile][2];
                            loadMode = 1;
                            switchState(2);
                            return;
                        }
                        confirmId = 25;
                        pushState(28);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    stopAllSounds();
                    playMusic(3, true, 1);
                    setRepaint(true);
                    rackBalls();
                    clearBallMarkers();
                    cueActor.sprite.hide();
                    defeatAcknowledged = false;
                    setTimer(12000L);
                    if (matchType != 4) {
                        resultSprite.show();
                        resultSprite.setAnimation(0);
                    }
                    return;
                }
                if (phase == 2) {
                    if (gameMode == 1) {
                        saveProfile(selectedProfile);
                        saveSettings();
                    }
                    hideHud();
                    clearTimer();
                    return;
                }
                return;
            case 63:
                if (phase == 1) {
                    statusText = "intro challange";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // After the 2000 ms timer the intro plays animation 1 once, and the challenge
                    // starts when it finishes.
                    if (isTimerExpired() && challengeIntroSprite.animIndex != 1) {
                        challengeIntroSprite.setAnimation(1);
                        challengeIntroSprite.looping = false;
                    }
                    if (useInputQueue && challengeIntroSprite.isAnimationDone() && challengeIntroSprite.animIndex == 1) {
                        changeState(5);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    matchType = 4;
                    betAmount = 0;
                    setRepaint(true);
                    setTimer(2000L);
                    challengeIntroSprite.setAnimation(0);
                    challengeIntroSprite.looping = false;
                    challengeIntroSprite.show();
                    return;
                }
                if (phase == 2) {
                    challengeIntroSprite.hide();
                    setRepaint(true);
                    clearTimer();
                    return;
                }
                return;
            case 64:
                if (phase == 1) {
                    statusText = "unlock item";
                    if (useInputQueue && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                        if (matchType == 0) {
                            // A quick-match unlock against character 8 returns to the main menu.
                            // Other opponents ask confirm 29.
                            if (playerCharacters[1] == 8) {
                                pushState(37);
                                return;
                            }
                            confirmId = 29;
                            pushState(28);
                            return;
                        }
                        switchState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setRepaint(true);
                    drawUnlockScreen(screenGraphics);
                    return;
                }
                if (phase == 2) {
                    interrupted = false;
                    setRepaint(true);
                    return;
                }
                return;
            case 65:
                // The cue is stepped in every phase of the pan.
                cueActor.step();
                if (phase == 1) {
                    statusText = "move viewport";
                    int arrived = 0;
                    // The view pans 8 px per frame toward 58 for side 0 and toward 0 for side 1.
                    // From 0 it arrives on the 8th frame, clamped at 58.
                    if (viewSide == 0) {
                        viewportX += 8;
                        if (viewportX >= 58) {
                            viewportX = 58;
                            arrived = 1;
                        }
                    } else {
                        viewportX -= 8;
                        if (viewportX <= 0) {
                            viewportX = 0;
                            arrived = 1;
                        }
                    }
                    updateViewport();
                    redrawTable();
                    setRepaint(true);
                    if (useInputQueue && arrived != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                return;
            case 66:
                if (phase == 1) {
                    statusText = "scroll text";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    int remaining = scrollText();
                    if (useInputQueue) {
                        // Read as (confirm key and confirmToContinue) or text finished. Either way
                        // the text closes.
                        if (confirmToContinue && (keyState & ~lastKeyState & keyMasks[6]) != 0 || remaining == 0) {
                            finishText();
                            return;
                        }
                        if (!confirmToContinue && (keyState & ~lastKeyState & keyMasks[7]) != 0 || remaining == 0) {
                            finishText();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    gameActive = true;
                    prepareText();
                    if (confirmToContinue) {
                        setSoftKeys(-1, 131093);
                    } else {
                        setSoftKeys(131089, -1);
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawTextBackground(screenGraphics);
                    buildTextPages();
                    if (scrollIndicator == null) {
                        scrollIndicator = new Sprite();
                        scrollIndicator.imageId = 78;
                        scrollIndicator.frozen = false;
                        scrollIndicator.setLayer(0, 2);
                    }
                    scrollIndicator.show();
                    return;
                }
                if (phase == 2) {
                    for (int index = 0; index < textSpriteCount; index++) {
                        freeSprite(menuItems[index]);
                    }
                    for (int index = 0; index < lineCount; index++) {
                        textPages[index] = null;
                    }
                    textPages = null;
                    helpText = null;
                    if (!confirmToContinue) {
                        clearSoftKey(0);
                    }
                    clearSoftKey(1);
                    scrollIndicator.hide();
                    gameActive = false;
                    return;
                }
                return;
            case 67:
                if (phase == 1) {
                    statusText = "cash";
                    if (useInputQueue && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                        // A progress counter of 14 or more goes to the tournament prize. Below
                        // that, the level's item is unlocked, which shows the unlock screen when
                        // unlockItem returns true.
                        if (profiles[selectedProfile][4] >= 14) {
                            changeState(73);
                            return;
                        }
                        if (unlockItem(profiles[selectedProfile][4] >> 1, true)) {
                            saveSettings();
                            changeState(64);
                            return;
                        }
                        switchState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setRepaint(true);
                    drawCashScreen(screenGraphics, selectedProfile, matchType);
                    return;
                }
                if (phase == 2) {
                    interrupted = false;
                    setRepaint(true);
                    return;
                }
                return;
            case 68:
                if (phase == 1) {
                    statusText = "new high score";
                    if (useInputQueue && ((keyState & ~lastKeyState) != 0 || isTimerExpired())) {
                        changeState(52);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setTimer(3000L);
                    setRepaint(true);
                    setSoftKeys(-1, 131093);
                    dialogIndex = findDialog();
                    openDialog(dialogTexts[dialogIndex], dialogSides[dialogIndex]);
                    layoutDialog();
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    closeDialog();
                    dialogIndex = -1;
                    setRepaint(true);
                    return;
                }
                return;
            case 69:
                if (phase == 1) {
                    statusText = "multi page text";
                    // With more than one page, the arrow at the reached end is hidden.
                    if (pageCount > 1) {
                        if (currentPage == pageCount - 1) {
                            downArrow.hide();
                        }
                        if (currentPage == 0) {
                            upArrow.hide();
                        }
                    }
                    if (useInputQueue) {
                        if ((keyState & ~lastKeyState & (keyMasks[3] | keyMasks[5])) != 0 && currentPage < pageCount - 1) {
                            currentPage++;
                            setRepaint(true);
                            drawTitle(screenGraphics, helpTitle, 88, 15, 0);
                            if (textMode != 2 && textMode != 0 && textMode != 1) {
                                drawLeftText(screenGraphics, textPages[currentPage], 10, 40, 0);
                            } else {
                                drawCenteredText(screenGraphics, textPages[currentPage], 88, 40, 0);
                            }
                            if (pageCount > 1 && currentPage == 1) {
                                upArrow.show();
                            }
                        }
                        if ((keyState & ~lastKeyState & (keyMasks[2] | keyMasks[4])) != 0 && currentPage > 0) {
                            currentPage--;
                            setRepaint(true);
                            drawTitle(screenGraphics, helpTitle, 88, 15, 0);
                            if (textMode != 2 && textMode != 0 && textMode != 1) {
                                drawLeftText(screenGraphics, textPages[currentPage], 10, 40, 0);
                            } else {
                                drawCenteredText(screenGraphics, textPages[currentPage], 88, 40, 0);
                            }
                            if (pageCount > 1 && currentPage == pageCount - 2) {
                                downArrow.show();
                            }
                        }
                        if (confirmToContinue && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            finishText();
                            return;
                        }
                        if (!confirmToContinue && (keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            finishText();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    prepareText();
                    setRepaint(true);
                    if (confirmToContinue) {
                        setSoftKeys(-1, 131093);
                    } else {
                        setSoftKeys(131089, -1);
                    }
                    linesPerPage = 13;
                    // Splits the wrapped help text into pages of linesPerPage lines. Lines end at
                    // '|' (124) or at character 127, whichever comes first.
                    if (textPages == null) {
                        // split the wrapped text into pages of linesPerPage lines
                        String text = wrapText(helpText, 156);
                        lineCount = countLines(text);
                        // Rounds the page count up. For example, 30 lines at 13 per page give 30 /
                        // 13 = 2 with remainder 4, so 3 pages.
                        if (lineCount % linesPerPage == 0) {
                            pageCount = lineCount / linesPerPage;
                        } else {
                            pageCount = lineCount / linesPerPage + 1;
                        }
                        // Reserves 15 spare slots beyond the computed count. pageCount still
                        // carries this +15 until the arrow test below subtracts it, and it is then
                        // replaced by the number of pages actually written.
                        textPages = new String[pageCount += 15];
                        int start = 0;
                        int end = -1;
                        int linesInPage = 0;
                        currentPage = 0;
                        int prevEnd = 0;
                        String format = "";
                        int overflowChars = 0;
                        int overflowLines = 0;
                        int prevPipe = 0;
                        for (int line = 0; line < lineCount; line++) {
                            int pipeIndex = text.indexOf(124, end + 1);
                            int breakIndex = text.indexOf(127, end + 1);
                            if (pipeIndex != -1 && breakIndex != -1) {
                                end = Math.min(pipeIndex, breakIndex);
                            } else {
                                end = Math.max(pipeIndex, breakIndex);
                            }
                            linesInPage++;
                            // With no separator left, this is the last line. The page counter is
                            // forced full so the remaining text is flushed as a page.
                            if (end == -1) {
                                end = text.length();
                                linesInPage = linesPerPage;
                            } else if (end - prevPipe == 1 && linesInPage == 1) {
                                format = "";
                                linesInPage = 0;
                                start++;
                                continue;
                            }
                            // Lines in a run whose '|' positions are not adjacent are totalled in
                            // overflowChars and overflowLines. The run resets when two '|'
                            // separators follow each other.
                            if (prevPipe < pipeIndex && pipeIndex - prevPipe != 1) {
                                overflowChars += end - prevEnd;
                                overflowLines++;
                            } else {
                                overflowChars = 0;
                                overflowLines = 0;
                            }
                            prevPipe = pipeIndex;
                            prevEnd = end;
                            // When the page is full, line and end step back by the open run. The
                            // page then ends before that run, and those lines are read again for
                            // the next page.
                            if (linesInPage >= linesPerPage) {
                                line -= overflowLines;
                                end -= overflowChars;
                                if (start < end) {
                                    textPages[currentPage++] = new StringBuffer().append(format).append(text.substring(start, end)).toString();
                                    // If the page contains a '|', the format taken from it is
                                    // prefixed to the next page.
                                    if (textPages[currentPage - 1].indexOf(124, 0) != -1) {
                                        format = extractFormat(text.substring(start, end));
                                    }
                                }
                                start = end + 1;
                                linesInPage = 0;
                            }
                        }
                    }
                    // Arrows are shown only when the computed count, without the 15 spare slots,
                    // is above one page.
                    if (pageCount - 15 > 1) {
                        downArrow.setPosition(88, 193);
                        upArrow.setPosition(88, 35);
                        upArrow.setLayer(7, -1);
                        downArrow.setLayer(7, -1);
                        downArrow.show();
                    }
                    // From here on, pageCount is the number of pages really filled, and
                    // currentPage restarts at the first page.
                    pageCount = currentPage;
                    currentPage = 0;
                    drawTitle(screenGraphics, helpTitle, 88, 15, 0);
                    // textModes 0, 1 and 2 draw centred at x 88. Any other mode draws left-aligned
                    // at x 10.
                    if (textMode != 2 && textMode != 0 && textMode != 1) {
                        drawLeftText(screenGraphics, textPages[currentPage], 10, 40, 0);
                    } else {
                        drawCenteredText(screenGraphics, textPages[currentPage], 88, 40, 0);
                    }
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    textPages = null;
                    helpTitle = null;
                    helpText = null;
                    clearSoftKey(0);
                    upArrow.hide();
                    downArrow.hide();
                    return;
                }
                return;
            case 70:
                if (phase == 1) {
                    statusText = "help rules";
                    if (useInputQueue) {
                        if (helpText != null) {
                            // Help on rules in help modes 7 and 10 first asks which rules, in
                            // state 36.
                            if (menuSelection == 1 && (gameMode == 7 || gameMode == 10)) {
                                changeState(36);
                                return;
                            }
                            confirmToContinue = false;
                            textMode = 3;
                            pushState(69);
                            return;
                        }
                        changeState(29);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    helpText = null;
                    if (englishVisible) {
                        englishSprite.hide();
                    }
                    if (gameMode != 7 && gameMode != 10) {
                        hideGameHud();
                        if (groupIcons[activePlayer].isVisible()) {
                            groupIcons[activePlayer].hide();
                        }
                    }
                    // 0 controls (platform variant 1 uses its own text), 1 rules or the current
                    // challenge, 2 string pair 120/121.
                    switch (menuSelection) {
                        case 0:
                            helpTitle = getString(46);
                            if (platformVariant == 1) {
                                helpText = getString(51);
                            } else {
                                helpText = getString(50);
                            }
                            hideGameHud();
                            break;
                        case 1:
                            if (gameMode != 7 && gameMode != 10) {
                                hideGameHud();
                                if (matchType == 4) {
                                    helpTitle = getString(73 + challengeIndex);
                                    helpText = getString(89 + challengeIndex);
                                    break;
                                }
                                helpTitle = getString(196608 + (ruleChoice << 1));
                                helpText = getString(196608 + (ruleChoice << 1) + 1);
                                break;
                            }
                            helpTitle = getString(196608 + (ruleChoice << 1));
                            helpText = getString(196608 + (ruleChoice << 1) + 1);
                            break;
                        case 2:
                            hideGameHud();
                            helpTitle = getString(120);
                            helpText = getString(121);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 2) {
                    if (!inMainMenu) {
                        restoreHud();
                    }
                    if (gameMode != 7) {
                        // The aim stays hidden when returning to the lag or to any paused in-game
                        // screen.
                        if (gamePhase == 3 || ballPanelOpen || placementMenuOpened || pauseRequested || powerDownMenuOpened || pauseRequested || shotMenuOpened || englishVisible || scratchMenuOpened || powerMenuOpened) {
                            aimSprite.hide();
                            if (powerMenuOpened) {
                                cueActor.sprite.frozen = true;
                            }
                        }
                        if (playerPanels[activePlayer].isVisible()) {
                            playerPanels[activePlayer].hide();
                        }
                        if (shotMenuOpened || scratchMenuOpened || placementMenuOpened) {
                            cueActor.sprite.hide();
                        }
                        if (checkChallengeGoal() && matchType == 4) {
                            groupIcons[activePlayer].show();
                        }
                    }
                    if (englishVisible) {
                        englishSprite.show();
                    }
                    helpText = null;
                    return;
                }
                return;
            case 72:
                if (phase == 1) {
                    statusText = "coin toss";
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    updateScene();
                    if (useInputQueue) {
                        if (!noPendingDialogs()) {
                            pushState(40);
                            return;
                        }
                        // The side is asked first through confirm 44; yes sets coinChoice 0 and no
                        // sets 1.
                        if (coinChoice == -1) {
                            confirmId = 44;
                            pushState(28);
                            return;
                        }
                        // The toss sound plays on the first frame after the choice, while
                        // tossTimer still holds 4000.
                        if (coinChoice != -1 && tossTimer == 4000) {
                            playSound(9, true, 1);
                        }
                        if (tossTimer > 0) {
                            if (softKeys[0] != -1 || softKeys[1] != -1) {
                                clearSoftKey(0);
                                clearSoftKey(1);
                            }
                            tossTimer -= frameDelta;
                            // The toss is decided when the spin animation ends or 4000 ms pass. A
                            // matching call gives player 0 the first turn.
                            if (coinSprite.isAnimationDone() || tossTimer <= 0) {
                                tossTimer = 0;
                                int toss = randomInt(2);
                                if (toss == coinChoice) {
                                    activePlayer = 0;
                                } else {
                                    activePlayer = 1;
                                }
                                coinSprite.setLooping(false);
                                // Toss 0 shows animation 3 and toss 1 shows animation 1.
                                coinSprite.setAnimation(toss == 0 ? 3 : 1);
                                setTimer(3000L);
                            }
                        } else if (coinSprite.isAnimationDone() && !tossSettled) {
                            if (softKeys[0] != -1 || softKeys[1] != 131090) {
                                setSoftKeys(-1, 131090);
                            }
                            tossSettled = true;
                            coinSprite.setLooping(false);
                            // The next animation is 2 or 4. Animation 2 (toss 1) shows string
                            // 131101 and animation 4 shows 131102.
                            coinSprite.setAnimation(coinSprite.animIndex + 1);
                            drawTitle(screenGraphics, getString(coinSprite.animIndex == 2 ? 131101 : 131102), 88, 131, 0);
                        } else if (isTimerExpired() || (keyState & ~lastKeyState) != 0) {
                            coinSprite.hide();
                            clearTimer();
                            gameResult = 1;
                            pushState(6);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    coinSprite.setLooping(false);
                    coinSprite.setAnimation(0);
                    tossTimer = 4000;
                    tossSettled = false;
                    coinChoice = -1;
                    aimSprite.hide();
                    playerPanels[otherPlayer].hide();
                    gamePhase = 3;
                    lagFlag = false;
                    rackBalls();
                    breakDone = false;
                    breakShot = true;
                    setHudMode(0, 0);
                    setRepaint(true);
                    setSoftKeys(-1, 131094);
                    if (aiLevels[1] != -1) {
                        queueMessage(917504 + opponentMessageOffsets[playerCharacters[1]], 1);
                    }
                    return;
                }
                if (phase == 2) {
                    coinSprite.hide();
                    cueActor.sprite.hide();
                    aimSprite.hide();
                    breakDone = true;
                    gamePhase = 4;
                    // Leaving the coin toss fixes rules 1 and leaves the lag phase (gamePhase 4).
                    rules = 1;
                    if (gameMode == 2) {
                        matchType = aiLevels[1] != -1 ? 3 : 2;
                    } else {
                        matchType = 1;
                    }
                    return;
                }
                return;
            case 73:
                if (phase == 1) {
                    statusText = "tour prize";
                    if (useInputQueue && ((keyState & ~lastKeyState & keyMasks[6]) != 0 || isTimerExpired())) {
                        if (unlockItem(profiles[selectedProfile][4] >> 1, true)) {
                            saveSettings();
                            changeState(64);
                            return;
                        }
                        switchState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftKeys(-1, 131093);
                    setTimer(10000L);
                    setRepaint(true);
                    // The prize adds 5000 to the profile balance and is saved at once.
                    profiles[selectedProfile][3] += 5000;
                    drawTourPrize(screenGraphics);
                    saveProfile(selectedProfile);
                    return;
                }
                if (phase == 2) {
                    setRepaint(true);
                    clearTimer();
                    return;
                }
                return;
            case 74:
                if (phase == 1) {
                    statusText = "press any key";
                    // The prompt toggles every 8 frames: shown at frame 0, hidden at 8, shown at
                    // 16.
                    if ((frameCounter & 7) == 0) {
                        if ((frameCounter & 8) == 0) {
                            menuItems[0].show();
                        } else {
                            menuItems[0].hide();
                        }
                    }
                    if (useInputQueue && ((keyState & ~lastKeyState & keyMasks[0]) != 0 || demoRequested)) {
                        changeState(37);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    menuIntroDone = false;
                    fullRedraw = true;
                    updateScene();
                    if (platformVariant == 1) {
                        menuItems[0] = allocSprite(getString(131073));
                    } else {
                        menuItems[0] = allocSprite(getString(131072));
                    }
                    menuItems[0].configure(39, 88, 156, -99, -99, 1, -99, -99, false);
                    resetIdleTimer(0);
                    if (cheatsEnabled) {
                        cheatIcon.show();
                    }
                    return;
                }
                if (phase == 2) {
                    fullRedraw = true;
                    updateScene();
                    menuItems[0].hide();
                    freeSprite(menuItems[0]);
                    return;
                }
                return;
            case 75:
                if (phase == 1) {
                    if (useInputQueue && (keyState & ~lastKeyState & keyMasks[6]) != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    captureBackground();
                    setSoftKeys(-1, 131093);
                    // The pause label is created once and freed when the pause is left.
                    if (pauseLabel == null) {
                        pauseLabel = allocSprite(getString(1048577));
                        pauseLabel.configure(39, 88, 104, -99, -99, 1, 8, 2, false);
                        pauseLabel.show();
                    }
                    pauseOverlay.show();
                    return;
                }
                if (phase == 2) {
                    pauseOverlay.hide();
                    interrupted = false;
                    restoreBackground();
                    if (pauseLabel != null) {
                        freeSprite(pauseLabel);
                    }
                    pauseLabel = null;
                    // No repaint when returning to the scrolling text state.
                    if (gameActive && stateStack[stateTop - 1] != 66) {
                        setRepaint(true);
                    }
                    return;
                }
                return;
            case 76:
                if (phase == 1) {
                    // Arrow bounce offset in pixels. With t = time % 900 it is |450 - t| * 4 /
                    // 450: t 0 gives 4, t 450 gives 0, and t 899 gives 3.
                    int bounce = Math.abs(450 - (int) (currentTimeMs % 900L)) * 4 / 450;
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawBackdrop(screenGraphics, 0, 208);
                    if (adImage != null) {
                        // Ad 3 is drawn one pixel lower than the others.
                        if (adIndex != 3) {
                            screenGraphics.drawImage(adImage, 88, 1, 17);
                        } else {
                            screenGraphics.drawImage(adImage, 88, 2, 17);
                        }
                    }
                    drawCenteredText(screenGraphics, adTexts[adIndex], 88, adIndex >= 3 ? 104 - textHeight(adTexts[adIndex]) / 2 : adImage.getHeight() + 8, 0);
                    // The select prompt shows for 600 of every 900 ms, and only when the ad has a
                    // URL.
                    if (currentTimeMs % 900L < 600L && adAvailable[adIndex]) {
                        drawSelectPrompt(screenGraphics);
                    }
                    // While moving, one arrow shows the direction; at rest the default pair is
                    // drawn.
                    if (adScroll > 0) {
                        drawArrow(3, screenGraphics, 5 + bounce);
                        drawArrow(0, screenGraphics, 171 - bounce - 16);
                        adScroll--;
                    } else if (adScroll < 0) {
                        drawArrow(2, screenGraphics, 5 + bounce);
                        drawArrow(1, screenGraphics, 171 - bounce - 16);
                        adScroll++;
                    } else {
                        drawArrow(2, screenGraphics, 5 + bounce);
                        drawArrow(0, screenGraphics, 171 - bounce - 16);
                    }
                    // adScroll is set to ±5 by a key and moves one step toward 0 per frame, so the
                    // ad changes on the third frame, when it reaches ±2. Indices wrap over 0..4:
                    // -1 becomes 4 and 5 becomes 0.
                    if (adScroll == -2) {
                        adImage = null;
                        System.gc();
                        adIndex++;
                        adIndex %= 5;
                        try {
                            adImage = loadAdImage(adIndex);
                        } catch (Exception e1) {}
                    }
                    if (adScroll == 2) {
                        adImage = null;
                        System.gc();
                        adIndex--;
                        if (adIndex < 0) {
                            adIndex = 4;
                        }
                        try {
                            adImage = loadAdImage(adIndex);
                        } catch (Exception e1) {}
                    }
                    // Keys in 0x40010 move to the previous ad and keys in 0x80040 to the next one.
                    // The arrow drawn above reflects the direction for the remaining frames.
                    if ((keyState & ~lastKeyState & 0x40010) != 0) {
                        adScroll = 5;
                    } else if ((keyState & ~lastKeyState & 0x80040) != 0) {
                        adScroll = -5;
                    }
                    if (useInputQueue) {
                        // Opening an ad's link releases sprites, images, cached resources 42..107,
                        // data blocks and sounds before the platform request. running is set false
                        // so the loop ends.
                        if ((keyState & ~lastKeyState & 0x200020) != 0 && adAvailable[adIndex]) {
                            // free as much memory as possible before handing over to the browser
                            adImage = null;
                            for (int index = 0; index < adImagePaths.length; index++) {
                                adImages[index] = null;
                            }
                            offscreenImage = null;
                            screenGraphics = null;
                            spritePool = null;
                            cheatIcon = null;
                            profileTitle = null;
                            scratchLabel = null;
                            betLabel = null;
                            cueLabel = null;
                            aimSprite = null;
                            playerPanels = null;
                            groupIcons = null;
                            characterSprites = null;
                            versusBanner = null;
                            challengeIntroSprite = null;
                            nameplates = null;
                            headerSprites = null;
                            menuSprites = null;
                            resultSprite = null;
                            resultSprite = null;
                            scrollIndicator = null;
                            aiThinking = null;
                            selectionFrame = null;
                            aimHint = null;
                            menuItems = null;
                            soundToggle = null;
                            menuBackground = null;
                            menuLogo = null;
                            pauseOverlay = null;
                            pauseLabel = null;
                            dialogText = null;
                            downArrow = null;
                            upArrow = null;
                            selectedUrl = adUrls[adIndex];
                            running = false;
                            // Drops cached resources 42..107.
                            for (int index = 42; index <= 107; index++) {
                                resourceCache[index] = null;
                            }
                            bufferImages[0] = null;
                            bufferImages[1] = null;
                            coinSprite.frameData = null;
                            moneySprite = null;
                            auxBuffer = null;
                            auxImage = null;
                            auxData = null;
                            for (int index = 0; index < dataBlocks.length; index++) {
                                dataBlocks[index] = null;
                            }
                            stopAllSounds();
                            stopAllSounds();
                            freeSounds();
                            System.gc();
                            // A short pause after collection, before handing over.
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e1) {}
                            // Asks the platform to open the URL and then destroys the MIDlet. Any
                            // Throwable is swallowed so a refused request does not escape this
                            // method.
                            try {
                                ((MIDlet) GloftMDPLC.instance).platformRequest(selectedUrl);
                                GloftMDPLC.instance.destroyApp(true);
                            } catch (Throwable e1) {}
                        }
                        // Back opens the confirm submenu (77) with leavingMore set.
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            leavingMore = true;
                            pushState(77);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // The ad screen always opens on ad 0.
                    adIndex = 0;
                    setSoftKeys(393225, -1);
                    return;
                }
                if (phase == 2) {
                    // Leaving reloads ad 0, so a later visit starts there.
                    try {
                        adImage = loadAdImage(0);
                    } catch (Exception e1) {}
                    return;
                }
                return;
            case 77:
                if (phase == 1) {
                    updateMenu(false, false);
                    if (useInputQueue) {
                        // Back from the ads: the menu is not drawn. The submenu pops and the ad
                        // screen is replaced by the splash (78).
                        if (leavingMore) {
                            popState();
                            changeState(78);
                            leavingMore = false;
                            return;
                        }
                        if ((keyState & ~lastKeyState & keyMasks[6]) != 0) {
                            switch (menuSelection) {
                                case 0:
                                    setSoftKeys(393225, -1);
                                    popState();
                                    return;
                                case 1:
                                    popState();
                                    changeState(78);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if ((keyState & ~lastKeyState & keyMasks[7]) != 0) {
                            setSoftKeys(393225, -1);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // The submenu draws over the current ad only when it was opened by choice.
                    if (!leavingMore) {
                        drawBackdrop(screenGraphics, 0, 208);
                        if (adIndex != 3) {
                            screenGraphics.drawImage(adImage, 88, 1, 17);
                        } else {
                            screenGraphics.drawImage(adImage, 88, 2, 17);
                        }
                        openMenu(11);
                        setSoftKeys(393225, 393226);
                    }
                    return;
                }
                if (phase == 2) {
                    closeMenu();
                    return;
                }
                return;
            case 78:
                if (phase == 1) {
                    splashTick++;
                    // The splash holds for preloadResources.length + 2 update frames, which is 29
                    // frames for 27 entries.
                    if (useInputQueue && splashTick >= preloadResources.length + 2) {
                        popState();
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    splashTick = 0;
                    return;
                }
                if (phase == 2) {
                    return;
                }
                return;
            case 79:
                if (phase == 1) {
                    if (!preloadDone) {
                        // Preload work runs at steps length+1 to length+5 (ad image, resources 6
                        // and 79, ad texts, ad URLs). Nothing repeats once preloadDone is set on
                        // leaving, but the bar still advances.
                        if (preloadStep == preloadResources.length + 1) {
                            try {
                                adImage = loadAdImage(0);
                            } catch (Exception e1) {}
                        } else if (preloadStep == preloadResources.length + 2) {
                            requestLoad(6);
                            loadResources(-1);
                        } else if (preloadStep == preloadResources.length + 3) {
                            requestLoad(79);
                            loadResources(-1);
                        } else if (preloadStep == preloadResources.length + 4) {
                            adTexts = new String[5];
                            adTexts[0] = getString(393218);
                            adTexts[1] = getString(393219);
                            adTexts[2] = getString(393220);
                            adTexts[3] = getString(393222);
                            adTexts[4] = getString(393221);
                        } else if (preloadStep == preloadResources.length + 5) {
                            String[] propertyNames = {"URL-LMNS", "URL-MMN", "URL-SCDA", "URL-ARCADE", "URL-OPERATOR"};
                            adUrls = new String[5];
                            adAvailable = new boolean[5];
                            for (int index = 0; index < 5; index++) {
                                try {
                                    adUrls[index] = ((MIDlet) GloftMDPLC.instance).getAppProperty(propertyNames[index]);
                                    // A URL property of 3 characters or fewer, or one that throws,
                                    // counts as absent. adAvailable is false for that ad, so it
                                    // cannot be opened.
                                    if (adUrls[index] != null && adUrls[index].length() <= 3) {
                                        adUrls[index] = null;
                                    }
                                } catch (Exception e1) {
                                    adUrls[index] = null;
                                }
                                adAvailable[index] = adUrls[index] != null;
                            }
                        }
                    }
                    System.out.println(new StringBuffer().append(preloadStep).append(" of ").append(preloadResources.length + 6).toString());
                    preloadStep++;
                    // The bar fills over length + 6 steps. With 27 preload entries that is 33
                    // steps, and at step 11 the bar is 58 * 11 / 33 = 19 px wide.
                    int barWidth = 58 * preloadStep / (preloadResources.length + 6);
                    screenGraphics.setClip(0, 0, 176, 208);
                    screenGraphics.setColor(16724787);
                    screenGraphics.drawRect(58, 147, 60, 8);
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(59, 148, barWidth, 7);
                    screenGraphics.setColor(16777215);
                    screenGraphics.setFont(Font.getFont(0, 0, 8));
                    screenGraphics.drawString(getString(1048576), 88, 182, 17);
                    if (useInputQueue && preloadStep >= preloadResources.length + 6) {
                        changeState(76);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    preloadStep = 0;
                    return;
                }
                if (phase == 2) {
                    preloadDone = true;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
