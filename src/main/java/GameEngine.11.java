import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine extends FullCanvas implements Runnable {
    public static int tickCount;
    private static Object[] resourceCache;
    private static byte[] dataBuffer;
    private static DataInputStream dataStream = null;
    private static byte[][] dataChunks;
    private static byte loadStep = 0;
    public static int[] colorTable;
    public static Actor firstNode = null;
    public static Actor hitNode;
    public static int keyCode;
    public static boolean ballsReloaded;
    // Ball masks, four entries per player.
    public static int[] playerBallMasks = new int[8];
    public static int[] playerPoints = new int[2];
    public static int aimValue;
    public static Actor[] currentCollision;
    public static int collisionTypeB;
    public static int collisionTypeA;
    public static int collisionIdA;
    public static int collisionIdB;
    public int[] nodeStack = new int[8];
    public int stackTop;
    public static int pauseTimer;
    public static int[][] points = new int[5][2];
    public static Actor selectedNode;
    public static byte effectType;
    public static boolean soundEnabled;
    public static int cursor = 0;
    public int[] nodeQueue = new int[8];
    private static Random random;
    public static boolean demoMode = false;
    private static int loadedCount = 0;
    public static String[] lines = null;
    public static final int[] tableBounds = {1, 1, 18, 18};
    public static boolean firstRun = true;
    public static Actor lastNode;
    public static int[] origin = vector(0, 0);
    public static int turnCount;
    public static int timer;
    public static byte[] rackData;
    public static byte gameMode;
    public static int turnState;
    public static int playerType;
    public static int ruleSet;
    public static int profileIndex;
    public static byte screenState;
    public static boolean ballsMoving;
    public static boolean shotTaken;
    public static byte foulType;
    public static boolean aiThinking;
    public static boolean aimGuideLong;
    public static boolean aimGuide;
    public static boolean aimAssist;
    public static int shotTimer;
    public static int shotPhase;
    public static boolean collisionSounds;
    public static int[] cueDirection = vector(0, 0);
    public static int shotPower = 131072;
    public static Actor cueNode;
    public static Actor ballList;
    public static Sprite cueSprite;
    public static Sprite[] turnMarkers;
    public static Sprite[] sideBars;
    public static Sprite[] characterSprites = new Sprite[9];
    public static String[] characterTexts;
    public static Sprite[] nameLabels;
    public static Sprite[] menuSprites = new Sprite[3];
    public static Sprite cursorSprite;
    public static int fadeLevel;
    public static int dialogTimer;
    public static Sprite textBox;
    public static int textLineCount;
    public static Sprite arrowDown;
    public static Sprite arrowUp;
    public static Actor[][] collisions = new Actor[75][2];
    public static int collisionCount;
    public static int collisionIndex;
    public static int difficulty;
    public static int breakCount;
    public static int allowedBalls;
    public static int missCount;
    public static int hintLevel;
    public static boolean hintShown;
    public static boolean rematch;
    public static boolean practiceMode;
    // Bit i set: character i is unlocked.
    public static int unlockedCharacters = 7;
    public static int unlockFlags = 63;
    public static int storyScene;
    public static boolean matchOver;
    public static int roundCount;
    public static int[] controllers = new int[2];
    public static String[] playerNames = new String[2];
    public static String statusText = "";
    public static boolean showIntro = true;
    public static int currentPlayer;
    public static int previousPlayer;
    public static boolean ballHitSound;
    public static boolean quickGame;
    public static boolean resumeMatch;
    public static boolean challengeMode;
    public static boolean foulCalled;
    public static boolean freeBall;
    public static boolean ballInHand;
    public static boolean cutscene;
    public static int[][] playerStats = new int[2][4];
    public static int shotFlags;
    public static boolean pocketedAfterCushion;
    public static boolean pocketedAfterContact;
    public static int contactMask;
    public static int cushionMask;
    public static int streak;
    public static int pocketedCount;
    public static int[] playerCharacters = new int[2];
    public static Actor[] balls = new Actor[16];
    public static boolean tableReady;
    public static boolean[] ballPocketed = new boolean[16];
    public static Sprite overlaySprite;
    public static Sprite textPanel;
    public static boolean overlayActive;
    public static int[] playerPalettes = new int[2];
    public static int layoutMode;
    public static int hudOffsetX = 58 - currentPlayer * 58;
    public static int hudOffsetY;
    public static int nextState;
    public static boolean barsVisible;
    public static boolean[] playerReady = new boolean[2];
    public static int[] ballBits = new int[33];
    public static int[][] profileData = new int[3][8];
    public static StringBuffer[][] profileNames = new StringBuffer[3][1];
    public static int dialogIndex;
    public static int[] dialogLayouts;
    public static long deadline;
    public static long currentTime;

    // Takes the next pair from the collision list, or clears the current pair when none is left.
    public static void nextCollision() {
        // Once the list is used up, the ids read -1 and the types read 0, so callers see no pair.
        if (collisionIndex >= collisionCount) {
            collisionIdA = -1;
            collisionIdB = -1;
            collisionTypeB = 0;
            collisionTypeA = 0;
            currentCollision = null;
            return;
        }
        collisionTypeB = collisions[collisionIndex][1].type;
        collisionTypeA = collisions[collisionIndex][0].type;
        collisionIdA = collisions[collisionIndex][0].number;
        collisionIdB = collisions[collisionIndex][1].number;
        currentCollision = collisions[collisionIndex++];
    }

    /**
     * With two players, this and previousTurn both swap 0 and 1; previousPlayer keeps the old
     * value.
     */
    public static void nextPlayer() {
        previousPlayer = currentPlayer;
        if (++currentPlayer > 1) {
            currentPlayer = 0;
        }
    }

    public static void previousTurn() {
        previousPlayer = currentPlayer;
        if (--currentPlayer < 0) {
            currentPlayer = 1;
        }
    }

    /**
     * Every pair is logged, even when first has no body; the shot masks and sounds below apply
     * only when first.body is set.
     */
    public static void handleCollision(Actor first, Actor second) {
        addCollision(first, second);
        if (first.body == null) {
            return;
        }
        switch (second.type) {
            case 1:
                {
                    int idA = first.number;
                    int idB = second.number;
                    // When first.number's bit is set in cushionMask, the bit spreads to
                    // second.number, and the other way round, so a ball struck by one that has
                    // touched a type 8, 16, 32 or 64 actor counts as having done so too.
                    int bitA = cushionMask >> idA & 1;
                    if (bitA != 0) {
                        cushionMask |= bitA << idB;
                    } else {
                        int bitB = cushionMask >> idB & 1;
                        if (bitB != 0) {
                            cushionMask |= bitB << idA;
                        }
                    }
                    // Number 0 never enters contactMask; the pair is marked only when neither
                    // number is 0.
                    if (idA != 0 && idB != 0) {
                        contactMask |= 1 << idB;
                        contactMask |= 1 << idA;
                    }
                    break;
                }
            case 2:
                {
                    int id = first.number;
                    // Unless ruleSet is 2, a type 2 hit counts only for numbers whose bit is set
                    // in the current player's first mask entry, playerBallMasks[currentPlayer *
                    // 4].
                    if (ruleSet != 2 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << id) == 0) {
                        break;
                    }
                    pocketedCount++;
                    if (id != 0 && (cushionMask & 1 << id) != 0) {
                        pocketedAfterCushion = true;
                    }
                    if (id != 0 && (contactMask & 1 << id) != 0) {
                        pocketedAfterContact = true;
                    }
                    break;
                }
            case 8:
            case 16:
            case 32:
            case 64:
                {
                    int id = first.number;
                    cushionMask |= 1 << id;
                    break;
                }
            default:
                break;
        }
        if (!collisionSounds) {
            return;
        }
        switch (second.type) {
            case 1:
                if (ballHitSound) {
                    playSound(12, false, 1);
                }
                break;
            case 2:
                {
                    playSound(13, true, 1);
                    break;
                }
            // Types 128 and 256 play the same sound.
            case 128:
                {
                    playSound(10, true, 1);
                    break;
                }
            case 256:
                {
                    playSound(10, true, 1);
                    break;
                }
            default:
                break;
        }
    }

    public static void addCollision(Actor first, Actor second) {
        // The list holds 75 pairs, the size of collisions; further pairs are dropped with a
        // warning, not stored.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // Skip a pair identical to the last one added.
        if (collisionCount > 0 && first == collisions[collisionCount - 1][0] && second == collisions[collisionCount - 1][1]) {
            return;
        }
        collisions[collisionCount][0] = first;
        collisions[collisionCount][1] = second;
        collisionCount++;
    }

    public static void resetShotStats() {
        shotFlags = 0;
        pocketedAfterCushion = false;
        pocketedAfterContact = false;
        contactMask = 0;
        cushionMask = 0;
        pocketedCount = 0;
    }

    public static void setCharacterHeights(int heightCurrent, int heightOther) {
        Sprite current = characterSprites[playerCharacters[currentPlayer]];
        current.height = heightCurrent;
        current.changed = true;
        Sprite other = characterSprites[playerCharacters[1 - currentPlayer]];
        other.height = heightOther;
        other.changed = true;
    }

    public static void startMatch() {
        // resumeMatch keeps the current layout for one start only and is cleared here.
        if (!resumeMatch) {
            layoutMode = 1;
            currentPlayer = 0;
            hudOffsetX = 0;
            hudOffsetY = 0;
            applyLayout();
        } else {
            resumeMatch = false;
        }
        resetMatch();
        playerReady[0] = false;
        playerReady[1] = false;
        barsVisible = false;
        playerPoints[0] = 0;
        playerPoints[1] = 0;
        ballInHand = false;
        foulCalled = false;
        freeBall = false;
        // Mode 56 is the one set by startTraining; there the aim, hint and streak values set
        // before the start are kept.
        if (gameMode != 56) {
            aimGuideLong = false;
            aimAssist = false;
            aimGuide = false;
            hintShown = false;
            hintLevel = 0;
            streak = 0;
        }
        for (int i1 = 0; i1 < 4; i1++) {
            playerStats[0][i1] = 0;
            playerStats[1][i1] = 0;
        }
        resetBalls();
        setCharacterHeights(0, 0);
        // Same shot power as the field's initial value, so every match starts alike.
        shotPower = 131072;
        setVector(cueDirection, 0, 16384);
        setShotPhase(0);
        resetCue();
        foulType = 0;
        resetShotStats();
        tableReady = true;
        sideBars[0].setPosition(hudOffsetX - 58 + 4, hudOffsetY + 181);
        sideBars[1].setPosition(hudOffsetX + 159, hudOffsetY + 181);
        turnMarkers[0].setPosition(48, 34);
        turnMarkers[1].setPosition(122, 34);
        sideBars[0].frame = 0;
        sideBars[1].frame = 0;
        shotTaken = false;
        matchOver = false;
        shotTimer = 0;
        shotPhase = 0;
        refresh(true, true, true, false);
    }

    public static void startTraining() {
        resetMatch();
        // The long guide is on only at difficulty 0, the guide at 0 and 1.
        aimGuideLong = difficulty < 1;
        aimGuide = difficulty < 2;
        playerBallMasks[1] = 8;
        switch (difficulty) {
            // Case 1 falls through to case 0, so difficulty 1 gets mask 10 and also hintLevel 3.
            case 1:
                playerBallMasks[1] = 10;
            case 0:
                hintLevel = 3;
                break;
            case 2:
            case 3:
                hintLevel = 9;
                break;
            case 4:
                allowedBalls = ballBits[1] | ballBits[7] | ballBits[15] | ballBits[16];
                hintLevel = 2;
                playerBallMasks[1] = -1;
                break;
            default:
                break;
        }
        breakCount = 0;
        missCount = 0;
        ballHitSound = true;
        ruleSet = 21;
        turnState = 5;
        gameMode = 56;
        controllers[0] = -1;
        controllers[1] = 0;
        currentPlayer = 0;
        previousPlayer = 1;
        rematch = false;
        practiceMode = false;
        shotTaken = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void startQuickGame(boolean twoOpponents) {
        statusText = "init quick game";
        resetMatch();
        turnState = 0;
        ruleSet = 0;
        turnCount = 0;
        quickGame = true;
        // Slot 1 is filled first, so selectCharacter below writes the opponent's slot.
        currentPlayer = 1;
        int count = countBits(unlockedCharacters);
        // The shift reads 1 << (count + 5). If that flag bit is clear and count is at most 9, the
        // last unlocked index, count - 1, is taken; otherwise the choice is random.
        int character = count <= 9 && (unlockFlags & 1 << count - 1 + 6) == 0 ? count - 1 : randomInt(count - 1);
        controllers[1] = 0;
        selectCharacter(character);
        int countAfter = countBits(unlockedCharacters);
        if (twoOpponents) {
            currentPlayer = 0;
            // Offsets the first pick by one plus a random amount and wraps at countAfter. With
            // character 2, countAfter 4 and a random 1: (2 + 1 + 1) % 4 = 0.
            int otherCharacter = (character + randomInt(countAfter - 1) + 1) % countAfter;
            controllers[0] = -1;
            selectCharacter(otherCharacter);
        } else {
            int otherCharacter = playerCharacters[0];
        }
        currentPlayer = 0;
        previousPlayer = 1;
        nextState = 4;
        shotTaken = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void prepareRematch() {
        challengeMode = false;
        // A second player who is not at -1 is made current; otherwise the layout goes back to
        // offset 58 with player 0 current.
        if (controllers[1] != -1) {
            currentPlayer = 1;
            previousPlayer = 0;
        } else {
            layoutMode = 0;
            currentPlayer = 0;
            hudOffsetX = 58;
            hudOffsetY = 0;
            applyLayout();
        }
        resumeMatch = true;
    }

    public static void startStoryMatch() {
        if (!resumeMatch) {
            layoutMode = 1;
            currentPlayer = 0;
            hudOffsetX = 0;
            hudOffsetY = 0;
            applyLayout();
        } else {
            resumeMatch = false;
        }
        resetMatch();
        // Profile entry 4 packs a cutscene flag in bit 0 and the opponent index in the bits above
        // it.
        int withCutscene = (profileData[profileIndex][4] & 1) != 0 ? 1 : 0;
        int opponent = profileData[profileIndex][4] >> 1;
        // The old opponent's sprite is hidden before slot 1 is given a new character.
        if (characterSprites[playerCharacters[1]] != null) {
            characterSprites[playerCharacters[1]].hide();
        }
        playerCharacters[1] = opponent;
        // The opponent index skips the player's own character. With player 2 and index 2, the
        // opponent is 3; with index 1, it stays 1.
        if (opponent >= playerCharacters[0]) {
            playerCharacters[1]++;
        }
        currentPlayer = 1;
        previousPlayer = 0;
        selectCharacter(playerCharacters[1]);
        if (withCutscene != 0) {
            currentPlayer = 0;
            previousPlayer = 1;
            storyScene = 6 + playerCharacters[1];
            ruleSet = 3;
            cutscene = true;
            nextState = 63;
        } else {
            turnState = 1;
            ruleSet = profileData[profileIndex][2];
            playerPoints[0] = 0;
            playerPoints[1] = 0;
            nextState = 60;
        }
        shotTaken = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void cleanupMatch() {
        screenState = 1;
        GloftMDPLC.engine.reset();
        // Each reference is checked for null because this can run before the HUD sprites exist.
        if (sideBars != null) {
            if (sideBars[0] != null) {
                sideBars[0].hide();
            }
            if (sideBars[1] != null) {
                sideBars[1].hide();
            }
        }
        if (cueNode != null && cueNode.sprite != null) {
            cueNode.sprite.hide();
            if (overlayActive) {
                cueNode.sprite.enabled = false;
            }
        }
        if (cueSprite != null) {
            cueSprite.hide();
            if (overlayActive) {
                cueSprite.enabled = false;
            }
        }
        releaseBalls();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].hide();
            }
            if (nameLabels[1] != null) {
                nameLabels[1].hide();
            }
        }
        if (characterSprites != null) {
            for (int i1 = 0; i1 < characterSprites.length; i1++) {
                if (characterSprites[i1] != null) {
                    characterSprites[i1].hide();
                }
            }
        }
        if (overlayActive) {
            if (overlaySprite != null) {
                overlaySprite.hide();
            }
            overlayActive = false;
        }
        releaseResources();
        shotPower = 131072;
        aiThinking = false;
        shotTimer = 0;
        shotPhase = 0;
    }

    public static void drawBallNumbers(Graphics graphics) {
        // The walk begins after the head of ballList and stops at the first actor numbered above
        // 15.
        for (Actor ball = ballList.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.pocketed) {
                drawText(graphics, Integer.toString(ball.number), ball.sprite.x, ball.sprite.y - 3, 0);
            }
        }
    }

    public static void drawColorBox(Graphics graphics, int x, int y, int color) {
        // The clip is one pixel wider and taller than the fill, because drawRect of width 14 and
        // height 10 touches 15 by 11 pixels.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    public static void hideBalls(Actor start) {
        for (Actor ball = start; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.pocketed) {
                ball.sprite.hide();
            }
        }
    }

    public static void showBalls(Actor start) {
        for (Actor ball = start; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.pocketed) {
                ball.sprite.show();
            }
        }
    }

    // Balls 1 to 7 get one image, the others except the 8 ball another.
    public static void setTwoColorBalls() {
        for (Actor ball = ballList.next; ball != null && ball.number <= 15; ball = ball.next) {
            // Ball 8 keeps its image.
            if (ball.number != 8) {
                if (ball.number >= 1 && ball.number < 8) {
                    ball.sprite.image = loadImage(100);
                } else {
                    ball.sprite.image = loadImage(99);
                }
            }
        }
        // 65278 is 0xFEFE: bits 1 to 7 and 9 to 15 are set, and bits 0 and 8 clear. Entries 0, 1,
        // 4 and 5 are the first two of each player's four.
        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        ballsReloaded = true;
    }

    public static void loadRackImages() {
        int i1 = 1;
        for (Actor ball = ballList.next; ball != null && ball.number <= 15; ball = ball.next) {
            // Ball i reads its image id as a short at offset 9 * i + 4; ball 1 reads offset 13,
            // ball 2 offset 22. Records sit nine bytes apart.
            ball.sprite.image = loadImage(readShort(rackData, 9 * (0 + i1) + 4));
            i1++;
        }
        playerBallMasks[1] = 65278;
        playerBallMasks[5] = 65278;
        playerBallMasks[0] = 65278;
        playerBallMasks[4] = 65278;
        ballsReloaded = true;
    }

    public void processNodes() {
        stackTop = 0;
        nodeStack[0] = 0;
        expandNode(0, 0, false);
        // Runs until the entry at the top of nodeStack is -1, taking the next collision pair on
        // each pass.
        while (nodeStack[stackTop] != -1) {
            expandNode(nodeStack[stackTop], 1, true);
            nextCollision();
        }
    }

    public static byte lowestBallOnTable() {
        // Returns 15 when no listed ball up to 15 is left on the table; otherwise the smallest
        // such number.
        byte lowest = 15;
        for (Actor ball = ballList.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (ball.number <= lowest && !ball.pocketed) {
                lowest = (byte) ball.number;
            }
        }
        return lowest;
    }

    public static void drawCrosshair(Graphics graphics, int x, int y) {
        // Red: a center mark and four small marks six pixels out on each axis.
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }

    public static void layoutHud() {
        // Player 0 items sit 58 pixels left of hudOffsetX. At offset 58 the portrait is at x 2; at
        // offset 0 it is at x -56.
        characterSprites[playerCharacters[0]].setPosition(hudOffsetX + 2 - 58, hudOffsetY + 178 - 11);
        characterSprites[playerCharacters[1]].setPosition(hudOffsetX + 174, hudOffsetY + 178 - 11);
        boolean mirrored = true;
        characterSprites[playerCharacters[0]].setOrientation(false, (byte) 1);
        // Only player 1's portrait is mirrored.
        characterSprites[playerCharacters[1]].setOrientation(mirrored, (byte) 1);
        turnMarkers[0].setPosition(48, 34);
        turnMarkers[1].setPosition(122, 34);
        sideBars[0].setPosition(hudOffsetX - 58 + 4, hudOffsetY + 181);
        sideBars[1].setPosition(hudOffsetX + 159, hudOffsetY + 181);
        nameLabels[0].setPosition(hudOffsetX + 3 - 58, hudOffsetY + 180 - 11);
        nameLabels[1].setPosition(hudOffsetX + 133, hudOffsetY + 180 - 11);
        cueNode.updateSprite();
    }

    public static void showHud() {
        characterSprites[playerCharacters[0]].show();
        characterSprites[playerCharacters[1]].show();
        turnMarkers[currentPlayer].show();
        // The bars show only while the balls have not been reloaded and barsVisible is set; in
        // turn state 4 the left bar is kept.
        if (!ballsReloaded && barsVisible) {
            sideBars[0].highlighted = false;
            sideBars[1].highlighted = false;
            sideBars[0].show();
            sideBars[1].show();
        } else {
            if (turnState != 4) {
                sideBars[0].hide();
            }
            sideBars[1].hide();
        }
        nameLabels[0].show();
        nameLabels[1].show();
        layoutHud();
    }

    public static void hideHud() {
        characterSprites[playerCharacters[0]].hide();
        characterSprites[playerCharacters[1]].hide();
        if (turnMarkers != null) {
            turnMarkers[0].hide();
            turnMarkers[1].hide();
        }
        if (sideBars != null) {
            if (turnState != 4 && !isCpuTurn()) {
                sideBars[0].hide();
            }
            sideBars[1].hide();
        }
        if (nameLabels != null) {
            nameLabels[0].hide();
            nameLabels[1].hide();
        }
    }

    // Positions the text panel, its text and the scroll arrows for the current dialog layout.
    public static void layoutDialog() {
        if (dialogIndex >= 0) {
            // At most four lines show. With 6 lines and scrollLine 3, 3 lines show.
            int visibleLines = textBox.scrollLine <= textLineCount - 4 ? 4 : textLineCount - textBox.scrollLine;
            // The metric byte is masked so it reads as 0 to 255.
            int textHeight = visibleLines * (Resources.sprites[35].metrics[2] & 0xff);
            int spacing = (visibleLines - 1) * 4;
            switch (dialogLayouts[dialogIndex]) {
                case 0:
                    textPanel.setPosition(27, 72);
                    // The subtraction binds before the shift, so the text is centered in the
                    // panel. Three lines of height 10 give 30 + 8 = 38; a 64 pixel panel leaves
                    // 26, and the text starts 13 down.
                    textBox.setPosition(88, textPanel.y + (textPanel.height - (textHeight + spacing) >> 1));
                    arrowUp.setPosition(88, textPanel.y + 1);
                    arrowDown.setPosition(88, textPanel.y + textPanel.height - 1);
                    break;
                case 1:
                    textPanel.setPosition(10 + hudOffsetX, 110 + hudOffsetY);
                    textBox.setPosition(71 + hudOffsetX, textPanel.y + (textPanel.height - (textHeight + spacing) >> 1) + 0);
                    arrowUp.setPosition(71 + hudOffsetX, textPanel.y + 1);
                    arrowDown.setPosition(71 + hudOffsetX, textPanel.y + 64 - 1);
                    break;
                case 2:
                    textPanel.setPosition(-10 + hudOffsetX, 110 + hudOffsetY);
                    textBox.setPosition(51 + hudOffsetX, textPanel.y + (textPanel.height - (textHeight + spacing) >> 1) + 0);
                    arrowUp.setPosition(51 + hudOffsetX, textPanel.y + 1);
                    arrowDown.setPosition(51 + hudOffsetX, textPanel.y + 64 - 1);
                    break;
                default:
                    break;
            }
        }
    }

    public static void loadCharacterText(int character) {
        if (characterTexts == null) {
            // Made on first use, with one slot for each of the nine characters.
            characterTexts = new String[9];
        }
        characterTexts[character] = getText(327680 + character);
    }

    public static void selectCharacter(int character) {
        playerCharacters[currentPlayer] = character;
        // Player 0 keeps its palette; other slots use character + 1.
        playerPalettes[currentPlayer] = currentPlayer == 0 ? playerPalettes[0] : character + 1;
        Sprite.setCharacter(playerPalettes[currentPlayer]);
        playerNames[currentPlayer] = getText(131130 + character);
        // When playerType is 1, player 0's label shows the profile name, not the character name.
        if (playerType == 1 && currentPlayer == 0) {
            setLabel(nameLabels[currentPlayer], profileNames[profileIndex][0].toString());
        } else {
            setLabel(nameLabels[currentPlayer], playerNames[currentPlayer]);
        }
    }

    public static boolean isCharacterSelectable(int character) {
        if (currentPlayer == 0) {
            return isCharacterUnlocked(character);
        }
        // Player 1 may not take player 0's character.
        return isCharacterUnlocked(character) && character != playerCharacters[0];
    }

    public static boolean isCharacterUnlocked(int character) {
        return (unlockedCharacters & 1 << character) != 0;
    }

    public static void startTimer(long duration) {
        deadline = currentTime + duration;
    }

    public static boolean timerExpired() {
        // Strictly before: at currentTime equal to deadline the timer has not yet expired. After
        // clearTimer it expires as soon as currentTime is above 0.
        return deadline < currentTime;
    }

    public static void clearTimer() {
        deadline = 0L;
    }

    // Counts the entries that read -1 in steps of four bytes.
    public static int countSeparators(byte[] data) {
        int separators = 0;
        int entries = 0;
        // Entries are four bytes apart; only the first two bytes of each are read, so the bound of
        // length - 1 lets the last one fit.
        for (int offset = 0; offset < data.length - 1; offset += 4) {
            if (readShort(data, offset) == -1) {
                separators++;
            }
            entries++;
        }
        return separators;
    }

    // Number of entries in the given record, records being separated by -1 entries.
    public static int recordLength(byte[] data, int record) {
        int separators = 0;
        int length = 0;
        int entries = 0;
        // Stops once the separator after the wanted record has been read. For entries 5, 7, -1, 3,
        // -1, record 0 gives 2 and record 1 gives 1. Past the last separator, the count of the
        // trailing entries is returned.
        for (int offset = 0; offset < data.length - 1 && separators <= record; offset += 4) {
            if (readShort(data, offset) == -1) {
                if (++separators <= record) {
                    length = 0;
                }
            } else {
                length++;
            }
            entries++;
        }
        return length;
    }
}
