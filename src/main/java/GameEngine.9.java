import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends FullCanvas
  implements Runnable
{
    private static boolean isLoading = false;
 
    public static boolean largeFont;
 
    private static int frameCounter = 0;
 
    public static int highScoreRank = -1;
 
    private static DataInputStream inputStream = null;
 
    public static String pendingText = null;
 
    public static int[][][] levelData2;
 
    private static int soundQueueCount = 0;
 
    public static int difficulty;
 
    public static int gameMode;
 
    private static Sound[] sounds = new Sound[16];
 
    private static Sprite spareSprite;
 
    public static int counter;
 
    public static Actor activeBall = null;
 
    public static int timer;
 
    public static int state;
 
    public static int[] pair = new int[2];
 
    public static int step;
 
    public static int offset;
 
    public int[] savedKeys = new int[8];
 
    public static int count;
 
    public static int[][] points = new int[5][2];
 
    public static Actor currentActor;
 
    public static Object[][] objectTable = new Object[60][5];
 
    public static byte mode;
 
    public static int nextMenuId;
 
    public static int selectedSlot;
 
    public static String[] highScoreNames;
 
    public static int[][] highScores;
 
    public static boolean boosting;
 
    public static boolean canContinue;
 
    public static boolean isGameOver;
 
    public static int[] cameraPos = vec(0, 0);
 
    public static Actor playerSprite;
 
    public static String[] labels = new String[25];
 
    public static Sprite[] animations = new Sprite[25];
 
    public static Sprite gameoverSprite;
 
    public static Sprite[] arrowSprites;
 
    public static Sprite[] cursorItems = new Sprite[9];
 
    public static Sprite titleLabel;
 
    public static int blinkIndex;
 
    public static boolean drawOverlay;
 
    public static boolean clipEnabled;
 
    public static int[] clipRect = new int[4];
 
    public static Sprite fadeBar;
 
    public static int fadeLimit;
 
    public static Sprite bottomSprite;
 
    public static Sprite closeTarget;
 
    public static String[] formatTokens = { "%a", "%p" };
  
    public static int currentColor;
 
    public static int targetColor;
 
    public static StringBuffer logBuffer;
 
    public static int colorA;
 
    public static int colorB;
 
    public static int fadeIndex;
 
    public static String[] levelLabel = new String[2];
 
    public static int activePlayer;
 
    public static int bonusTotal;
 
    public static int minBudget;
 
    public static int[][] levelRequirements;
  
    public static Sprite infoSprite;
 
    public static String[] buttonLabels;
 
    public static boolean repaintPending;
 
    public static boolean menuBusy;
 
    private static Random random;
 
    public static int[] imageIds;
 
    public static int speedLevel;
 
    public static boolean justResumed;
 
    /**
     * activePlayer is still 0 during static initialization, so menuX starts at 58.
     */
    public static int menuX = 58 - activePlayer * 58;
 
    public static int canvasY;
 
    public static Image backBuffer2 = null;
 
    /**
     * From their use here, per slot: [0] card state, [1] cursor item and skipped name, [2] string
     * offset, [3] budget, [4] flag and map index, [6] bit mask.
     */
    public static int[][] levelStats = new int[3][8];
 
    public static StringBuffer[][] levelTexts = new StringBuffer[3][1];
 
    public static int queueWrite;
 
    public static int queueRead;
 
    public static int hintSlot;
 
    public static String[] queuedLabels;
 
    public static int[] hintOrder;
 
    public int[] keyBuffer = new int[8];
 
    public int keyIndex;
 
    public static Graphics screenGraphics;
 
    public static DirectGraphics directGraphics;
 
    public static int animTick2;

    public static void drawUnitCard(Graphics g, DirectGraphics dg, int slot) {
        int pad = 3;
        int x = pad + (largeFont ? 6 : 0);
        int y = 15 + slot * 60;

        int flags = levelStats[slot][4];
        boolean isSelectedOrLocked = (flags & 0x1) != 0;
        // Bit 0 of levelStats[slot][4] is a flag and the remaining bits hold the map index, so a
        // value of 7 gives the flag set and map index 3.
        int mapIndex = flags >> 1;
        int bits = mapIndex + bitCount(levelStats[slot][6]);
        // Integer percentage out of 15: mapIndex 3 plus four bits counted from levelStats[slot][6]
        // gives 7 * 100 / 15 = 46.
        int pct = bits * 100 / 15;
        int nameIndex = mapIndex;
        // Name strings skip the entry whose index equals levelStats[slot][1]: with that value at
        // 2, map index 2 reads name 3.
        if (mapIndex >= levelStats[slot][1]) {
            nameIndex++;
        }
        int state = levelStats[slot][0];

        // States 0 and 1 return after drawing only the frame; states 2 to 4 and any other value go
        // on to draw the shared card contents below.
        switch(state) {
            case 0:
                drawRoundPanel(g, x, y, 156, 60, 0, 16777215);
                drawCenteredText(g, replaceIntPlaceholder(getString(61), slot + 1), x + 78, y + 24, 0);
                return;
            case 1:
                drawRoundPanel(g, x, y, 156, 60, 0, 16777215);
                g.setColor(3355545);
                g.setClip(x + 4, y + 4, 42, 52);
                g.drawRect(x + 4, y + 4, 41, 51);
                return;
            case 2:
                drawRoundPanel(g, x, y, 156, 60, 0, 16777215);
                if (!isSelectedOrLocked)
                    drawText(g, (new StringBuffer()).append(replaceIntPlaceholder(getString(58), mapIndex + 1)).append(": ").append(getString(131130 + nameIndex)).toString(), x + 48, y + 31, 0);
                else
                    drawText(g, replaceFirst(getString(59), "%s", getString(131130 + nameIndex)), x + 48, y + 31, 0);
                break;
            case 3:
                drawRoundPanel(g, x, y, 156, 60, 0, 8355711);
                drawText(g, getString(62), x + 48, y + 31, 0);
                break;
            case 4:
                drawRoundPanel(g, x, y, 156, 60, 0, 8355711);
                drawText(g, getString(63), x + 48, y + 31, 0);
                break;
        }

        cursorItems[levelStats[slot][1]].setFlag(false, (byte) 1);
        // drawOverlay is true only around drawParts and reset right after.
        drawOverlay = true;
        g.setClip(x + 4, y + 4, 42, 52);
        cursorItems[levelStats[slot][1]].drawParts(3, x + 4, y + 4 + 52, g, dg);
        drawOverlay = false;
        g.setColor(3355545);
        g.setClip(x + 4, y + 4, 42, 52);
        g.drawRect(x + 4, y + 4, 41, 51);
        drawText(g, levelTexts[slot][0].toString(), x + 48, y + 5, 0);
        drawText(g, getString(16 + levelStats[slot][2]), x + 48, y + 18, 0);
        drawText(g, replaceIntPlaceholder(getString(131140), levelStats[slot][3]), x + 48, y + 44, 0);
        drawText(g, (new StringBuffer()).append(pct).append("%").toString(), x + 122, y + 44, 0);
        drawRoundPanel(g, x + 156, y + 0, 15, 60, 0, 16777215);
        drawTextSimple(g, getString(60), x + 160, y + 5, 0);
    }
 
    public static void drawUnitBars(Graphics g, DirectGraphics dg, int slot) {
        int pad = 3;
        int x = pad + (largeFont ? 6 : 0);
        int y = 15 + slot * 60;

        g.setColor(3355545);
        int barX = x + 48;
        int barY = y + 15;
        for (int i = 0; i < 5; i++) {
            g.setClip(barX, barY, 9, 1);
            g.drawLine(barX, barY, barX + 9 - 1, barY);
            // A character is drawn only if the text reaches that bar. The blinking character is
            // hidden one tick in eight.
            if (i < levelTexts[slot][0].length() && (i != blinkIndex || (animTick2 & 0x7) != 0))
                drawCenteredText(g, (new StringBuffer()).append("").append(levelTexts[slot][0].charAt(i)).toString(),
                                        barX + 9 / 2, barY - 10, 0);
            barX += 10;
        }
    }
 
    public static void drawSelectionMarker(Graphics g, DirectGraphics dg, int slot, int bar) {
        // 55 + bar * 10 is the centre of bar "bar" in drawUnitBars: 3 + 48 + 4. largeFont shifts
        // both by the same 6 pixels.
        int barX = 55 + bar * 10;
        int barY = 15 + slot * 60 + 15;

        int top = barY + 2;
        int bottom = barY - 14 + 2;
        int x = barX + (largeFont ? 6 : 0);
        g.setClip(0, 0, 176, 208);
        // Alternates colour on every tick.
        int flash = (animTick2 & 0x1) != 0 ? 3355545 : 0xFF0000;
        g.setColor(flash);
        g.drawLine(x - 1, top, x + 1, top);
        g.drawLine(x, top, x, top + 1);
        g.drawLine(x - 1, bottom, x + 1, bottom);
        g.drawLine(x, bottom, x, bottom - 1);
    }
 
    public void drawHudQueue() {
        // Sets the flag and lets dispatchState redraw the background before the rows are painted
        // over it.
        setRepaint(true);
        int y = 10;
        int idx = speedLevel * 2;
        for (int row = 1; row >= 0; row--) {
            // Keeps the top row above zero: with speedLevel 0 the rows show entries 1 and 0
            // instead of 0 and -1.
            if (idx <= 0 && row != 0) idx++;
            // Entries above 5 retry the same row with a lower index, because row++ cancels the
            // loop's row--. speedLevel 3 starts at 6 and draws 5 on top and 4 below.
            if (idx > 5) {
                idx--;
                row++;
            } else {
                screenGraphics.setClip(0, y + row * 80 + row * 10, 176, 81);
                drawUnitDetail(screenGraphics, 0, y + row * 80 + row * 10, 176, 80, idx--);
                // idx was already decremented by the draw call, so idx + 1 is the entry just
                // drawn.
                if (highScoreRank == idx + 1) {
                    screenGraphics.setColor(16711680);
                    screenGraphics.setClip(0, y + row * 80 + row * 10, 176, 81);
                    screenGraphics.drawRect(0, y + row * 80 + row * 10, 176 - 1, 81 - 2);
                }
            }
        }
    }
 
    public static void drawUnitDetail(Graphics g, int x, int y, int w, int h, int index) {
        // Four text lines share the panel height less 4: h = 80 gives 19-pixel steps, drawn from
        // the bottom up.
        int lineHeight = (h - 4) / 4;
        int bottomY = y + (h - 4);

        // Only the low 16 bits of the first score field select the cursor sprite.
        cursorItems[highScores[index][0] & 0xffff].setFlag(false, (byte) 1);
        cursorItems[highScores[index][0] & 0xffff].drawParts(0, x + 10, bottomY - 0, g, directGraphics);

        int textY = bottomY - (SpriteData.data[35].header[2] & 0xff);
        drawText(g, replaceIntPlaceholder((new StringBuffer()).append(getString(124).trim()).append(" ").toString(), highScores[index][2]), x + 60, textY - 0, 0);
        textY -= lineHeight;
        drawText(g, (new StringBuffer()).append(getString(122).trim()).append(" ").append(replaceIntPlaceholder(getString(131140), highScores[index][1])).toString(), x + 60, textY - 0, 0);
        textY -= lineHeight;
        drawText(g, (new StringBuffer()).append(getString(57).trim()).append(" ").append(highScoreNames[index]).toString(), x + 60, textY - 0, 0);
        textY -= lineHeight;
        drawText(g, (new StringBuffer()).append(getString(123).trim()).append(" ").append(getString(125 + index)).toString(), x + 60, textY - 0, 0);
    }
 
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int innerColor) {
        g.setClip(x, y, w, h);
        g.setColor(16777215);
        g.drawRect(x, y, w, h - 1);
        g.setColor(innerColor);
        g.fillRect(x, y + 1, w, h - 2);
    }
 
    public static void drawRoundPanel(Graphics g, int x, int y, int w, int h, int innerColor, int borderColor) {
        g.setClip(x, y, w, h);
        g.setColor(innerColor);
        g.fillRoundRect(x, y, w - 1, h - 1, 16, 16);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w - 1, h - 1, 16, 16);
    }
 
    public static void drawLevelInfo(Graphics g) {
        
        int y = 59;
        int h = 90;
        // The panel shrinks by 20 and moves down 12 when the budget is below minBudget.
        if (levelStats[selectedSlot][3] < minBudget) {
            y += 12;
            h -= 20;
        }
        drawPanel(g, 0, y, 176, h, 0);
        drawTextLines(g, getString(131080), 176 / 2, y + 5, 0);
        int mapIndex = levelStats[selectedSlot][4] >> 1;
        // Requirement lines show only when the budget meets the map's first requirement.
        if (levelStats[selectedSlot][3] >= levelRequirements[mapIndex][0]) {
            drawTextLines(g, (new StringBuffer()).append(getString(131081)).append(replaceIntPlaceholder(getString(131140), levelRequirements[mapIndex][0])).toString(), 176 / 2, y + 38, 0);
            drawTextLines(g, (new StringBuffer()).append(getString(131082)).append(replaceIntPlaceholder(getString(131140), levelRequirements[mapIndex][1])).toString(), 176 / 2, y + 50, 0);
            drawTextLines(g, (new StringBuffer()).append(getString(131083)).append(replaceIntPlaceholder(getString(131140), levelStats[selectedSlot][3])).toString(), 176 / 2, y + 74, 0);
        }
    }
 
    public static void addScore(int v) {
        // The tier comes from the total before adding, so 90 + 2 reaches 110 at the rate of 10.
        // From 100 on, each point is worth 25.
        if (bonusTotal < 100) bonusTotal += v * 10;
        else if (bonusTotal < 500) bonusTotal += v * 25;
        else if (bonusTotal < 1000) bonusTotal += v * 50;
        else bonusTotal += v * 100;
    }
 
    public void drawSlider() {
        if (gameMode == 1) {
                int y;
                if (boosting) {
                    y = 149;
                    screenGraphics.setClip(15 + menuX, y, 88, 192 - y + 1);
                    screenGraphics.drawLine(43 + menuX, y, 43 + 30 + menuX,
                            y);
                    screenGraphics.drawArc(43 + menuX, y - 13, 30, 30, 180, 360);
                } else {
                    y = 13;
                    screenGraphics.setClip(15 + menuX, y, 88, 192 - y + 1);
                    screenGraphics.drawRect(15 + menuX, y, 88 - 1, 192 - y);
                }

            } else {
                int y;
                y = boosting ? 149 : 14;
                screenGraphics.setClip(15 + menuX, y, 88, 192 - y + 2);
                screenGraphics.drawRect(15 + menuX, y, 88 - 1, 192 - y + 1);
            }
    }

    public void fadeColor() {
        if (currentColor == targetColor) {
            // Once the fade arrives, the goal flips between colorA and colorB, so the colour
            // pulses back and forth.
            currentColor = currentColor == colorA ? colorB : colorA;
        } else {
            int[] current = { (currentColor & 16711680) >> 16, (currentColor & '\uff00') >> 8, currentColor & 255 };
            int[] target = { (targetColor & 16711680) >> 16, (targetColor & '\uff00') >> 8, targetColor & 255 };

            // move each channel of targetColor about halfway toward currentColor
            for (int i = 0; i < 3; ++i) {
                // The shift binds looser than the subtraction, so this halves the whole
                // difference. The extra 1 keeps a difference of 1 moving, and the step never
                // overshoots: from 0 toward 10 the channel goes 6, 9, 10.
                if (target[i] < current[i]) target[i] += (current[i] - target[i] >> 1) + 1;
                else if (target[i] > current[i]) target[i] -= (target[i] - current[i] >> 1) + 1;
            }

            targetColor = target[0] << 16 | target[1] << 8 | target[2];
        }

                screenGraphics.setColor(targetColor);
                drawSlider();

    }

    public void drawBackImage() {
                Sprite.drawEdges();
                screenGraphics.setClip(menuX, canvasY, 103 + menuX + 15,
                        208 + canvasY);
                screenGraphics.drawImage(backBuffer2, menuX, canvasY, 20);
            }

    public void drawBackground(Graphics g) {
        drawIcon(42, 0, 0);
        
        // The diagonals cover a 208-pixel square every 2 pixels, first from the top-left corner
        // and then from the far corner. The screen clip trims the part beyond 176.
        int max = Math.max(176, 208);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-7692835);

                for (int i = 0; i <= max; i += 2) {
                    screenGraphics.drawLine(0, i, i, 0);
                }

                for (int i = max; i >= 0; i -= 2) {
                    screenGraphics.drawLine(max, i, i, max);
                }
    }

    public void setRepaint(boolean pending) {
        repaintPending = pending;
        dispatchState();
    }

    public void dispatchState() {

        // Only branches that redraw set this back to true.
        justResumed = false;

        switch (keyBuffer[keyIndex]) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                if (difficulty == 6 || keyBuffer[keyIndex] != 38 || nextMenuId == 6) {
                    // keyIndex == 0 is tested first so keyBuffer[keyIndex - 1] is never read at
                    // index -1. The && binds tighter than ||.
                    if (keyIndex == 0
                            || keyBuffer[keyIndex - 1] == 53 && (difficulty == 1
                                    || difficulty == 2)) {
                        justResumed = true;
                        repaintPending = false;
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawBackground(screenGraphics);
                    } else if (!menuBusy && keyBuffer[keyIndex - 1] != 53) {
                        justResumed = true;
                        repaintPending = false;
                        drawBackImage();
                    } else {
                        justResumed = true;
                        repaintPending = false;
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawBackground(screenGraphics);
                    }
                } else {
                    justResumed = true;
                    repaintPending = false;
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawBackground(screenGraphics);
                }

                break;
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73:
                if (repaintPending) {
                    justResumed = true;
                    repaintPending = false;
                    if (clipEnabled) {
                        screenGraphics.setClip(clipRect[0], clipRect[1],
                                clipRect[2], clipRect[3]);
                    } else {
                        screenGraphics.setClip(0, 0, 176, 208);
                    }

                    drawBackground(screenGraphics);
                }
                break;
            // Falls through into case 37 after setting isLoading. Neither case sets justResumed.
            case 74:
                isLoading = true;
            case 37:
                repaintPending = false;
                if (clipEnabled) {
                    screenGraphics.setClip(clipRect[0], clipRect[1],
                            clipRect[2], clipRect[3]);
                } else {
                    screenGraphics.setClip(0, 0, 176, 208);
                }

                drawIcon(42, 0, 0);
                break;
            default:
                if (repaintPending) {
                    justResumed = true;
                    repaintPending = false;
                    drawBackImage();
                }
                break;
        }

    }

    public static void drawTiles(Graphics g) {
        int x = 0;

            // Draws 10-pixel columns at x = 0, 10, ... 170, each clipped to its own column.
            while (true) {
                if (x >= 176) {
                    return;
                }

                x += 10;
                g.setClip(x - 10, 60, 10, 92);
                g.drawImage(getImage(77), x - 10, 60, 20);
            }

    }
 
    public static void drawSettingsDialog(Graphics g, int x, int y) {
        g.setClip(x, y, 163, 72);
        g.setColor(7902195);
        g.drawRect(x + 1, y + 1, 163 - 3, 72 - 3);
        g.setColor(16775679);
        g.drawRect(x, y, 163 - 1, 72 - 1);
        g.setColor(0);
        g.setClip(x + 2, y + 2, 163 - 4, 72 - 4);
        g.fillRect(x + 2, y + 2, 163 - 1, 72 - 1);
        // Anchor 3 is HCENTER | VCENTER. Point 81,36 is the middle of the 163 x 72 dialog.
        g.drawImage(getImage(imageIds[0]), 81 + x, 36 + y, 3);
        drawCrosshair(g, 81 + x, 36 + y);
        // The shift divides the position by 16384, so 32768 places the dot 2 pixels from the
        // centre.
        int offsetX = cameraPos[0] >> 14;
        int offsetY = cameraPos[1] >> 14;
        g.setColor(31886);
        g.fillArc(81 + x - 2 + offsetX, 36 + y - 2 + offsetY, 5, 5, 0, 360);
                gameoverSprite.setAnimation(isGameOver ? 1 : 0);
                drawOverlay = true;
                int part = SpriteData.data[gameoverSprite.drawType].frames[gameoverSprite.animIndex][1
                        + gameoverSprite.frame] & 255;
                gameoverSprite.drawParts(part, 81 + x + offsetX, 36 + y + offsetY, g,
                        null);
                drawOverlay = false;
                drawText(g, buttonLabels[0], 8 + x, 10 + y, 0);
                drawText(g, isGameOver ? buttonLabels[2] : buttonLabels[1], 163
                        - 5 - 8 - 49 + x, 10 + y, 0);
                drawCenteredText(g, buttonLabels[3], 81 + x, 56 + y, 0);

    }

    public static void updateTasks() {
        Actor actor = activeBall;
        while (actor != null) {
            if (!actor.inactive) {
                // Sprites with drawType 0 are put on layer 1 before being added.
                if (actor.sprite.drawType == 0) {
                    actor.sprite.setLayer(1, -1);
                }

                actor.sprite.addToList();
            }
            actor = actor.nextActor;
        }
    }

    public static void resetTasks() {
        // Removes every actor's sprite, including inactive ones.
        Actor actor = activeBall;
        while (actor != null) {
            actor.sprite.removeFromList();
            actor = actor.nextActor;
        }
    }

    public static void runTasks() {
        Actor actor = activeBall;
        while (actor != null) {
            if (!actor.inactive) {
                actor.update();
            }

            actor = actor.nextActor;
        }
    }

    public static Sprite allocSprite(String label) {
            for (int i = 0; i < 25; i++) {
                // drawType -1 marks a free slot. -2 claims it until the caller sets a real type,
                // and animIndex records the slot so freeSprite can clear its label.
                if (animations[i].drawType == -1) {
                    labels[i] = label;
                    Sprite sprite = animations[i];
                    animations[i].drawType = -2;
                    sprite.animIndex = i;
                    animations[i].nextAnim = 0;
                    return animations[i];
                }
            }
            return animations[25];
    }

    public static void setSpriteLabel(Sprite sprite, String label) {
            if (sprite != null) {
            labels[sprite.animIndex] = label;
        }
    }

    public static void freeSprite(Sprite sprite) {
        sprite.removeFromList();
        labels[sprite.animIndex] = null;
        sprite.drawType = -1;
        sprite.nextAnim = 0;
        sprite.frame = 0;
    }

    /**
     * Only fadeBar goes back to the pool; the other sprites are just taken off the draw list so
     * they can be added again.
     */
    public static void clearSprites() {
        closeTarget.removeFromList();
        bottomSprite.removeFromList();
        freeSprite(fadeBar);
        infoSprite.removeFromList();
    }

    public void openMenu(String messageId, int period) {

        String[] args = new String[2];
        // messageId is compared by reference with the fetched string. For that message the players
        // are swapped only while the names are filled in, and swapped back before the names are
        // used below.
        if (gameMode == 0 && messageId == getString(65591)) {
            activePlayer = 1 - activePlayer;
        }

        if (activePlayer == 0) {
            args[0] = difficulty == 1 ? levelTexts[selectedSlot][0].toString() : levelLabel[activePlayer];
            args[1] = levelLabel[1 - activePlayer];
        } else {
            args[0] = levelLabel[activePlayer];
            args[1] = difficulty == 1 ? levelTexts[selectedSlot][0].toString() : levelLabel[1 - activePlayer];
        }

        if (gameMode == 0 && messageId == getString(65591)) {
            activePlayer = 1 - activePlayer;
        }
        String formatted = replaceTokens(messageId, formatTokens, args);

        String wrapped = wrapText(formatted, 112);
        fadeBar = allocSprite(wrapped);
        fadeBar.drawType = 79;
        fadeBar.nextAnim = 0;
        fadeBar.setLayer(6, 2);
        fadeBar.dynamic = true;
        fadeLimit = countLines(wrapped);
        fadeBar.addToList();
        infoSprite.frame = 122;
        infoSprite.animIndex = 64;
        infoSprite.looping = false;
        infoSprite.dynamic = true;
        infoSprite.addToList();
        // The lower marker appears only when the text runs past one page of four lines.
        if (fadeLimit > 4) {
            bottomSprite.addToList();
        }

        if (hintSlot >= 0) {
            switch (hintOrder[hintSlot]) {
                case 0:
                    fadeBar.frame = 0;
                    infoSprite.looping = true;
                    // Scroll height for up to four visible lines: 3 lines with a 12-pixel font
                    // header give 3 * (12 + 8) + 10 = 70.
                    infoSprite.animIndex = ((fadeLimit < 4 ? fadeLimit
                            : 4) * ((SpriteData.data[35].header[2] & 255) + 8))
                            + 10;
                    break;
                default:
                    fadeBar.frame = 1;
            }
        }

    }

    public static void queueMessage(int id, int delay) {
        enqueueLabel(getString(id), delay);
    }

    /**
     * Ring of four slots. Equal read and write positions mean empty, so at most three pending
     * entries can be told apart.
     */
    public static void enqueueLabel(String label, int delay) {
        queuedLabels[queueWrite] = label;
        hintOrder[queueWrite] = delay;
        queueWrite = queueWrite + 1;
        if (queueWrite >= 4) {
            queueWrite = 0;
        }
    }

    /**
     * Returns the slot index, not the label. The caller reads queuedLabels and hintOrder at that
     * index.
     */
    public static int pollQueue() {
        if (isQueueEmpty()) {
            return -1;
        } else {
            int index = queueRead;
            queueRead = queueRead + 1;
            if (queueRead >= 4) {
                queueRead = 0;
            }

            return index;
        }
    }

    public static boolean isQueueEmpty() {
        return queueWrite == queueRead;
    }

    public static void clearQueue() {
        // Discards pending entries by moving the write position. The slots keep their old
        // contents.
        queueWrite = queueRead;
    }

 
    public static void advanceStep() {
            if (fadeBar.nextAnim < fadeLimit - 1) {
                // Pages through the text four lines at a time. closeTarget appears after the first
                // page, and the lower marker is removed once the last page starts.
                fadeBar.nextAnim += 4;
                if (fadeBar.nextAnim == 4) {
                    closeTarget.addToList();
                }

                if (fadeBar.nextAnim >= fadeLimit - 4) {
                    bottomSprite.removeFromList();
                }
            }

            drawScoreBar();
    }

}
