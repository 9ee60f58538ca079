import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas: handles input, menus and game flow.
 * Fixed-point math with 14 fractional bits is used throughout.
 */
public class GameEngine extends FullCanvas implements Runnable {
    private static byte[] dataBuffer;
    private static int bufferPos = 0;
    private static byte[][] dataBlocks;
    private static Sound[] sounds = new Sound[16];
    private static short[][] shortTables = {null, null};
    private static byte soundState;
    private static byte soundMode;
    public static int previousKeys;
    public static int currentKeys;
    public static int keyCode;
    public static int counter = 0;
    public static int[] scoreTable;
    public static int[] shotTable;
    public static Sprite titleSprite;
    public static int gameState;
    public static int subState;
    public static int phase;
    public static boolean inMotion;
    public static int[] playerStats = new int[8];
    public static int[] pair = new int[2];
    public static int tick;
    public static boolean paused;
    public static Entity[] objects;
    public static int objectCount;
    public static int[][] points = new int[5][2];
    public static Entity selectedObject;
    public static Object[][] slots = new Object[60][5];
    public static byte lastKey;
    private static int[] screenStack;
    public static int scrollFrames;
    public static int variant;
    public static byte turn;
    public static boolean autoLaunch;
    public static boolean resumed;
    public static boolean soundOn = false;
    private static int loadedCount = 0;
    public static boolean vibrationOn = true;
    public static int[] origin = makePoint(0, 0);
    public static int selectedMode;
    public static int score;
    public static boolean menuReset;
    public static byte gameType;
    public static int matchType;
    public static int menuId;
    public static int gameMode;
    public static int dialogId;
    public static int playerIndex;
    public static int[] textOffsets = {0, -196608, -393216, -262144, -65536, -458752, -131072, -327680, 65536};
    public static boolean needsRedraw;
    public static byte ruleLevel;
    public static boolean quietMode;
    public static boolean hintShown;
    public static int pulse;
    public static boolean pulseRising = true;
    public static String[] labels = new String[25];
    public static Sprite[] animations = new Sprite[25];
    public static Sprite backSprite;
    public static Sprite[] players;
    public static Sprite[] portraits = new Sprite[9];
    public static Sprite versusSprite;
    public static Sprite[] headerItems;
    public static Sprite[] animations2 = new Sprite[2];
    public static Sprite[] balls = new Sprite[3];
    public static Sprite[] menuItems = new Sprite[12];
    public static int itemCount;
    public static int wrapCount;
    public static int blinkIndex;
    public static Sprite cue;
    public static Sprite arrow;
    public static Sprite menuBar;
    public static boolean menuFirstFrame;
    public static boolean menuShown;
    public static int[] menuRect = new int[4];
    public static int menuAnim;
    public static int arrowPhase;
    public static int listTop;
    public static int scrollOffset;
    public static int arrowBaseX;
    public static Sprite bottomSprite;
    public static Sprite closeTarget;
    public static int targetColor;
    public static int currentColor;
    public static int blinkColorOn;
    public static int blinkColorOff;
    public static int[][] sizeTables;
    public static int maxIndex;
    public static int cursorPos;
    public static int pendingAction;
    public static int[] animTable;
    public static byte[] mapData;
    public static int[] playerIds = new int[2];
    public static String[] playerNames = new String[2];
    public static String inputText = "";
    public static boolean autoSelect = true;
    public static int sideIndex;
    public static boolean tutorial;
    public static boolean exiting;
    public static int[][] levelRequirements;
    public static int[] chosenCharacters = new int[2];
    public static Entity[] ballObjects = new Entity[16];
    public static int[][] ballPositions = new int[15][2];
    public static Sprite dialogBox;
    public static boolean dialogOpen;
    public static int fontWidth;
    public static boolean justResumed;
    public static int versusMode;
    /**
     * Static fields initialise in textual order and sideIndex is still 0 here, so this is 58.
     */
    public static int sideOffset = 58 - sideIndex * 58;
    public static int sideTimer;
    public static String[] creditLines;
    public static String creditText;
    public static int creditCount;
    public static int nextCredit;
    public static int visibleCredits;
    public static boolean roundStarted;
    public static boolean[] playerReady = new boolean[2];
    public static int[] keyMasks = new int[33];
    public static int[][] playerRecords = new int[3][8];
    public boolean showBack;

