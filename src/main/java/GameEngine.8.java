import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameEngine extends FullCanvas implements Runnable {
    private static byte[] dataBuffer;
    private static int pendingLoad = 0;
    private static byte[][] dataTables;
    private static Sound[] sounds = new Sound[16];
    private static boolean soundActive = false;
    private static byte soundIndex;
    public static int prevKeyState;
    public static int keyState;
    public static boolean suspended;
    public static int[] valueTable;
    private static long[] timestamps;
    public static Actor selectedActor = null;
    public static int[] scratchTable = null;
    public static int scrollY;
    public static int[] colorTable = new int[8];
    public static boolean needsRepaint;
    public static Actor[] actorList;
    public static int menuIndex;
    public static int[] displayValues;
    public static int[][] pairTable = new int[5][2];
    public static Actor focusActor;
    public static int[] layoutValues = new int[24];
    public static byte gameState;
    public int[] localValues = new int[8];
    private static int[] offsetTable;
    private static int[] gridValues;
    public static boolean largeFont;
    public static byte currentMode;
    public static byte subState;
    public static int highScoreRank = -1;
    public static boolean ready;
    public static final int[] codeTable = {45, 0, 1, 2, 4, 78, 97, 98, 91, 92, 93, 95, 96, 89, 81, 94, 5, 3, 14, 11,
            8, 10, 13, 7, 12, 9, 15};
    private static int loadCounter = 0;
    public static String[] texts = null;
    public static boolean isTutorialActive = true;
    public static Actor cursorActor;
    public static int difficultyLevel;
    public static boolean[] unlockedFlags;
    public static int timer;
    public static byte[] levelData;
    public static int difficulty;
    public static int roundType;
    public static int selectedSlot;
    public static boolean hasHelp;
    public static String[] highScoreNames;
    public static int[][] highScores;
    public static byte moveState;
    public static boolean canContinue;
    public static byte hintLevel;
    public static byte focusSlot;
    public static boolean isGameOver;
    public static int[] cameraPos = vec(0, 0);
    public static int cameraAngle;
    public static int dragY;
    public static boolean isTableClear = true;
    public static int[] aimBuffer = vec(0, 0);
    public static int forceLimit = 131072;
    public static Actor playerSprite;
    public static Sprite titleSprite;
    public static Sprite[] headerItems;
    public static Sprite[] animations2 = new Sprite[2];
    public static int firstSlotIndex = -1;
    public static int secondSlotIndex = -1;
    public static Sprite cursorSprite;
    public static int frameIndex;
    public static int branchCount;
    public static int lockedTargetIndex;
    public static boolean menuVisible;
    public static boolean flashEnabled;
    public static boolean loadDefaultHighScores;
    public static int unlockMask = 1;
    public static int unlockBits = 7;
    public static int badgeMask = 63;
    public static int bonusLimit;
    public static int activePlayer;
    public static boolean firstFrame;
    public static boolean autoAim;
    public static boolean canMove;
    public static int bonusTotal;
    public static int[][] bonusStats = new int[2][4];
    public static int[][] levelRequirements;
    public static int[] levelCounts = new int[2];
    public static Actor[] actorPool = new Actor[16];
    public static int[][] tableRanges = new int[15][2];
    public static int targetCount;
    public static int targetIndex;
    public static boolean sfxEnabled = true;
    public static Sprite hudSprite;
    public static long lastKeyTime;
    public static int[] levelOffsets = new int[2];
    public static int[] slotOccupied = new int[2];
    public static int[][] levelStats = new int[3][8];
    public static StringBuffer[][] levelTexts = new StringBuffer[3][1];
    public static long currentTime;
    public static int animTick2;
    public static Random rng;

    private void saveLevelState(int level) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        // Record layout: the eight levelStats ints, then the text as a length byte and one byte
        // per char. loadLevelState reads the ints low byte first, so writeInt must match that
        // order.
        for (i = 0; i < 8; i++) {
            writeInt(baos, levelStats[level][i]);
        }
        int k;
        for (k = 0; k < 1; k++) {
            // The length is stored in one byte and each char as its low 8 bits.
            byte length = (byte) levelTexts[level][k].length();
            char[] chars = new char[length];
            levelTexts[level][k].getChars(0, length, chars, 0);
            baos.write(length);
            for (int c = 0; c < chars.length; c++) {
                baos.write((byte) chars[c]);
            }
            chars = null;
        }

        // store the slot's record
        byte[] bytes = baos.toByteArray();
        // Slots 0..2 use records 1..3, high scores use record 4 and settings record 6.
        writeSave(1 + level, bytes, bytes.length);
    }

    public static void clearLevelText(int level, int slot) {
        levelTexts[level][slot].delete(0, levelTexts[level][slot].length());
    }

    public static boolean isIdle(int level) {
        return levelStats[level][0] == 0;
    }

    public static boolean isDone(int level) {
        return levelStats[level][0] == 3;
    }

    public static boolean isLocked(int level) {
        return levelStats[level][0] == 4;
    }

    public boolean loadLevelState(int level) {
        if (!hasSave(1 + level)) {
            return false;
        }
        // read the slot's saved progress
        byte[] data = readSave(1 + level);
        int i = 0;
        for (int k = 0; k < 8; k++) {
            levelStats[level][k] = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8) + ((data[i++] & 0xFF) << 16) + ((data[i++] & 0xFF) << 24);
        }
        for (int l = 0; l < 1; l++) {
            byte length = data[i++];
            // The buffer is reused, so it is emptied before the saved text is appended.
            clearLevelText(level, l);
            for (int j = 0; j < length; j++) {
                levelTexts[level][l].append((char) data[i++]);
            }
        }
        data = null;
        return true;
    }

    public static void selectSlot(int slot) {
        selectedSlot = slot;
        selectLevel(levelStats[selectedSlot][1]);
        roundType = levelStats[selectedSlot][2];
        difficultyLevel = levelStats[selectedSlot][2];
        hasHelp = levelStats[selectedSlot][7] != 0;
        setSpriteLabel(headerItems[activePlayer], levelTexts[selectedSlot][0].toString());
    }

    public void resetSlotState(int slot) {
        // Field 0 is the slot state (0 idle, 3 done, 4 locked). Field 3 is the score, starting at
        // 150; field 4 is progress, halved to index levelRequirements; field 6 holds bonus bits;
        // field 7 is the help flag.
        levelStats[slot][0] = 0;
        levelStats[slot][3] = 150;
        levelStats[slot][4] = 0;
        levelStats[slot][5] = 3;
        levelStats[slot][6] = 0;
        levelStats[slot][7] = 0;
        for (int i = 0; i < 1; i++) {
            clearLevelText(slot, i);
        }
    }

    public static void applyEffect(int slot, int mode) {
        int i;
        switch (mode) {
            case 1: {
                // Adds bonusTotal, column 2 of the current requirement row, and the four
                // bonusStats[1] values to the score.
                i = levelStats[slot][4] >> 1;
                levelStats[slot][3] += bonusTotal;
                levelStats[slot][3] += levelRequirements[i][2];
                for (int j = 0; j < 4; j++) {
                    levelStats[slot][3] += bonusStats[1][j];
                }
                break;
            }
            case 4: {
                // Applies only at difficulty 1. Bit progress/2 in field 6 marks the bonus, and
                // addHighScore counts these bits.
                if (difficulty == 1) {
                    i = levelStats[slot][4] >> 1;
                    levelStats[slot][3] += scaledRequirement(bonusLimit);
                    levelStats[slot][6] |= 1 << i;
                }
                break;
            }
        }
    }

    public static int scaledRequirement(int mode) {
        // Uses selectedSlot's progress. Mode 2 gives the full base, mode 1 half, and any other
        // mode a fifth, truncated: base 250 gives 250, 125 or 50.
        int i = levelStats[selectedSlot][4] >> 1;
        int base = levelRequirements[i][3];
        if (mode == 2) {
            return base;
        }
        if (mode == 1) {
            return base / 2;
        }
        return base / 5;
    }

    private void saveHighScores() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Each entry is written as fields 1 and 2 as ints, field 0 as one byte, then the name
        // length and one byte per char. loadHighScores reads them in this order.
        for (int i = 0; i < 5; i++) {
            writeInt(byteStream, highScores[i][1]);
            writeInt(byteStream, highScores[i][2]);
            byteStream.write(highScores[i][0]);
            char[] charArray = highScoreNames[i].toCharArray();
            byteStream.write((byte) charArray.length);
            for (int j = 0; j < charArray.length; j++) {
                byteStream.write(charArray[j]);
            }
        }
        // store the high score table
        byte[] bytes = byteStream.toByteArray();
        writeSave(4, bytes, bytes.length);
    }

    private void loadHighScores() {
        // A table already in memory is kept, so record 4 is read at most once per run.
        if (highScores != null) {
            return;
        }
        highScoreNames = new String[5];
        highScores = new int[5][3];
        // read the saved high score table, or fall back to the defaults
        if (!hasSave(4)) {
            // The defaults are not saved here; record 4 is written only when addHighScore stores a
            // score.
            setDefaultHighScores();
            return;
        }
        int i = 0; // byte data index
        byte[] record = readSave(4);
        for (int j = 0; j < 5; j++) {
            highScores[j][1] = (record[i++] & 0xFF) + ((record[i++] & 0xFF) << 8) + ((record[i++] & 0xFF) << 16) + ((record[i++] & 0xFF) << 24);
            highScores[j][2] = (record[i++] & 0xFF) + ((record[i++] & 0xFF) << 8) + ((record[i++] & 0xFF) << 16) + ((record[i++] & 0xFF) << 24);
            // Read as a signed byte, so field 0 keeps its value only within 0..127.
            highScores[j][0] = record[i++];
            byte length = record[i++];
            highScoreNames[j] = "";
            for (int k = 0; k < length; k++) {
                highScoreNames[j] = new StringBuffer().append(highScoreNames[j]).append((char) record[i++]).toString();
            }
        }
        record = null;
    }

    /**
     * highScores and highScoreNames must already be allocated, as loadHighScores does before
     * calling this.
     */
    public void setDefaultHighScores() {
        requestLoad(34);
        loadResources(-1);
        byte[] data = getBytes(34);
        int i = 0;
        // Resource 34 holds 10 bytes per entry: a string id and a score as ints, then fields 0 and
        // 2 as single bytes.
        for (int j = 0; j < 5; j++) {
            int k = readInt2(data, i);
            i += 4;
            highScoreNames[j] = getString(k);
            highScores[j][1] = readInt2(data, i);
            i += 4;
            highScores[j][0] = data[i++];
            highScores[j][2] = data[i++];
        }
        data = null;
    }

    public boolean addHighScore() {
        loadHighScores();
        int i;
        // The table is in descending score order; a score equal to an entry goes above it.
        for (i = 0; i < 5 && levelStats[selectedSlot][3] < highScores[i][1]; i++) {}
        if (i >= 5) {
            highScoreRank = -1;
            return false;
        }
        // Moves lower entries down one row, dropping the old fifth entry.
        for (int j = 4; j > i; j--) {
            highScoreNames[j] = highScoreNames[j - 1];
            highScores[j][1] = highScores[j - 1][1];
            highScores[j][0] = highScores[j - 1][0];
            highScores[j][2] = highScores[j - 1][2];
        }
        // Completion percentage out of 15: progress/2 plus the bonus bits set in field 6. For
        // example, progress 10 with bits 0b101 gives 100*(5+2)/15 = 46.
        int k = (100 * ((levelStats[selectedSlot][4] >> 1) + bitCount(levelStats[selectedSlot][6]))) / 15;
        highScoreNames[i] = levelTexts[selectedSlot][0].toString();
        highScores[i][1] = levelStats[selectedSlot][3];
        highScores[i][0] = levelCounts[0];
        highScores[i][2] = k;
        saveHighScores();
        highScoreRank = i;
        return true;
    }

    public void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        if (sfxEnabled) {
            i |= 1;
        }
        if (flashEnabled) {
            i |= 2;
        }
        // Flags byte with bit 0 for sound and bit 1 for flash, then seven ints. readSettings reads
        // the two written as 0 into k and m and ignores them.
        baos.write((byte) i);
        writeInt(baos, unlockMask);
        writeInt(baos, 0);
        writeInt(baos, unlockBits);
        writeInt(baos, badgeMask);
        writeInt(baos, levelOffsets[0]);
        writeInt(baos, 0);
        writeInt(baos, isTutorialActive ? 1 : 0);
        byte[] byteArr5 = baos.toByteArray();
        writeSave(6, byteArr5, byteArr5.length);
    }

    private void readSettings() {
        // Without record 6 only the two flags are reset; loadDefaultHighScores is cleared only
        // when the record exists.
        if (!hasSave(6)) {
            sfxEnabled = true;
            flashEnabled = true;
            return;
        }
        loadDefaultHighScores = false;
        int j = 0;
        byte[] data = readSave(6);
        byte flags = data[j++];
        sfxEnabled = (flags & 1) != 0;
        flashEnabled = (flags & 2) != 0;
        unlockMask = 
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        int k = 
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        unlockBits =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        badgeMask =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        levelOffsets[0] =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        int l = 0;
        int m =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        int n =
                (data[j] & 0xFF)
                + ((data[j + 1] & 0xFF) << 8)
                + ((data[j + 2] & 0xFF) << 16)
                + ((data[j + 3] & 0xFF) << 24);
        j += 4;
        isTutorialActive = (n == 1);
        data = null;
    }

    public static void jitterActors() {
        // Follows the next chain from playerSprite and stops at the first actor whose poolIndex is
        // above 15.
        for (Actor actor = playerSprite; actor != null && actor.poolIndex <= 15; actor = actor.next) {
            // nextInt() & 0x28 is 0, 8, 32 or 40, and the shift pair cancels, so each step is 163
            // times that: 0, 1304, 5216 or 6520, never negative.
            actor.move(0, (int) (163L * ((rng.nextInt() & 0x28) << 14) >> 14));
            actor.move((int) (163L * ((rng.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    public static void randomizeAnimations() {
        for (Actor actor = playerSprite; actor != null && actor.poolIndex <= 15; actor = actor.next) {
            // Actors with poolIndex up to 8 always get animation 2; the rest get 2 to 5 at random.
            actor.sprite.setAnimation(actor.poolIndex <= 8 ? 2 : 2 + (rng.nextInt() & 3));
        }
    }

    public static void placeShip(Actor actor, boolean sub) {
        int radius = sub ? 16384 : cameraAngle;
        int[] camera = cameraPos;
        normalizeVec(aimBuffer);
        assignVec(actor.direction, aimBuffer);
        // 4505600 >> 14 is 275, so speed is radius * 275.
        actor.speed = (int) (radius * 4505600L >> 14);
        // A squared length of at most 262144 means the camera offset is 512 or less.
        if (isGameOver && vecLengthSquared(camera) <= 262144 && radius >= 12288) {
            // For a radius of 12288 to 16384 (0.75 to 1.0, with 16384 as 1.0 in the shifts here),
            // (radius-12288)/4096 runs 0..16384, so power runs 200..500. For example, radius 14336
            // gives 200 + 150 = 350 and minPower 116.
            int hp = 200 + (300 * (int) (((long) (radius - 12288) << 28) / 4096L >> 14) >> 14);
            actor.power = hp;
            actor.minPower = hp / 3;
            canContinue = true;
            return;
        }
        // moveCamera clamps the camera to length 147456, so dividing by it maps each component
        // into -16384..16384. extra uses the negated y and camDy the x.
        int extra = (int) (((long) -camera[1] << 28) / 147456L >> 14);
        int camDy = (int) (((long) camera[0] << 28) / 147456L >> 14);
        assignVec(actor.velocity, aimBuffer);
        // 3276800 >> 14 is 200, so the scale factor is extra * 200.
        scaleVec(actor.velocity, (int) (extra * 3276800L >> 14));
        if (isGameOver) {
            int[] vec = new int[2];
            assignVec(vec, aimBuffer);
            rotateVec90(vec);
            scaleVec(vec, (int) (camDy * 3276800L >> 14));
            subVec(actor.velocity, vec);
            return;
        }
        scaleVec(actor.velocity, radius);
        actor.spin = (int) ((long) radius * camDy >> 14);
    }

    public static void setViewAngle(int angle) {
        rotateVec(aimBuffer, angle);
        targetIndex = -1;
        updateAimLine();
    }

    public static void updateAimLine() {
        // Only with a locked target: places a full-radius shot and shows the menu only when the
        // trace returns a finite distance.
        if (lockedTargetIndex > 0) {
            Actor actor = actorPool[lockedTargetIndex];
            placeShip(playerSprite.ball, true);
            int conn = Actor.traceDistance(Integer.MAX_VALUE, actorPool[0].ball, actor);
            menuVisible = conn < Integer.MAX_VALUE;
            if (menuVisible) {
                Actor pulseTarget = branchCount == 2 ? actorPool[3] : actor;
                setVec(aimBuffer, pulseTarget.x - playerSprite.x, pulseTarget.y - playerSprite.y);
            }
        }
    }

    public static void cycleTarget(int step) {
        if (targetCount <= 0) {
            return;
        }
        if (targetIndex < 0) {
            int angle = angleOf(aimBuffer[1], aimBuffer[0]);
            targetIndex = -1;
            // Targets are in ascending angle order, and this finds the first one at or past the
            // aim angle. If there is none, targetIndex ends at targetCount and the modulo below
            // wraps it to 0.
            while (angle > tableRanges[++targetIndex][0] && targetIndex < targetCount) {
            }
            // With step +1 the decrement cancels it, so the first target at or past the aim is
            // chosen; with step -1 the one before it is.
            targetIndex += step;
            if (step > 0) {
                targetIndex--;
            }
        } else {
            targetIndex += step;
        }
        // Adding targetCount keeps a step of -1 from giving a negative index; for example, -1 with
        // 4 targets becomes 3.
        targetIndex = (targetIndex + targetCount) % targetCount;
        Actor target = actorPool[tableRanges[targetIndex][1]];
        setVec(aimBuffer, target.x - playerSprite.x, target.y - playerSprite.y);
        if (lockedTargetIndex > 0) {
            menuVisible = actorPool[branchCount == 2 ? 3 : lockedTargetIndex].poolIndex == tableRanges[targetIndex][1];
        }
    }

    public static void collectTargets() {
        targetCount = 0;
        targetIndex = -1;
        for (int i = 0; i < 16; i++) {
            Actor actor = actorPool[i];
            // Only actors whose pool bit is set in colorTable entry activePlayer*4+1 count. The
            // player and removed actors are skipped.
            if (!actor.removed && actor != playerSprite && (colorTable[(activePlayer << 2) + 1] & 1 << actor.poolIndex) != 0) {
                int ang = angleOf(actor.y - playerSprite.y, actor.x - playerSprite.x);
                tableRanges[targetCount][1] = i;
                tableRanges[targetCount][0] = ang;
                targetCount++;
            }
        }
        // sort the targets by ascending angle
        for (int i2 = 0; i2 < targetCount - 1; i2++) {
            int minAng = i2;
            for (int j2 = i2 + 1; j2 < targetCount; j2++) {
                if (tableRanges[j2][0] < tableRanges[minAng][0]) {
                    minAng = j2;
                }
            }
            // swap the two entries
            int ang[] = tableRanges[i2];
            tableRanges[i2] = tableRanges[minAng];
            tableRanges[minAng] = ang;
        }
    }

    public static void moveCamera(int i, int i2) {
        cameraPos[1] += i2;
        cameraPos[0] += i;
        int i3 = vecLength(cameraPos);
        // Scaling by 147456 and dividing by the old length keeps the direction while capping the
        // length; for example, (0, 200000) becomes (0, 147456).
        if (i3 > 147456) {
            scaleVec(cameraPos, 147456);
            divVec(cameraPos, i3);
        }
        hudSprite.dirty = true;
    }

    public static void resetRound() {
        frameIndex = 0;
        forceLimit = 131072;
        if (!firstFrame) {
            // On the first frame the current aim is kept; otherwise it resets to (0, 16384),
            // straight along +y.
            setVec(aimBuffer, 0, 16384);
        }
        setViewAngle(0);
        setVec(cameraPos, 0, 0);
        isGameOver = false;
        cameraAngle = 0;
        dragY = 0;
        isTableClear = true;
        byte colorCount = 0; // matching actors found so far
        byte layerIndex = 0;
        // hintLevel is left unchanged unless canMove is set and roundType is 0 or 1.
        if (canMove && (roundType == 0 || roundType == 1)) {
            for (int i = 1; i < 16; i++) {
                if (colorCount > 1) {
                    break;
                }
                // Matches against colorTable entry activePlayer*4+0, whereas collectTargets uses
                // +1.
                if (!actorPool[i].removed && (colorTable[(activePlayer << 2) + 0] & 1 << actorPool[i].poolIndex) != 0) {
                    colorCount = (byte) (colorCount + 1);
                    layerIndex = (byte) i;
                }
            }
            // A hint is set only when exactly one matching actor remains; otherwise it is 0. The
            // loop stops once two are found.
            if (colorCount == 1) {
                hintLevel = layerIndex;
            } else {
                hintLevel = 0;
            }
        }
    }

    public static boolean isTimedOut(int keyMask) {
        // True on the frame a key in keyMask goes down, or while it stays down once 300 ms have
        // passed since lastKeyTime, which gives key repeat.
        return (keyState & ~prevKeyState & keyMask) != 0 || ((keyState & keyMask) != 0 && lastKeyTime + 300L < currentTime);
    }

    public static boolean isSlotOccupied(int i) {
        // -1 marks an empty label slot; any other value is the string id shown.
        return slotOccupied[i] != -1;
    }

    public void setSlotAnimations(int anim0, int anim1) {
        if (anim0 != -1) {
            slotOccupied[0] = anim0;
            setSpriteLabel(animations2[0], getString(anim0));
            animations2[0].posX = 2;
            animations2[0].posY = 197;
            animations2[0].nextAnim = 0;
            animations2[0].addToList();
        } else {
            clearSlotAnimation(0);
        }

        if (anim1 != -1) {
            slotOccupied[1] = anim1;
            setSpriteLabel(animations2[1], getString(anim1));
            // Right-aligns the second label 2 pixels from the right edge of the 176-pixel-wide
            // screen.
            animations2[1].posX = 174 - stringWidth(getString(anim1)) - 2;
            animations2[1].posY = 197;
            animations2[1].nextAnim = 0;
            animations2[1].addToList();
        } else {
            clearSlotAnimation(1);
        }
    }

    public void clearSlotAnimation(int i) {
        if (isSlotOccupied(i)) {
            animations2[i].removeFromList();
            slotOccupied[i] = -1;
        }
    }

    /**
     * Keeps the label ids so restoreSlotState can rebuild the same labels.
     */
    public static void storeSlots() {
        firstSlotIndex = slotOccupied[0];
        secondSlotIndex = slotOccupied[1];
    }

    public void restoreSlotState() {
        setSlotAnimations(firstSlotIndex, secondSlotIndex);
    }

    public static void drawAllSlots(Graphics g, DirectGraphics dg) {
        int j = 0;
        for (int i = 0; i < 3; i++) {
            if (levelStats[i][0] == 0 || levelStats[i][0] == 1) {
                j++;
            }
        }
        // largeFont is set only when all three slots are in state 0 or 1, which shifts the frames
        // 6 pixels right.
        largeFont = (j == 3);

        for (int slot = 0; slot < 3; slot++) {
            drawUnitCard(g, dg, slot);
        }
    }

    public static void drawSlotFrame(Graphics g, DirectGraphics dg, int y, boolean small, boolean highlight) {
        g.setColor(0x000000);
        if (highlight) {
            // Brightness steps from 255 down to 15 by 16 as animTick2 counts, repeating every 16
            // ticks.
            g.setColor(scaleColor(0xFF0000, 255 - (16 * (animTick2 & 0xF))));
        }
        int x = 3 + (largeFont ? 6 : 0);
        g.setClip(0, 0, 176, 208);
        if (!small) {
            // Slot rows are 60 pixels apart starting at y 15; the inner outline is inset by 1 with
            // tighter corners.
            g.drawRoundRect(x, 15 + (y * 60), 155, 59, 16, 16);
            g.drawRoundRect(x + 1, 15 + (y * 60) + 1, 153, 57, 13, 13);
        } else {
            g.drawRoundRect(x + 156, 15 + (y * 60), 14, 59, 16, 16);
            g.drawRoundRect(x + 156 + 1, 15 + (y * 60) + 1, 12, 57, 13, 13);
        }

    }
}
