import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameEngine extends FullCanvas implements Runnable
{
    public static Actor activeBall = null;
    public static int flags;
    public static int gamePhase;
    public static boolean gameOver3;
    public static int[] colorTable = new int[8];
    public static int[] cursorPos2 = new int[2];
    public static int cueAngle;
    public static boolean alternateFlag;
    public static int[][] gridPositions = new int[5][2];
    public static byte mode;
    public int[] aiTargets = new int[8];
    public static boolean[] ballInPocket = new boolean[2];
    public static boolean isAiTurn;
    public static boolean initialized = false;

    private static Image backgroundImage = null;
    public static int[] aimVector = vec(0, 0);
    public static boolean bonusPending;
    public static boolean gotStar;
    public static int frame;
    public static int cueY;
    public static byte menuState;
    public static int lastState;
    public static int gameType;
    public static int selectedSlot;
    public static byte cueMode;
    public static boolean boosting;
    public static boolean canContinue;
    public static boolean animating;
    public static byte hintLevel;
    public static byte keyDown;
    public static boolean cueInPocket;
    public static Actor playerSprite;
    public static Sprite[] animations = new Sprite[25];
    public static Sprite[] arrowSprites;
    public static Sprite[] buttonSprites;
    public static Sprite activeTile;
    public static int messageId;
    public static int deferredEvent;
    public static int colorA;
    public static int availableMask;
    public static int allowedMask;
    public static int selectedLevel;
    public static int countdown;
    public static int[] levelSelection = new int[2];
    public static int activePlayer;
    public static int lastPlayer;
    public static boolean firstFrame;
    public static boolean canMove;
    public static boolean hovering;
    public static boolean canExit;
    public static boolean finished;
    public static boolean justLost;
    public static int minBudget;
    public static int[][] bonusStats = new int[2][4];
    public static boolean hasSpecialA;
    public static boolean hasSpecialB;
    public static int bonusTimer;
    public static int collisionHits;
    public static int[] levelCounts = new int[2];
    public static Actor[] fallingSprites = new Actor[6];
    public static Actor[] actorPool = new Actor[16];
    public static int bonusLevel;
    public static int bonusTimer2;
    public static boolean bonusShown;
    public static boolean hasMessages;
    public static String[] menuLabels = new String[5];
    public static boolean showHints = true;
    public static boolean menuOpen;
    public static int[][] levelStats = new int[3][8];


    /**
     * Indexes by the player captured at entry, so the streak counter and the final bonus check use
     * the same slot even if activePlayer changes partway through the update.
     */
    public static void updateGame2()
    {
        int player = activePlayer;

        // Counts down a side's remaining shots. The flag 2 branch below switches sides once this
        // reaches zero, and refills it to 1, or 2 when bonus rules apply.
        cueMode--;

        if ((flags & 1) == 0 && canMove && checkPockets())
        {
            // 0x4202 sets 0x4000, 0x200 and 2 together. In gameType 2 this feeds straight into the
            // next block, and the turn also passes.
            flags |= 0x4202;
            messageId = 65592;
        }

        if ((flags & 0x4000) != 0 && gameType == 2)
        {
            cueInPocket = true;
            bonusPending = false;

            // Three flag-0x4000 updates in a row for this player adds flag 8 (part of 0x608). This
            // must run before the flag 8 block below, which reads it in this same call.
            if (++cursorPos2[player] == 3)
            {
                messageId = 65593;
                deferredEvent = 65599;
                flags |= 0x608;
                flags |= 0x200;
                flags |= 0x400;
            }
            else if ((flags & 0x40) == 0)
            {
                messageId = 65592;
                flags |= 0x200;
            }
        }
        else
        {
            // Any update without the flag breaks the streak.
            cursorPos2[player] = 0;
        }

        if ((flags & 0x10000) != 0)
        {
            canContinue = false;
        }

        if ((flags & 8) != 0)
        {
            int gainSlot = 1;

            if (lastState == 5 || lastState == 4)
            {
                gainSlot = 2;

                if (levelCounts[1] == 8 || levelCounts[1] == 3)
                {
                    gainSlot = 1;
                }
            }

            // Flag 2 decides which side gets gainSlot. The other side always receives 2.
            if ((flags & 2) != 0)
            {
                setHealthBars(gainSlot, 2);
            }
            else
            {
                setHealthBars(2, gainSlot);
            }

            keyDown = 1;

            if (lastState == 1)
            {
                showHints = false;
            }

            // Clearing first and then possibly resetting means that, after lastState 1, hints stay
            // on only for player 1 when below minBudget.
            if (lastState == 1 && levelStats[selectedSlot][3] < minBudget && activePlayer != 0)
            {
                showHints = true;
            }
        }

        if ((flags & 0x10) != 0)
        {
            int gainSlot = 2;

            if (lastState != 5 && lastState != 4)
            {
                if (levelCounts[1] == 7)
                {
                    gainSlot = 2;
                }
            }
            else
            {
                gainSlot = 1;

                if (levelCounts[1] == 7 || levelCounts[1] == 3 || levelCounts[1] == 8)
                {
                    gainSlot = 2;
                }
            }

            setHealthBars(1, gainSlot);
            keyDown = 2;

            if (lastState == 1)
            {
                showHints = false;
            }

            if (lastState == 1 && levelStats[selectedSlot][3] < minBudget && activePlayer == 0)
            {
                showHints = true;
            }
        }

        if ((flags & 0x20) != 0)
        {
            keyDown = 3;
        }

        if ((flags & 1) != 0 || (!firstFrame && (flags & 0x10000) != 0))
        {
            firstFrame = false;

            if (gameType == 1)
            {
                boosting = true;
            }

            cueInPocket = true;
            bonusPending = false;
            animating = true;
            // The sprite position is saved before the level reload and reset calls and written
            // back afterwards, so the sprite keeps its place.
            int[] pos = new int[2];
            pos[0] = playerSprite.posX;
            pos[1] = playerSprite.posY;

            if (gameType == 0)
            {
                loadColorTable();
                restoreLevel(109);
            }
            else if (gameType == 1)
            {
                loadColorTable();
                restoreLevel(109);
                resetColorTable();
            }
            else if (gameType == 2)
            {
                restoreLevel(115);
            }

            resetAim();
            resetShots();
            updateTasks();
            playerSprite.setPosition(pos[0], pos[1]);
            playerSprite.animation.removeFromList();
        }

        if ((flags & 0x40) != 0 || (flags & 0x4000) != 0)
        {
            if (gameType == 1)
            {
                boosting = true;
            }

            cueInPocket = true;
            bonusPending = false;

            if ((flags & 0x1000) != 0)
            {
                gotStar = true;
            }

            if ((flags & 0x40) != 0 && (flags & 0x10000) == 0)
            {
                gotStar = true;
                hasMessages = true;
                bonusLevel = 5;
                bonusTimer2 = 0;
                bonusShown = false;
            }
        }

        if ((flags & 0x80) != 0)
        {
            int from;
            int to;

            if ((flags & 0x100) != 0)
            {
                from = 1 - activePlayer;
                to = activePlayer;
            }
            else
            {
                from = activePlayer;
                to = 1 - activePlayer;
            }

            setupTiles(from, to);
        }

        if (canMove && firstFrame && (gameType == 0 || gameType == 1))
        {
            int freeSelf = 1;
            int freeOther = 1;

            for (Actor ball = activeBall; ball != null; ball = ball.next)
            {
                if (ball.kind == 1 && !ball.inactive)
                {
                    // Precedence gives (activePlayer << 2) and (1 << bucket) before &. colorTable
                    // holds four ints per player, so activePlayer must be 0 or 1.
                    if ((colorTable[(activePlayer << 2) + 0] & 1 << ball.bucket) != 0)
                    {
                        freeSelf = 0;
                    }

                    if ((colorTable[(1 - activePlayer << 2) + 0] & 1 << ball.bucket) != 0)
                    {
                        freeOther = 0;
                    }
                }
            }

            // Marks a side when none of its mask buckets has an active kind-1 ball left, unless
            // flag 8 or 0x10 fired this update.
            if (freeSelf != 0 && (flags & 8) == 0 && (flags & 0x10) == 0)
            {
                ballInPocket[activePlayer] = true;
                colorTable[(activePlayer << 2) + 1] = 256;
                colorTable[(activePlayer << 2) + 0] = 256;
                buttonSprites[activePlayer].frame = 8;
            }

            if (freeOther != 0 && (flags & 0x10) == 0 && (flags & 8) == 0)
            {
                ballInPocket[1 - activePlayer] = true;
                colorTable[(1 - activePlayer << 2) + 1] = 256;
                colorTable[(1 - activePlayer << 2) + 0] = 256;
                buttonSprites[1 - activePlayer].frame = 8;
            }
        }

        if ((flags & 2) != 0)
        {
            bonusTimer = 0;

            if (cueMode <= 0)
            {
                arrowSprites[activePlayer].removeFromList();
                nextSide();
                arrowSprites[activePlayer].addToList();

                if (gameType == 1 && canMove && (flags & 0x40000) != 0)
                {
                    cueMode = 2;
                }
                else
                {
                    cueMode = 1;
                }
            }
        }
        else
        {
            // Counts consecutive updates without a side switch. The bonus tally reads it.
            bonusTimer++;
            lastPlayer = activePlayer;

            if (cueMode <= 0)
            {
                cueMode = 1;
            }
        }

        // This sets canMove for the next call. Every earlier test of canMove in this call used the
        // previous value.
        if ((flags & 0x800) != 0)
        {
            canMove = false;
        }
        else
        {
            canMove = true;
        }

        if ((flags & 0x20000) != 0 && gameType == 2)
        {
            menuOpen = true;
            byte oldHint = hintLevel;
            hintLevel = findLowestLayer();
            buttonSprites[activePlayer].frame = (short) hintLevel;
            buttonSprites[1 - activePlayer].frame = (short) hintLevel;

            if (firstFrame)
            {
                if (oldHint != hintLevel || hintLevel == 1)
                {
                    buttonSprites[0].looping = false;
                    buttonSprites[activePlayer].addToList();
                    buttonSprites[1 - activePlayer].addToList();
                    buttonSprites[activePlayer].dirty = true;
                    buttonSprites[1 - activePlayer].dirty = true;
                    // 1 << hintLevel stores the lowest layer as a single-bit mask in both players'
                    // second entries.
                    colorTable[(activePlayer << 2) + 1] = 1 << hintLevel;
                    colorTable[(1 - activePlayer << 2) + 1] = 1 << hintLevel;
                }
            }
            else if (oldHint != hintLevel || hintLevel == 1)
            {
                colorTable[(activePlayer << 2) + 1] = 1 << hintLevel;
                colorTable[(1 - activePlayer << 2) + 1] = 1 << hintLevel;
            }
        }

        if (levelSelection[player] == -1 && (gameType == 2 || (flags & 0x2000) != 0) && (flags & 2) == 0 && collisionHits > 0 && firstFrame && (flags & 0x10) == 0 && menuState != 3 && menuState != 56 && menuState != 5)
        {
            int bonusCount = 0;
            bonusLevel = -1;
            int msgIndex = 0;

            // Example: collisionHits 3 adds 2 to the count and 1000 points.
            if (collisionHits > 1)
            {
                bonusStats[0][3] += collisionHits - 1;
                bonusStats[1][3] += (collisionHits - 1) * 500;
                bonusCount += collisionHits - 1;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131106)).append(" X").append(collisionHits).toString();
                hasMessages = true;
            }

            if (bonusTimer > 1)
            {
                // A streak of exactly 2 scores 2/200. Each longer streak adds only 1/100 per call.
                if (bonusTimer == 2)
                {
                    bonusStats[0][2] += 2;
                    bonusStats[1][2] += 200;
                }
                else
                {
                    bonusStats[0][2]++;
                    bonusStats[1][2] += 100;
                }

                bonusCount += bonusTimer - 1;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131105)).append(" x").append(bonusTimer).toString();
                hasMessages = true;
            }

            if (hasSpecialA)
            {
                bonusStats[0][0]++;
                bonusStats[1][0] += 100;
                bonusCount++;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131103)).append("!").toString();
                hasMessages = true;
            }

            if (hasSpecialB)
            {
                bonusStats[0][1]++;
                bonusStats[1][1] += 200;
                bonusCount += 2;
                menuLabels[msgIndex++] = new StringBuffer().append(getString(131104)).append("!").toString();
                hasMessages = true;
            }

            // The tally maps to bonusLevel as 0 to -1, 1 to 0, 2 to 1, 3 to 2, and 4 or more to 3.
            // At most four labels are written, which fits menuLabels.
            switch (bonusCount)
            {
                case 0:
                    break;

                case 1:
                    bonusLevel = 0;
                    break;

                case 2:
                    bonusLevel = 1;
                    break;

                case 3:
                    bonusLevel = 2;
                    break;

                default:
                    bonusLevel = 3;
                    break;
            }

            if (bonusLevel != -1)
            {
                hasMessages = true;
                bonusTimer2 = 0;
                bonusShown = false;
            }
        }

        resetCollisionFlags();

        if ((flags & 0x8000) != 0 || (flags & 1) != 0 || (!firstFrame && (flags & 0x40000) != 0))
        {
            if (gameType != 2)
            {
                firstFrame = false;
            }
            else
            {
                firstFrame = true;
                boosting = false;
            }

            if (gameType == 1)
            {
                boosting = true;
            }

            cueInPocket = true;
            bonusPending = false;
        }
        else
        {
            if (!firstFrame && canMove && gameType == 2)
            {
                hovering = true;
            }

            if (!firstFrame && canMove && gameType == 1)
            {
                justLost = true;
            }

            firstFrame = true;

            if (gameType == 0 || gameType == 2)
            {
                boosting = false;
            }

            if (finished && gameType == 2)
            {
                finished = false;
                hovering = false;

                if ((flags & 0x40) != 0)
                {
                    canExit = false;
                }
                else
                {
                    canExit = true;
                }
            }
        }

        // Messages are queued last, so the final messageId and deferredEvent written above are the
        // ones sent. For example, 65593 replaces 65592.
        if ((flags & 0x200) != 0)
        {
            queueMessage(messageId, 0);
        }

        if ((flags & 0x400) != 0)
        {
            queueMessage(deferredEvent, 0);
        }

    }

    /**
     * Inclusive range 1 to 5.
     */
    public static boolean isValidLevel()
    {
        return selectedLevel >= 1 && selectedLevel <= 5;
    }

    public static void applyLevelSettings()
    {
        // -1 sets every bit. Levels without a case keep these defaults and countdown 1.
        availableMask = -1;
        allowedMask = -1;
        countdown = 1;

        switch (selectedLevel)
        {
            case 0:
                availableMask = 256;
                break;

            case 1:
                countdown = 3;
                break;

            case 2:
                countdown = 5;
                break;

            case 3:
                countdown = 10;
                break;

            case 4:
                countdown = 5;
                // 0x3E00, which is 15872.
                availableMask = 2048 + 8192 + 4096 + 1024 + 512;
                break;

            case 5:
                countdown = 8;
                // 0x1FE, which is 510.
                availableMask = 2 + 4 + 8 + 16 + 32 + 64 + 128 + 256;
                break;

            case 7:
                availableMask = 4 + 8;
                break;

            case 9:
            case 6:
                availableMask = 4 + 8;
                break;

            case 8:
                availableMask = 2 + 64;
                break;

            case 10:
                availableMask = 16;
                allowedMask = 1 + 16;
                break;

            case 11:
                availableMask = 2;
                allowedMask = 1 + 2 + 4;
                break;

            case 13:
                availableMask = 16 + 32;
                allowedMask = 1 + 16 + 32;
                break;

            case 14:
                availableMask = 8;
                break;
        }

        // Index 1 is player 0's second entry, the same slot the hint logic writes.
        colorTable[1] = availableMask;
    }

    public static int countActiveSlots()
    {
        int count = 0;

        // Seventeen bits, 0 to 16. Bit 16 can only count through cueAngle, and the bit < 16 guard
        // keeps actorPool (16 entries) in range.
        for (int bit = 0; bit <= 16; bit++)
        {
            if ((cueAngle >> bit & 0x1) != 0 && gameType != 1)
            {
                count++;
            }
            else if (bit < 16 && gameType == 1 && actorPool[bit].posY <= fallingSprites[2].posY)
            {
                count++;
            }
        }

        return count;
    }

    public void startNewRound()
    {
        // Flag 1 triggers the full level reset on the next updateGame2, and 0x200 queues
        // messageId.
        flags |= 1;
        flags |= 0x200;
        messageId = 65591;

        if (gameType != 1)
        {
            flags |= 0x400;
            deferredEvent = 65598;
            // Outside gameType 1 the round also queues deferredEvent and passes the turn through
            // flag 2.
            flags |= 2;
        }

        setCueY(-1);
    }

    public static void handleContinue()
    {
        if (gameType == 1 && canContinue)
        {
            // Lowering 2 to 1 here lets updateGame2's own decrement reach 0, so flag 2 switches
            // sides on that call.
            if (cueMode == 2)
            {
                cueMode--;
            }

            // 0x50242 is 0x40000 | 0x10000 | 0x200 | 0x40 | 2. The 0x10000 bit clears canContinue
            // in updateGame2, so a continue is taken only once.
            flags |= 0x50242;
            messageId = 65592;
        }
    }
}