    public static void setupPlayers(int first, int second) {
        inMotion = false;
        roundStarted = true;
        playerReady[0] = true;
        playerReady[1] = true;
        // playerStats holds four ints per player at (player << 2) + k, so first and second must be
        // 0 or 1.
        playerStats[(first << 2) + 0] = 254;
        playerStats[(second << 2) + 0] = 65024;
        playerStats[(first << 2) + 1] = 254;
        playerStats[(second << 2) + 1] = 65024;
        players[first].mode = 3;
        players[second].mode = 11;
        if (gameMode == 1) {
            // In game mode 1 the two players get modes 1 and 3 in place of 3 and 11.
            players[first].mode = 1;
            players[second].mode = 3;
        }
        players[0].selected = false;
        players[1].selected = false;
        players[0].addToList();
        players[1].addToList();
    }

    public void buildMenus() {
        for (int i = 0; i < 25; i++) {
            animations[i] = new Sprite();
            animations[i].drawType = -1;
        }
        if (headerItems == null) {
            headerItems = new Sprite[2];
        }
        if (headerItems == null) {
            headerItems = new Sprite[2];
        }
        for (int i = 0; i < 2; i++) {
            headerItems[i] = allocSprite("");
            headerItems[i].setState(39, 0, 0, -99, -99, -99, 1, 1, true);
        }
        for (int i = 0; i < 2; i++) {
            animations2[i] = allocSprite("");
            animations2[i].setState(39, 0, 197, -99, -99, 0, 8, 2, false);
            balls[i] = allocSprite("");
            balls[i].setState(39, balls[i].posX, 197, -99, -99, 0, 8, 2, balls[i].dynamic);
            balls[i] = allocSprite("");
        }
        balls[2] = allocSprite("");
        balls[2].setState(39, 86, 197, -99, -99, 0, 8, 2, balls[0].dynamic);
    }

    public static void scatterBall(int[] position) {
        int spread = random(15);
        // The vertical offset shrinks as the sideways spread grows.
        int offsetY = -random(15 - spread);
        // Shift binds looser than +, so this is (±spread + 59) << 14, a whole-pixel value turned
        // into fixed point. For example, spread 4 on the negative side with offsetY -3 gives x =
        // 55 << 14 and y = -152 << 14.
        placeAt(position, (random(2) < 1 ? -spread : spread) + 59 << 14, offsetY - 149 << 14);
    }

    /**
     * The table is read only when id is null, otherwise the given array is returned as is. Four
     * bytes make one int, and leftover bytes past a multiple of 4 are ignored.
     */
    public static int[] loadIntTable(int[] id, int tid) {
        if (id == null) {
            readFile(tid);
            loadResources(-1);
            byte[] _b = getBytes(tid);
            id = new int[_b.length >> 2];
            int pos = 0;
            for (int i = 0; i < id.length; i++) {
                id[i] = readInt2(_b, pos);
                pos += 4;
            }
            flushFile(tid);
            loadResources(-1);
        }
        return id;
    }

