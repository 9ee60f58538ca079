import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends FullCanvas implements Runnable {

    // -----------------------------------------------------------------------
    // Resource data
    // -----------------------------------------------------------------------

    private static byte[] resourceBytes;
    private static int resourceOffset = 0;
    private static DataInputStream resourceStream = null;
    private static byte[][] resourceTables;
    public static StringBuffer textBuffer;
    private static short[][] cueGrid = {null, null};

    // -----------------------------------------------------------------------
    // Gameplay / high-level state
    // -----------------------------------------------------------------------

    public static boolean statusFlag;
    private static int[] pocketedCounts = new int[5];
    public static int offsetY;
    public static int[] cursorPos2 = new int[2];
    public static Actor[] actors;
    public static int[][] pairTable = new int[5][2];
    public static Actor currentActor;
    public static Object[][] cellTable = new Object[60][5];
    public static byte phase;
    public int[] keyCodes = new int[8];
    private static int[] intTable;
    private static Random random;

    /** Number of remaining frames in which every menu item is redrawn. */
    public static int redrawCount;
    public static int x;
    public static byte subPhase;
    public static boolean isGameOver;
    public static boolean isMenuCached;
    public static byte[] byteData;
    public static byte menuState;
    public static int lastState;
    public static int difficulty;
    public static int messageId;
    public static int selectedSlot;
    public static byte stage;
    public static boolean sound;
    public static int[] cameraPos = vec(0, 0);
    public static int cameraAngle;
    public static int[] aimBuffer = vec(0, 0);

    // -----------------------------------------------------------------------
    // Menu state
    // -----------------------------------------------------------------------

    public static String[] labels = new String[25];
    public static Sprite toggleSprite;
    public static Sprite[] menuItems = new Sprite[12];
    public static int currentScreen;

    /** Number of menu item sprites allocated for the current screen. */
    public static int gridWidth;

    /** Number of selectable menu items in the current screen. */
    public static int ballCount;
    public static boolean hasCursor;
    public static int blinkIndex;
    public static Sprite cue;
    public static int scrollDelta;
    public static Sprite fadeBar;
    public static int fadeLimit;
    public static Sprite bottomSprite;
    public static Sprite closeTarget;
    public static int counter = 0;
    public static int bonusLimit;
    public static boolean running;

    // -----------------------------------------------------------------------
    // State snapshot
    // -----------------------------------------------------------------------

    public static Actor[] actorPool = new Actor[16];
    public static boolean initialized;
    public static boolean[] slotEnabled = new boolean[16];
    public static int[] slotLevels = new int[16];
    public static int[] slotTypes = new int[16];
    public static Actor[] ballSnapshots = new Actor[16];
    public static int[] savedPairA = new int[2];
    public static int[] savedPairB = new int[2];
    public static int savedCount;
    public static boolean savedSound;

    // -----------------------------------------------------------------------
    // Settings / rendering / input
    // -----------------------------------------------------------------------

    public static boolean effectsOn = true;
    public static Sprite bannerSprite;
    public static int[] keyMasks = new int[33];
    public static int[][] levelStats = new int[3][8];
    public int[] keyEventBuffer = new int[8];
    public int keyEventWriteIndex;
    public static boolean musicOn;
    public static Graphics screenGraphics;

    /** Advances the fade animation by one step, then calls drawScoreBar(). */
    public static void advanceTimers() {

        // Fade animation advance
        if (fadeBar.nextAnim > 0) {
            // closeTarget is removed only when nextAnim reaches exactly 0, so the fade must start
            // at a multiple of 4. Once nextAnim is 4 or more below fadeLimit, bottomSprite is
            // re-added on every step.
            fadeBar.nextAnim -= 4;
            if (fadeBar.nextAnim == 0) closeTarget.removeFromList();
            if (fadeBar.nextAnim <= fadeLimit - 4) bottomSprite.addToList();
        }

        drawScoreBar();
    }

    // -----------------------------------------------------------------------
    // Screen transitions — layout helpers
    // -----------------------------------------------------------------------

    /** Positions and shows the title-bar sprite for the current screen. */
    public static void layoutTitleBar(Graphics g, int count, int firstItemIdx,
                                      boolean itemVisible, boolean scrollFlag, boolean centred) {

        // Calculate height from the row count and the wrapped text of the last row
        int totalHeight = 8 + count * (6 + 8) + 8;
        if (itemVisible) {
            int numLines = countLines(wrapText(getString(firstItemIdx + count - 1), 140));
            // The last row's label may wrap. Each wrapped line adds 6 pixels, plus one more 6 for
            // spacing.
            totalHeight += (numLines + 1) * 6;
        }

        bannerSprite.posX = 0;

        if (currentScreen == 3) {
            bannerSprite.posX = 25;

        } else if (currentScreen == 0) {
            totalHeight += 14;
            if (messageId == 31 || messageId == 32
                || messageId == 42 || messageId == 43) {
                totalHeight += 14;
            }

        } else if (currentScreen == 11) {
            totalHeight -= 5;
        }

        // Vertical placement
        if (!centred) {
            bannerSprite.posY = 47;
        } else {
            bannerSprite.posY = 99 - (totalHeight >> 1);
        }

        bannerSprite.frame      = 176;
        bannerSprite.animIndex  = totalHeight;
        bannerSprite.looping    = false;

        bannerSprite.setLayer(-1, 2);
        bannerSprite.addToList();
    }

    // -----------------------------------------------------------------------
    // Menu entry builders
    // -----------------------------------------------------------------------

    /**
     * Creates menu item sprites for {@code count} rows.
     * If {@code hasSuffix} is true the last item is placed centred at the
     * top of the title bar and the other rows start below it.
     */
    public static void buildMenuItems(int count, int firstItemIdx, boolean hasSuffix,
                                      boolean wrapText, int firstItemY) {

        int maxWidth = 0;
        int measureCount = hasSuffix ? count - 1 : count;
        for (int i = 0; i < measureCount; i++) {
            int w = measureMaxLineWidth(getString(firstItemIdx + i));
            if (w > maxWidth) maxWidth = w;
        }

        // This centres the widest label on x 88, less the banner's offset. For example, a widest
        // label of 60 with banner posX 0 gives x 58. The suffix row is left out because it is
        // centred on its own.
        int x = 88 - bannerSprite.posX - (maxWidth >> 1);
        // A firstItemY of -1 means rows start from the banner top. A suffix row takes the first
        // line and pushes the other rows 20 pixels down.
        int yRow = (firstItemY == -1)
            ? (hasSuffix ? bannerSprite.posY + 8 + 20 : bannerSprite.posY + 8)
            : (hasSuffix ? firstItemY            + 8 + 20 : firstItemY            + 8);

        for (int i = 0; i < count; i++) {
            if (wrapText) {
                menuItems[i] = allocSprite(
                    wrapText(getString(firstItemIdx + i), 140));
            } else {
                menuItems[i] = allocSprite(null);
            }
            menuItems[i].setState(39, x, yRow + i * (6 + 8),
                                   -99, -99, 0, 6, 2, true);
            menuItems[i].addToList();
        }

        if (hasSuffix) {
            menuItems[count - 1].posX = 88;
            menuItems[count - 1].posY = bannerSprite.posY + 8;
            menuItems[count - 1].nextAnim |= 1;
        }

        // This is recorded so that hideMenus frees exactly the sprites allocated here.
        gridWidth = count;

        // Rows starting at index 25 get no cue on screen, although hasCursor is still set.
        if (firstItemIdx != 25) {
            cue.posX = menuItems[0].posX - 6 - 2;
            cue.posY = menuItems[0].posY + 1;
            cue.addToList();
        }

        cue.dynamic = true;
        hasCursor   = true;
    }

    /** Variant without title bar, positions all items at absolute Y=156. */
    public static void buildPlainMenu(int count, int firstItemIdx, boolean wrapText) {
        int y = 156;
        for (int i = 0; i < count; i++) {
            if (wrapText) {
                menuItems[i] = allocSprite(getString(firstItemIdx + i));
            } else {
                menuItems[i] = allocSprite(null);
            }
            menuItems[i].setState(39, 88, y,
                                   i == 5 ? 1 : 0, -99, 1, 6, 2, false);
        }
        // Only the first item is shown. Because hasCursor is false, moveSelection swaps which item
        // is on the list.
        menuItems[0].addToList();
        gridWidth  = count;
        hasCursor  = false;
    }

    /** Draws an image at the given position. */
    public static void drawIcon(int resourceId, int x, int y) {
        Image img = getImage(resourceId);
        // 0x14 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
        screenGraphics.drawImage(img, x, y, 0x14);
    }

    // -----------------------------------------------------------------------
    // setScreen() — central screen-enter logic
    // -----------------------------------------------------------------------

    /** Transitions to the given screen ID, building menus and resetting state. */
    public void setScreen(int screenId) {
        blinkIndex    = 0;
        currentScreen = screenId;
        bannerSprite.dynamic = true;

        switch (screenId) {

            case 0: {
                int numItems = 1;
                switch (messageId) {
                    case 23: {
                        String text = replaceIntPlaceholder(
                            getString(23), getBonusValue(bonusLimit));
                        layoutTitleBar(screenGraphics, 1, 23, true, false, true);
                        buildMenuItems(1, 23, false, false, -1);
                        ballCount = 0;
                        setSpriteLabel(menuItems[0], wrapText(text, 140));
                        bannerSprite.animIndex += 15;
                    } break;
                    case 25:
                        if (difficulty == 1 && menuState != 3
                            && lastState != 4 && lastState != 5) {
                            numItems = 3;
                            layoutTitleBar(screenGraphics, numItems, 25, false, false, true);
                            buildMenuItems(numItems, 25, false, false, -1);
                            setSpriteLabel(menuItems[0],
                                wrapText(getString(25), 140));
                            setSpriteLabel(menuItems[2],
                                replaceIntPlaceholder(getString(26),
                                    levelStats[selectedSlot][5]));
                        } else {
                            layoutTitleBar(screenGraphics, 1, 25, true, false, true);
                            buildMenuItems(1, 25, false, false, -1);
                            ballCount = 0;
                            if (lastState == 4 && difficulty == 1) {
                                String text = wrapText(replaceIntPlaceholder(
                                    getString(24), getBonusValue(bonusLimit - 1)), 140);
                                int numLines = countLines(text);
                                if (numLines > 3) {
                                    // Too many lines: rebuild the layout with extra rows
                                    hideMenus();
                                    numItems = 1 + (numLines - 3);
                                    layoutTitleBar(screenGraphics, numItems, 25, true,
                                        false, true);
                                    buildMenuItems(numItems, 25, false, false, -1);
                                    ballCount = 0;
                                }
                                setSpriteLabel(menuItems[0], text);
                                bannerSprite.animIndex += 0;
                            } else {
                                setSpriteLabel(menuItems[0],
                                    wrapText(getString(25), 140));
                                // This cancels the shared += 15 below, so the plain message keeps
                                // the height layoutTitleBar gave it. The other two layouts end up
                                // 15 taller.
                                bannerSprite.animIndex -= 15;
                            }
                        }
                        bannerSprite.animIndex += 15;
                        break;
                    default:
                        layoutTitleBar(screenGraphics, 1, messageId, true, false, true);
                        buildMenuItems(1, messageId, false, false, -1);
                        ballCount = 0;
                        setSpriteLabel(menuItems[0],
                            wrapText(getString(messageId), 140));
                        break;
                }

                // numItems must match the number of rows built above, since only those slots were
                // freshly allocated. The rows are recentred on x 88.
                for (int i = 0; i < numItems; i++) {
                    menuItems[i].nextAnim = 1;
                    menuItems[i].posX     = 88;
                    menuItems[i].dynamic  = true;
                }
                bannerSprite.looping = true;
            } break;

            case 1:
                layoutTitleBar(screenGraphics, 7, 34, true, true, true);
                buildMenuItems(7, 34, true, true, -1);
                ballCount = 6;
                isMenuCached = false;

                for (int i = 0; i < 8; i++) {
                    menuItems[i].dynamic = true;
                }
                break;

            case 3: {
                layoutTitleBar(screenGraphics, 4, 0, true, false, true);
                buildMenuItems(8, 0, true, false, -1);
                ballCount = 3;

                int x2 = 0;
                int row = 0;
                for (int i = 0; i < 8; i++) {
                    if (i < 3) {
                        setSpriteLabel(menuItems[i], getString(row + i));
                        // Track the rightmost label so toggle columns can align
                        int rightEdge = menuItems[i].posX
                                        + measureText(getString(row + i)) + 15;
                        if (rightEdge > x2) x2 = rightEdge;
                    }
                    menuItems[i].dynamic = true;
                }

                // A toggleSprite that exists and is not looping forces effects off before the
                // toggle labels are chosen.
                if (toggleSprite != null && !toggleSprite.looping) {
                    effectsOn = false;
                }

                // ON/OFF labels of the two toggles
                setSpriteLabel(menuItems[3],
                    getString(musicOn ? 131075 : 131076));
                setSpriteLabel(menuItems[4],
                    getString(effectsOn ? 131075 : 131076));

                // Toggle column: aligned right of the labels, on the same rows
                for (int i = 0; i < 3; i++) {
                    menuItems[3 + i].posX = x2;
                    menuItems[3 + i].posY = menuItems[i].posY;
                }

                menuItems[3].drawType = 90;
                menuItems[4].drawType = 90;

                menuItems[3].posX = x2 + 7;
                menuItems[4].posX = x2 + 7;
                menuItems[3].nextAnim |= 1;
                menuItems[4].nextAnim |= 1;

                menuItems[5].drawType = 81;

                setSpriteLabel(menuItems[7], getString(4));

                bannerSprite.posX  = 0;
                bannerSprite.dirty = true;
                menuItems[4].looping = false;
            } break;

            case 4:
                layoutTitleBar(screenGraphics, 4, 46, true, true, true);
                buildMenuItems(4, 46, true, true, -1);
                ballCount = 3;
                bannerSprite.dirty = true;
                break;

            case 6:
                buildPlainMenu(10, 5, true);
                ballCount = 10;
                // The full 176×208 clip keeps the background drawn next from being cut by a clip
                // left over from earlier drawing.
                screenGraphics.setClip(0, 0, 176, 208);
                drawIcon(42, 0, 0);
                isGameOver = false;
                break;

            case 7:
                layoutTitleBar(screenGraphics, 4, 16, true, true, true);
                buildMenuItems(4, 16, true, true, -1);
                ballCount = 3;
                break;

            case 8:
                layoutTitleBar(screenGraphics, 6, 67, true, true, true);
                buildMenuItems(6, 67, true, true, -1);
                for (int i = 0; i < 7; i++) {
                    menuItems[i].dynamic = true;
                }
                ballCount = 5;
                break;

            case 9:
                layoutTitleBar(screenGraphics, 3, 20, true, true, true);
                buildMenuItems(3, 20, true, true, -1);
                ballCount = 2;
                break;

            case 10:
                layoutTitleBar(screenGraphics, 7, 73, true, true, true);
                buildMenuItems(7, 73, true, false, -1);
                bannerSprite.posX  -= 6;
                bannerSprite.frame += 12;

                for (int i = 0; i < 7; i++) {
                    menuItems[i].dynamic = true;
                    if (i < 6) setSpriteLabel(menuItems[i], getString(73 + i));
                    menuItems[i].posX -= 6;
                }
                // buildMenuItems placed the cue from the unshifted first item, so it is realigned
                // after the 6-pixel shift.
                cue.posX = menuItems[0].posX - 6 - 2;
                setSpriteLabel(menuItems[6], getString(88));
                ballCount = 6;
                break;

            case 11:
                layoutTitleBar(screenGraphics, 2, 0, false, true, true);
                buildMenuItems(2, 0x060000, false, true, -1);
                ballCount = 2;
                break;

            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Cleanup
    // -----------------------------------------------------------------------

    /** Hides all active menu items for the current screen and frees their sprites. */
    public static void hideMenus() {
        if (currentScreen == 1) {
            isMenuCached = true;
        } else if (currentScreen == 6) {
            isGameOver = true;
        }

        // gridWidth is the count the last builder allocated, so exactly those sprites are freed.
        for (int i = 0; i < gridWidth; i++) {
            menuItems[i].dynamic = false;
            freeSprite(menuItems[i]);
        }

        // hasCursor is set only by buildMenuItems, and setScreen always pairs that with
        // layoutTitleBar showing the banner. Plain menus leave it false.
        if (hasCursor) bannerSprite.removeFromList();
        if (currentScreen != 0) cue.removeFromList();
    }

    // -----------------------------------------------------------------------
    // Input handling
    // -----------------------------------------------------------------------

    /** Moves the selection within the current menu according to the navigation keys.
     *  @return the direction that was applied, 0 if no navigation key was pressed. */
    public int moveSelection(boolean wrapOnEdge, boolean horizontalMode) {
        int dir = 1;
        if (keyEventBuffer[keyEventWriteIndex] == 37) dir = 0;

        // directionFromKeys gives -1 for its first key and +1 for its second. The two axes are
        // summed, so navDelta lies in -2..2, and opposite presses on the two axes cancel.
        int navDelta = directionFromKeys(keyMasks[2], keyMasks[3]);
        if (!horizontalMode) {
            navDelta += directionFromKeys(keyMasks[4], keyMasks[5]);
        }

        // A pending redrawCount takes this path even when no key is pressed, repositioning the cue
        // and repainting.
        if (navDelta != 0 || redrawCount > 0) {
            if (hasCursor || redrawCount > 0) {
                if (keyEventBuffer[keyEventWriteIndex] != 37) {
                    cue.drawBand(screenGraphics, 0, 0);
                }
                menuItems[blinkIndex].dirty = true;
                // Adding ballCount before % keeps the index non-negative. For example, index 0
                // with delta -1 over 6 items gives 5.
                blinkIndex = (blinkIndex + navDelta + ballCount) % ballCount;
                cue.posX    = menuItems[blinkIndex].posX - 6 - 2;
                cue.posY    = menuItems[blinkIndex].posY + 1;
                cue.dirty   = true;

                // Each call uses up one frame of forced full redraw, marking every selectable item
                // dirty.
                if (redrawCount > 0) {
                    redrawCount--;
                    for (int i = 0; i < ballCount; i++) {
                        menuItems[i].dirty = true;
                    }
                } else {
                    menuItems[blinkIndex].dirty = true;
                }

            } else if (navDelta != 0) {
                // Without wrapOnEdge only the selected item is on the list. The old one is taken
                // off and the new one is put on.
                if (!wrapOnEdge) {
                    menuItems[blinkIndex].removeFromList();
                    blinkIndex = (blinkIndex + navDelta + ballCount) % ballCount;
                    menuItems[blinkIndex].addToList();

                } else if (navDelta < 0) {
                    // In carousel mode the item two places back is listed before the selection
                    // moves by one, so the neighbour beyond the new selection is already present
                    // while scrollDelta drives the 15-pixel shift. For example, from index 0 of
                    // 10, item 8 is added and the selection becomes 9.
                    scrollDelta = -15;
                    menuItems[(blinkIndex - 2 + ballCount) % ballCount].addToList();
                    blinkIndex = (blinkIndex - 1 + ballCount) % ballCount;

                } else if (navDelta > 0) {
                    scrollDelta = 15;
                    menuItems[(blinkIndex + 2 + ballCount) % ballCount].addToList();
                    blinkIndex = (blinkIndex + 1 + ballCount) % ballCount;
                }
            }
        }
        return navDelta;
    }

    // -----------------------------------------------------------------------
    // Sprite label management
    // -----------------------------------------------------------------------

    /** Scrolls menu labels up (forward rotation). */
    public static void shiftLabelsForward(int bottomLabelIdx) {
        // Ascending order reads item i+1's label before item i+1 is itself relabelled. The new
        // bottom label comes from the string table.
        for (int i = 0; i < ballCount - 1; i++) {
            setSpriteLabel(menuItems[i], labels[menuItems[i + 1].animIndex]);
        }
        setSpriteLabel(menuItems[ballCount - 1], getString(bottomLabelIdx));
    }

    /** Scrolls menu labels down (backward rotation). */
    public static void shiftLabelsBack(int topLabelIdx) {
        // Descending order here for the same reason: item i-1 is read before it is relabelled.
        for (int i = ballCount - 1; i > 0; i--) {
            setSpriteLabel(menuItems[i], labels[menuItems[i - 1].animIndex]);
        }
        setSpriteLabel(menuItems[0], getString(topLabelIdx));
    }

    // -----------------------------------------------------------------------
    // Key polling
    // -----------------------------------------------------------------------

    public int directionFromKeys(int posKey, int negKey) {
        if (isTimedOut(posKey)) return -1;
        if (isTimedOut(negKey)) return  1;
        return 0;
    }

    // -----------------------------------------------------------------------
    // State snapshot (undo / restore)
    // -----------------------------------------------------------------------

    /** Snapshots the actor pool and the camera/aim state so they can be restored later. */
    public void saveState() {
        for (int i = 0; i < 16; i++) {
            // All 16 actorPool and ballSnapshots entries must be non-null. The enabled, level and
            // type fields are also kept in separate arrays.
            ballSnapshots[i].copyFrom(actorPool[i]);
            slotEnabled[i] = actorPool[i].enabled;
            slotLevels[i]  = actorPool[i].level;
            slotTypes[i]   = actorPool[i].type;
        }

        savedCount = cameraAngle;
        assignVec(savedPairA, cameraPos);
        savedSound = sound;
        assignVec(savedPairB, aimBuffer);

        if (initialized) initialized = false;
    }

    // -----------------------------------------------------------------------
    // Line drawing
    // -----------------------------------------------------------------------

    /** Draws a line pixel by pixel in alternating coloured segments.
     *  stripeSpec holds (length, colour) pairs; a length of 0 stands for the
     *  line's end coordinate. In infiniteMode the segment lengths are measured
     *  along the line direction and drawing stops when the pairs run out;
     *  otherwise the pairs repeat. */
    public static void drawStripedLine(Graphics g,
                                       int x0, int y0, int x1, int y1,
                                       int[] stripeSpec, boolean infiniteMode) {

        // Direction vector scaled by 2^14, normalised to unit length
        int[] dir = copyVec(vec((x1 - x0) << 14, (y1 - y0) << 14));
        normalizeVec(dir);

        boolean steep = false;
        int dy8 = y1 - y0;
        int dx8 = x1 - x0;

        // Step along the longer axis
        if (Math.abs(dy8) > Math.abs(dx8)) {
            int tmp = dy8; dy8 = dx8; dx8 = tmp;
            steep   = true;
        }

        boolean horizontal = false;
        // Slope scaled by 2^8
        int slope;
        // This is only reached when both endpoints coincide. The last branch then runs its loop
        // once and draws a single pixel.
        if (dx8 == 0) {
            slope = 0;
        } else {
            // This is the minor-axis change per major-axis step, in 1/256 pixel. For example, a
            // rise of 3 over a run of 10 gives 768 / 10 = 76, truncated. The swap above keeps
            // |slope| at most 256.
            slope = (dy8 << 8) / dx8;
        }
        if (slope >> 8 == 0) {
            horizontal = true;
        }

        int pass = 0;
        int idx  = 0;

        // Start with the first segment colour
        g.setColor(stripeSpec[idx + 1]);
        int[] dirCopy = copyVec(dir);

        if (steep) {
            if (dx8 > 0) {
                // After the swap, dx8 holds y1 - y0, so end is y1. The loop walks rows while pos8
                // tracks the column.
                int end = dx8 + y0;
                int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                // In infiniteMode the segment's extent in rows is the scaled direction's y
                // component >> 14. A result of zero or less is forced to one row (16384 is 1 <<
                // 14), so every segment covers at least one pixel.
                scaleVec(dirCopy, len << 14);
                if ((dirCopy[1] >> 14) <= 0) {
                    dirCopy[0] = 0; dirCopy[1] = 16384;
                }
                // Fixed point with 8 fraction bits, starting half a pixel in so that pos8 >> 8
                // rounds to the nearest column instead of truncating.
                int pos8 = 128 + (x0 << 8);
                for (; y0 <= end; y0++) {
                    if (infiniteMode) {
                        if (pass >= (dirCopy[1] >> 14)) {
                            pass = 0; idx += 2;
                            dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                            // In infiniteMode, running out of (length, colour) pairs ends the line
                            // early. A trailing odd element is never used.
                            if (idx + 2 > stripeSpec.length) return;
                            len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                            scaleVec(dirCopy, len << 14);
                            if ((dirCopy[1] >> 14) <= 0) {
                                dirCopy[0] = 0; dirCopy[1] = 16384;
                            }
                            g.setColor(stripeSpec[idx + 1]);
                        }
                    } else if (pass >= len) {
                        pass = 0; idx += 2;
                        // Outside infiniteMode the pattern wraps back to the first pair, so the
                        // stripes repeat up to the end point.
                        if (idx + 2 > stripeSpec.length) idx = 0;
                        len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                        g.setColor(stripeSpec[idx + 1]);
                    }
                    g.drawLine(pos8 >> 8, y0, pos8 >> 8, y0);
                    pos8 += slope;
                    // For every slope this code can see (|slope| is at most 256 after the axis
                    // swap) the increment is exactly 1, so pass counts pixels stepped along the
                    // major axis. For example, slope 76 gives 0 + 1, slope -76 gives |-1| + 0 and
                    // slope 256 gives 1 + 0.
                    pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
                }
                return;
            }
            int end = dx8 + y0;
            int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
            scaleVec(dirCopy, len << 14);
            // When moving toward smaller y the component is negative, so the minimum is forced to
            // -1 row and the check compares its magnitude.
            if ((dirCopy[1] >> 14) >= 0) {
                dirCopy[0] = 0; dirCopy[1] = -16384;
            }
            int pos8 = 128 + (x0 << 8);
            for (; y0 >= end; y0--) {
                if (infiniteMode) {
                    if (pass >= Math.abs(dirCopy[1] >> 14)) {
                        pass = 0; idx += 2;
                        dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                        if (idx + 2 > stripeSpec.length) return;
                        len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                        scaleVec(dirCopy, len << 14);
                        if ((dirCopy[1] >> 14) >= 0) {
                            dirCopy[0] = 0; dirCopy[1] = -16384;
                        }
                        g.setColor(stripeSpec[idx + 1]);
                    }
                } else if (pass >= len) {
                    pass = 0; idx += 2;
                    if (idx + 2 > stripeSpec.length) idx = 0;
                    len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                    g.setColor(stripeSpec[idx + 1]);
                }
                g.drawLine(pos8 >> 8, y0, pos8 >> 8, y0);
                // Here dx8 is negative, which flips the sign of slope. Subtracting it moves the
                // column the right way as y decreases.
                pos8 -= slope;
                pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
            }
            return;
        }

        if (dx8 > 0) {
            int end = dx8 + x0;
            int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
            scaleVec(dirCopy, len << 14);
            if ((dirCopy[0] >> 14) <= 0) {
                dirCopy[0] = 16384; dirCopy[1] = 0;
            }
            int pos8 = 128 + (y0 << 8);
            for (; x0 <= end; x0++) {
                if (infiniteMode) {
                    if (pass >= (dirCopy[0] >> 14)) {
                        pass = 0; idx += 2;
                        dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                        if (idx + 2 > stripeSpec.length) return;
                        len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                        scaleVec(dirCopy, len << 14);
                        if ((dirCopy[0] >> 14) <= 0) {
                            dirCopy[0] = 16384; dirCopy[1] = 0;
                        }
                        g.setColor(stripeSpec[idx + 1]);
                    }
                } else if (pass >= len) {
                    pass = 0; idx += 2;
                    if (idx + 2 > stripeSpec.length) idx = 0;
                    len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                    g.setColor(stripeSpec[idx + 1]);
                }
                g.drawLine(x0, pos8 >> 8, x0, pos8 >> 8);
                pos8 += slope;
                pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
            }
            return;
        }

        // This covers leftward and zero-length lines: x0 counts down to x1.
        int end = dx8 + x0;
        int len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
        scaleVec(dirCopy, len << 14);
        if ((dirCopy[0] >> 14) >= 0) {
            dirCopy[0] = -16384; dirCopy[1] = 0;
        }
        int pos8 = 128 + (y0 << 8);
        for (; x0 >= end; x0--) {
            if (infiniteMode) {
                if (pass >= Math.abs(dirCopy[0] >> 14)) {
                    pass = 0; idx += 2;
                    dirCopy[0] = dir[0]; dirCopy[1] = dir[1];
                    if (idx + 2 > stripeSpec.length) return;
                    len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                    scaleVec(dirCopy, len << 14);
                    if ((dirCopy[0] >> 14) >= 0) {
                        dirCopy[0] = -16384; dirCopy[1] = 0;
                    }
                    g.setColor(stripeSpec[idx + 1]);
                }
            } else if (pass >= len) {
                pass = 0; idx += 2;
                if (idx + 2 > stripeSpec.length) idx = 0;
                len = (stripeSpec[idx] == 0) ? Math.abs(end) : stripeSpec[idx];
                g.setColor(stripeSpec[idx + 1]);
            }
            g.drawLine(x0, pos8 >> 8, x0, pos8 >> 8);
            pos8 -= slope;
            pass += Math.abs(slope >> 8) + (horizontal ? 1 : 0);
        }
    }
}