    public static void loadTables() {
        if (variant == 1) {
            // The array is new, so every slot is null and each table is read again on every call.
            sizeTables = new int[5][];
            sizeTables[0] = loadIntTable(sizeTables[0], 36);
            sizeTables[1] = loadIntTable(sizeTables[1], 33);
            sizeTables[2] = loadIntTable(sizeTables[2], 30);
            sizeTables[3] = loadIntTable(sizeTables[3], 38);
            sizeTables[4] = loadIntTable(sizeTables[4], 27);
        } else {
            sizeTables = new int[5][];
            sizeTables[0] = loadIntTable(sizeTables[0], 39);
            sizeTables[1] = loadIntTable(sizeTables[1], 35);
            sizeTables[2] = loadIntTable(sizeTables[2], 31);
            sizeTables[3] = loadIntTable(sizeTables[3], 37);
            sizeTables[4] = loadIntTable(sizeTables[4], 28);
        }
        // This is 768 in 14-bit fixed point.
        fontWidth = 12582912;
        animTable = loadIntTable(animTable, 40);

        if (mapData == null) {
            // One byte per animTable entry. It is allocated only once, so a later animTable of a
            // different length does not resize it.
            mapData = new byte[animTable.length];
        }

        if (levelRequirements == null) {
            readFile(23);
            loadResources(-1);
            byte[] _b = getBytes(23);
            // 8 rows of 4 ints at 4 bytes each, so 128 bytes are read from file 23.
            levelRequirements = new int[8][4];
            int pos = 0;
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    levelRequirements[i][j] = readInt2(_b, pos);
                    pos += 4;
                }
            }
            flushFile(23);
            loadResources(-1);
        }
    }

    public void updateCursor() {
        pendingAction = cursorPos;
        // cursorPos is the position in the whole list, clamped to 0..maxIndex-1. blinkIndex is the
        // highlighted row among 6 visible rows, clamped to 0..5. pendingAction keeps the position
        // from before the move.
        if (isTimedOut(keyMasks[3] | keyMasks[5])) {
            blinkIndex++;
            cursorPos++;
            if (cursorPos != pendingAction && blinkIndex > 5 && cursorPos >= 6 && cursorPos < maxIndex) {
                // Moving past the last visible row scrolls the labels instead of the highlight.
                shiftLabelsForward(73 + mapData[cursorPos]);
                setRepaint(true);
            }
            if (blinkIndex >= 6) {
                --blinkIndex;
            }
            if (cursorPos >= maxIndex) {
                --cursorPos;
            }
            if (cursorPos >= 6 && !closeTarget.isListed()) {
                closeTarget.addToList();
            }
            if (cursorPos >= maxIndex - 1 && bottomSprite.isListed()) {
                bottomSprite.removeFromList();
            }
            // The cue sits 8 px left of the highlighted item and 1 px below it.
            cue.posX = menuItems[blinkIndex].posX - 6 - 2;
            cue.posY = menuItems[blinkIndex].posY + 1;
            justResumed = true;
        } else if (isTimedOut(keyMasks[2] | keyMasks[4])) {
            blinkIndex--;
            cursorPos--;
            if (cursorPos != pendingAction && blinkIndex < 0 && cursorPos >= 0) {
                shiftLabelsBack(73 + mapData[cursorPos]);
                setRepaint(true);
            }
            if (blinkIndex < 0) {
                ++blinkIndex;
            }
            if (cursorPos < 0) {
                ++cursorPos;
            }
            if (cursorPos <= 0 && closeTarget.isListed()) {
                closeTarget.removeFromList();
            }
            if (cursorPos < maxIndex - 6 && !bottomSprite.isListed()) {
                bottomSprite.addToList();
            }
            cue.posX = menuItems[blinkIndex].posX - 6 - 2;
            cue.posY = menuItems[blinkIndex].posY + 1;
            justResumed = true;
        }
    }

    public void updateMenu() {
        if (menuFirstFrame || menuReset) {
            if (menuFirstFrame) {
                tryAutoLaunch(0);
            }
            if (showBack && !backSprite.isListed()) {
                backSprite.addToList();
            }
            setScreen(6);
            blinkIndex = menuId;
            menuItems[0].removeFromList();
            // This centres a height, read as an unsigned byte, inside the 45-pixel band that
            // starts at y 129. A height of 15 gives 129 + (30 >> 1) = 144.
            listTop = 129 + (45 - (Resources.entries[35].bytes[2] & 0xff) >> 1);
            int itemY = listTop;
            int widest = 0;
            int i = 0;
            int slot = blinkIndex;
            // lay the items out in a ring starting at the selected one
            while (i < itemCount) {
                if (slot >= itemCount) {
                    slot = 0;
                }
                menuItems[slot].posY = itemY;
                menuItems[slot].dynamic = true;
                // Items go downward from the selected one, 15 px apart. After half the ring,
                // placement jumps above the list. With 6 items and listTop 144, rows land at 144,
                // 159, 174, then 99, 114, 129.
                if (i == (itemCount >> 1) - 1 + 0) {
                    itemY = listTop - (itemCount >> 1) * 15;
                } else {
                    itemY += 15;
                }
                int width = textWidth(labels[menuItems[i].extent]);
                if (width > widest) {
                    widest = width;
                }
                i++;
                slot++;
            }
            arrow.posX = 88 - (widest >> 1) - 15;
            arrow.posY = 151;
            arrowBaseX = arrow.posX;
        }
        // Adding wrapCount before % keeps the index non-negative, because Java's % returns -1 for
        // -1 % n.
        menuItems[(blinkIndex + 1 + wrapCount) % wrapCount].addToList();
        menuItems[blinkIndex].addToList();
        menuItems[(blinkIndex - 1 + wrapCount) % wrapCount].addToList();
        if (menuFirstFrame) {
            menuAnim = 0;
            Sprite.setGroup(0);
            menuRect[0] = 0;
            menuRect[1] = 129;
            menuRect[2] = 176;
            menuRect[3] = 45;
            menuFirstFrame = false;
            arrowPhase = 0;
            arrow.addToList();
            closeTarget.setPosition(88, menuRect[1] - 2);
            closeTarget.addToList();
            bottomSprite.setPosition(88, menuRect[1] + menuRect[3] + 0);
            bottomSprite.addToList();
            setStatusText(-1, 131090);
        } else {
            menuShown = true;
        }
        int step = 0;
        int selectPressed = 0;
        // Masking out previousKeys counts only a press that is new this frame, not a held key.
        if ((currentKeys & ~previousKeys & keyMasks[6]) != 0) {
            selectPressed = 1;
        }
        if (scrollOffset == 0 && menuAnim < 2 && selectPressed == 0) {
            menuBar.dirty = true;
            menuItems[(blinkIndex + 2 + wrapCount) % wrapCount].removeFromList();
            menuItems[(blinkIndex - 2 + wrapCount) % wrapCount].removeFromList();
            refresh(true, false);
        } else if (scrollOffset < 0 && menuAnim < 2) {
            step = 3;
        } else if (scrollOffset > 0 && menuAnim < 2) {
            step = -3;
        }
        scrollOffset += step;
        if (step != 0 || scrollFrames > 0) {
            if (scrollFrames > 0) {
                scrollFrames--;
            }
            menuAnim = 1;
            menuBar.dirty = true;
            // Items that leave the band [top, bottom) re-enter at the other end, so the ring keeps
            // its spacing. With 6 items and listTop 144, top is 99, bottom is 189 and the wrap
            // distance is 90.
            int top = listTop - (itemCount >> 1) * 15;
            int bottom = listTop + (itemCount >> 1) * 15;
            for (int k = 0; k < itemCount; k++) {
                menuItems[k].posY += step;
                if (menuItems[k].posY >= bottom) {
                    menuItems[k].posY -= bottom - top;
                } else if (menuItems[k].posY < top) {
                    menuItems[k].posY += bottom - top;
                }
                menuItems[k].dirty = true;
            }
            setRepaint(true);
        }
        if (scrollOffset == 0 && menuAnim == 1) {
            menuAnim = 0;
        }
        // menuAnim states: 0 is idle, 1 is scrolling, 2 is an arrow sweep, 3 slides the arrow to
        // the label, 4 slides the chosen item off to the right, and 5 ends.
        if (menuAnim == 0) {
            if ((currentKeys & ~previousKeys & keyMasks[6]) == 0 && !autoSelect) {
                if (menuItems[blinkIndex].posX > 88) {
                    menuAnim = 4;
                }
            } else {
                menuAnim = 3;
            }
        }
        if (menuAnim != 0 && menuAnim != 1) {
            if (menuAnim == 2) {
                arrowPhase += 12;
                int lastPhase = arrowPhase;
                if (arrowPhase >= 184 && arrowPhase <= 200) {
                    menuAnim = 3;
                    arrowPhase = arrow.posX;
                }
                arrow.dirty = true;
            } else if (menuAnim == 3) {
                arrow.posX += 12;
                // The label is centred on posX, so the arrow stops at the label's left edge.
                if (arrow.posX >= menuItems[blinkIndex].posX - (textWidth(labels[menuItems[blinkIndex].extent]) >> 1)) {
                    arrow.posX = menuItems[blinkIndex].posX - (textWidth(labels[menuItems[blinkIndex].extent]) >> 1);
                    menuAnim = 4;
                    if (blinkIndex == 0) {
                        playSound(11, true, 1);
                    }
                }
                menuItems[(blinkIndex + 1 + wrapCount) % wrapCount].dirty = true;
                menuItems[blinkIndex].dirty = true;
                menuItems[(blinkIndex - 1 + wrapCount) % wrapCount].dirty = true;
                setRepaint(true);
            } else if (menuAnim == 4) {
                menuItems[blinkIndex].posX += 16;
                // Screen centre plus the full 176-pixel width puts the item past the right edge.
                if (menuItems[blinkIndex].posX - 88 > 176) {
                    menuAnim = 5;
                }
                menuItems[(blinkIndex + 1 + wrapCount) % wrapCount].dirty = true;
                menuItems[blinkIndex].dirty = true;
                menuItems[(blinkIndex - 1 + wrapCount) % wrapCount].dirty = true;
                cue.posX += 16;
                setRepaint(true);
            }
        } else {
            arrowPhase += 6;
        }
        if (menuAnim <= 2) {
            // arrowPhase wraps by 256 so it stays within 1..256.
            if (arrowPhase > 256) {
                arrowPhase -= 256;
            }
            // sideways wobble of the arrow
            int wobble = sin(arrowPhase) * 10 >> 14;
            arrow.posX = arrowBaseX + wobble;
        }
    }

    public void startGame() {
        phase = 0;
        gameMode = selectedMode;
        gameType = 4;
        if (gameMode == 0) {
            clearBoard();
            loadStage(109);
        } else if (gameMode == 1) {
            clearBoard();
            loadStage(109);
            prepareOpponent();
        } else if (gameMode == 2) {
            clearBoard();
            loadStage(115);
        }
        resetScores();
        tutorial = false;
        hintShown = false;
        resetBalls();
        if (menuId == 1) {
            // This counter is decremented but never goes below 0. playerIndex must be 0..2.
            if (playerRecords[playerIndex][5] > 0) {
                playerRecords[playerIndex][5]--;
            } else {
                playerRecords[playerIndex][5] = 0;
            }
        }
        if (gameMode == 2) {
            roundStarted = true;
            inMotion = false;
            ruleLevel = 1;
            playerStats[(sideIndex << 2) + 1] = 1 << ruleLevel;
            // Shift binds looser than -, so this is (1 - sideIndex) << 2, the other player's
            // block. Both players get 1 << 1 = 2.
            playerStats[(1 - sideIndex << 2) + 1] = 1 << ruleLevel;
            players[0].mode = (short) ruleLevel;
            players[1].mode = (short) ruleLevel;
            if (variant == 1) {
                showMessage(65574, 0);
            } else {
                showMessage(65566, 0);
            }
        } else {
            ruleLevel = 0;
        }
        resetView();
        needsRedraw = true;
        setRepaint(true);
        startRound();
        if (menuId == 0) {
            // chosenCharacters[1] must index textOffsets, 0..8. Index 1 gives 917504 - 196608 =
            // 720896.
            showMessage(917504 + textOffsets[chosenCharacters[1]], 1);
        }
    }

    public void initCredits() {
        // The split lines are built once and reused on later calls.
        if (creditLines == null) {
            String text = formatText(creditText, 132);
            creditCount = countLines(text);
            creditLines = new String[creditCount];
            int start = 0;
            int marker = -1;
            for (int k = 0; k < creditCount; k++) {
                // Lines break at whichever of char 124 or char 127 comes first. With neither
                // present, the rest of the text is the last line. For example, "A|B" gives "A" and
                // "B".
                int barIndex = text.indexOf(124, start);
                int breakIndex = text.indexOf(127, start);
                int end;
                if (barIndex != -1 && breakIndex != -1) {
                    end = Math.min(barIndex, breakIndex);
                } else {
                    end = Math.max(barIndex, breakIndex);
                }
                if (end == -1) {
                    end = text.length();
                }
                creditLines[k] = text.substring(start, end);
                start = end + 1;
            }
        }
        visibleCredits = Math.min(creditCount, 6);
        nextCredit = 0;
        int y = 153;
        // Up to 6 lines are shown, 20 px apart, starting at y 153.
        for (int k = 0; k < visibleCredits; k++) {
            menuItems[k] = allocSprite(creditLines[nextCredit]);
            menuItems[k].setState(39, 88, y, -99, -99, 1, 8, 1, false);
            menuItems[k].addToList();
            y += 20;
            nextCredit++;
        }
    }

    /**
     * Returns how many of the shown lines are still at or below y 34 this frame. The count starts
     * again from visibleCredits on every call.
     */
    public int scrollCredits() {
        int speed = 2;
        int remaining = visibleCredits;
        for (int k = 0; k < visibleCredits; k++) {
            menuItems[k].posY -= speed;
            if (menuItems[k].posY < 34) {
                if (nextCredit < creditCount) {
                    setSpriteText(menuItems[k], creditLines[nextCredit++]);
                    // A line that passes y 34 is recycled 120 px lower, which is 6 rows of 20 px,
                    // carrying the next text.
                    menuItems[k].posY += 120;
                } else {
                    releaseSprite(menuItems[k]);
                    remaining--;
                }
            }
        }
        return remaining;
    }

    public void updatePulse() {
        // The step grows with the pulse, from 491 when it is at 0 to 1474 + 491 = 1965 near 16384,
        // so it moves faster near the top. The pulse stays within 0..16384, which is 0 to 1.0 in
        // 14-bit fixed point.
        int step = (int) (pulse * 1474L >> 14) + 491;
        if (pulseRising) {
            pulse += step;
            if (pulse > 16384) {
                pulse = 16384;
                pulseRising = false;
            }
        } else {
            pulse -= step;
            if (pulse < 0) {
                pulse = 0;
                pulseRising = true;
            }
        }
    }

    public static void drawBallMarker(Graphics graphics, int index) {
        if (targetColor == currentColor) {
            // Once the colour arrives, the target flips between the two blink colours, so the
            // marker keeps fading back and forth.
            targetColor = targetColor == blinkColorOn ? blinkColorOff : blinkColorOn;
        } else {
            int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
            // move each channel halfway towards the target colour
            for (int k = 0; k < 3; k++) {
                if (current[k] < target[k]) {
                    // Moving half the gap plus one never overshoots, because a gap d ≥ 1 gives a
                    // step of d/2 + 1 ≤ d. It also still closes a gap of 1. For example, a channel
                    // going from 255 to 0 passes 127, 63, 31, 15, 7, 3, 1 and then reaches 0.
                    current[k] += (target[k] - current[k] >> 1) + 1;
                } else if (current[k] > target[k]) {
                    current[k] -= (current[k] - target[k] >> 1) + 1;
                }
            }
            currentColor = current[0] << 16 | current[1] << 8 | current[2];
        }
        graphics.setColor(currentColor);
        // The clip is reset to the full 176x208 screen so a clip left over from earlier drawing
        // cannot cut the marker.
        graphics.setClip(0, 0, 176, 208);
        int size = 6;
        // This draws a 6-pixel circle centred on the ball sprite's position.
        graphics.drawArc(ballObjects[index].sprite.posX - 3, ballObjects[index].sprite.posY - 3, size, size, 0, 360);
    }

    public void setupVersus() {
        // A second player id other than -1 selects versus mode 1 with no side offset.
        if (playerIds[1] != -1) {
            versusMode = 1;
            sideIndex = 0;
            sideOffset = 0;
            sideTimer = 0;
        } else {
            versusMode = 0;
            sideIndex = 0;
            sideOffset = 58;
            sideTimer = 0;
        }
        headerItems[0].setState(39, 45, 138, -99, -99, -99, -99, 2, false);
        headerItems[0].addToList();
        // Right-aligned text: screen width 176, minus text width, minus 5 and 40 px of margin.
        headerItems[1].setState(39, 176 - stringWidth(playerNames[1]) - 5 - 40, 138, -99, -99, -99, -99, 2, false);
        headerItems[1].addToList();
        String leftTitle = getText(131121);
        menuItems[0] = allocSprite(leftTitle);
        menuItems[0].setState(39, 45, 64, -99, -99, -99, -99, 2, false);
        menuItems[0].addToList();
        String rightTitle = getText(playerIds[1] == -1 ? 131122 : 131123);
        menuItems[1] = allocSprite(rightTitle);
        menuItems[1].setState(39, 176 - stringWidth(rightTitle) - 5 - 40, 64, -99, -99, -99, -99, 2, false);
        menuItems[1].addToList();
        versusSprite.moveTo(0, 0);
        versusSprite.addToList();
        int left = chosenCharacters[0];
        // Portraits start off-screen at x -40 and 216. The right one is mirrored to face left.
        portraits[left].setState(-99, -40, 136, -99, 0, -99, -99, 2, false);
        portraits[left].setMirrored(false, (byte) 1);
        portraits[left].addToList();
        int right = chosenCharacters[1];
        portraits[right].setState(-99, 216, 136, -99, 0, -99, -99, 2, false);
        portraits[right].setMirrored(true, (byte) 1);
        portraits[right].addToList();
    }

    public static void createMenuBar() {
        menuBar = new Sprite();
        menuBar.setState(82, 0, 0, -99, -99, -99, 7, 2, true);
        // This is the same band updateMenu uses: full width, 45 px tall, starting at y 129.
        menuRect[0] = 0;
        menuRect[1] = 129;
        menuRect[2] = 176;
        menuRect[3] = 45;
        menuBar.addToList();
    }

    public static void createArrow() {
        arrow = new Sprite();
        arrow.setState(24, 40, 151, -99, -99, 0, 6, 2, false);
    }

    public void setupDialog() {
        wrapCount = 2;
        blinkIndex = 0;
        if (dialogId != 25 && dialogId != 29) {
            if (dialogId == 23) {
                blinkIndex = 0;
            }
        } else if (menuId == 0 || menuId == 10 || menuId == 3 || menuId == 1 || matchType == 4 || matchType == 5 || gameType == 3) {
            blinkIndex = 0;
        }
        int firstText;
        int secondText;
        if (dialogId == 42) {
            firstText = 131099;
            secondText = 131100;
        } else if (dialogId == 44) {
            firstText = 131101;
            secondText = 131102;
        } else {
            firstText = 131092;
            secondText = 131091;
        }
        int shift = 0;
        int extraRow = 0;
        // These dialogs get a third option row, so wrapCount becomes 3 and the other rows move up
        // 11 px.
        if (dialogId == 31 || dialogId == 32 || dialogId == 42 || dialogId == 43) {
            wrapCount = 3;
            setSpriteText(balls[2], getText(45));
            balls[2].setState(39, 86, dialogBox.posY + dialogBox.extent - 11 - 3 - 2, -99, -99, 1, 8, 2, true);
            balls[2].addToList();
            extraRow = 11;
            shift = 0;
        }
        setSpriteText(balls[1], getText(firstText));
        // Rows are placed upward from the dialog's bottom edge (posY + extent), 11 px apart.
        balls[1].setState(39, 86, dialogBox.posY + dialogBox.extent - 11 - 3 - extraRow - 2 + shift, -99, -99, 1, 8, 2, true);
        balls[1].addToList();
        setSpriteText(balls[0], getText(secondText));
        balls[0].setState(39, 86, dialogBox.posY + dialogBox.extent - 22 - 3 - extraRow + 0 - 2 + shift, -99, -99, 1, 8, 2, true);
        balls[0].addToList();
        // The cue follows the row picked by blinkIndex.
        cue.posY = balls[blinkIndex].posY + 1;
        cue.dynamic = true;
        cue.addToList();
    }
}
